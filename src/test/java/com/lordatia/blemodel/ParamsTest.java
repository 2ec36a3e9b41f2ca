/*
 * Walks the parameter screen. It waits for all parameters to load, checks the first category's
 * rows, and switches categories both ways, wrapping around. It then picks one gear in a popup and
 * writes it, resets to defaults, and finally sees the screen close when the link drops. Rows are
 * compared as title=gear strings read from the ParamItemView children.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordatia.blemodel.activity.WorkActivity;
import com.lordatia.blemodel.views.ParamItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest {

    /** "title=gear" for each parameter shown. */
    private static List<String> shown(WorkActivity work) {
        List<String> rows = new ArrayList<>();
        ViewGroup params = work.findViewById(R.id.llParam);
        for (int i = 0; i < params.getChildCount(); i++) {
            // Only ParamItemView children are parameter rows; any other view in the container is
            // skipped.
            if (params.getChildAt(i) instanceof ParamItemView) {
                ParamItemView row = (ParamItemView) params.getChildAt(i);
                rows.add(row.getParamBean().title + "="
                        + ((TextView) row.findViewById(R.id.spinnerLabel)).getText());
            }
        }
        return rows;
    }

    @Test
    public void parametersLoadSwitchCategoriesAndAreWrittenAndReset() {
        Driver app = Driver.start();
        app.connect();
        click(app.home.get(), R.id.ivSettings);
        WorkActivity work = Driver.opened(app.home.get(), WorkActivity.class).get();
        Driver.awaitToast(work.getString(R.string.str_ret_param_endd));
        assertEquals("Motor", Driver.text(work, R.id.tvCategory));
        // The ESC starts at gears 2 and 0 here. Timing's gear 2 is raw 20 scaled by 1/2, giving
        // 10.0 with unit deg. Brake's gear 0 is its first label, Off.
        assertEquals(List.of("Timing=10.0deg", "Brake=Off"), shown(work));

        click(work, R.id.ivSwitchRight);
        assertEquals("Battery", Driver.text(work, R.id.tvCategory));
        // Cutoff's gear 1 is raw 30 times 1/10, giving 3.0V. Cells' gear 4 is its fifth label, 6S.
        assertEquals(List.of("Cutoff=3.0V", "Cells=6S"), shown(work));
        // There are only two categories, so moving right from the last one wraps back to Motor.
        click(work, R.id.ivSwitchRight);
        assertEquals(List.of("Timing=10.0deg", "Brake=Off"), shown(work));
        click(work, R.id.ivSwitchLeft);
        assertEquals("Battery", Driver.text(work, R.id.tvCategory));
        click(work, R.id.ivSwitchLeft);
        assertEquals("Motor", Driver.text(work, R.id.tvCategory));

        ViewGroup params = work.findViewById(R.id.llParam);
        params.getChildAt(1).findViewById(R.id.spinnerBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView gears = popup.getContentView().findViewById(R.id.listview);
        // Position 2 in Brake's labels Off, Low, High.
        gears.performItemClick(gears.getAdapter().getView(2, null, gears), 2, 2);
        Driver.idle();
        click(work, R.id.btWrite);
        Driver.awaitToast(work.getString(R.string.str_modify_param_succ));
        // The write carries all four gears. Only Brake's entry changes from the initial 2, 0, 1,
        // 4.
        assertArrayEquals(new int[]{2, 2, 1, 4}, app.esc.gears);
        assertEquals(List.of("Timing=10.0deg", "Brake=High"), shown(work));

        click(work, R.id.btReset);
        // Reset makes gear i the default for parameter i. Timing gear 0 is the label Auto with the
        // unit appended, Brake gear 1 is Low, Cutoff raw 32 gives 3.2V, and Cells gear 3 is 4S.
        assertArrayEquals(new int[]{0, 1, 2, 3}, app.esc.gears);
        assertEquals(List.of("Timing=Autodeg", "Brake=Low"), shown(work));
        click(work, R.id.ivSwitchRight);
        assertEquals(List.of("Cutoff=3.2V", "Cells=4S"), shown(work));

        app.esc.dropLink();
        Driver.idle();
        assertTrue(work.isFinishing());
    }
}
