/*
 * Lists nearby Bluetooth LE devices found by the BluetoothLeManager singleton and lets the user
 * turn Bluetooth on or off, start or stop a scan, filter the list by a name keyword, and connect
 * or disconnect by tapping a row. Manager callbacks and system Bluetooth broadcasts mostly post
 * short-delay messages to mHandler, whose cases call the update methods that rebuild the device
 * fields and redraw the adapter. Four collections are shared: a device-to-RSSI map, a first-seen
 * device list, the filtered list the adapter draws, and a connected-device map. The activity
 * finishes once a connection succeeds and detaches from the manager and unregisters its receiver
 * in onDestroy.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.views.CustomWaitProgressDialog;
import com.lordatia.blemodel.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as click listener for the two header buttons and as the manager's BleListener, so scan and
 * connection callbacks land on this instance.
 */
public class BleActivity extends Activity implements View.OnClickListener, BluetoothLeManager.BleListener {

    /**
     * What values dispatched by mHandler; each is a distinct int so removeMessages can cancel one
     * kind without touching the others.
     */
    private static final int HANDLER_UPDATE_BLE_SWITCH = 1;
    private static final int HANDLER_UPDATE_SCAN_STATE = 2;
    private static final int HANDLER_SCAN_BLE_TIMEOUT = 3;
    private static final int HANDLER_UPDATE_DEVICE_LIST = 4;
    private static final int HANDLER_UPDATE_UI = 5;
    private static final int HANDLER_VERIFY_TIME_OUT = 6;
    private static final int HANDLER_VERIFY_SUCCESS = 7;

    private static final String TAG = "TAG_BleActivity";
    protected static final int HANDLER_SEARCH = 8;
    /**
     * The history list and the filter keyword share one private SharedPreferences file under
     * separate keys.
     */
    private static final String SP_NAME = "SP_HISTORY_DEVICES";
    private static final String KEY_HISTORY_DEVICES = "history_devices";
    private static final String KEY_FILTER_KEYWORD = "filter_keyword";

    private boolean isOncreate = false;

    private TextView mTvBleTitle;
    private LinearLayout mBleBtn;

    private ProgressBar mPbSearchBle;
    private LinearLayout mLlSearchBleBtn;
    private EditText mEtSearch;
    private EditText mEtFilter;
    private ImageView mIvSearchStatus;
    private TextView mTvSearchStatus;
    private BleDeviceAdapter mHistoryAdapter;
    private BleDeviceAdapter mAvailableAdapter;
    private RecyclerView mRvPaired;
    private RecyclerView mRvAvaliable;

    /**
     * After updateDeviceData this field holds the map the manager returns; values are read as RSSI
     * in onBindViewHolder.
     */
    private Map<BluetoothDevice, Integer> mAvaliableDeviceMap = new HashMap<>(); // 扫描到的设备信息
    /**
     * Devices in the order first seen, without duplicates; entries leave only through clearData or
     * clearDataIfReScan.
     */
    private List<BluetoothDevice> mAvaliableDeviceList = new ArrayList<>(); // 扫描到的设备信息
    /**
     * Rebuilt by searchFilter on every updateUi; the adapter reads positions from this list only.
     */
    private List<BluetoothDevice> mShowAvaliableDeviceList = new ArrayList<>(); // 扫描到的设备信息,根据关键词过滤
    /**
     * Holds at most one entry after onDeviceConnectSuccess, because that method clears the map
     * before putting the new device.
     */
    private Map<BluetoothDevice, Boolean> mConnetedDevInfoMap = new HashMap<>();//设备成功连接的信息
    /**
     * Null or empty means no filtering in searchFilter.
     */
    private String mKeyword;

    protected CustomWaitProgressDialog mProgressDialog;
    private BleStateReceiver mStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView installs the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //设置透明状态栏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lets the layout draw under the status bar while keeping insets stable as system bars
        // change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.activity_ble);
        isOncreate = true;

        // initView must run first, because initData calls updateBleBtn, which reads mBleBtn and
        // the search-status views.
        initView();
        initData();

