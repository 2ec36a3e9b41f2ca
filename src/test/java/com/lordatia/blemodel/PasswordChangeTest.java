/*
 * Changes the password on the Bluetooth settings screen and checks that it reaches both the ESC
 * and the saved settings. It then reconnects to show the handshake verifies with the new password.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lordatia.blemodel.activity.BleSettingsActivity;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Test
    public void aNewPasswordIsStoredInTheEscSavedAndVerifiesTheNextHandshake() {
        Driver app = Driver.start();
        app.connect();
        Driver.click(app.home.get(), R.id.ivBluetooth);
        BleSettingsActivity settings = Driver.opened(app.home.get(), BleSettingsActivity.class).get();
        assertEquals("1.0", Driver.text(settings, R.id.tvVersion));

        ((EditText) settings.findViewById(R.id.etPassword)).setText("4321");
        Driver.click(settings, R.id.btEnter);
        Driver.awaitToast(settings.getString(R.string.str_psw_modify_succ));
        // The ESC parses the received digits as hex, so 4321 here means the app sent the typed
        // number encoded as its hex value.
        assertEquals(4321, app.esc.password);
        assertEquals("4321", SPSettingsUtils.loadPsw());

        settings.finish();
        // Disconnects, then runs a fresh handshake that has to match the newly saved password.
        Driver.click(app.home.get(), R.id.disconnectBtn);
        app.connect();
        assertTrue(BluetoothLeManager.sPswVerifySucces);
        assertTrue(app.enabled(R.id.ivSettings));
    }
}
