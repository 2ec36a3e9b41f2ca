/*
 * Drives the password handshake. A saved password that matches the ESC verifies at once. A
 * mismatch brings up a password dialog that is cleared and shown again after a wrong entry, and
 * disconnects on cancel. The right entry verifies and replaces the saved password. The helpers
 * find the latest dialog and submit it.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {

    /**
     * Looked up again on every call, since a wrong password brings the dialog back. Fails unless
     * that dialog is showing.
     */
    private static CustomEditDialog passwordDialog() {
        CustomEditDialog dialog = (CustomEditDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void enter(String password) {
        CustomEditDialog dialog = passwordDialog();
        dialog.getEditText().setText(password);
        dialog.findViewById(R.id.id_btn_edit_sure).performClick();
        Driver.idle();
    }

    @Test
    public void theSavedPasswordVerifiesAndAnotherAsksForItUntilItIsRightOrCancelled() {
        Driver app = Driver.start();
        app.esc.password = 1234;
        SPSettingsUtils.savePsw("1234");
        app.connect();
        assertEquals("FW V2.3", Driver.text(app.home.get(), R.id.tvVersion));
        assertEquals(app.home.get().getString(R.string.str_device_verify_suc), Driver.text(app.home.get(), R.id.disconnectBtn));
        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivFirmware, R.id.ivBluetooth}) {
            assertTrue(app.enabled(id));
        }
        Driver.click(app.home.get(), R.id.disconnectBtn);

        // The saved 1234 no longer matches the ESC, so settings stay disabled and the dialog
        // appears.
        app.esc.password = 4321;
        app.connect();
        assertFalse(app.enabled(R.id.ivSettings));
        enter("1111");
        EditText retry = passwordDialog().getEditText();
        assertEquals("", retry.getText().toString());
        passwordDialog().findViewById(R.id.id_btn_edit_cancel).performClick();
        Driver.idle();
        assertFalse(BluetoothLeManager.getInstance().isConnected());

        app.connect();
        enter("4321");
        // Gives the handshake with the typed password time to finish before the checks.
        idleFor(10);
        assertTrue(BluetoothLeManager.sPswVerifySucces);
        assertEquals("4321", SPSettingsUtils.loadPsw());
        assertEquals("FW V2.3", Driver.text(app.home.get(), R.id.tvVersion));
        assertTrue(app.enabled(R.id.ivSettings));
    }
}