        Log.i(TAG, "onCreate  mCurConnectDevice: " + BluetoothLeManager.mCurConnectDevice);
        Utils.writeContent("onCreate  mCurConnectDevice: " + BluetoothLeManager.mCurConnectDevice);
        // The manager's static current device survives across activity instances, so a link made
        // earlier is marked connected and its row shows the disconnect label.
        if (BluetoothLeManager.mCurConnectDevice != null) {
            onDeviceConnectSuccess(BluetoothLeManager.mCurConnectDevice);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onModel(int model) {

    }

    @Override
    public void onStrength(int strength) {

    }

    @Override
    public void onVerifyChange() {

    }

    private void initView() {
        // The same asset font is loaded again in every MyViewHolder.
        Typeface booksFace = Typeface.createFromAsset(getAssets(), "Ethnocentric.ttf");

        mBleBtn = findViewById(R.id.llBleBtn);
        mTvBleTitle = findViewById(R.id.tvBleTitle);
        mBleBtn.setOnClickListener(this);
        mTvBleTitle.setTypeface(booksFace);
        TextView tvFilterTitle = findViewById(R.id.tvFilterTitle);
        tvFilterTitle.setTypeface(booksFace);

        mRvPaired = findViewById(R.id.rvPaired);
        mRvAvaliable = findViewById(R.id.rvAvaliable);
        mPbSearchBle = findViewById(R.id.pbSearchBle);

        mLlSearchBleBtn = findViewById(R.id.llSearchBleBtn);
        mEtSearch = findViewById(R.id.etSearch);
        mEtFilter = findViewById(R.id.etFilter);
        mLlSearchBleBtn.setOnClickListener(this);

        mIvSearchStatus = findViewById(R.id.ivSearchStatus);
        mTvSearchStatus = findViewById(R.id.tvSearchStatus);
        mTvSearchStatus.setTypeface(booksFace);

        mAvailableAdapter = new BleDeviceAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRvAvaliable.setLayoutManager(linearLayoutManager);
        mRvAvaliable.setAdapter(mAvailableAdapter);
        mEtFilter.addTextChangedListener(new MyTextWatcher());

        // getKeyword defaults to "", so with no saved value the filter starts empty; setText also
        // fires MyTextWatcher, which schedules HANDLER_SEARCH to re-read and save the same text
        // 500 ms later.
        mKeyword = getKeyword();
        if (mKeyword != null) {
            mEtFilter.setText(mKeyword);
            mEtFilter.setSelection(mKeyword.length());
        }
        // The lists are still empty here, but the adapter is attached and the filter uses the
        // restored keyword from the first draw.
        updateUi();
    }

    private void initData() {
        // Registers this activity for the manager's callbacks before updateBleBtn may start a
        // scan, so onLeScanStart can reach it.
        BluetoothLeManager.getInstance().setBleListener(this);
        updateBleBtn();
        // Listens for adapter state and ACL changes so the switch and list follow changes made
        // outside this screen.
        registerReceiver();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackpressed");
        Utils.writeContent("onBackpressed isScaning: " + BluetoothLeManager.getInstance().isScaning());
        // While scanning, the first back press only stops the scan; the next one finishes the
        // activity.
        if (BluetoothLeManager.getInstance().isScaning()) {
            BluetoothLeManager.getInstance().stopScan();
        } else {
            finish();
        }
    }


    private void updateBleBtn() {
        // The switch's activated state mirrors the adapter: enabled starts a scan, disabled stops
        // it, drops any connection and empties all device collections.
        mBleBtn.setActivated(BluetoothLeManager.getInstance().isBleEnable());
        if (mBleBtn.isActivated()) {
            BluetoothLeManager.getInstance().startScan();
        } else {
            BluetoothLeManager.getInstance().stopScan();
            // 蓝牙模块关闭
            if (BluetoothLeManager.getInstance().isConnected()) {
                BluetoothLeManager.getInstance().disConnectDevice();
            }
            clearData();
        }
        // Redraws the search button after the scan state may have changed above.
        updateSearchBtn();
    }

    private void updateSearchBtn() {
        // Button icon, label and spinner all follow the manager's isScaning().
        if (BluetoothLeManager.getInstance().isScaning()) {
            mIvSearchStatus.setImageResource(R.drawable.ic_stop_search);
            mTvSearchStatus.setText(getString(R.string.btn_search_stop));
            mPbSearchBle.setVisibility(View.VISIBLE);
        } else {
            mIvSearchStatus.setImageResource(R.drawable.ic_start_search);
            mTvSearchStatus.setText(getString(R.string.btn_search_device));
            mPbSearchBle.setVisibility(View.GONE);
        }
    }

    private void updateDeviceData() {
        // Appends keys not yet in the list, keeping earlier order; for example list [A] and map
        // {A, B} become [A, B], while a device missing from the map stays listed.
        mAvaliableDeviceMap = BluetoothLeManager.getInstance().getDeviceList();
        for (Map.Entry<BluetoothDevice, Integer> entry : mAvaliableDeviceMap.entrySet()) {
            BluetoothDevice device = entry.getKey();
            if (!mAvaliableDeviceList.contains(device)) {
                mAvaliableDeviceList.add(device);
            }
        }

        Log.i(TAG, "updateDeviceData，更新ble设备列表，size : " + mAvaliableDeviceMap.size());
        Utils.writeContent("updateDeviceData，更新ble设备列表，size : " + mAvaliableDeviceMap.size());
        updateUi();
    }

    private void updateUi() {
        searchFilter();
        if (mAvailableAdapter != null) {
            mAvailableAdapter.notifyDataSetChanged();
        }
    }


    private void searchFilter() {
        mShowAvaliableDeviceList.clear();
        // Matching is a case-sensitive substring test on the device name; for keyword "BLE",
        // "MyBLE-1" is kept, "myble" is dropped, and unnamed devices (treated as "") are dropped.
        if (TextUtils.isEmpty(mKeyword)) {
            mShowAvaliableDeviceList.addAll(mAvaliableDeviceList);
        } else {
            Iterator<BluetoothDevice> iterator = mAvaliableDeviceList.iterator();
            mShowAvaliableDeviceList.clear();
            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                String deviceName = device.getName();
                if (null == deviceName) {
                    deviceName = "";
                }
                if (deviceName.contains(mKeyword)) {
                    mShowAvaliableDeviceList.add(device);
                }
            }
        }
    }


