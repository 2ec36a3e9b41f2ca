package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lordatia.blemodel.activity.RealActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    @Test
    public void liveDataShowsTheEscItemsWithValuesAndUnits() {
        Driver app = Driver.start();
        app.connect();
        Driver.click(app.home.get(), R.id.ivData);
        RealActivity real = Driver.opened(app.home.get(), RealActivity.class).get();

        List<String> rows = new ArrayList<>();
        ViewGroup items = real.findViewById(R.id.llParam);
        for (int i = 0; i < items.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) items.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvData)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvUnit)).getText());
        }
        assertEquals(List.of("Voltage 16.8 V", "Current 5.2 A", "Temperature 36.5 C"), rows);
    }
}
