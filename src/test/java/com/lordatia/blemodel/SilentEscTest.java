/*
 * Checks the handshake resend rule against an ESC that answers nothing. Each request is resent
 * every 1500 ms, up to four times, and the link is dropped when the fifth wait runs out.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordatia.blemodel.data.BluetoothLeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SilentEscTest {

    @Test
    public void aSilentEscGetsFourResendsThenTheLinkIsDropped() {
        Driver app = Driver.start();
        // A handshake that needs two resends, then a link of its own.
        app.esc.silent = true;
        app.connect();
        idleFor(2 * 1500);
        app.esc.silent = false;
        idleFor(1500);
        assertTrue(BluetoothLeManager.sPswVerifySucces);
        Driver.click(app.home.get(), R.id.disconnectBtn);

        app.esc.silent = true;
        app.esc.requests.clear();
        app.connect();
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        idleFor(4 * 1500);
        // The ESC logs every decoded request even while silent, so the list shows the first send
        // plus four resends.
        assertEquals(Collections.nCopies(5, "00"), app.esc.requests);
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        // The fifth period runs out with no sixth send and ends the link.
        idleFor(1500);
        assertEquals(5, app.esc.requests.size());
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }
}
