/*
 * Shows live readings for a list of device parameters. It first asks for parameter descriptions
 * one index at a time, then asks for the current values and writes them into one row view per
 * parameter. Requests go out through MediaOp, and replies arrive in onResultCallback as ResultBean
 * commands. Usable replies are forwarded as what codes on mHandler to handleMessage, which updates
 * the static parameter map and the rows. Every request arms a 300 ms timeout, and one counter
 * shared by both phases stops retrying after five consecutive failures.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.RealDataBean;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.views.RealItemView;
import com.lordatia.blemodel.views.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功能描述：实时数据 Activity
 */
public class RealActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TAG_RealActivity";

    /**
     * 是否读取完成
     */
    public static boolean mGetRealDataComplete = false;
    /**
     * 读取实时数据项列表
     */
    public static LinkedHashMap<Integer, RealDataBean> mRealDataList = new LinkedHashMap<>();

    /**
     * 收到实时参数项
     */
    private static final int HANDLER_GET_REAL_INFO = 0x01;
    /**
     * 收到实时数据
     */
    private static final int HANDLER_GET_REAL_DATA = 0x02;
    /**
     * These timeout what codes go through mHandler alongside the reply codes, so all four values
     * must stay distinct for handleMessage to tell them apart.
     */
    private static final int HANDLER_GET_REAL_DATA_TIMEOUT = 0x0101;
    private static final int HANDLER_GET_REAL_INFO_TIMEOUT = 0x0100;

    /**
     * 请求 index
     */
    private int mReqIndex = 0;
    /**
     * 超时时间（毫秒）
     */
    private static final int GET_REAL_TIMEOUT_TIME = 300;
    /**
     * 重试次数
     */
    private static final int RETRY_MAX_COUNT = 5;

    /**
     * Consecutive failure count shared by the description phase and the value phase. Each timeout,
     * error reply or empty reply adds one, and a good reply resets it to 0. Reaching
     * RETRY_MAX_COUNT resets it and ends that retry chain. With GET_REAL_TIMEOUT_TIME of 300 ms,
     * five silent timeouts in a row give up after about 1.5 s.
     */
    private int mRetryReqRealTime;

    /**
     * Row views in the order they were added, which matches the insertion order of mRealDataList;
     * handleMessage relies on the two lining up by position.
     */
    private List<RealItemView> mItemViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the screen on and bright while readings stream. With reference counting off, the
        // single release in onDestroy frees it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "com.lordatia.Upgrade");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        setContentView(R.layout.activity_real_data);
        initView();
        // The static flag shows that descriptions were gathered by an earlier instance in this
        // process. Rows are therefore rebuilt from the cached map and the value phase starts at
        // once.
        if (mGetRealDataComplete) {
            Log.i(TAG, "\u5b9e\u65f6\u6570\u636e\u5df2\u5b58\u5728\u3002");
            // 添加实时参数项视图
            for (RealDataBean bean : mRealDataList.values()) {
                addParamView(bean);
            }

            // 关闭加载进度
            updateStep(false, false);

            MediaOp.getReadData();

            // 获取实时数据超时检测
            mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
            // The value request is paired with its timeout so a lost reply still leads to a retry
            // through handleMessage.
            mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_DATA_TIMEOUT, GET_REAL_TIMEOUT_TIME);

        } else {
            // The description phase starts from scratch here. Emptying the cached map keeps stale
            // keys from tripping the duplicate check in handleMessage, and the first request uses
            // mReqIndex 0.
            mRealDataList.clear();

            // 获取实时参数项
            MediaOp.getRealDataCount(mReqIndex);
            updateStep(true, false);

            mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_INFO_TIMEOUT, GET_REAL_TIMEOUT_TIME);
        }
    }

    /**
     * UI控件
     */
    private TextView mTvStep;
    private ProgressBar mProgressBar;
    private LinearLayout mLlParam;
    private void initView() {
        // 返回
        findViewById(R.id.ivBack).setOnClickListener(this);
        // 提示
        mTvStep = findViewById(R.id.tvStep);
        // 加载进度
        mProgressBar = findViewById(R.id.progressBar);
        // 实时参数
        mLlParam = findViewById(R.id.llParam);
    }

    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Drives the loading indicator. With show true the progress bar is visible and the step text
     * hidden, whichever isRetry is; with show false both are hidden. onBackPressed reads the
     * progress bar's visibility to decide whether leaving is allowed.
     */
    private void updateStep(final boolean show, final boolean isRetry) {
        if (show) {
            if (isRetry) {
                // 加载进度动画
                mProgressBar.setVisibility(View.VISIBLE);
                mTvStep.setVisibility(View.GONE);
            } else {
                // 加载进度动画
                mProgressBar.setVisibility(View.VISIBLE);
                mTvStep.setVisibility(View.GONE);
            }
        } else {
            // 加载进度动画
            mProgressBar.setVisibility(View.GONE);
            mTvStep.setVisibility(View.GONE);
        }
    }

    /**
     * 添加采样数据
     * @param bean
     */
    private void addParamView(RealDataBean bean) {
        // Each row is appended to the layout and to mItemViewList together, which keeps the view
        // list's positions equal to the parameter order.
        RealItemView itemView = new RealItemView(this);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemView.setRealBean(bean);
        mLlParam.addView(itemView);
        mItemViewList.add(itemView);
    }

    @Override
    protected void onResultCallback(ResultBean bean) {
        // UI changes in this method are posted to mHandler as Runnables or messages, while new
        // requests and timeout re-arming happen directly.
        if (bean != null) {
            Log.i(TAG, "onResultChange cmd: " + bean.cmd);
            switch (bean.cmd) {
                case JNIMediaManager.REQ_REAL_DATA_COUNT_CMD:
                    // An incomplete reply only pushes the deadline back. A complete one is either
                    // a usable description, or an error or empty result that costs one retry.
                    if (bean.isComplete) {
                        if (bean.obj != null) {
                            // An error bean re-requests the same mReqIndex, because the index only
                            // advances in handleMessage after a bean is stored.
                            if (((RealDataBean)bean.obj).error) {
                                mRetryReqRealTime++;
                                // On the fifth consecutive failure the pending timeout is removed,
                                // so no further request goes out. The posted toast and hidden
                                // spinner also re-enable the back action.
                                if (mRetryReqRealTime == RETRY_MAX_COUNT) {
                                    mRetryReqRealTime = 0;
                                    mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                                    // 超时
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.getInstance(RealActivity.this).showToast(getString(R.string.str_get_real_data_timeout));
                                            mProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    return;
                                }

                                // 无实时数据
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStep(true, true);
                                    }
                                });
                                MediaOp.getRealDataCount(mReqIndex);
                                mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_INFO_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                                return;
                            }

                            // 收到实时参数项：1个
                            mHandler.obtainMessage(HANDLER_GET_REAL_INFO, bean.obj).sendToTarget();

                        } else {
                            // A complete reply with no object is handled exactly like an error
                            // bean: count a retry, then re-request the same index.
                            mRetryReqRealTime++;
                            if (mRetryReqRealTime == RETRY_MAX_COUNT) {
                                mRetryReqRealTime = 0;
                                mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                                // 超时
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.getInstance(RealActivity.this).showToast(getString(R.string.str_get_real_data_timeout));
                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                });
                                return;
                            }

                            // 无实时数据
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateStep(true, true);
                                }
                            });
                            MediaOp.getRealDataCount(mReqIndex);
                            mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_INFO_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                        }
                    } else {
                        mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_INFO_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                    }
                    break;
                // For value replies, a non-null object is the value list and cancels the timeout.
                // A null one counts a retry and asks again until the limit.
                case JNIMediaManager.GET_REAL_DATA_CMD:
                    // 获取采样数据，循环调用
                    if (bean.isComplete) {
                        // 收到实时数据：n个
                        if (bean.obj != null) {
                            // 收到数据，不再继续
                            mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                            mHandler.obtainMessage(HANDLER_GET_REAL_DATA, bean.obj).sendToTarget();
                        } else {
                            // 无实时数据
                            mRetryReqRealTime++;
                            if (mRetryReqRealTime == RETRY_MAX_COUNT) {
                                mRetryReqRealTime = 0;
                                mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                                // 超时
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.getInstance(RealActivity.this).showToast(getString(R.string.str_get_real_timeout));
                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                });
                                return;
                            }

                            // 无实时数据，继续调用
                            MediaOp.getReadData();
                            mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_DATA_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                        }
                    } else {
                        mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_DATA_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                    }
                    break;
                // This reply switches to the value phase. Setting the static flag here lets a
                // later launch of this activity reuse the cached map and skip the description
                // walk.
                case JNIMediaManager.START_GET_REAL_DATA_CMD:
                    // 开始获取实时数据，循环调用
                    mGetRealDataComplete = true;
                    mRetryReqRealTime = 0;

                    MediaOp.getReadData();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStep(false, false);
                        }
                    });

                    // Both timeouts are cleared, so a leftover description timeout cannot send
                    // another getRealDataCount after the switch. Only the value timeout is armed.
                    mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                    mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_DATA_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                    break;
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch(msg.what) {
            // No description reply arrived within 300 ms, so the same index is retried. After five
            // consecutive misses the spinner is hidden and the chain stops without a toast.
            case HANDLER_GET_REAL_INFO_TIMEOUT:
                mRetryReqRealTime++;
                if (mRetryReqRealTime == RETRY_MAX_COUNT) {
                    mRetryReqRealTime = 0;
                    // 超时
                    mProgressBar.setVisibility(View.GONE);
                    return;
                }

                updateStep(true, true);
                MediaOp.getRealDataCount(mReqIndex);
                mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_INFO_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                break;
            // Value-phase timeout. At the limit it only resets the counter and leaves the spinner
            // untouched.
            case HANDLER_GET_REAL_DATA_TIMEOUT:
                mRetryReqRealTime++;
                if (mRetryReqRealTime == RETRY_MAX_COUNT) {
                    mRetryReqRealTime = 0;
                    return;
                }

                // 获取采样数据
                MediaOp.getReadData();
                mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_DATA_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                break;
            case HANDLER_GET_REAL_INFO:
                mRetryReqRealTime = 0;
                // 收到实时参数项：1个
                RealDataBean bean = (RealDataBean) msg.obj;
                // 避免重复
                Log.i(TAG, "\u6536\u5230\u5b9e\u65f6\u53c2\u6570\u9879bean: " + bean + " mReqIndex: " + mReqIndex + " mRealDataList.size: " + mRealDataList.size());
                // The map key is the device-supplied index, so a repeated description is ignored.
                // In that case no next request is sent, and the earlier timeout, if still pending,
                // drives the retry.
                if (!mRealDataList.containsKey(bean.index)) {
                    mRealDataList.put(bean.index, bean);

                    // 添加采样项
                    addParamView(bean);

                    // Advancing the index after each stored description walks the parameters 0, 1,
                    // 2 and onward; START_GET_REAL_DATA_CMD moves the flow to the value phase.
                    mReqIndex++;
                    // 继续获取实时参数
                    MediaOp.getRealDataCount(mReqIndex);
                    updateStep(true, false);

                    mHandler.removeMessages(HANDLER_GET_REAL_INFO_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_GET_REAL_INFO_TIMEOUT, GET_REAL_TIMEOUT_TIME);
                }
                break;
            case HANDLER_GET_REAL_DATA:
                mRetryReqRealTime = 0;

                // The incoming list is copied into a new ArrayList before its values are read.
                List<Float> list = new ArrayList<>((List<Float>) msg.obj);

                int length = list.size();
                Log.i(TAG, "\u6536\u5230\u5b9e\u65f6\u6570\u636e\uff0ccontent: " + msg.obj+ " size: " + length);
                for (int i = 0; i < length; i++) {
                    // Values are applied by position, and the map is looked up with position i as
                    // its key, which requires descriptions stored under indices 0, 1, 2 in order.
                    // With 3 parameters and 4 values the fourth value is dropped; with 2 values
                    // the third row keeps its previous reading.
                    if (i < mRealDataList.size()) {
                        RealDataBean bean1 = mRealDataList.get(i);
                        bean1.data = list.get(i);

                        mItemViewList.get(i).setRealBean(bean1);
                    }
                }

                // Only the timeout is cancelled here; nothing in this method requests the next
                // value list.
                mHandler.removeMessages(HANDLER_GET_REAL_DATA_TIMEOUT);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the spinner shows. The spinner is hidden once values start, or
        // when a retry chain that hides it runs out.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        finish();
    }

    /**
     * 跳转
     * @param activity
     */
    public static void launchActivity(Activity activity) {
        // Explicit intent with no extras; the activity picks its starting phase from the static
        // flag alone.
        Intent intent = new Intent();
        intent.setClass(activity, RealActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // The back icon goes through onBackPressed so it obeys the same spinner rule.
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
