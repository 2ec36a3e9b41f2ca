/*
 * Checks the connect path from the scan screen under Robolectric. A refused connect shows the wait
 * dialog, then a failure toast, and leaves the scan screen open and the link down. After a connect
 * to another device is abandoned with Back, tapping the ESC connects and finishes the scan screen.
 * The handshake's first request goes out only after the close. The steps share one Driver and its
 * EscStandIn, so their order matters.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordatia.blemodel.activity.BleActivity;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.views.CustomWaitProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.EscStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Finds a scan row by the text in its tv_device_name. Driver.deviceList lays the list out
     * first, so that the rows exist as children; a name not found fails the test.
     */
    private static View row(BleActivity ble, String name) {
        ViewGroup list = Driver.deviceList(ble);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void tappingTheEscConnectsAndStartsTheHandshakeAndARefusedConnectIsReported() {
        Driver app = Driver.start();
        // A second named device, which never answers a connect.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(EscStandIn.NAMELESS_ADDRESS)).setName("ESC80A");
        app.esc.refuseConnect = true;
        ActivityController<BleActivity> ble = app.tapEsc();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomWaitProgressDialog);
        // Advances the main-looper clock 20 ms so the refused connect is reported; awaitToast then
        // polls, because a toast may be posted from another thread.
        idleFor(20);
        Driver.awaitToast(ble.get().getString(R.string.str_connect_fail));
        assertFalse(BluetoothLeManager.getInstance().isConnected());
        // A failure closes the wait dialog but keeps the scan screen open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ble.get().isFinishing());

        // A connect to the other device that is given up, then the ESC.
        app.esc.refuseConnect = false;
        row(ble.get(), "ESC80A").performClick();
        idleFor(1000);
        // After 1000 ms without an answer, Back cancels that wait dialog, so the next tap starts a
        // fresh connect.
        ShadowDialog.getLatestDialog().onBackPressed();
        row(ble.get(), EscStandIn.NAME).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // The new wait dialog must be the latest one and must be showing, so the cancelled dialog
        // is not the one checked.
        assertTrue(wait instanceof CustomWaitProgressDialog && wait.isShowing());
        idleFor(20);
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        // The connected device is the ESC, not the device tapped before.
        assertEquals(EscStandIn.ADDRESS, BluetoothLeManager.mCurConnectDevice.getAddress());
        // A successful connect finishes the scan screen itself; Driver.close then runs the rest of
        // its lifecycle.
        assertTrue(ble.get().isFinishing());
        Driver.close(ble);
        // No request exists when the scan screen closes, and one exists 800 ms of looper time
        // later, so the handshake starts on a delay.
        assertEquals(0, app.esc.requests.size());
        idleFor(800);
        assertEquals("00", app.esc.requests.get(0));
    }
}
