/*
 * Downloads one URL at a time into a storage folder chosen once at class load, and reports
 * progress to a single listener. startDownload is guarded by the mDownloading flag and starts a
 * new thread running DownloadFileRunnable. That runnable streams the response into BASE_PATH plus
 * the last path segment of the connection's URL, sending percentages through
 * updateDownloadProgressBar. That method clears the flag on -1 or on 100, so a new startDownload
 * is taken only after the previous run has reported one of those. The listener is read from the
 * download thread at each report, so it should be set before starting.
 */
package com.lordatia.blemodel.download;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lordatia.blemodel.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadManager {

    private static final String TAG = "DownloadManager_Ble";

    private static volatile DownloadManager sInstance;

    /**
     * The static block below overwrites this on newer Android when external storage is mounted; it
     * is read when each download builds its destination path.
     */
    public static String BASE_PATH = "/sdcard/Download/";
    /**
     * The download thread sets this to the saved file's name before any bytes are written, so
     * other threads can see it from the start of a run, including a run that later fails.
     */
    public static String sRealFileName = "";
    /**
     * It is volatile so that isDownloading, called from any thread, sees the reset made on the
     * download thread.
     */
    private volatile boolean mDownloading = false;
    private IDownloadListener mListener;
    private String mSavePath;

    static {
        // Above API 28 the app's own external files directory "file" is used, with a trailing
        // slash so a name can be appended; if storage is not mounted, the default path stays.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                BASE_PATH = BaseApplication.getContext().getExternalFilesDir("file").getPath() + "/";
            }
        } else {
            BASE_PATH = "/sdcard/Download/";
        }
    }

    /**
     * Double-checked locking: the volatile field makes the inner check see a fully built instance.
     */
    public static DownloadManager getInstance() {
        if (null == sInstance) {
            synchronized (DownloadManager.class) {
                if (null == sInstance) {
                    sInstance = new DownloadManager();
                }
            }
        }
        return sInstance;
    }

    public void setDownloadListener(IDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Being synchronized makes the check and set of mDownloading one step, so two concurrent calls
     * cannot both start a thread; a call made while busy is only logged and dropped.
     */
    public synchronized void startDownload(String url) {
        Log.i(TAG, "startDownload url: " + url);
        if (!mDownloading) {
            mDownloading = true;
            new Thread(new DownloadFileRunnable(url)).start();
        } else {
            Log.i(TAG, "下载进行中 url: " + url);
        }
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    class DownloadFileRunnable implements Runnable {

        public DownloadFileRunnable(String url) {
            urlString = url;
        }

        String urlString;

        String dstPath;

        @Override
        public void run() {
            URL url;
            FileOutputStream output = null;
            InputStream input = null;
            try {
                url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                input = conn.getInputStream();

                String saveFileName = "";
                // getFile returns the URL's path plus any query, and File.getName keeps what
                // follows the last slash; for example, "/fw/app.bin" gives "app.bin".
                URL getUrl = conn.getURL();
                File realFile = new File(getUrl.getFile());
                saveFileName = realFile.getName();
                dstPath = BASE_PATH + saveFileName;
                sRealFileName = saveFileName;
                // The file is opened, and truncated if it already exists, before the size is read,
                // so a failure after this point leaves a partial or empty file.
                output = new FileOutputStream(dstPath);

                Log.i(TAG, "realFile: " + realFile.getName() + " dstPath: " + dstPath);


                String length = conn.getHeaderField("Content-Length");
                // A missing Content-Length (a chunked reply) leaves the size unknown, 0. A
                // non-numeric one makes this throw, and the catch below reports -1.
                int size = length == null ? 0 : Integer.valueOf(length);

                // Each read may fill less than the 1 KB buffer, and only len bytes are written.
                byte[] data = new byte[1024];
                int len = 0;

                int percent = 0;
                int curSize = 0;
                // read returns -1 at the end of the stream; the loop also stops on 0.
                while ((len = input.read(data)) > 0) {
                    Log.i(TAG, "download len=" + len);
                    output.write(data, 0, len);
                    // Progress is reported only for a positive length; for example, 2048 of 10240
                    // bytes gives 20. 100 is left to the stream's end, so the end is reported once.
                    if (size > 0) {
                        curSize += len;
                        // The long multiply keeps curSize * 100 from overflowing int for files
                        // past about 21 MB.
                        percent = (int) (curSize * 100L / size);
                        if (percent < 100) {
                            updateDownloadProgressBar(percent);
                        }
                    }
                }
                // This is reached only after a normal end of stream, even when the size was
                // unknown, so a successful run always reports 100.
                updateDownloadProgressBar(100);
            } catch (MalformedURLException e) {
                updateDownloadProgressBar(-1);
                e.printStackTrace();
            } catch (Exception e) {
                updateDownloadProgressBar(-1);
                e.printStackTrace();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * -1 or any value of 100 and above ends the download state, with or without a listener. This
     * runs on the download thread, so the listener is called off the main thread.
     */
    private void updateDownloadProgressBar(int percent) {
        if (percent == -1 || percent >= 100) {
            mDownloading = false;
        }
        if (mListener != null) {
            Log.i(TAG, "updateDownloadProgressBar percent: " + percent);
            mListener.onDownloadChanged(percent);
        }
    }

    /**
     * It receives -1 on failure, 0 to 99 during a download of known size, and 100 at the end.
     */
    public interface IDownloadListener {

        void onDownloadChanged(int percent);
    }
}
