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

    private static ActivityController<UpgradeActivity> loadFirmware(Driver app) throws Exception {
        click(app.home.get(), R.id.ivFirmware);
        ActivityController<UpgradeActivity> upgrade = Driver.opened(app.home.get(), UpgradeActivity.class);
        Driver.loadLocalFirmware(upgrade.get());
        return upgrade;
    }

    @Test
    public void anInterruptedUpgradeLeavesOnlyFirmwareUntilAnUpgradeCompletes() throws Exception {
        Driver app = Driver.start();
        app.connect();
        ActivityController<UpgradeActivity> upgrade = loadFirmware(app);
        click(upgrade.get(), R.id.btEnter);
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

        upgrade = loadFirmware(app);
        Driver.upgrade(upgrade.get());
        click(upgrade.get(), R.id.btExist);
        Driver.close(upgrade);
        assertFalse(app.enabled(R.id.ivFirmware));

        app.connect();
        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivFirmware, R.id.ivBluetooth}) {
            assertTrue(app.enabled(id));
        }
        assertEquals(app.home.get().getString(R.string.str_device_verify_suc), Driver.text(app.home.get(), R.id.disconnectBtn));
    }
}
