/*
 * Checks the home screen's exit paths. Once connected, the verify button disconnects, switches its
 * label to the not-verified text and disables settings, data, firmware and Bluetooth. After
 * reconnecting, a first Back shows a hint toast, a Back two seconds later counts as a first press
 * again, and a Back within the next second finishes the screen and drops the link.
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

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void theVerifiedButtonDisconnectsAndBackTwiceWithinTwoSecondsLeaves() {
        Driver app = Driver.start();
        app.connect();
        Driver.click(app.home.get(), R.id.disconnectBtn);
        assertFalse(BluetoothLeManager.getInstance().isConnected());
        assertEquals(app.home.get().getString(R.string.str_device_verify_not), Driver.text(app.home.get(), R.id.disconnectBtn));
        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivFirmware, R.id.ivBluetooth}) {
            assertFalse(app.enabled(id));
        }

        app.connect();
        app.home.get().onBackPressed();
        Driver.awaitToast(app.home.get().getString(R.string.str_double_click_finish));
        // Exactly two seconds already counts as too late, so the next Back starts the count anew.
        idleFor(2000);
        app.home.get().onBackPressed();
        assertFalse(app.home.get().isFinishing());
        idleFor(1000);
        app.home.get().onBackPressed();
        assertTrue(app.home.get().isFinishing());
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }
}
