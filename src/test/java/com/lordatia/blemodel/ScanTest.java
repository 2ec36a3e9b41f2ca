/*
 * Exercises the device scan screen. The scan lists only the named ESC. A keyword filter takes
 * effect 500 ms after typing and is kept when the screen is reopened. The search button stops and
 * restarts a scan that ends by itself after 5000 ms with a toast.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.deviceList;
import static com.lordatia.blemodel.Driver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordatia.blemodel.activity.BleActivity;
import com.lordatia.blemodel.data.BluetoothLeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.EscStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Fails unless exactly one row is shown, which also checks that the device with no name is
     * left out.
     */
    private static String firstName(BleActivity ble) {
        RecyclerView list = deviceList(ble);
        assertEquals(1, list.getChildCount());
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString();
    }

    @Test
    public void scanListsTheEscFiltersByKeywordAndStopsAfterFiveSeconds() {
        Driver app = Driver.start();
        Driver.click(app.home.get(), R.id.disconnectBtn);
        ActivityController<BleActivity> ble = Driver.opened(app.home.get(), BleActivity.class);
        // 20 ms lets the scan results reach the list.
        idleFor(20);
        assertEquals(EscStandIn.NAME, firstName(ble.get()));

        EditText filter = ble.get().findViewById(R.id.etFilter);
        filter.setText("ESC9");
        // At 499 ms the old list still shows. By 501 ms the filter has taken effect, and ESC9 does
        // not match ESC60A.
        idleFor(499);
        assertEquals(1, deviceList(ble.get()).getChildCount());
        idleFor(2);
        assertEquals(0, deviceList(ble.get()).getChildCount());

        ble.get().onBackPressed();
        ble.get().onBackPressed();
        assertTrue(ble.get().isFinishing());
        Driver.close(ble);
        Driver.click(app.home.get(), R.id.disconnectBtn);
        ble = Driver.opened(app.home.get(), BleActivity.class);
        idleFor(20);
        // The keyword survives closing and reopening the screen and is applied to the new scan.
        assertEquals("ESC9", ((EditText) ble.get().findViewById(R.id.etFilter)).getText().toString());
        assertEquals(0, deviceList(ble.get()).getChildCount());
        ((EditText) ble.get().findViewById(R.id.etFilter)).setText("ESC6");
        // ESC6 is contained in ESC60A, so the ESC shows again.
        idleFor(500);
        assertEquals(EscStandIn.NAME, firstName(ble.get()));

        // The screen opens already scanning, so this click stops the scan and the next one starts
        // a new scan. That scan ends after 5000 ms with the completion toast.
        Driver.click(ble.get(), R.id.llSearchBleBtn);
        assertFalse(BluetoothLeManager.getInstance().isScaning());
        assertEquals(ble.get().getString(R.string.btn_search_device), Driver.text(ble.get(), R.id.tvSearchStatus));
        Driver.click(ble.get(), R.id.llSearchBleBtn);
        assertTrue(BluetoothLeManager.getInstance().isScaning());
        assertEquals(ble.get().getString(R.string.btn_search_stop), Driver.text(ble.get(), R.id.tvSearchStatus));
        idleFor(5000);
        Driver.awaitToast(ble.get().getString(R.string.str_search_complete));
        assertFalse(BluetoothLeManager.getInstance().isScaning());
        assertEquals(ble.get().getString(R.string.btn_search_device), Driver.text(ble.get(), R.id.tvSearchStatus));
    }
}
