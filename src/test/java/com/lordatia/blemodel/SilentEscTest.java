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
        app.esc.silent = true;
        app.connect();
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        idleFor(4 * 1500);
        assertEquals(Collections.nCopies(5, "00"), app.esc.requests);
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        idleFor(1500);
        assertEquals(5, app.esc.requests.size());
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }
}
