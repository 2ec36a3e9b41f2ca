/*
 * Opens the live-data screen three times against one ESC. The first time the title request for
 * item 1 is damaged, the second time nothing is damaged, and the third time the values request is
 * damaged. It checks the timeout toasts, the rows built from titles, values and units, and that
 * each damaged request is sent exactly five times.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordatia.blemodel.activity.RealActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    private static ActivityController<RealActivity> openLiveData(Driver app) {
        Driver.click(app.home.get(), R.id.ivData);
        return Driver.opened(app.home.get(), RealActivity.class);
    }

    @Test
    public void liveDataShowsTheEscItemsWithValuesAndUnitsAndDamagedFramesAreAskedForFiveTimes() {
        Driver app = Driver.start();
        app.connect();

        // Request 3001 is command 30 for item 1. Its reply gets a wrong CRC, so the item list
        // never completes.
        app.esc.damaged = "3001"::equals;
        ActivityController<RealActivity> failed = openLiveData(app);
        Driver.awaitToast(failed.get().getString(R.string.str_get_real_data_timeout));
        assertEquals(View.GONE, failed.get().findViewById(R.id.progressBar).getVisibility());
        // Idling 1500 ms more shows that no request follows the toast; the count stays at five.
        idleFor(1500);
        assertEquals(5, Collections.frequency(app.esc.requests, "3001"));
        failed.get().onBackPressed();
        Driver.close(failed);

        app.esc.damaged = request -> false;
        ActivityController<RealActivity> real = openLiveData(app);
        List<String> rows = new ArrayList<>();
        ViewGroup items = real.get().findViewById(R.id.llParam);
        for (int i = 0; i < items.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) items.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvData)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvUnit)).getText());
        }
        // Values come from the ESC's tenths 168, 52 and 365, shown as 16.8, 5.2 and 36.5. Titles
        // and units come from its item replies.
        assertEquals(List.of("Voltage 16.8 V", "Current 5.2 A", "Temperature 36.5 C"), rows);
        real.get().onBackPressed();
        Driver.close(real);

        app.esc.damaged = "32"::equals;
        // After the clear, the log must hold exactly five 32 requests. That shows the items loaded
        // on the previous open are not asked for again.
        app.esc.requests.clear();
        real = openLiveData(app);
        Driver.awaitToast(real.get().getString(R.string.str_get_real_timeout));
        idleFor(1500);
        assertEquals(Collections.nCopies(5, "32"), app.esc.requests);
    }
}
