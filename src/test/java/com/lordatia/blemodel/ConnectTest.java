package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lordatia.blemodel.activity.BleActivity;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.views.CustomWaitProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void tappingTheEscConnectsAndStartsTheHandshakeAndARefusedConnectIsReported() {
        Driver app = Driver.start();
        app.esc.refuseConnect = true;
        ActivityController<BleActivity> ble = app.tapEsc();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomWaitProgressDialog);
        idleFor(20);
        Driver.awaitToast(ble.get().getString(R.string.str_connect_fail));
        assertFalse(BluetoothLeManager.getInstance().isConnected());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ble.get().isFinishing());

        app.esc.refuseConnect = false;
        Driver.deviceList(ble.get()).getChildAt(0).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof CustomWaitProgressDialog && wait.isShowing());
        idleFor(20);
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        assertTrue(ble.get().isFinishing());
        Driver.close(ble);
        assertEquals(0, app.esc.requests.size());
        idleFor(800);
        assertEquals("00", app.esc.requests.get(0));
    }
}
