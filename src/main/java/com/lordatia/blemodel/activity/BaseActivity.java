/*
 * A base for the app's activities. On create it lays the window out under the status bar and
 * registers a receiver for ACL connect and disconnect and adapter state changes. It also registers
 * itself with the BluetoothLeManager and JNIMediaManager singletons, and onDestroy undoes both
 * registrations. Connection callbacks clear static load-complete flags in WorkActivity and
 * RealActivity, and a disconnect finishes the activity. Subclasses react through two hooks:
 * onResultCallback for JNIMediaManager results, and handleMessage for messages posted to mHandler.
 * A progress dialog is built lazily and reused.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.views.CustomWaitProgressDialog;

import java.util.List;

public class BaseActivity extends Activity implements BluetoothLeManager.BleListener, JNIMediaManager.IBleResultListener {

    protected CustomWaitProgressDialog mProgressDialog;
    protected EventHandler mHandler;
    private BleStateReceiver mStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set; subclasses call setContentView
        // only after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); //设置状态栏全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        Log.i("BaseActivity", "onCreate " + this);

        registerReceiver();

        // Each activity registers itself here and unbinds itself in onDestroy, so callbacks reach
        // whichever instances are alive.
        BluetoothLeManager.getInstance().setBleListener(this);
        JNIMediaManager.getInstance().setIBleResultListener(this);
        // Created on the main thread, so the no-argument Handler binds to the main looper, and
        // subclass handleMessage code runs on the UI thread.
        mHandler = new EventHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        Log.i("BaseActivity", "onDestroy " + this);
        BluetoothLeManager.getInstance().unBindBleListener(this);
        JNIMediaManager.getInstance().unBindBleListener(this);
    }

    private void registerReceiver() {
        mStateReceiver = new BleStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mStateReceiver, filter);
    }

    private void unregisterReceiver() {
        if (mStateReceiver != null)
            unregisterReceiver(mStateReceiver);
    }

    /**
     * Forwards every message to the outer activity's overridable handleMessage, so subclasses
     * never subclass Handler themselves.
     */
    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    }

    /**
     * Handles messages delivered by EventHandler; subclasses override it.
     */
    protected void handleMessage(Message msg) {
    }

    @Override
    public void onLeScanStart() {

    }

    @Override
    public void onLeScanStop() {

    }

    @Override
    public void onLeScanDevices(List<BluetoothDevice> deviceList) {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onConnected(BluetoothDevice device) {
        // Connecting, disconnecting and disconnecting-in-progress all clear the same three static
        // flags in WorkActivity and RealActivity.
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;

    }

    @Override
    public void onDisConnected(BluetoothDevice device) {
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
        // Besides the manager's callback, the receiver below also lands here with a null device,
        // so the method must not rely on its argument.
        this.finish();
    }

    @Override
    public void onDisConnecting(BluetoothDevice device) {
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
    }

    @Override
    public void onModel(int model) {

    }

    @Override
    public void onStrength(int strength) {

    }

    @Override
    public void onResultChange(ResultBean resultBean) {
        // Routes every JNIMediaManager result into the single subclass hook.
        onResultCallback(resultBean);
    }

    @Override
    public void onVerifyChange() {
    }

    protected void onResultCallback(ResultBean resultBean) {

    }

    /**
     * Created on first use and then reused, so every caller in one activity shares the same
     * dialog.
     */
    protected CustomWaitProgressDialog getProgressDialog() {
        if(mProgressDialog == null) {
            mProgressDialog = new CustomWaitProgressDialog(this).createDialog();
        }
        return mProgressDialog;
    }

    /**
     * Safe to call when no dialog was ever built, because getProgressDialogIsShowing returns false
     * when the field is null.
     */
    protected void dimissProgressDialog() {
        if(getProgressDialogIsShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected boolean getProgressDialogIsShowing() {
        if (mProgressDialog == null){
            return false;
        }
        return mProgressDialog.isShowing();
    }

    public class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Any ACL disconnect broadcast, for any device, finishes the activity through
                    // onDisConnected.
                    onDisConnected(null);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    break;

            }
        }
    }


}