    private void onDeviceConnectSuccess(final BluetoothDevice device) {
        // Acts only for a device not already recorded, so repeated success reports do not refresh
        // the list again.
        if (!mConnetedDevInfoMap.keySet().contains(device)) {
            Utils.writeContent("===connect success device: " + device);
            mConnetedDevInfoMap.clear();
            mConnetedDevInfoMap.put(device, true);
            // Dismissal goes through the handler so it runs on the handler's thread whichever
            // thread reported the connection.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dimissProgressDialog();
                }
            });
            // The 10 ms delay queues the list reload behind the dialog dismissal posted just
            // above.
            mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_DEVICE_LIST, 10);
        }
    }


    private void finishIfNeed() {
        String topClassName = Utils.getAppTopActivityName(this);
        Log.i(TAG, "topClassName: " + topClassName);
        if (!topClassName.contains("BleActivity")) {
            finish();
        }
    }

    private void clearData() {
        mAvaliableDeviceMap.clear();
        mAvaliableDeviceList.clear();
        mConnetedDevInfoMap.clear();
        updateUi();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause.");
        Utils.writeContent("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop.");
        Utils.writeContent("onStop");
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and detaches this listener from the manager as the activity is
        // destroyed.
        Log.i(TAG, "onDestroy.");
        Utils.writeContent("onDestroy");
        super.onDestroy();
        unregisterReceiver();
        BluetoothLeManager.getInstance().unBindBleListener(this);
    }


    private void registerReceiver() {
        mStateReceiver = new BleStateReceiver();
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        // ACL connect and disconnect broadcasts cover links at the system level, and STATE_CHANGED
        // covers the adapter being switched on or off.
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mStateReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (mStateReceiver != null) {
            unregisterReceiver(mStateReceiver);
        }
    }

    public class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                // The 20 ms-delayed switch update also dismisses the dialog shown when the user
                // toggled Bluetooth.
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.i(TAG, "ACTION_STATE_CHANGED = "+intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)+" -->"+bleState);
                    mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_BLE_SWITCH, 20);
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.i(TAG, "ACL_CONNECTED");
                    // A new link only redraws the list; a dropped link reloads the device data
                    // from the manager.
                    updateUi();
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.i(TAG, "ACL_DISCONNECTED");
                    mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_DEVICE_LIST, 10);
                    break;
            }
        }
    }


    private void persistDataToSP(List<BluetoothDevice> devices) {
        Gson gson = new Gson();
        // The whole list is serialized with Gson into one JSON string under the history key;
        // commit writes synchronously.
        String gsonHistoyData = gson.toJson(devices);
        SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_HISTORY_DEVICES, gsonHistoyData);
        editor.commit();
    }

    private void saveKeyword() {
        SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Called from HANDLER_SEARCH, so the saved keyword is the debounced text; getKeyword
        // restores it on the next onCreate.
        editor.putString(KEY_FILTER_KEYWORD, mKeyword);
        editor.commit();
    }

    private String getKeyword() {
        SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_FILTER_KEYWORD, "");
    }

    /**
     * Before a fresh scan, only a connected device that is also in the scan map survives, with its
     * RSSI; for example map {A:-60, B:-70} with A connected leaves list [A] and map {A:-60}.
     */
    private void clearDataIfReScan() {
        mAvaliableDeviceList.clear();
        Map<BluetoothDevice, Integer> connectedDeviceMap = new HashMap<>();
        Set<BluetoothDevice> connectedDeviceSet = mConnetedDevInfoMap.keySet();
        for (BluetoothDevice connectedDevice : connectedDeviceSet) {
            if (mAvaliableDeviceMap.containsKey(connectedDevice)) {
                connectedDeviceMap.put(connectedDevice, mAvaliableDeviceMap.get(connectedDevice));
                mAvaliableDeviceList.add(connectedDevice);
            }
        }
        mAvaliableDeviceMap.clear();
        mAvaliableDeviceMap.putAll(connectedDeviceMap);
        updateUi();
    }


    @Override
    public void onLeScanStart() {
        Log.i(TAG, "onLeScanStart,开始扫描。");
        Utils.writeContent("onLeScanStart,开始扫描。");
        // The 5 s timeout is re-armed from scratch, so only the latest scan's timeout fires and
        // stops it.
        mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_SCAN_STATE, 10);
        mHandler.removeMessages(HANDLER_SCAN_BLE_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(HANDLER_SCAN_BLE_TIMEOUT, 5 * 1000);
    }

    @Override
    public void onLeScanStop() {
        Log.i(TAG, "onLeScanStop,停止扫描。");
        Utils.writeContent("onLeScanStop,停止扫描。");
        mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_SCAN_STATE, 10);
        // A stop before the timeout cancels it, so no "search complete" toast follows a manual or
        // back-button stop.
        mHandler.removeMessages(HANDLER_SCAN_BLE_TIMEOUT);
    }

    @Override
    public void onLeScanDevices(List<BluetoothDevice> devices) {
        // The passed list is used only for its size in the logs; the displayed data is re-read
        // from the manager's map in updateDeviceData.
        Log.i(TAG, "onLeScanDevices,扫描得到新设备。size: " + devices.size());
        Utils.writeContent("onLeScanDevices,扫描得到新设备。size: " + devices.size());
        mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_DEVICE_LIST, 10);
    }

    @Override
    public void onConnected(BluetoothDevice mCurDevice) {
        Log.i(TAG, "onConnected,设备连接成功，mCurDevice: " + mCurDevice + " name: "
                + mCurDevice.getName() + " addr: " + mCurDevice.getAddress());
        Utils.writeContent("onConnected,设备连接成功，mCurDevice: " + mCurDevice + " name: "
                + mCurDevice.getName() + " addr: " + mCurDevice.getAddress());
        onDeviceConnectSuccess(mCurDevice);
        // Closes the screen once the device is recorded as connected.
        finish();
    }

    @Override
    public void onDisConnected(final BluetoothDevice mCurDevice) {
        Log.i(TAG, "onDisConnected,设备连接断开，mCurDevice: " + mCurDevice);
        Utils.writeContent("onDisConnected,设备连接断开，mCurDevice: " + mCurDevice);
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // A device already in the connected map means an established link dropped;
                // otherwise a connection attempt failed, so the waiting dialog is dismissed.
                if (mConnetedDevInfoMap.keySet().contains(mCurDevice)) {
                    ToastUtils.getInstance(BleActivity.this).showToast(getString(R.string.str_disconnect));
                    mConnetedDevInfoMap.remove(mCurDevice);
                } else {
                    ToastUtils.getInstance(BleActivity.this).showToast(getString(R.string.str_connect_fail));
                    dimissProgressDialog();
                }
                updateUi();
            }
        });
    }

    @Override
    public void onConnecting(BluetoothDevice mCurDevice) {
        Log.i(TAG, "onConnecting,设备正在连接，mCurDevice: " + mCurDevice);
        Utils.writeContent("onConnecting,设备正在连接，mCurDevice: " + mCurDevice);
    }

    @Override
    public void onDisConnecting(BluetoothDevice mCurDevice) {
        Log.i(TAG, "onDisConnecting,设备连接失败，mCurDevice: " + mCurDevice);
        Utils.writeContent("onDisConnecting,设备连接失败，mCurDevice: " + mCurDevice);
        dimissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBleBtn:
                // The wait dialog is shown only when turning Bluetooth on;
                // HANDLER_UPDATE_BLE_SWITCH dismisses it when the adapter state broadcast arrives.
                if (!mBleBtn.isActivated()) {
                    getProgressDialog().showDialog();
                }
                // Passes the current switch state to the manager; the switch itself is redrawn
                // from the adapter's state after the broadcast, not here.
                BluetoothLeManager.getInstance().changeBleEnable(mBleBtn.isActivated());
                break;
            case R.id.llSearchBleBtn:
                Log.i(TAG, "llSearchBleBtn start.isScaning: " + BluetoothLeManager.getInstance().isScaning());
                if (BluetoothLeManager.getInstance().isScaning()) {//结束搜索
                    BluetoothLeManager.getInstance().stopScan();
                    mHandler.removeMessages(HANDLER_SCAN_BLE_TIMEOUT);
                } else {//开始搜索
                    // Re-arms the 5 s scan timeout, sets the manager's static scanning flag, trims
                    // the lists to the connected device, then starts the scan.
                    mHandler.removeMessages(HANDLER_SCAN_BLE_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_SCAN_BLE_TIMEOUT, 5 * 1000);

                    BluetoothLeManager.mIsScaning = true;
                    clearDataIfReScan();
                    BluetoothLeManager.getInstance().startScan();
                }
                Log.i(TAG, "llSearchBleBtn end.isScaning: " + BluetoothLeManager.getInstance().isScaning());
                // Redraws the button at once instead of waiting for the delayed scan-state
                // message.
                updateSearchBtn();
                break;
        }

    }

    /**
     * The handler is created during activity construction on the main thread, so every case here
     * runs on it and updates views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_UPDATE_BLE_SWITCH:
                    dimissProgressDialog();
                    updateBleBtn();
                    break;

                case HANDLER_UPDATE_SCAN_STATE:
                    updateSearchBtn();
                    break;

                // Ends a scan after the 5 s armed in onLeScanStart or the search-button click.
                case HANDLER_SCAN_BLE_TIMEOUT:
                    ToastUtils.getInstance(BleActivity.this).showToast(getString(R.string.str_search_complete));
                    BluetoothLeManager.getInstance().stopScan();
                    break;

                case HANDLER_UPDATE_DEVICE_LIST:
                    updateDeviceData();
                    break;

                case HANDLER_UPDATE_UI:
                    updateUi();
                    break;

                case HANDLER_VERIFY_TIME_OUT:
                    ToastUtils.getInstance(BleActivity.this).showToast("verfiy fail");
                    dimissProgressDialog();

                    break;
                case HANDLER_VERIFY_SUCCESS:
                    // Cancels a pending verify timeout so a "verfiy fail" toast cannot follow the
                    // success toast.
                    removeMessages(HANDLER_VERIFY_TIME_OUT);
                    ToastUtils.getInstance(BleActivity.this).showToast("verfiy success");
                    dimissProgressDialog();

                    break;
                case HANDLER_SEARCH:
                    // Runs 500 ms after the last edit: the current filter text becomes the
                    // keyword, is saved, and the list is refiltered.
                    mKeyword = mEtFilter.getText().toString();
                    saveKeyword();
                    updateUi();
                    break;
            }
        }
    };

    class MyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Debounces typing: each change cancels the pending search and reschedules it, so
            // typing "abc" quickly yields one filter pass 500 ms after the last key.
            mHandler.removeMessages(HANDLER_SEARCH);
            mHandler.sendEmptyMessageDelayed(HANDLER_SEARCH, 500);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Draws mShowAvaliableDeviceList and handles row clicks itself; rows find their device through
     * the view tag set in onBindViewHolder.
     */
    class BleDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        private LayoutInflater mInflater;

        public BleDeviceAdapter() {
            mInflater = LayoutInflater.from(BleActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(mInflater.inflate(R.layout.item_ble_device, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The position indexes the filtered list, while the RSSI comes from the device map and
            // defaults to 0 when missing; it is only logged.
            BluetoothDevice device = mShowAvaliableDeviceList.get(position);
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            if (device != null) {
                int rssi = 0;
                Integer rssiInteger = mAvaliableDeviceMap.get(device);
                if (rssiInteger != null) {
                    rssi = rssiInteger;
                }
                // Only the first row is drawn activated.
                holder.itemView.setActivated(position == 0);
                myViewHolder.tvDeviceName.setText(device.getName());
                myViewHolder.tvBleAddress.setText(device.getAddress());

                boolean hasConnect = mConnetedDevInfoMap.containsKey(device);
                // The button label follows the connected map: a connected device shows the
                // disconnect text.
                myViewHolder.mConnectBtn.setText(getString(hasConnect ? R.string.btn_disconnect : R.string.btn_connect));
                Log.i(TAG, "deviceName: " + device.getName() + " rssi: " + rssi
                        + " address: " + device.getAddress() + " hasConnect: " + hasConnect
                        + " size: " + mConnetedDevInfoMap.size() + " device: " + device);

                // The device is stored on the row so onClick can recover it from the clicked view.
                myViewHolder.itemView.setTag(device);
            }
        }

        @Override
        public int getItemCount() {
            return mShowAvaliableDeviceList == null ? 0 : mShowAvaliableDeviceList.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_device_connect:
                case R.id.itemView: {
                    // Scanning stops before a connect or disconnect; a device not in the connected
                    // map is connected behind the wait dialog, otherwise the current link is
                    // dropped.
                    BluetoothLeManager.getInstance().stopScan();
                    final BluetoothDevice device = (BluetoothDevice) v.getTag();
                    if (!mConnetedDevInfoMap.keySet().contains(device)) {
                        BluetoothLeManager.getInstance().stopScan();
                        getProgressDialog().showDialog();
                        Log.i(TAG, "点击链接设备：deviceName = " + device.getName() + ", address = " + device.getAddress());
                        BluetoothLeManager.getInstance().connectBleDevice(device);
                    } else {
                        Log.i(TAG, "断开连接");
                        BluetoothLeManager.getInstance().disConnectDevice();
                    }
                }
                break;
            }

        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvDeviceName;
            TextView tvBleAddress;
            TextView mConnectBtn;

            public MyViewHolder(View view) {
                super(view);
                tvDeviceName = view.findViewById(R.id.tv_device_name);
                tvBleAddress = view.findViewById(R.id.tv_ble_address);
                mConnectBtn = view.findViewById(R.id.btn_device_connect);

                // The whole row uses the adapter as its click listener, so a tap on the row starts
                // the connect or disconnect.
                view.setOnClickListener(BleDeviceAdapter.this);
                Typeface booksFace = Typeface.createFromAsset(getAssets(), "Ethnocentric.ttf");
                tvDeviceName.setTypeface(booksFace);
                mConnectBtn.setTypeface(booksFace);
            }
        }

    }

    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BleActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Adds a boolean extra under "FINISH" to the launch intent.
     */
    public static void launchActivity(Activity activity, boolean isAutoFinish) {
        Intent intent = new Intent();
        intent.setClass(activity, BleActivity.class);
        intent.putExtra("FINISH", isAutoFinish);
        activity.startActivity(intent);
    }

    protected CustomWaitProgressDialog getProgressDialog() {
        // Created lazily on first use and then reused for every later wait.
        if (mProgressDialog == null) {
            mProgressDialog = new CustomWaitProgressDialog(this).createDialog();
        }
        return mProgressDialog;
    }

    protected void dimissProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so callbacks may call
        // it freely.
        if (getProgressDialogIsShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected boolean getProgressDialogIsShowing() {
        if (mProgressDialog == null) {
            return false;
        } else {
            return mProgressDialog.isShowing();
        }
    }

}
