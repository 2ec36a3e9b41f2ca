/*
 * Singleton that owns the Bluetooth adapter, LE scanning and a single GATT connection, and reports
 * each event to every registered BleListener. Scan hits arrive through the Lollipop ScanCallback
 * or the legacy LeScanCallback and collect in a device-to-RSSI map and a first-seen list.
 * connectBleDevice opens or reuses the GATT, the connected state starts service discovery, and
 * onServicesDiscovered picks the notify and write characteristics before the link counts as
 * connected. Notifications go to JNIMediaManager through recMsg, and writeData sends hex strings
 * to the write characteristic. The static flags are shared across instances, and disConnectDevice
 * resets them.
 */
package com.lordatia.blemodel.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lordatia.blemodel.BaseApplication;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothLeManager {
    public static final String PACKET_END_HEX = "E7";
    public static final String PACKET_HEAD_HEX = "7E";

    private static final String TAG = "BluetoothLeManager";
    private static final String TEST_REQ_CODE = "12345678";
    public static String TEST_RESULT_CODE = "Login ok!";
    private static final String charaEncryUUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * UUID of the characteristic that gets notifications enabled; its incoming values end up in
     * recMsg.
     */
    private static final String charaKeyUUID = "0000ffe4-0000-1000-8000-00805f9b34fb";
    /**
     * Matched during discovery only to log it; no reference to this characteristic is kept.
     */
    private static final String charaStatusUUID = "00001800-0000-1000-8000-00805f9b34fb";
    /**
     * Set once the write characteristic is found and cleared by disConnectDevice; being static, it
     * outlives deInit.
     */
    public static BluetoothDevice mCurConnectDevice;



    /**
     * Set by startScan only when Bluetooth is on and cleared by every stopScan call, including the
     * one made by release.
     */
    public static boolean mIsScaning;
    /**
     * Receives the zero-padded password whenever verifyPsw fails or no local password is stored.
     */
    public static String sDevicePsw = "";
    private static BluetoothLeManager sInstance;
    /**
     * Reset to false by connectBleDevice, disConnectDevice and release, so each new connection
     * must verify again.
     */
    public static boolean sPswVerifySucces;
    /**
     * The only service whose characteristics are examined; writeData looks it up again by this
     * UUID on every write.
     */
    private static final String serviceUUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Duplicates are kept out by setBleListener; every dispatch loop skips null entries.
     */
    private List<BleListener> mBleListenerList = new ArrayList<>();
    /**
     * Null means no link; it is set by connectBleDevice, overwritten by the gatt argument of the
     * connection and discovery callbacks, and closed and nulled by disConnectDevice.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mCallback;
    private Context mContext;
    /**
     * True only from the moment the write characteristic is found until disConnectDevice.
     */
    private boolean mIsConnected = false;
    private boolean mIsSetNotification = false;
    /**
     * Latest RSSI per device, overwritten on each scan hit; startScan clears it except for
     * mConnectDevice.
     */
    private Map<BluetoothDevice, Integer> mBleDeviceMap = new HashMap<>();
    /**
     * Only ever appended to, so it keeps every named device seen since this instance was created,
     * in first-seen order.
     */
    private List<BluetoothDevice> mBleDeviceList = new ArrayList<>();
    private String mMacAddress = "";
    /**
     * Set after a successful characteristic write and cleared by disConnectDevice; startScan uses
     * it to keep that device's RSSI entry.
     */
    private BluetoothDevice mConnectDevice = null;
    /**
     * Stays 0 until onMtuChanged reports a successful negotiation.
     */
    private int mSupportedMTU = 0;

    /**
     * Both characteristics are taken from the service discovered under serviceUUID; only the
     * notify one is nulled on disconnect.
     */
    private BluetoothGattCharacteristic mNotifyCharateristic;
    private BluetoothGattCharacteristic mWriteCharateristic;
    private BluetoothGattService mWriteGattService;


    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange,status: " + status + " newState: " + newState);
            // Storing the reported gatt lets a disconnect that arrives here still be closed by
            // disConnectDevice.
            mBluetoothGatt = gatt;
            switch (newState) {
                // Only discovery starts here; listeners hear onConnected later, once
                // onServicesDiscovered finds the write characteristic.
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i(TAG, "onConnectionStateChange STATE_CONNECTED.");
                    //开启蓝牙服务的发现
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.i(TAG, "STATE_CONNECTING");
                    for (BleListener listener : mBleListenerList) {
                        if (listener != null) {
                            listener.onConnecting(gatt.getDevice());
                        }
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i(TAG, "onConnectionStateChange STATE_DISCONNECTED.");
                    for (BleListener listener : mBleListenerList) {
                        if (listener != null) {
                            listener.onDisConnected(gatt.getDevice());
                        }
                    }
                    // Because mBluetoothGatt was just set to gatt, disConnectDevice calls
                    // onDisConnected again for each listener, then clears the connection state,
                    // closes the gatt and nulls it.
                    disConnectDevice();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.i(TAG, "STATE_DISCONNECTING");
                    for (BleListener listener : mBleListenerList) {
                        if (listener != null) {
                            listener.onDisConnecting(gatt.getDevice());
                        }
                    }
                    break;
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i(TAG, "onServicesDiscovered --- 建立链接,寻找对应服务。status :" + status);
            mBluetoothGatt = gatt;
            // On failure only a log line is written, so isConnected stays false and no listener is
            // told.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> servicelist = gatt.getServices();
                // With no services, discovery ends silently and the connection never counts as
                // established.
                if (servicelist == null || servicelist.size() <= 0) {
                    return;
                }
                for (BluetoothGattService gattservice : servicelist) {
                    Log.i(TAG, "UUID---- " + gattservice.getUuid().toString());
                    if (serviceUUID.equalsIgnoreCase(gattservice.getUuid().toString())) {
                        Log.i(TAG, "发现对应服务啦。");
                        List<BluetoothGattCharacteristic> characteristics = gattservice.getCharacteristics();
                        // Order matters: if KEY precedes ENCRY, notification is set up at the KEY
                        // branch and again after onConnected; if ENCRY comes first,
                        // mNotifyCharateristic is still null (disConnectDevice nulls it), so setup
                        // happens only when KEY is reached.
                        for (int i = 0; i < characteristics.size(); i++) {
                            BluetoothGattCharacteristic gattCharacteristic = characteristics.get(i);
                            if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(charaStatusUUID)) {
                                Log.i(TAG, "找到对应特征：STATUS");
                            } else if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(charaKeyUUID)) {
                                Log.i(TAG, "找到对应特征：KEY --- chara : " + gattCharacteristic);
                                mNotifyCharateristic = gattCharacteristic;
                                setNotification(mNotifyCharateristic);
                            } else if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(charaEncryUUID)) {
                                Log.i(TAG, "找到对应特征：ENCRY --- chara: " + gattCharacteristic);
                                mWriteCharateristic = gattCharacteristic;
                                // The link counts as connected as soon as the write characteristic
                                // exists, whether or not a notify characteristic was found.
                                mIsConnected = true;
                                for (BleListener listener : mBleListenerList) {
                                    Log.i("BaseActivity", "dispatcher listener: " + listener);
                                    if (listener != null) {
                                        listener.onConnected(gatt.getDevice());
                                    }
                                }
                                // Listeners run before this assignment, so inside onConnected
                                // mCurConnectDevice still holds its earlier value.
                                mCurConnectDevice = gatt.getDevice();
                                if (mNotifyCharateristic != null) {
                                    setNotification(mNotifyCharateristic);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "未找到有效服务。");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead --- status = " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i(TAG, "写操作回调，onCharacteristicWrite ，status : " + status);
            // A successful write is what records the device in mConnectDevice; a failed write is
            // only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicWrite  写入成功");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothDevice connectedDevice = gatt.getDevice();
                    Log.e(TAG, "connectedDevice: " + connectedDevice.getAddress() + " characteristic: " + characteristic);
                    mConnectDevice = connectedDevice;
                }
            } else {
                Log.i(TAG, "onCharacteristicWrite 写失败啦");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged () : Receiver notification");
            super.onCharacteristicChanged(gatt, characteristic);
            // Each payload is converted by Utils.bytesToHexString, and only a non-empty result
            // reaches recMsg.
            String value = Utils.bytesToHexString(characteristic.getValue());
            Log.i(TAG, "收到ble设备通知结果，value: " + value);
            if (!TextUtils.isEmpty(value)) {
                recMsg(value);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorRead --- status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorWrite --- status = " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // A failed negotiation leaves the previous value in place.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mSupportedMTU = mtu;
            }
            Log.i(TAG, "onMtuChanged mSupportedMTU: " + mSupportedMTU + " status: " + status);
        }
    };
    /**
     * Used by startScan below Lollipop. Unnamed devices are dropped; each hit refreshes that
     * device's RSSI, appends new devices, and sends the whole list to every listener.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getName() == null) {
                Log.i(TAG, "onLeScan device name is null.");
                return;
            }
            Log.i(TAG, "onLeScan result device: " + device.getName() + " rssi: " + rssi);
            mBleDeviceMap.put(device, rssi);
            if (!mBleDeviceList.contains(device)) {
                mBleDeviceList.add(device);
            }
            for (BleListener listener : mBleListenerList) {
                if (listener != null) {
                    listener.onLeScanDevices(mBleDeviceList);
                }
            }
        }
    };

    /**
     * The adapter comes from BluetoothManager on API 18 and up and from getDefaultAdapter below
     * that; if no manager is returned it stays null, so isBleEnable is false and startScan does
     * nothing.
     */
    private BluetoothLeManager() {
        mContext = BaseApplication.getContext();
        if (mBluetoothAdapter == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) {
                    mBluetoothAdapter = manager.getAdapter();
                }
            }
        }
        // Below Lollipop mCallback stays null and scanning uses mLeScanCallback instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    if (device.getName() == null) {
                        Log.i(TAG, "onLeScan device name is null.");
                        return;
                    }
                    Log.i(TAG, "onLeScan result device: " + device.getName() + " rssi: " + result.getRssi());
                    mBleDeviceMap.put(device, result.getRssi());
                    if (!mBleDeviceList.contains(device)) {
                        mBleDeviceList.add(device);
                    }
                    for (BleListener listener : mBleListenerList) {
                        if (listener != null) {
                            listener.onLeScanDevices(mBleDeviceList);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.i(TAG, "ScanCallback onScanFailed---" + errorCode);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.i(TAG, "ScanCallback onBatchScanResults---");
                }
            };
        }
    }

    /**
     * Lazily created; after deInit the next call builds a new instance with no listeners and empty
     * device collections.
     */
    public static BluetoothLeManager getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothLeManager();
        }
        return sInstance;
    }

    /**
     * Scanning stops before the link is dropped, and both steps notify the listeners.
     */
    private void release() {
        stopScan();
        disConnectDevice();
        sPswVerifySucces = false;

    }

    /**
     * Static fields such as mIsScaning and sPswVerifySucces are reset through release, but
     * sInstance is nulled even if it was never created.
     */
    public static void deInit() {
        if (sInstance != null) {
            sInstance.release();
        }
        sInstance = null;
    }

    /**
     * Membership uses equals, so registering the same listener again has no effect.
     */
    public void setBleListener(BleListener listener) {
        if (!mBleListenerList.contains(listener)) {
            Log.i(TAG, "setBleListener listener: " + listener);
            mBleListenerList.add(listener);
        }
    }

    public void unBindBleListener(BleListener listener) {
        if (mBleListenerList.contains(listener)) {
            Log.i(TAG, "unBindBleListener listener: " + listener);
            mBleListenerList.remove(listener);
        }
    }

    public void startScan() {
        // The Throwable is there only so the log shows the caller's stack trace.
        Log.i(TAG, "startScan -------- start", new Throwable());
        // With Bluetooth off nothing else happens: mIsScaning is unchanged and listeners get no
        // onLeScanStart.
        if (isBleEnable()) {
            Log.i(TAG, "开始扫描蓝牙设备。");
            mIsScaning = true;
            // Keeps the connected device's RSSI across scans; for example {A:-60, B:-70} with
            // mConnectDevice A becomes {A:-60}, and if A had no entry it becomes {A:null}.
            if (mConnectDevice != null) {
                Integer rssi = mBleDeviceMap.get(mConnectDevice);
                mBleDeviceMap.clear();
                mBleDeviceMap.put(mConnectDevice, rssi);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scanner is fetched once and cached; a null filter list passed to startScan
                // reports every advertising device.
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                // Balanced mode trades latency for power; on Marshmallow and later aggressive
                // matching reports a device after fewer advertisements.
                ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                }
                ScanSettings settings = builder.build();
                mBluetoothLeScanner.startScan(null, settings, mCallback);
            } else {
                // The legacy scan is started from a new thread rather than the caller's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                        }
                    }
                }).start();
            }
            // Listeners hear onLeScanStart as soon as the scan is requested; a later onScanFailed
            // is only logged.
            for (BleListener listener : mBleListenerList) {
                if (listener != null) {
                    listener.onLeScanStart();
                }
            }
            Log.i(TAG, "开始扫描成功。。。。。。。。");
        } else {
            Log.i(TAG, "蓝牙未打开。");
        }
    }

    /**
     * The Lollipop scanner is stopped only while the adapter is ON; listeners still get
     * onLeScanStop whenever an adapter exists, and mIsScaning is cleared in every case.
     */
    public void stopScan() {
        Log.i(TAG, "停止扫描蓝牙设备。");
        if (mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.e(TAG, "STOP  bluetoothAdapter state = " + mBluetoothAdapter.getState() + ", mCallback = " + mCallback + ", mBluetoothScanner = " + mBluetoothLeScanner);
                if (mBluetoothLeScanner != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    mBluetoothLeScanner.stopScan(mCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            for (BleListener listener : mBleListenerList) {
                if (listener != null) {
                    listener.onLeScanStop();
                }
            }
        }
        mIsScaning = false;
    }

    public boolean isScaning() {
        return mIsScaning;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isBleEnable() {
        if (this.mBluetoothAdapter == null) {
            return false;
        }
        return this.mBluetoothAdapter.isEnabled();
    }

    /**
     * Toggles the adapter from its state at call time, disabling it when enabled and enabling it
     * when disabled; exceptions from these calls are swallowed.
     */
    public void changeBleEnable(boolean enable) {
        if (this.mBluetoothAdapter == null) {
            return;
        }
        try {
            if (this.mBluetoothAdapter.isEnabled()) {
                Log.i(TAG, "蓝牙已打开，准备关闭蓝牙。");
                this.mBluetoothAdapter.disable();
            } else {
                Log.i(TAG, "蓝牙已关闭，准备打开蓝牙。");
                this.mBluetoothAdapter.enable();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the field itself, so callers see later scan updates and the clearing done by
     * startScan.
     */
    public Map<BluetoothDevice, Integer> getDeviceList() {
        return mBleDeviceMap;
    }

    public void connectBleDevice(BluetoothDevice device) {
        Log.i(TAG, "准备连接ble设备啦。");
        if (device != null) {
            mMacAddress = device.getAddress();
            // An existing gatt for this device is reused by reconnecting and rediscovering. One
            // for another device is dropped first, so a fresh connectGatt is made once
            // disConnectDevice has nulled the field. autoConnect is false, so the connect is a
            // single direct attempt.
            if (this.mBluetoothGatt != null && !device.equals(this.mBluetoothGatt.getDevice())) {
                disConnectDevice();
            }
            if (this.mBluetoothGatt == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.mBluetoothGatt = device.connectGatt(this.mContext, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);//m   supported
                } else {
                    this.mBluetoothGatt = device.connectGatt(this.mContext, false, this.gattCallback);
                }
            } else {
                mBluetoothGatt.connect();
                mBluetoothGatt.discoverServices();
            }

            Log.i(TAG, "正式连接设备。");
        }
        // These resets run even when device is null, so any call clears the verification result,
        // the stored device version string and sModifyPswDone.
        sPswVerifySucces = false;
        JNIMediaManager.sDeviceVersion = "";
        BaseApplication.sModifyPswDone = false;
    }

    /**
     * Listeners are told while mBluetoothGatt is still valid; then the shared state is cleared
     * before disconnect and close, and the field is nulled last so later calls see no link.
     */
    public void disConnectDevice() {
        if (mBluetoothGatt != null) {
            Log.i(TAG, "准备断开连接改设备。");

            for (BleListener listener : mBleListenerList) {
                if (listener != null) {
                    listener.onDisConnected(mBluetoothGatt.getDevice());
                }
            }

            mCurConnectDevice = null;
            mIsConnected = false;
            mConnectDevice = null;
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // These resets happen even when there was no gatt to close.
        mNotifyCharateristic = null;
        sPswVerifySucces = false;
        JNIMediaManager.sDeviceVersion = "";
        BaseApplication.sModifyPswDone = false;

    }


    /**
     * The high connection priority is requested before the characteristic and content checks, so
     * even a call that writes nothing raises it when a gatt exists.
     */
    public void writeData(String content) {
        if (mBluetoothGatt == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //GATT客户端请求更新连接参数
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);//request change BLE connect interval in high priority.
        }
        if (mWriteCharateristic == null) {
            Log.i(TAG, "无可用特征值，不允许写数据。");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Log.i(TAG, "写入的数据为空。");
            return;
        }
        Log.i(TAG, "准备写数据，content: " + content);
        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
        if (gattService == null) {
            return;
        }
        // The characteristic is fetched fresh from the gatt's service by the stored UUID rather
        // than taken from mWriteCharateristic.
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic( mWriteCharateristic.getUuid());
        // Two hex characters per byte, e.g. "7E0102E7" has 8 characters giving 4; the value is
        // only logged.
        int iLength = content.length() / 2;
        Log.w(TAG, "writeData: data=" + content + " newData: " + content + " dataLen: " + iLength);
        // No-response writes do not wait for a peer acknowledgement, and the boolean from
        // writeCharacteristic is ignored.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(Utils.getHexBytes(content));
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Each non-empty notification string from onCharacteristicChanged is handed straight to
     * JNIMediaManager.seriaToUI2.
     */
    public void recMsg(String value) {
        Log.i(TAG, "收到内容hexStr: " + value);
        JNIMediaManager.getInstance().seriaToUI2(value);
    }

    /**
     * With isCheck false verification passes without any comparison; otherwise passwork must be
     * non-null, and listeners get onVerifyChange in every case.
     */
    public void verifyPsw(String passwork, boolean isCheck) {
        if (isCheck) {
            int curPswLen = passwork.length();
            // Left-pads to four characters, e.g. "12" becomes "0012"; a value of four or more
            // characters is left unchanged because the loop bound is zero or negative.
            for (int i = 0; i < (4 - curPswLen); i++) {
                passwork = "0" + passwork;
            }
            String localPsw = SPSettingsUtils.loadPsw();
            Log.i(TAG, "passwork verify.");
            // "0000" always passes and is saved as the local password, replacing any stored one.
            if (passwork.equals("0000")) {
                SPSettingsUtils.savePsw(passwork);
                sPswVerifySucces = true;
            } else {
                // With no stored password, or one that differs, verification fails and the padded
                // input is kept in sDevicePsw.
                if (TextUtils.isEmpty(localPsw)) {
                    sPswVerifySucces = false;
                    sDevicePsw = passwork;
                } else if (passwork.equals(localPsw)) {
                    sPswVerifySucces = true;
                } else {
                    sPswVerifySucces = false;
                    sDevicePsw = passwork;
                }
            }
        } else {
            sPswVerifySucces = true;
        }
        for (BleListener listener : mBleListenerList) {
            if (listener != null) {
                listener.onVerifyChange();
            }
        }
    }

    /**
     * Relies on mBluetoothGatt being set, which the discovery callback does first. Every
     * descriptor of the characteristic gets ENABLE_NOTIFICATION_VALUE, but only if enabling
     * notification locally succeeded.
     */
    private void setNotification(BluetoothGattCharacteristic characteristic) {
        Log.e(TAG, "订阅通知，setNotification--- characteristic: " + characteristic);
        if (characteristic != null) {
            //激活通知
            boolean isSuccess = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            if (isSuccess) {
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * Called on the thread that raises each event; onConnected follows discovery of the write
     * characteristic, and onLeScanDevices always carries the full accumulated list.
     */
    public interface BleListener {
        void onConnected(BluetoothDevice device);

        void onConnecting(BluetoothDevice device);

        /**
         * A disconnect reported by the stack reaches this method twice, once from the callback and
         * once from disConnectDevice.
         */
        void onDisConnected(BluetoothDevice device);

        void onDisConnecting(BluetoothDevice device);

        void onLeScanDevices(List<BluetoothDevice> devices);

        void onLeScanStart();

        void onLeScanStop();

        void onModel(int i);

        void onStrength(int i);

        void onVerifyChange();
    }


}
