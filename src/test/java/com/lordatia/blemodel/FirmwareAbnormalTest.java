/*
 * Checks that an upgrade cut off inside the bootloader leaves only the firmware feature usable,
 * and that a completed upgrade brings back every feature. One app and ESC go through these steps
 * in order: enter the bootloader, drop the link, reconnect, upgrade to the end, exit, then
 * reconnect.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordatia.blemodel.activity.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirmwareAbnormalTest {

    @Test
    public void anInterruptedUpgradeLeavesOnlyFirmwareUntilAnUpgradeCompletes() throws Exception {
        Driver app = Driver.start();
        app.connect();
        ActivityController<UpgradeActivity> upgrade = app.openUpgrade();
        Driver.loadLocalFirmware(upgrade.get());
        click(upgrade.get(), R.id.btEnter);
        // Dropping the link here leaves the ESC erased. Its next handshake reply then starts with
        // 01 instead of 00, and the app answers that by enabling the firmware button alone.
        app.esc.dropLink();
        Driver.idle();
        assertTrue(upgrade.get().isFinishing());
        Driver.close(upgrade);

        app.connect();
        assertEquals("FW V2.3", Driver.text(app.home.get(), R.id.tvVersion));
        assertTrue(app.enabled(R.id.ivFirmware));
        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivBluetooth}) {
            assertFalse(app.enabled(id));
        }

        upgrade = app.openUpgrade();
        Driver.loadLocalFirmware(upgrade.get());
        Driver.upgrade(upgrade.get());
        click(upgrade.get(), R.id.btExist);
        Driver.close(upgrade);
        // Exit ends the link, so firmware is disabled too. The finished upgrade has cleared the
        // erased flag, so the next connect enables every feature.
        assertFalse(app.enabled(R.id.ivFirmware));

        app.connect();
        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivFirmware, R.id.ivBluetooth}) {
            assertTrue(app.enabled(id));
        }
        assertEquals(app.home.get().getString(R.string.str_device_verify_suc), Driver.text(app.home.get(), R.id.disconnectBtn));
    }
}
