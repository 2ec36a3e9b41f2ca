/*
 * Loads a firmware hex file from local storage into the upgrade screen and sends it to the ESC.
 * Reading before the file exists fails. Copying the sample file to the path the screen shows makes
 * the read succeed. After the upgrade the ESC holds the file's data bytes, and exiting ends the
 * link.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.click;
import static com.lordatia.blemodel.Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.lordatia.blemodel.activity.UpgradeActivity;
import com.lordatia.blemodel.data.BluetoothLeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpgradeLocalTest {

    @Test
    public void aLocalHexFileIsLoadedAndSentToTheEsc() throws Exception {
        Driver app = Driver.start();
        app.connect();
        UpgradeActivity upgrade = app.openUpgrade().get();

        click(upgrade, R.id.readLocal);
        Driver.awaitToast(upgrade.getString(R.string.str_read_upgrade_file_err));
        assertTrue(text(upgrade, R.id.tvFirmareState).startsWith(upgrade.getString(R.string.str_pls_loading_firmare) + "\n"));
        assertFalse(upgrade.findViewById(R.id.btEnter).isEnabled());

        // tvFileName shows where the app reads from. Files.copy without options throws if the
        // target already exists, and the failed read just before shows that it does not.
        Files.copy(Paths.get("stubs/firmware/ESC60A_V24.hex"), Paths.get(text(upgrade, R.id.tvFileName)));
        click(upgrade, R.id.readLocal);
        // Polls until the load enables btEnter, since the read can finish after the click returns.
        Driver.waitFor("the firmware file", () -> upgrade.findViewById(R.id.btEnter).isEnabled());
        assertEquals(upgrade.getString(R.string.str_firmware_load_finish), text(upgrade, R.id.tvFirmareState));

        Driver.upgrade(upgrade);
        assertEquals(upgrade.getString(R.string.str_upgrade_success), text(upgrade, R.id.tvUpdateStatus));
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.updateProgress)).getProgress());
        assertEquals("100%", text(upgrade, R.id.tvUpdateProgress));
        // The ESC keeps only data-record bytes from each packet and commits them on the finish
        // command, so the result must equal FIRMWARE_DATA exactly.
        assertEquals(Driver.FIRMWARE_DATA, new String(app.esc.firmware, StandardCharsets.US_ASCII));

        click(upgrade, R.id.btExist);
        assertFalse(BluetoothLeManager.getInstance().isConnected());
        assertTrue(upgrade.isFinishing());
    }
}
