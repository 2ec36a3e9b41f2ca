/*
 * Runs a firmware upgrade over Bluetooth LE: the firmware text comes from a local file or a
 * download, the device is asked to enter its bootloader, and the firmware is sent as a list of
 * packages. Device replies arrive in onResultCallback and move the flow on. Timeouts and retries
 * are delayed messages on the single EventHandler, which also owns every UI change. The required
 * order is load file, then Enter (bootloader), then Start, then package transfer, then completion.
 * mCurGroupIndex, the retry counters and mState are shared by the button handlers, the device
 * callbacks and the handler.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordatia.blemodel.BaseApplication;
import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.download.DownloadManager;
import com.lordatia.blemodel.views.ToastUtils;

import java.io.File;
import java.util.List;

/**
 * Listens to its own buttons and to DownloadManager progress, and receives device replies through
 * the BaseActivity onResultCallback override.
 */
public class UpgradeActivity extends BaseActivity implements View.OnClickListener, DownloadManager.IDownloadListener {
    private static final String TAG = "TAG_UpgradeActivity";
    /**
     * The what codes used on mHandler; each timeout code is posted with a delay and removed when
     * the matching device reply arrives.
     */
    final private static int HANDLER_READ_FILE_COMPLETE = 1;
    final private static int HANDLER_UPDATE_COMPLETE = 2;
    final private static int HANDLER_UPDATE_START_TIMEOUT = 3;
    final private static int HANDLER_SEND_DATA_TIMEOUT = 4;
    final private static int HANDLER_ENTERBOOT_TIMEOUT = 258;
    final private static int HANDLER_ENTER_BOOTLOADER = 17;
    /**
     * Retry limit shared by the start and data-send timeouts; the counter is checked with == after
     * it is incremented, so the fifth timeout fails the upgrade.
     */
    final private static int RETRY_UPDATE_MAX_TIME = 5;
    /**
     * Static, so the folder chosen in onCreate stays in place for later instances of this
     * activity.
     */
    private static String BASE_LOCAL_FILE_PATH = "/sdcard/";
    private static String LOCAL_FILE_PATH = "freeesc.hex";
    /**
     * The download URL is this prefix plus dlFileName, which initView derives from the device
     * version.
     */
    private final static String BASE_URL = "http://api.firmware.example/container-hex/renren-fast/api/query/";

    private EventHandler mHandler;

    private FrameLayout mFlDlProgress;
    private ProgressBar mDlProgress, mUpdateProgress;
    private TextView mBtDownload;
    private TextView mBtReadLocal;
    private TextView mBtnEnter, mBtnStart, mBtnExist, mTvDlStatus, mTvDlProgress, mTvFileName, mTvFirmareState;
    private TextView mTvUpdateProgress, mTvUpdateStatus, mTvVersion;

    /**
     * Written by the reader thread in readFile and read on the main thread once
     * HANDLER_READ_FILE_COMPLETE arrives; null or empty means the load failed.
     */
    private StringBuilder mFileData = null;
    /**
     * Packages built from mFileData by MediaOp.sendUpgradeData and sent in order, one per device
     * acknowledgement.
     */
    private List<String> updateGroupPkgList = null;

    private boolean mReadingFile = false;
    private boolean mUpdating = false;
    /**
     * Timeouts counted since the last reset; a data acknowledgement sets mRetrySendDataTime back
     * to 0.
     */
    private int mRetryUpdateTime = 0;
    private int mRetrySendDataTime = 0;
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    /**
     * Upgrade phase read by onBackPressed and the exit button: BOOTING blocks leaving, and
     * COMPLETE makes exit disconnect the device.
     */
    enum BOOT_STATE {
        IDLE,
        BOOTING,
        TIMEOUT,
        COMPLETE
    }

    private BOOT_STATE mState = BOOT_STATE.IDLE;
    private DownloadManager mDownloadManager;

