/*
 * Runs the BLE device handshake and gates the four function buttons on its outcome. Each new
 * connection shows a progress dialog, sends a verify request after 800 ms and arms a 1500 ms retry
 * timer. Replies arrive in onResultCallback, which turns them into handler messages; handleMessage
 * then enables buttons, shows the version line or asks for a password. Verification state is
 * shared through static flags on BluetoothLeManager. The load flags on WorkActivity and
 * RealActivity are cleared on disconnect and on destroy so those screens start over.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordatia.blemodel.CustomEditDialog;
import com.lordatia.blemodel.PermissionManager;
import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.FunctionItem;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.sp.SPSettingsUtils;
import com.lordatia.blemodel.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能设置界面
 */
public class FunctionSettingsActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "TAG_FunctionSettings";

    /**
     * Message codes handled by handleMessage on mHandler; each timer is cancelled by
     * removeMessages with the same code.
     */
    private static final int HANDLER_VERIFY_TIMEOUT = 1;
    private static final int HANDLER_VERIFY_SUC = 2;
    private static final int HANDLER_VERIFY_FAIL = 16;
    private static final int HANDLER_TOAST_VERIFY_TIMEOUT = 256;

    /**
     * The counter starts at 0 and a resend happens while it is below 4, so a silent device gets
     * the first request plus four resends before it is disconnected.
     */
    private static final int RETRY_VERIFY_MAX_COUNT = 4;

    /**
     * Milliseconds to wait for a handshake reply before handleMessage retries or gives up.
     */
    private static final int VERIFY_TIMEOUT_TIME = 1500;

    /**
     * Reset to 0 when the retries are used up and on every disconnect, so each link gets the full
     * budget.
     */
    private int mRetryCount = 0;

    /**
     * Keeps repeated onConnected calls from starting a second handshake. It is set in onConnected
     * and cleared only in onDisConnected.
     */
    private boolean mRequestVerifing = false;

    /**
     * Back presses counted inside the 2-second exit window; see onBackPressed.
     */
    private int mClickCount = 0;

    private TextView mDisconnectBtn;
    private TextView mTvVersion;
    private ImageView mIvSettings;
    private ImageView mIvData;
    private ImageView mIvFirmware;
    private ImageView mIvBluetooth;
    private MyAdapter mAdapter;
    private String[] mTitleArr;
    /**
     * Paired by index with mTitleArr in initData, so both arrays must stay four long and in the
     * same order.
     */
    private int[] mIconArr = {R.drawable.ic_func_settings_selector, R.drawable.ic_func_data_selector, R.drawable.ic_func_firmware_selector, R.drawable.ic_func__bluetooth_selector};
    private List<FunctionItem> mFunctionItems = new ArrayList<>();

    /**
     * Only mVerifySuc gates the settings button in onClick. mVerifyFail disables every function
     * button except firmware.
     */
    private boolean mVerifySuc = false;
    private boolean mVerifyFail = false;

    private boolean mIsEnterBootloader = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because its findViewById calls need it.
        setContentView(R.layout.activity_function_settings);
        Log.i(TAG, "onCreate.");
        Utils.writeContent("onCreate。");
        initData();
        initView();

        // Without the permissions the GPS check is skipped here, and onResume asks for them
        // instead.
        if (PermissionManager.hasAllOpenPermission(this)) {
            toastOpenGpsIfNeed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the request repeats until all permissions are granted.
        if (!PermissionManager.hasAllOpenPermission(this)) {
            PermissionManager.requestPermissions(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-checks the permissions after any activity result and either warns about GPS or asks
        // again.
        if (PermissionManager.hasAllOpenPermission(this)) {
            toastOpenGpsIfNeed();
        } else {
            PermissionManager.requestPermissions(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent.");
        Utils.writeContent("onNewIntent。");
    }

    private void initView() {
        mTvVersion = findViewById(R.id.tvVersion);
        mDisconnectBtn = findViewById(R.id.disconnectBtn);
        // The font is loaded from the app assets, so that asset file must exist or this call
        // fails.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Ethnocentric.ttf");
        mDisconnectBtn.setTypeface(typeface);
        mDisconnectBtn.setOnClickListener(this);

        mIvSettings = findViewById(R.id.ivSettings);
        mIvData = findViewById(R.id.ivData);
        mIvFirmware = findViewById(R.id.ivFirmware);
        mIvBluetooth = findViewById(R.id.ivBluetooth);

        mIvSettings.setOnClickListener(this);
        mIvData.setOnClickListener(this);
        mIvFirmware.setOnClickListener(this);
        mIvBluetooth.setOnClickListener(this);

        // Sets the starting state: unless a verified connection already exists, all four buttons
        // start disabled.
        updateFuncBtnEnable();
    }

    private void initData() {
        // The slot order here must match mIconArr, because initData builds each item from the same
        // index of both arrays.
        mTitleArr = new String[4];
        mTitleArr[0] = getString(R.string.str_func_settings);
        mTitleArr[1] = getString(R.string.str_func_data);
        mTitleArr[2] = getString(R.string.str_func_firmware);
        mTitleArr[3] = getString(R.string.str_func_bluetooth);

        for (int i = 0; i < mIconArr.length; i++) {
            FunctionItem item = new FunctionItem(mTitleArr[i], mIconArr[i]);
            mFunctionItems.add(item);
        }
    }

    private void updateFuncBtnEnable() {
        // The buttons are enabled only when the link is up and the password flag is set. Within
        // that case firmware is always on, and the other three are on unless mVerifyFail is set.
        // For example, connected, verified and mVerifyFail true gives firmware on and the other
        // three off.
        if (BluetoothLeManager.getInstance().isConnected() && BluetoothLeManager.sPswVerifySucces) {
            mIvSettings.setEnabled(!mVerifyFail);
            mIvData.setEnabled(!mVerifyFail);
            mIvFirmware.setEnabled(true);
            mIvBluetooth.setEnabled(!mVerifyFail);
        } else {
            mIvSettings.setEnabled(false);
            mIvData.setEnabled(false);
            mIvFirmware.setEnabled(false);
            mIvBluetooth.setEnabled(false);
        }
    }

    private void updateConnectBtn() {
        // The label change is posted through mHandler, so callers can use this from Bluetooth
        // callbacks as well as from handleMessage.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisconnectBtn != null) {
                    mDisconnectBtn.setText(BluetoothLeManager.sPswVerifySucces ? R.string.str_device_verify_suc : R.string.str_device_verify_not);
                }
            }
        });
    }

    private void toastOpenGpsIfNeed() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked; a disabled provider produces a reminder toast and
        // nothing else.
        boolean isGPSOk = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGPSOk) {
            ToastUtils.getInstance(this).showToast("Please turn on GPS.");
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only counts and shows a hint. A second press within the window
        // disconnects a live link and finishes the screen.
        if (mClickCount >= 1) {
            boolean isConnected = BluetoothLeManager.getInstance().isConnected();
            Log.i(TAG, "onBackPressed isConnected: " + isConnected);
            Utils.writeContent("onBackPressed isConnected: " + isConnected);
            if (isConnected) {
                BluetoothLeManager.getInstance().disConnectDevice();
            }
            finish();
            mClickCount = 0;
        } else {
            mClickCount++;
            ToastUtils.getInstance(this).showToast(getString(R.string.str_double_click_finish));
            // Clears the count 2000 ms later, so two presses must fall inside that window to exit.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mClickCount = 0;
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        Utils.writeContent("onDestory");
        super.onDestroy();
        // Cancels pending handshake and toast timers so they cannot retry, disconnect or toast
        // after the screen is gone.
        mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_VERIFY_FAIL);
        dimissProgressDialog();
        // Clears the shared load flags before BluetoothLeManager.deInit, so those screens reload
        // their data the next time they open.
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
        BluetoothLeManager.deInit();
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        super.onConnected(device);
        Log.i(TAG, "onConnected======mRequestVerifing: " + mRequestVerifing);
        Utils.writeContent("onConnected======mRequestVerifing: " + mRequestVerifing);
        // Only the first connect callback starts a handshake; later ones are ignored until
        // onDisConnected clears the guard.
        if (!mRequestVerifing) {
            mRequestVerifing = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getProgressDialog().show();
                }
            });

            // The request goes out 800 ms after the connect. Both timers are armed before the
            // send, so a fast reply always finds a retry timer to cancel.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "发送握手包。");
                    Utils.writeContent("发送握手包。");
                    mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                    // The 8000 ms failure toast fires only if nothing cancels it first. Any retry
                    // timeout, success, failure, disconnect or destroy removes it. Once it fires
                    // it reschedules itself every 5 s.
                    mHandler.sendEmptyMessageDelayed(HANDLER_TOAST_VERIFY_TIMEOUT, 8000);
                    MediaOp.sendVerifyReq();
                }
            }, 800);
        }
    }

    @Override
    public void onDisConnected(BluetoothDevice device) {
        // Same reset as onDestroy. Pending handshake timers are cancelled so they cannot retry or
        // disconnect after the link is gone, and the next link gets the full retry budget.
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
        Log.i(TAG, "onDisConnected======mRequestVerifing: " + mRequestVerifing);
        Utils.writeContent("onDisConnected======mRequestVerifing: " + mRequestVerifing);
        mRequestVerifing = false;
        mRetryCount = 0;
        mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
        mHandler.removeMessages(HANDLER_VERIFY_FAIL);
        dimissProgressDialog();
        // The UI reset is posted. Because updateConnectBtn posts again, the button label changes
        // one handler turn after the buttons and version text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFuncBtnEnable();
                mTvVersion.setText("");
                updateConnectBtn();
            }
        });
    }

    @Override
    public void onVerifyChange() {
        // Called from Bluetooth callbacks and from the password dialog; the button refresh is
        // posted to mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFuncBtnEnable();
            }
        });
    }

    /**
     * Opens a password prompt, with existPassword shown as its tip. OK compares the entry with
     * BluetoothLeManager.sDevicePsw. On a match it saves the password, sets the verified flag and
     * posts HANDLER_VERIFY_SUC with the stored device version. On a mismatch it opens a fresh
     * empty prompt and closes the current one. Cancel closes the prompt and disconnects.
     */
    private void verifyPasswordDialog(String existPassword) {
        final CustomEditDialog keyDialog = new CustomEditDialog(this);
        keyDialog.setTip(existPassword);
        keyDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = keyDialog.getEditText();
                String password = editText.getText().toString();
                if (BluetoothLeManager.sDevicePsw.equals(password)) {
                    SPSettingsUtils.savePsw(password);
                    // The flag is set before the message is sent, so handleMessage takes its
                    // success branch rather than reopening this dialog.
                    BluetoothLeManager.sPswVerifySucces = true;
                    mHandler.obtainMessage(HANDLER_VERIFY_SUC, JNIMediaManager.sDeviceVersion).sendToTarget();
                    onVerifyChange();
                    closeSoftKeyboard(FunctionSettingsActivity.this, editText);
                } else {
                    // The replacement prompt is created before keyDialog.dismiss runs, so a prompt
                    // stays on screen until the right password or Cancel.
                    verifyPasswordDialog("");
                }
                keyDialog.dismiss();
            }
        });

        keyDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyDialog.dismiss();
                BluetoothLeManager.getInstance().disConnectDevice();
            }
        });
        keyDialog.show();
    }

    /**
     * Hides the keyboard attached to the given field's window; with HIDE_NOT_ALWAYS, a keyboard
     * the user opened explicitly may stay up.
     */
    private static void closeSoftKeyboard(Context context, EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Turns device replies into handler messages. Both handshake commands follow the same pattern:
     * the retry timer is cancelled first. A complete reply with text becomes a FAIL or SUC message
     * carrying that text. A complete but empty reply resends the request and re-arms the timer
     * without counting a retry. A partial reply only re-arms the timer. Any other command is
     * ignored here.
     */
    @Override
    public void onResultCallback(ResultBean resultBean) {
        Log.i(TAG, "onResultChange cmd: " + resultBean.cmd);
        Utils.writeContent("onResultChange cmd: " + resultBean.cmd);
        if (resultBean != null) {
            switch (resultBean.cmd) {
                case JNIMediaManager.VERIFY_FAIL_CMD:
                    mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                    if (resultBean.isComplete) {
                        String obj = (String) resultBean.obj;
                        if (TextUtils.isEmpty(obj)) {
                            MediaOp.sendVerifyReq();
                            mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                        } else {
                            // The payload goes with the message so handleMessage can show its
                            // version line while marking the failure.
                            mHandler.obtainMessage(HANDLER_VERIFY_FAIL, obj).sendToTarget();
                        }
                    } else {
                        mHandler.removeMessages(VERIFY_TIMEOUT_TIME);
                        // A partial reply extends the wait by a fresh 1500 ms rather than counting
                        // as a timeout.
                        mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                    }
                    break;
                case JNIMediaManager.VERIFY_CMD:
                    mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                    if (resultBean.isComplete) {
                        String obj = (String) resultBean.obj;
                        if (TextUtils.isEmpty(obj)) {
                            Log.i(TAG, "获取版本号为空，重新获取。");
                            Utils.writeContent("获取版本号为空，重新获取。");
                            MediaOp.sendVerifyReq();
                            mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                        } else {
                            mHandler.obtainMessage(HANDLER_VERIFY_SUC, obj).sendToTarget();
                        }
                    } else {
                        mHandler.removeMessages(VERIFY_TIMEOUT_TIME);
                        mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                    }
                    break;
            }
        }
    }

    /**
     * Runs each message posted to mHandler, including every timer and every reply result from
     * onResultCallback.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_VERIFY_TIMEOUT:
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                // Once the password flag is set, a late timeout does nothing, so a verified link
                // is never re-handshaken or dropped by it.
                if (!BluetoothLeManager.sPswVerifySucces) {
                    Log.i(TAG, "超时未收到握手结果。");
                    Utils.writeContent("超时未收到握手结果。");
                    // Trace: timeouts with the count at 0, 1, 2 and 3 each resend and add one. At
                    // the fifth timeout the count is 4, so the dialog closes, the count resets and
                    // the device is disconnected.
                    if (mRetryCount < RETRY_VERIFY_MAX_COUNT) {
                        mHandler.sendEmptyMessageDelayed(HANDLER_VERIFY_TIMEOUT, VERIFY_TIMEOUT_TIME);
                        MediaOp.sendVerifyReq();
                        mRetryCount++;
                    } else {
                        dimissProgressDialog();
                        mRetryCount = 0;
                        BluetoothLeManager.getInstance().disConnectDevice();
                    }
                } else {
                    Log.i(TAG, "已连接验证密码成功，不需重新握手。");
                    Utils.writeContent("已连接验证密码成功，不需重新握手。");
                }
                break;
            case HANDLER_TOAST_VERIFY_TIMEOUT:
                ToastUtils.getInstance(this).showToast(getString(R.string.str_connect_fail));
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                // Repeats the failure toast every 5 s until a handshake result, disconnect or
                // destroy removes the message.
                mHandler.sendEmptyMessageDelayed(HANDLER_TOAST_VERIFY_TIMEOUT, 5000);
                break;
            case HANDLER_VERIFY_SUC:
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                Log.i(TAG, "获取到握手数据，sPswVerifySucces： " + BluetoothLeManager.sPswVerifySucces);
                Utils.writeContent("获取到握手数据，sPswVerifySucces： " + BluetoothLeManager.sPswVerifySucces);
                // If the password flag is already set, the handshake counts as done. If not, the
                // user is asked for the password, and a correct entry brings a new SUC message
                // back here.
                if (BluetoothLeManager.sPswVerifySucces) {
                    mVerifySuc = true;
                    mVerifyFail = false;
                    updateFuncBtnEnable();
                    dimissProgressDialog();
                    String obj = (String) msg.obj;
                    // Shows the fourth line of the payload when it has at least four; otherwise
                    // the whole text. For example, "l0\nl1\nl2\nl3" shows "l3" and "l0\nl1" shows
                    // "l0\nl1".
                    String[] split = obj.split("\n");
                    if (split != null && split.length > 3) {
                        mTvVersion.setText(split[3]);
                    } else {
                        mTvVersion.setText(obj);
                    }
                    ToastUtils.getInstance(FunctionSettingsActivity.this).showToast(getString(R.string.str_connect_success));
                } else {
                    Log.i(TAG, "password is incorrect.pls enter password again.");
                    Utils.writeContent("password is incorrect.pls enter password again.");
                    dimissProgressDialog();
                    verifyPasswordDialog("");
                }
                updateConnectBtn();
                break;
            case HANDLER_VERIFY_FAIL:
                Log.i(TAG, "单片机固件异常，请升级。");
                Utils.writeContent("单片机固件异常，请升级。");
                ToastUtils.getInstance(this).showToast(getString(R.string.str_connect_success));
                // Failure marks the device so that only the firmware button stays usable once the
                // link is verified, and it stops every handshake timer.
                mVerifySuc = false;
                mVerifyFail = true;
                dimissProgressDialog();
                mHandler.removeMessages(HANDLER_TOAST_VERIFY_TIMEOUT);
                mHandler.removeMessages(HANDLER_VERIFY_TIMEOUT);
                String obj = (String) msg.obj;
                String[] split = obj.split("\n");
                if (split != null && split.length > 3) {
                    mTvVersion.setText(split[3]);
                } else {
                    mTvVersion.setText(obj);
                }
                updateFuncBtnEnable();
                updateConnectBtn();
                break;
        }
    }

    /**
     * Handles the top-level buttons. Only settings checks mVerifySuc here; data, firmware and
     * Bluetooth rely on updateFuncBtnEnable having disabled them. The disconnect button also works
     * as a connect button: when verified it disconnects and relabels, and otherwise it opens
     * BleActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSettings:
                if (mVerifySuc) {
                    Utils.writeContent("start work activity.");
                    WorkActivity.launchActivity(this);
                }
                break;
            case R.id.ivData:
                Utils.writeContent("start real activity.");
                RealActivity.launchActivity(this);
                break;
            case R.id.ivFirmware:
                Utils.writeContent("start firmware activity.");
                UpgradeActivity.launchActivity(this);
                break;
            case R.id.ivBluetooth:
                Utils.writeContent("start blesettings activity.");
                BleSettingsActivity.launchActivity(this);
                break;
            case R.id.disconnectBtn:
                if (BluetoothLeManager.sPswVerifySucces) {
                    Utils.writeContent("disconnected ble.");
                    BluetoothLeManager.getInstance().disConnectDevice();
                    mDisconnectBtn.setText(R.string.str_device_verify_not);
                } else {
                    Utils.writeContent("start ble activity.");
                    BleActivity.launchActivity(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts this screen from another activity with a plain explicit intent that carries no
     * extras.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FunctionSettingsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * A list adapter over mFunctionItems offering the same four functions. Each bound row gets the
     * same enable rule as updateFuncBtnEnable, with firmware told apart by its icon resource. The
     * adapter is also the row click listener.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = LayoutInflater.from(FunctionSettingsActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(mInflater.inflate(R.layout.item_function_layout, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            FunctionItem functionItem = mFunctionItems.get(position);
            // The item is stored as the row's tag so the shared onClick can tell which function
            // was tapped.
            myViewHolder.itemView.setOnClickListener(this);
            if (BluetoothLeManager.getInstance().isConnected() && BluetoothLeManager.sPswVerifySucces) {
                if (functionItem.icon != R.drawable.ic_func_firmware) {
                    myViewHolder.itemView.setEnabled(!mVerifyFail);
                    myViewHolder.icon.setEnabled(!mVerifyFail);
                    myViewHolder.tvTitle.setEnabled(!mVerifyFail);
                } else {
                    myViewHolder.itemView.setEnabled(true);
                    myViewHolder.icon.setEnabled(true);
                    myViewHolder.tvTitle.setEnabled(true);
                }

            } else {
                myViewHolder.itemView.setEnabled(false);
                myViewHolder.icon.setEnabled(false);
                myViewHolder.tvTitle.setEnabled(false);
            }
            myViewHolder.itemView.setTag(functionItem);
            myViewHolder.icon.setImageResource(functionItem.icon);
            myViewHolder.tvTitle.setText(functionItem.title);
        }

        @Override
        public int getItemCount() {
            return mFunctionItems.size();
        }

        /**
         * Dispatches on the row id and then on the item's icon resource, launching the matching
         * screen. Settings still requires mVerifySuc.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.itemView:
                    FunctionItem functionItem = (FunctionItem) v.getTag();
                    switch (functionItem.icon) {
                        case R.drawable.ic_func_settings:
                            if (mVerifySuc) {
                                Utils.writeContent("start work activity.");
                                WorkActivity.launchActivity(FunctionSettingsActivity.this);
                            }
                            break;
                        case R.drawable.ic_func_data:
                            Utils.writeContent("start real activity.");
                            RealActivity.launchActivity(FunctionSettingsActivity.this);
                            break;
                        case R.drawable.ic_func_firmware:
                            Utils.writeContent("start firmware activity.");
                            UpgradeActivity.launchActivity(FunctionSettingsActivity.this);
                            break;
                        case R.drawable.ic_func__bluetooth:
                            Utils.writeContent("start blesettings activity.");
                            BleSettingsActivity.launchActivity(FunctionSettingsActivity.this);
                            break;
                    }
                    break;
            }
        }

        /**
         * Caches the icon and title views of one inflated row, so binding does not search the view
         * tree again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView tvTitle;

            public MyViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.ivIcon);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    class MyItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds 60 raw pixels below each row, regardless of screen density.
            outRect.bottom = 60;
        }
    }
}
