/*
 * The app's start under Robolectric, which is its host here (no Android device or emulator runs on
 * this machine). It does the host's part only: builds the real BaseApplication and the launcher
 * activity, FunctionSettingsActivity, through Robolectric's activity controller (create, start,
 * resume, visible), lets the main looper run, and prints what the screen shows.
 * Run: mvn -q test-compile exec:exec
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.activity.FunctionSettingsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        FunctionSettingsActivity activity = Robolectric.buildActivity(FunctionSettingsActivity.class)
                .create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        for (int id : new int[]{R.id.ivSettings, R.id.ivData, R.id.ivFirmware, R.id.ivBluetooth}) {
            System.out.println("[" + activity.getResources().getResourceEntryName(id) + "] "
                    + (activity.findViewById(id).isEnabled() ? "enabled" : "disabled"));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