    /**
     * Stays empty unless the device version has at least three lines.
     */
    private String mDownloadUrl = "";
    private String dlFileName = "";
    private String dlSavePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // 保持前台运行
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.lordatia.Upgrade");
        // With reference counting off, the single release in onDestroy frees the lock however many
        // times it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        // From Android Q onward, firmware is looked for under the app's first external media
        // directory, or under the external files dir "file" if none is returned. If storage is not
        // mounted, the previous static value is kept.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File[] dirs = BaseApplication.getContext().getExternalMediaDirs();
                for (File f : dirs){
                    Log.i(TAG, "dir name=" + f.getName() + " path=" + f.getPath());
                }
                if (dirs != null && dirs.length > 0){
                    BASE_LOCAL_FILE_PATH = dirs[0].getPath() + "/";
                } else {
                    BASE_LOCAL_FILE_PATH = BaseApplication.getContext().getExternalFilesDir("file").getPath() + "/";
                }
            }
        } else {
            BASE_LOCAL_FILE_PATH = "/sdcard/";
        }
        setContentView(R.layout.activity_upgrade);
        // Created with no Looper argument inside onCreate, so every message and posted Runnable
        // runs on the main thread.
        mHandler = new EventHandler();
        mDownloadManager = DownloadManager.getInstance();
        // Progress callbacks go to onDownloadChanged.
        mDownloadManager.setDownloadListener(this);
        initView();
    }

    private void initView() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Ethnocentric.ttf");
        mBtReadLocal = findViewById(R.id.readLocal);
        mBtReadLocal.setTypeface(typeface);
        mBtReadLocal.setOnClickListener(this);
        mBtDownload = findViewById(R.id.download);
        mBtDownload.setTypeface(typeface);
        mBtDownload.setOnClickListener(this);
        mTvDlStatus = findViewById(R.id.tvDlStatus);
        mFlDlProgress = findViewById(R.id.flDlProgress);
        mDlProgress = findViewById(R.id.dlProgress);
        mTvDlProgress = findViewById(R.id.tvDlProgress);
        mTvFileName = findViewById(R.id.tvFileName);
        mTvFirmareState = findViewById(R.id.tvFirmareState);
        mTvUpdateStatus = findViewById(R.id.tvUpdateStatus);
        mUpdateProgress = findViewById(R.id.updateProgress);
        mTvUpdateProgress = findViewById(R.id.tvUpdateProgress);
        findViewById(R.id.ivBack).setOnClickListener(this);
        mTvVersion = findViewById(R.id.tvVersion);
        // The version text is split on newlines. Its first line builds the download name, and
        // three lines are needed to show it and to allow a download.
        String sDeviceVersion = JNIMediaManager.sDeviceVersion;
        Log.i(TAG, "sDeviceVersion2: " + sDeviceVersion + " containEnter：" + sDeviceVersion.contains("\n"));
        if (TextUtils.isEmpty(sDeviceVersion)){
            mTvVersion.setVisibility(View.INVISIBLE);
        } else {
           String[] versionStr = sDeviceVersion.split("\n");
           mTvVersion.setVisibility(View.VISIBLE);
           if (versionStr != null && versionStr.length >= 3){
               Log.w(TAG, " len: " +versionStr.length+ " str0: " + versionStr[0] + " str1: " + versionStr[1] + " str2: " + versionStr[2]);
               StringBuilder sb = new StringBuilder();
               String str0 = versionStr[0];
               // Drops the last two characters of a first line longer than three. For example, a
               // 7-character line keeps its first 5, while a 3-character line is used as it is.
               if (str0.length() > 3){
                   dlFileName = str0.substring(0, str0.length() - 2);
               } else {
                   dlFileName = str0;
               }
               mDownloadUrl = BASE_URL + dlFileName;
               sb.append(str0).append("\n")
                       .append(versionStr[1]).append("\n")
                       .append(versionStr[2]);
               mTvVersion.setText(sb.toString());
           } else {
               mTvVersion.setVisibility(View.INVISIBLE);
               // Without a full version there is no usable URL, so download is disabled.
               mBtDownload.setEnabled(false);
           }
        }
        mBtnEnter = findViewById(R.id.btEnter);
        mBtnStart = findViewById(R.id.btStart);
        mBtnExist = findViewById(R.id.btExist);
        mBtnEnter.setTypeface(typeface);
        mBtnStart.setTypeface(typeface);
        mBtnExist.setTypeface(typeface);

        mBtnStart.setOnClickListener(this);
        mBtnEnter.setOnClickListener(this);
        mBtnExist.setOnClickListener(this);

        // Enter waits for a loaded file and Start waits for the bootloader reply; exit is always
        // allowed at first.
        mBtnEnter.setEnabled(false);
        mBtnStart.setEnabled(false);
        mBtnExist.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Drops pending timeouts and posted Runnables so none of them retries or touches views
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * All timeouts, retries and UI state changes for the upgrade go through this handler's switch.
     */
    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_READ_FILE_COMPLETE:
                    // A read that failed or gave no data resets the buttons to the loading state
                    // and shows the folder that was searched.
                    if (mFileData == null || mFileData.length() == 0) {
                        Log.i(TAG, "读取升级文件出错。");
                        mBtDownload.setEnabled(true);
                        mBtReadLocal.setEnabled(true);
                        mBtnEnter.setEnabled(false);
                        mBtnStart.setEnabled(false);
                        mBtnExist.setEnabled(true);
                        mTvFileName.setVisibility(View.INVISIBLE);
                        mTvFirmareState.setText(getString(R.string.str_pls_loading_firmare) + "\n" + BASE_LOCAL_FILE_PATH);
                        ToastUtils.getInstance(UpgradeActivity.this).
                                showToast(getString(R.string.str_read_upgrade_file_err));
                        return;
                    }
                    Log.i(TAG, "升级文件读取完成，mFileData len: " + mFileData.length());
                    mTvFileName.setVisibility(View.VISIBLE);
                    mTvFirmareState.setText(R.string.str_firmware_load_finish);
                    mBtDownload.setEnabled(true);
                    mBtReadLocal.setEnabled(true);
                    // Only a loaded file unlocks Enter; Start stays off until the device confirms
                    // the bootloader.
                    mBtnEnter.setEnabled(true);
                    mBtnStart.setEnabled(false);
                    mBtnExist.setEnabled(true);
                    break;
                case HANDLER_UPDATE_COMPLETE:
                    Log.i(TAG, "升级完成。 ");
                    mTvUpdateStatus.setText(R.string.str_upgrade_success);
                    mUpdateProgress.setProgress(100);
                    mTvUpdateProgress.setText("100%");
                    mBtnExist.setEnabled(true);
                    mBtReadLocal.setEnabled(true);
                    mBtDownload.setEnabled(true);
                    // COMPLETE changes exit and back into a device disconnect.
                    mState = BOOT_STATE.COMPLETE;
                    break;
                case HANDLER_UPDATE_START_TIMEOUT:
                    mRetryUpdateTime++;
                    // Clears any duplicate before a new timeout is posted, so only one start timer
                    // is ever pending.
                    mHandler.removeMessages(HANDLER_UPDATE_START_TIMEOUT);
                    // With the counter at 0 before Start, timeouts 1 to 4 resend updateStart every
                    // 2 s and timeout 5 fails. Read and download stay disabled after a failure.
                    if (mRetryUpdateTime == RETRY_UPDATE_MAX_TIME) {
                        ToastUtils.getInstance(UpgradeActivity.this).
                                showToast(getString(R.string.str_update_fail));
                        mState = BOOT_STATE.TIMEOUT;
                        mBtnExist.setEnabled(true);
                        mBtReadLocal.setEnabled(false);
                        mBtDownload.setEnabled(false);
                        mTvUpdateStatus.setText(R.string.str_upgrade_fail);
                    } else {
                        MediaOp.updateStart();
                        mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_START_TIMEOUT, 2000);
                    }
                    break;
                case HANDLER_SEND_DATA_TIMEOUT:
                    mRetrySendDataTime++;
                    // The current package is resent every 3 s. Because each acknowledgement resets
                    // the counter, the fifth timeout in a row for one package ends the upgrade.
                    if (mRetrySendDataTime == RETRY_UPDATE_MAX_TIME) {
                        ToastUtils.getInstance(UpgradeActivity.this).
                                showToast(getString(R.string.str_update_fail));
                        mState = BOOT_STATE.TIMEOUT;
                        mBtnExist.setEnabled(true);
                        mTvUpdateStatus.setText(R.string.str_upgrade_fail);
                        mBtReadLocal.setEnabled(false);
                        mBtDownload.setEnabled(false);
                    } else {
                        Log.i(TAG, "当前发送第" + mCurGroupIndex + "组升级数据。", new Throwable());
                        // mCurGroupIndex is not advanced here, so the same package is resent.
                        MediaOp.generalPkg(JNIMediaManager.UPDATE_DATA_CMD, updateGroupPkgList.get(mCurGroupIndex));
                        mHandler.sendEmptyMessageDelayed(HANDLER_SEND_DATA_TIMEOUT, 3000);
                    }
                    break;
                // No bootloader reply within 3 s of Enter; the button is enabled again so the user
                // can retry.
                case HANDLER_ENTERBOOT_TIMEOUT:
                    mBtnEnter.setEnabled(true);
                    ToastUtils.getInstance(UpgradeActivity.this).showToast(getString(R.string.str_enter_bootloader_timeout));
                    break;
                case HANDLER_ENTER_BOOTLOADER:
                    mBtnEnter.setEnabled(false);
                    mBtnStart.setEnabled(true);
                    mBtnExist.setEnabled(true);
                    // The reply arrived in time, so the pending Enter timeout is cancelled.
                    mHandler.removeMessages(HANDLER_ENTERBOOT_TIMEOUT);
                    ToastUtils.getInstance(UpgradeActivity.this).showToast(getString(R.string.str_enter_bootloader));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads on a background thread and reports back through HANDLER_READ_FILE_COMPLETE, which
     * checks mFileData.
     */
    private void readFile(String path) {
        // 读取文件。
        mUpdating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mFileData = Utils.readLocalFile(path);
                mHandler.sendEmptyMessage(HANDLER_READ_FILE_COMPLETE);
            }
        }).start();
    }

    /**
     * Index of the next package to send; it only moves forward, on each UPDATE_DATA_CMD reply.
     */
    private int mCurGroupIndex = 0;

    public void sendPkg() {
        // Cancels the timeout of the package just acknowledged before the next one, or the
        // completion, is sent.
        mHandler.removeMessages(HANDLER_SEND_DATA_TIMEOUT);
        // Once the index reaches the list size, every package has been acknowledged and the device
        // is told the transfer is done.
        if (mCurGroupIndex == updateGroupPkgList.size()) {
            Log.i(TAG, "升级数据发送完成。");
            MediaOp.upgradeComplete();
        } else {
            Log.i(TAG, "当前发送第" + mCurGroupIndex + "组升级数据。", new Throwable());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int size = updateGroupPkgList.size();
                    // Progress is shown for every package but the last. With 10 packages, index 0
                    // shows 10% and index 8 shows 90%. Index 9 is skipped, so 100% appears only on
                    // HANDLER_UPDATE_COMPLETE.
                    if (mCurGroupIndex < size - 1){
                        int percent = (mCurGroupIndex + 1) * 100 / size;
                        mUpdateProgress.setProgress(percent);
                        mTvUpdateProgress.setText(percent + "%");
                    }

                }
            });
            MediaOp.generalPkg(JNIMediaManager.UPDATE_DATA_CMD, updateGroupPkgList.get(mCurGroupIndex));
            // Each package gets its own 3 s timer, handled by HANDLER_SEND_DATA_TIMEOUT.
            mHandler.sendEmptyMessageDelayed(HANDLER_SEND_DATA_TIMEOUT, 3000);
        }
    }

    @Override
    protected void onResultCallback(ResultBean result) {
        // Dispatches device replies by command. Every case hands its work to mHandler, so counters
        // and views are changed on the main thread.
        switch (result.cmd) {
            case JNIMediaManager.UPDATE_DATA_CMD:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An acknowledgement moves on to the next package and restarts the retry
                        // count for it.
                        mCurGroupIndex++;
                        mRetrySendDataTime = 0;
                        sendPkg();
                        mState = BOOT_STATE.BOOTING;
                        mBtnExist.setEnabled(false);
                    }
                });
                break;
            case JNIMediaManager.UPDATE_COMPLETE_CMD:
                mHandler.obtainMessage(HANDLER_UPDATE_COMPLETE).sendToTarget();
                break;
            case JNIMediaManager.BOOTLOADER_START_CMD:
                // The device accepted Start, so the start retry loop stops.
                mHandler.removeMessages(HANDLER_UPDATE_START_TIMEOUT);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a 500 ms delay, the loaded file is split into packages and the
                        // first one is sent; read, download and exit are locked until the end.
                        updateGroupPkgList = MediaOp.sendUpgradeData(mFileData);
                        mTvUpdateStatus.setText(R.string.str_upgrade_ing);
                        sendPkg();
                        mState = BOOT_STATE.BOOTING;
                        mBtnExist.setEnabled(false);
                        mBtReadLocal.setEnabled(false);
                        mBtDownload.setEnabled(false);
                    }
                }, 500);
                break;
            case JNIMediaManager.BOOTLOADER_CMD:
                // Handled by HANDLER_ENTER_BOOTLOADER, which enables Start.
                mHandler.obtainMessage(HANDLER_ENTER_BOOTLOADER).sendToTarget();
                Log.i(TAG, "准备进入升级模式。");
                break;
        }
    }

    @Override
    public void onDownloadChanged(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // -1 means the download failed; 100 or more means it finished, and the saved file
                // is then read like a local one.
                if (progress == -1){
                    // 下载失败
                    mTvDlStatus.setText(R.string.str_download_fail);
                    mBtDownload.setEnabled(true);
                    mBtReadLocal.setEnabled(true);
                    mBtnEnter.setEnabled(false);
                    mBtnStart.setEnabled(false);
                    mBtnExist.setEnabled(true);
                    mTvFileName.setVisibility(View.INVISIBLE);
                } else if (progress >= 100){
                    // 下载成功
                    mTvDlStatus.setText(R.string.str_download_succ);
                    readFile(DownloadManager.BASE_PATH + DownloadManager.sRealFileName);
                    mDlProgress.setProgress(100);
                    mTvDlProgress.setText("100%");
                    mTvFileName.setVisibility(View.VISIBLE);
                    // The shown name is the part before the first dot, so "abc.hex" shows as
                    // "abc".
                    String substring = DownloadManager.sRealFileName.substring(0, DownloadManager.sRealFileName.indexOf("."));
                    mTvFileName.setText(substring);
                } else {
                    // 下载中
                    mBtDownload.setEnabled(false);
                    mBtReadLocal.setEnabled(false);
                    mDlProgress.setProgress(progress);
                    mTvDlProgress.setText(progress + "%");
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while upgrading or downloading. The COMPLETE branch runs only when a
        // download is in progress after an upgrade has finished.
        if (mState == BOOT_STATE.BOOTING || mDownloadManager.isDownloading()){
            if (mState == BOOT_STATE.COMPLETE){
                BluetoothLeManager.getInstance().disConnectDevice();
                mBtnExist.setEnabled(false);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btEnter:
                // Each press restarts the 3 s bootloader timeout and sets the state back to IDLE.
                mBtnEnter.setEnabled(false);
                MediaOp.enterBootloader();
                mHandler.removeMessages(HANDLER_ENTERBOOT_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_ENTERBOOT_TIMEOUT, 3000);
                mState = BOOT_STATE.IDLE;
                break;
            case R.id.btStart:
                // Starts the retry loop in HANDLER_UPDATE_START_TIMEOUT, and sets BOOTING so back
                // and exit can't leave mid-upgrade.
                MediaOp.updateStart();
                mHandler.removeMessages(HANDLER_UPDATE_START_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_START_TIMEOUT, 2000);
                mBtnStart.setEnabled(false);
                mBtnExist.setEnabled(false);
                mState = BOOT_STATE.BOOTING;
                break;
            case R.id.btExist:
                // After a finished upgrade, exit disconnects the device instead of closing the
                // screen; otherwise it follows the back rules.
                if (mState == BOOT_STATE.COMPLETE){
                    BluetoothLeManager.getInstance().disConnectDevice();
                    mBtnExist.setEnabled(false);
                } else {
                    onBackPressed();
                }
                break;
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.readLocal:
                mBtReadLocal.setEnabled(false);
                mBtDownload.setEnabled(false);
                // Reads the fixed file name from the folder chosen in onCreate; the name stays
                // hidden until the read succeeds.
                readFile(BASE_LOCAL_FILE_PATH + LOCAL_FILE_PATH);
                mTvFileName.setVisibility(View.INVISIBLE);
                mTvFileName.setText(BASE_LOCAL_FILE_PATH + LOCAL_FILE_PATH);
                break;
            case R.id.download:
                mBtReadLocal.setEnabled(false);
                mBtDownload.setEnabled(false);
                mBtnEnter.setEnabled(false);
                mBtnStart.setEnabled(false);
                mBtnExist.setEnabled(false);
                mTvDlStatus.setVisibility(View.VISIBLE);
                mFlDlProgress.setVisibility(View.VISIBLE);
                // From here on, progress and the final result reach the UI only through
                // onDownloadChanged.
                mDownloadManager.startDownload(mDownloadUrl);
                break;
        }

    }

    /**
     * Opens this screen from any activity with an explicit intent and no extras.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, UpgradeActivity.class);
        activity.startActivity(intent);
    }

}
