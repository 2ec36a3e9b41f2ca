/*
 * Gives the tests one path through the app. The constructor grants the Bluetooth and location
 * permissions, mounts external storage, installs EscStandIn and starts FunctionSettingsActivity.
 * connect taps the ESC's row on the scan screen and runs the handshake, and the upgrade helpers
 * drive UpgradeActivity. Looper time moves only when a helper idles the main looper, so each
 * helper idles after its click. waitFor also sleeps, so work on other threads can finish.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lordatia.blemodel.activity.BleActivity;
import com.lordatia.blemodel.activity.FunctionSettingsActivity;
import com.lordatia.blemodel.activity.UpgradeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.EscStandIn;

/**
 * Drives the app from its start, as a person would, against the ESC stand-in.
 */
final class Driver {

    /** The data bytes of stubs/firmware/ESC60A_V24.hex. */
    static final String FIRMWARE_DATA;

    static {
        // Builds the expected text as 25 numbered lines, 000 through 024, each ended by the %n
        // line separator.
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            data.append(String.format("ESC60A V2.4 block %03d%n", i));
        }
        FIRMWARE_DATA = data.toString();
    }

    /**
     * The device model the app talks to; tests set its fields to refuse connects or damage
     * replies, and read the requests and firmware it records.
     */
    final EscStandIn esc;
    /**
     * The home screen, started once; the other screens are built from the intents it starts.
     */
    final ActivityController<FunctionSettingsActivity> home;

    private Driver() {
        // Grants the set PermissionManager lists for API 31 and later, so no permission request
        // interrupts the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // Mounted storage, so that getExternalFilesDir serves the log and firmware files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Installed before the home screen is built, so the app finds it from its first Bluetooth
        // call.
        esc = EscStandIn.install();
        home = Robolectric.buildActivity(FunctionSettingsActivity.class).setup();
        // Runs what setup posted before the test begins.
        idle();
    }

    static Driver start() {
        return new Driver();
    }

    static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the main-looper clock by millis, running each delayed task as its time comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; other threads (toasts, files, downloads) run meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) {
        // A 10-second wall-clock limit; idle does not advance the looper clock, so delayed
        // main-thread tasks do not fire while this waits.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives other threads time to post their results to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the tv_message view inside the toast's view, so it works only for toasts built
        // with that layout; null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    static void awaitToast(String text) {
        // Only the latest toast is matched, so an earlier, replaced toast does not count.
        waitFor("toast " + text, () -> text.equals(lastToast()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        // performClick runs the listener at once; idle then runs what the listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Builds the activity that the given one started last. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        // Takes the intent off Robolectric's queue of started activities, so each start is opened
        // once; a different activity type fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The same intent is passed to the built activity, so its extras reach it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Ends a screen that has finished itself, as the system would. */
    static void close(ActivityController<?> controller) {
        // pause, stop and destroy, in the order in which the system ends an activity.
        controller.pause().stop().destroy();
        idle();
    }

    /** The scan list's rows, laid out as on a screen. */
    static RecyclerView deviceList(BleActivity ble) {
        RecyclerView list = ble.findViewById(R.id.rvAvaliable);
        // A RecyclerView creates no child rows until it is measured and laid out; 480 by 800
        // pixels holds the rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Opens the scan screen from the home screen and taps the ESC's row. */
    ActivityController<BleActivity> tapEsc() {
        // While not connected, disconnectBtn starts BleActivity, which opened then checks.
        click(home.get(), R.id.disconnectBtn);
        ActivityController<BleActivity> ble = opened(home.get(), BleActivity.class);
        // 20 ms lets the scan list the ESC before its row is tapped.
        idleFor(20);
        // The first row is taken to be the ESC, so the ESC must be the first device listed.
        deviceList(ble.get()).getChildAt(0).performClick();
        return ble;
    }

    /** Connects to the ESC and lets the handshake run. */
    void connect() {
        ActivityController<BleActivity> ble = tapEsc();
        // Lets the connect finish; the scan screen has then finished itself, and close destroys
        // it.
        idleFor(20);
        close(ble);
        // 1000 ms covers the handshake, whose first request goes out 800 ms after the close, as
        // ConnectTest checks.
        idleFor(1000);
    }

    /** Opens the firmware screen from the home screen. */
    ActivityController<UpgradeActivity> openUpgrade() {
        click(home.get(), R.id.ivFirmware);
        return opened(home.get(), UpgradeActivity.class);
    }

    /** Puts the firmware file where Read Local reads, and reads it. */
    static void loadLocalFirmware(UpgradeActivity upgrade) throws IOException {
        // The first Read Local puts into tvFileName the path it reads, and the file is then copied
        // there and read again.
        click(upgrade, R.id.readLocal);
        // Read Local is disabled while reading, so its enabled state marks the end of each read.
        waitFor("the first read", () -> upgrade.findViewById(R.id.readLocal).isEnabled());
        Files.copy(Paths.get("stubs/firmware/ESC60A_V24.hex"), Paths.get(text(upgrade, R.id.tvFileName)),
                StandardCopyOption.REPLACE_EXISTING);
        click(upgrade, R.id.readLocal);
        waitFor("the firmware file", () -> upgrade.findViewById(R.id.btEnter).isEnabled());
    }

    /** With the firmware loaded: Enter Bootloader, then Start, as each is acked. */
    static void upgrade(UpgradeActivity upgrade) {
        click(upgrade, R.id.btEnter);
        // Enter must be acknowledged within the click's idle, since Start is checked right after.
        assertTrue(upgrade.findViewById(R.id.btStart).isEnabled());
        click(upgrade, R.id.btStart);
        // 500 ms of looper time for the packets and the completion to be acknowledged.
        idleFor(500);
    }

    /**
     * Reads the enabled state of a home-screen view, to check which functions are open.
     */
    boolean enabled(int id) {
        return home.get().findViewById(id).isEnabled();
    }
}
