/*
 * Checks upgrade resends against a silent ESC. An unanswered start command is resent every 2000 ms
 * and an unanswered packet every 3000 ms, four times each. The upgrade fails when the fifth wait
 * runs out.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.click;
import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lordatia.blemodel.activity.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRetryTest {

    /**
     * Opens the upgrade screen on a connected app, loads the local firmware and presses btEnter,
     * leaving the screen ready for btStart.
     */
    private static ActivityController<UpgradeActivity> enterBootloader(Driver app) throws Exception {
        ActivityController<UpgradeActivity> upgrade = app.openUpgrade();
        Driver.loadLocalFirmware(upgrade.get());
        click(upgrade.get(), R.id.btEnter);
        return upgrade;
    }

    /** The silent ESC got the command once and four resends, one each period, and the fifth timeout failed. */
    private static void assertFailsOnTheFifthSilentTry(Driver app, UpgradeActivity upgrade, String command, long period) {
        idleFor(4 * period);
        // Filtering on the two-digit command prefix skips every other request in the shared log,
        // including the earlier commands.
        List<String> sent = app.esc.requests.stream().filter(request -> request.startsWith(command))
                .collect(Collectors.toList());
        assertEquals(5, sent.size());
        // Exactly one distinct value means the same start or the same packet was resent, never a
        // following one.
        assertEquals(1, new HashSet<>(sent).size());
        assertNotEquals(upgrade.getString(R.string.str_upgrade_fail), Driver.text(upgrade, R.id.tvUpdateStatus));
        idleFor(period);
        Driver.awaitToast(upgrade.getString(R.string.str_update_fail));
        assertEquals(upgrade.getString(R.string.str_upgrade_fail), Driver.text(upgrade, R.id.tvUpdateStatus));
    }

    @Test
    public void anUnansweredStartOrPacketIsResentAndTheFifthSilentTryFails() throws Exception {
        Driver app = Driver.start();
        app.connect();
        ActivityController<UpgradeActivity> upgrade = enterBootloader(app);
        app.esc.silent = true;
        click(upgrade.get(), R.id.btStart);
        assertFailsOnTheFifthSilentTry(app, upgrade.get(), "21", 2000);
        click(upgrade.get(), R.id.btExist);
        Driver.close(upgrade);

        app.esc.silent = false;
        upgrade = enterBootloader(app);
        click(upgrade.get(), R.id.btStart);
        // The ESC answers the start and only then goes silent. The 500 ms lets the first packet go
        // out before the periods are counted.
        app.esc.silent = true;
        idleFor(500);
        assertFailsOnTheFifthSilentTry(app, upgrade.get(), "22", 3000);
    }
}
