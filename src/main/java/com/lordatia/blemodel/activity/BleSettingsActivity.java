/*
 * A settings screen that shows the app version and build time and lets the user change a
 * four-digit password on the connected device. The field starts with the saved password, or "0000"
 * if none is saved. The enter button is enabled only for exactly four characters and only while
 * BaseApplication.sModifyPswDone is false. A click sends the change through MediaOp, shows the
 * progress dialog and schedules a 1500 ms timeout. A MODIFY_PASSWORD result posts a success
 * message; each timeout resends, until RETRY_MAX_TIME resends have failed.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordatia.blemodel.BaseApplication;
import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.sp.SPSettingsUtils;
import com.lordatia.blemodel.views.ToastUtils;

public class BleSettingsActivity extends BaseActivity implements View.OnClickListener{
    private TextView mTvVersion;
    private TextView mTvBuildTime;
    private EditText mEtPsw;
    private TextView mBtEnter;

    private static final int HANDLER_MODIFY_PSW_SUCC = 1;
    private static final int HANDLER_MODIFY_PSW_TIMEOUT = 2;

    /**
     * Counts resends after timeouts. Trace: the first click sends once; timeouts 1 to 5 each raise
     * mRetryTime from 0 up to 5 and resend. Timeout 6 finds 5 and reports failure, which makes six
     * sends and about nine seconds in all.
     */
    private static final int RETRY_MAX_TIME = 5;
    private int mRetryTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_settings);
        initView();
    }

    private void initView() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Ethnocentric.ttf");

        TextView tvKey = findViewById(R.id.tvKey);
        tvKey.setTypeface(typeface);
        findViewById(R.id.ivBack).setOnClickListener(this);
        mTvVersion = findViewById(R.id.tvVersion);
        mTvBuildTime = findViewById(R.id.tvBuildTime);
        mEtPsw = findViewById(R.id.etPassword);
        String password = SPSettingsUtils.loadPsw();
        // A null or empty saved password falls back to "0000".
        mEtPsw.setText(TextUtils.isEmpty(password) ? "0000" : password);
        // Puts the cursor after the last character.
        mEtPsw.setSelection(mEtPsw.getText().toString().length());
        // The watcher is added after setText, so the initial text does not fire onTextChanged
        // while mBtEnter is still null.
        mEtPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once a change has succeeded in this process, the button stays disabled whatever
                // is typed.
                mBtEnter.setEnabled(!BaseApplication.sModifyPswDone && mEtPsw.getText().toString().length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mTvVersion.setText("" + getApkVersionName());
        mBtEnter = findViewById(R.id.btEnter);
        mBtEnter.setTypeface(typeface);
        mBtEnter.setOnClickListener(this);
        // Stays disabled until the user edits the field.
        mBtEnter.setEnabled(false);
        mTvBuildTime.setText("2025-03-05 09:57:07");
    }

    @Override
    protected void onDestroy() {
        closeSoftKeyboard(this, mEtPsw);
        super.onDestroy();
    }

    @Override
    protected void onResultCallback(ResultBean resultBean) {
        switch (resultBean.cmd) {
            case JNIMediaManager.MODIFY_PASSWORD:
                // Posts to mHandler so the success handling runs on the main thread; other result
                // commands are ignored here.
                mHandler.sendEmptyMessage(HANDLER_MODIFY_PSW_SUCC);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.btEnter:
                // When the verify flag is false, the click sends nothing and schedules no timeout.
                if (BluetoothLeManager.sPswVerifySucces) {
                    // The four-digit text is parsed as a decimal int, for example "1234" becomes
                    // 1234, before Utils converts it for MediaOp.
                    MediaOp.modifyPsw(Utils.intToHexStr4Bit(Integer.valueOf(mEtPsw.getText().toString())));
                    getProgressDialog().showDialog();
                    mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PSW_TIMEOUT, 1500);
                }
                break;
        }
    }

    /**
     * Returns null when there is no context or the package lookup fails.
     */
    public static String getApkVersionName() {
        String versionName = null;
        Context context = BaseApplication.getContext().getApplicationContext();
        if (context != null) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (pinfo != null) {
                    versionName = String.valueOf(pinfo.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * Returns 0 when there is no context or the package lookup fails.
     */
    public static int getApkVersion() {
        int versionCode = 0;
        Context context = BaseApplication.getContext().getApplicationContext();
        if (context != null) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * HIDE_NOT_ALWAYS keeps the keyboard up if the user opened it explicitly.
     */
    public static void closeSoftKeyboard(Context context, EditText content) {  //关闭软键盘
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(content.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_MODIFY_PSW_SUCC:
                // Cancels the pending timeout so no resend follows a success.
                mHandler.removeMessages(HANDLER_MODIFY_PSW_TIMEOUT);
                ToastUtils.getInstance(this).showToast(getString(R.string.str_psw_modify_succ));
                getProgressDialog().dismiss();
                mBtEnter.setEnabled(false);
                // The password is saved first and then the process-wide flag is set, which keeps
                // the watcher from re-enabling the button.
                SPSettingsUtils.savePsw(mEtPsw.getText().toString());
                BaseApplication.sModifyPswDone = true;
                break;
            case HANDLER_MODIFY_PSW_TIMEOUT:
                if (mRetryTime == RETRY_MAX_TIME) {
                    ToastUtils.getInstance(this).showToast(getString(R.string.str_psw_modify_fail));
                    // Resets the counter so the next manual attempt gets the full number of
                    // resends again.
                    mRetryTime = 0;
                    getProgressDialog().dismiss();
                    return;
                }
                mRetryTime++;
                // performClick runs the onClick path again, which sends the change and schedules a
                // fresh timeout.
                mBtEnter.performClick();
                break;
        }
    }

    /**
     * Starts the screen from any activity with an explicit intent that carries no extras.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BleSettingsActivity.class);
        activity.startActivity(intent);
    }
}
