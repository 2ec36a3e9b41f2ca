/*
 * Starts the home activity directly through Robolectric, not through Driver, and checks the
 * unverified state. All four feature buttons are disabled, the button shows the not-verified text,
 * and the app requests scan, connect and fine location permissions in that order.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.lordatia.blemodel.activity.FunctionSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeScreenOpensDisabledAndAsksForPermissions() {
        FunctionSettingsActivity activity = Robolectric.buildActivity(FunctionSettingsActivity.class)
                .create().start().resume().visible().get();
        // Runs the work the activity posted to the main looper during start-up, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivFirmware, R.id.ivBluetooth}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertEquals(activity.getString(R.string.str_device_verify_not),
                ((TextView) activity.findViewById(R.id.disconnectBtn)).getText().toString());
        // getLastRequestedPermission returns the array from the activity's latest permission
        // request, so the order matters.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
