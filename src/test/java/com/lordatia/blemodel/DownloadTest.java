/*
 * Runs the firmware screen against a local FirmwareServer. An empty directory makes the download
 * fail and enables the other buttons again. The real directory yields ESC60A_V24.hex, which is
 * saved, named on screen and sent through the bootloader steps until EscStandIn holds exactly
 * FIRMWARE_DATA. The test then checks that a chunked response is saved byte for byte, and that a
 * response of known length reports its end exactly once.
 */
package com.lordatia.blemodel;

import static com.lordatia.blemodel.Driver.click;
import static com.lordatia.blemodel.Driver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.lordatia.blemodel.activity.UpgradeActivity;
import com.lordatia.blemodel.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void theFirmwareForTheEscsModelIsDownloadedAndSentAndAnUnknownModelFails() throws Exception {
        Driver app = Driver.start();
        app.connect();

        // A server over an empty temporary directory, so there is no file to serve.
        FirmwareServer empty = FirmwareServer.start(Files.createTempDirectory("firmware").toFile());
        ActivityController<UpgradeActivity> first = app.openUpgrade();
        UpgradeActivity upgrade = first.get();
        click(upgrade, R.id.download);
        // The download runs off the main thread and Download is enabled again when it ends, so
        // waitFor idles and sleeps until the button comes back.
        Driver.waitFor("the download to fail", () -> upgrade.findViewById(R.id.download).isEnabled());
        empty.stop();
        assertEquals(upgrade.getString(R.string.str_download_fail), text(upgrade, R.id.tvDlStatus));
        assertTrue(upgrade.findViewById(R.id.readLocal).isEnabled());
        assertTrue(upgrade.findViewById(R.id.btExist).isEnabled());
        click(upgrade, R.id.ivBack);
        // Back finishes the screen; close then destroys it before a second screen opens.
        assertTrue(upgrade.isFinishing());
        Driver.close(first);

        // stubs/firmware is resolved against the test's working directory.
        FirmwareServer server = FirmwareServer.start(new File("stubs/firmware"));
        UpgradeActivity second = app.openUpgrade().get();
        click(second, R.id.download);
        // btEnter turning enabled shows the file was both downloaded and read.
        Driver.waitFor("the downloaded file", () -> second.findViewById(R.id.btEnter).isEnabled());
        assertEquals(second.getString(R.string.str_download_succ), text(second, R.id.tvDlStatus));
        assertEquals(100, ((ProgressBar) second.findViewById(R.id.dlProgress)).getProgress());
        assertEquals(View.VISIBLE, second.findViewById(R.id.tvFileName).getVisibility());
        // The name shown has no .hex, while the saved file, in the app's external "file"
        // directory, keeps it.
        assertEquals("ESC60A_V24", text(second, R.id.tvFileName));
        assertTrue(new File(second.getExternalFilesDir("file"), "ESC60A_V24.hex").isFile());

        // Enter and Start are each acknowledged by EscStandIn; the device must then hold exactly
        // the record data, which checks packet order and content end to end.
        Driver.upgrade(second);
        assertEquals(second.getString(R.string.str_upgrade_success), text(second, R.id.tvUpdateStatus));
        assertEquals(Driver.FIRMWARE_DATA, new String(app.esc.firmware, StandardCharsets.US_ASCII));

        // A file sent with no Content-Length is saved whole too.
        server.chunked = true;
        click(second, R.id.download);
        Driver.waitFor("the file sent chunked", () -> second.findViewById(R.id.btEnter).isEnabled());
        // Compared byte for byte with the source, so a chunked body cut short would fail here.
        assertArrayEquals(Files.readAllBytes(new File("stubs/firmware/ESC60A_V24.hex").toPath()),
                Files.readAllBytes(new File(second.getExternalFilesDir("file"), "ESC60A_V24.hex").toPath()));

        // A file of known length reports its end once, so the screen reads it once.
        server.chunked = false;
        // A CopyOnWriteArrayList, because the listener adds from the download thread while the
        // test thread reads the list.
        List<Thread> ends = new CopyOnWriteArrayList<>();
        // Records the thread of each report at or above 100.
        DownloadManager.getInstance().setDownloadListener(percent -> {
            if (percent >= 100) {
                ends.add(Thread.currentThread());
            }
        });
        click(second, R.id.download);
        Driver.waitFor("the download's end", () -> !ends.isEmpty());
        // Waiting up to 10 s for that thread to end means a second end report would already be in
        // the list when it is counted.
        ends.get(0).join(10_000);
        server.stop();
        assertEquals(1, ends.size());
    }
}
