/*
 * Checks the retry limit for damaged replies. app.esc.damaged picks, by request hex, which replies
 * arrive damaged, and the app must ask again until that request has gone out ten times, then stop.
 * In the first case the work screen is left with its loader hidden and Write disabled. In the
 * second, an error toast appears but Write and Reset stay usable.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.click;
import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lordatia.blemodel.activity.WorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DamagedFrameTest {

    /**
     * Counts exact matches only, so the same command with other data is not counted.
     */
    private static long count(Driver app, String request) {
        return Collections.frequency(app.esc.requests, request);
    }

    @Test
    public void damagedFramesAreAskedForAgainAndTheTenthFailureEndsTheLoading() {
        Driver app = Driver.start();
        app.connect();

        app.esc.damaged = "1001"::equals;
        click(app.home.get(), R.id.ivSettings);
        ActivityController<WorkActivity> work = Driver.opened(app.home.get(), WorkActivity.class);
        // Already ten right after the screen opens: the retries run within the idle, with no clock
        // time passing.
        assertEquals(10, count(app, "1001"));
        assertEquals(View.GONE, work.get().findViewById(R.id.progressBar).getVisibility());
        idleFor(1500);
        // 1.5 s more must add no retry, so the limit still holds after loading ends.
        assertEquals(10, count(app, "1001"));
        // With no parameters loaded, Write stays disabled.
        assertFalse(work.get().findViewById(R.id.btWrite).isEnabled());
        work.get().onBackPressed();
        // Leaves the screen so the next case opens a fresh WorkActivity.
        Driver.close(work);

        // Replacing the predicate means "1001" now gets good replies and only "1202" fails.
        app.esc.damaged = "1202"::equals;
        click(app.home.get(), R.id.ivSettings);
        work = Driver.opened(app.home.get(), WorkActivity.class);
        // This failure is reported with a toast, unlike the first case.
        Driver.awaitToast(work.get().getString(R.string.str_ret_param_error));
        assertEquals(10, count(app, "1202"));
        assertEquals(View.GONE, work.get().findViewById(R.id.progressBar).getVisibility());
        // Write and Reset stay usable here, unlike the first case, where Write was disabled.
        assertTrue(work.get().findViewById(R.id.btWrite).isEnabled());
        assertTrue(work.get().findViewById(R.id.btReset).isEnabled());
        idleFor(1500);
        assertEquals(10, count(app, "1202"));
    }
}
