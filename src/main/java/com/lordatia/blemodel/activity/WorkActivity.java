/*
 * Reads a device's parameter categories and then its parameters one index at a time through
 * MediaOp, shows them grouped by category, and can write changed values or reset to defaults. Each
 * request arms a 1500 ms timeout on mHandler. Replies reach onResultCallback and accepted frames
 * are forwarded to handleMessage, which stores the frame and requests the next index until an end
 * command arrives. Timeouts and bad frames re-send the current index and share one retry counter,
 * which gives up after ten attempts. The loaded maps and completion flags are static, so a later
 * instance of the activity rebuilds its views from them instead of reading again, while write and
 * reset retry on a 3000 ms timeout up to five times.
 */
package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.MediaOp;
import com.lordatia.blemodel.data.ParamBean;
import com.lordatia.blemodel.data.ParamCategoryBean;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.data.Utils;
import com.lordatia.blemodel.views.ParamItemView;
import com.lordatia.blemodel.views.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class WorkActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TAG_WorkActivity";

    /**
     * Message codes handled in handleMessage; accepted replies and all timeouts are routed through
     * mHandler, so their view updates happen in that handler.
     */
    private static final int HANDLER_MODIFY_PARAM_SUCC = 3;
    private static final int HANDLER_RET_PARAM_CATEGORY_SUCC = 4;
    private static final int HANDLER_RET_PARAM_CATEGORY_END = 5;
    private static final int HANDLER_RET_PARAM_SUCC = 6;
    private static final int HANDLER_RET_PARAM_END = 7;
    private static final int HANDLER_RET_PARAM_TIMEOUT = 8;
    private static final int HANDLER_GET_REAL_COUNT = 9;
    private static final int HANDLER_MODIFY_PARAM_TIMEOUT = 0x101;//修改重置参数超时

    /**
     * Milliseconds to wait for the next reply frame before the timeout handler re-sends the
     * current category or parameter request.
     */
    private static final int REQ_PARAM_TIMEOUT_TIME = 1500;
    /**
     * Static so the read data outlives the activity. Keyed by category id, and titles are looked
     * up with mCurParamCategory as the key, so ids are expected to run 0, 1, 2 in order.
     */
    private static LinkedHashMap<Integer, ParamCategoryBean> mParamCategroyList = new LinkedHashMap<>();
    /**
     * Keyed by paramIndex and filled during the read. Reset refills it with every parameter, and
     * the write and success code look it up with the keys 0 to size-1.
     */
    private static LinkedHashMap<Integer, ParamBean> mParamList = new LinkedHashMap<>();
    private TextView mBtReset, mBtWrite;
    private TextView mTvStep;
    private ProgressBar mProgressBar;
    private LinearLayout mLlParam;
    private LinearLayout mLlCategory, mIvSwitchLeft, mIvSwitchRight;
    private TextView mTvCategory;

    /**
     * Every parameter view built so far, across all categories; only those of the current category
     * are attached to mLlParam.
     */
    private List<ParamItemView> mItemViewList = new ArrayList<>();
    /**
     * Index of the next category or parameter to request. mReqParamIndex stays -1 for the whole
     * category phase, which is how the timeout handler tells which request to re-send.
     */
    private int mReqParamCategoryIndex = -1, mReqParamIndex = -1;
    /**
     * Shared by the category and parameter reads: it rises on each timeout or bad frame and is set
     * back to 0 on each accepted frame or when it reaches mReqParamMaxRetryCount.
     */
    private int mRetryReqParamTime = 0;
    private final int mReqParamMaxRetryCount = 10;
    /**
     * Static, so once set the category read is skipped by every later instance in the same
     * process.
     */
    public static boolean mCategoryLoadComplete = false;//只获取一次
    public static boolean mParamLoadComplete = false;//只获取一次
    /**
     * Counts write and reset timeouts; cleared by the success message or when it reaches
     * mModifyParamMaxRetryCount.
     */
    private int mRetryModifyParamTime = 0;
    private final int mModifyParamMaxRetryCount = 5;
    /**
     * True when the last modification was a reset to defaults, false for a write. It picks which
     * command a timeout re-sends and which button setBtnEnable disables.
     */
    private boolean mIsModifyDefault = false;
    /**
     * Key of the category whose parameters are shown. It is an instance field, so a new activity
     * starts again at 0 even when the static data is reused.
     */
    private int mCurParamCategory = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);
        initView();
        setBtnEnable(false);
        // There are three start states. With both flags set, views are rebuilt from memory. With
        // only categories loaded, parameters are read again. With neither, a full read starts from
        // category 0.
        if (mCategoryLoadComplete) {
            Log.i(TAG, "参数类别已加载完成。");
            mLlCategory.setVisibility(View.VISIBLE);
            mTvCategory.setText(mParamCategroyList.get(mCurParamCategory).name);
            if (mParamLoadComplete) {
                Log.i(TAG, "参数项已加载完成，直接显示界面");
                for (ParamBean param : mParamList.values()) {
                    addParamView(param);
                }
                addEmptyView();
                setBtnEnable(true);
                updateStep(true, false, false);
            } else {
                Log.i(TAG, "参数项未加载，获取参数项");
                updateStep(false, false, false);
                // Posting the category-end message re-enters the normal flow, which sets
                // mReqParamIndex to 0 and requests the first parameter.
                mParamList.clear();
                mHandler.obtainMessage(HANDLER_RET_PARAM_CATEGORY_END).sendToTarget();
            }
        } else {
            updateStep(false, false, false);
            mParamCategroyList.clear();
            mParamList.clear();
            mParamLoadComplete = false;
            readData();
        }
    }

    private void initView() {
        // One font loaded from assets is applied to both buttons and the category title.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Ethnocentric.ttf");
        findViewById(R.id.ivBack).setOnClickListener(this);
        mBtReset = findViewById(R.id.btReset);
        mBtWrite = findViewById(R.id.btWrite);
        mBtReset.setTypeface(typeface);
        mBtWrite.setTypeface(typeface);
        mTvStep = findViewById(R.id.tvStep);
        mProgressBar = findViewById(R.id.progressBar);
        mLlParam = findViewById(R.id.llParam);
        mLlCategory = findViewById(R.id.llCategory);
        mIvSwitchLeft = findViewById(R.id.ivSwitchLeft);
        mIvSwitchRight = findViewById(R.id.ivSwitchRight);
        mTvCategory = findViewById(R.id.tvCategory);
        mTvCategory.setTypeface(typeface);

        mBtReset.setOnClickListener(this);
        mBtWrite.setOnClickListener(this);
        mIvSwitchLeft.setOnClickListener(this);
        mIvSwitchRight.setOnClickListener(this);
    }

    /**
     * isModify selects the modification texts, and complete ends that state. Otherwise
     * isCompleteParam marks loading as finished. The status view is hidden first and stays hidden,
     * so only the progress bar change is visible.
     */
    private void updateStep(boolean isCompleteParam, boolean isModify, boolean complete) {
        mTvStep.setVisibility(View.GONE);
        if (isModify) {
            if (complete) {
                mProgressBar.setVisibility(View.GONE);
                mTvStep.setText("The parameter modification is completed.");
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mTvStep.setText("Modifying parameters, please wait.");
            }
        } else {
            if (isCompleteParam) {
                mProgressBar.setVisibility(View.GONE);
                mTvStep.setText("The data has been loaded.");
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mTvStep.setText("Reading data, please wait.");
            }
        }
    }

    /**
     * Clears all read state and starts the category phase. Setting mReqParamIndex to -1 marks that
     * phase, category 0 is requested, and a timeout is armed so a lost reply leads to a re-send.
     */
    private void readData() {
        mReqParamIndex = -1;
        mReqParamCategoryIndex = 0;
        mCurParamCategory = 0;
        mParamCategroyList.clear();
        mItemViewList.clear();
        mLlParam.removeAllViews();
        mParamList.clear();
        setBtnEnable(false);

        mLlCategory.setVisibility(View.GONE);

        MediaOp.reqParaCategory(mReqParamCategoryIndex);
        mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
    }

    /**
     * While a modification is starting (disabling with parameters present), only the button of the
     * current mode is disabled. In every other case both buttons follow enable, but neither is
     * enabled with an empty mParamList; for example, enable true with no parameters leaves both
     * disabled.
     */
    private void setBtnEnable(boolean enable) {
        if (!enable && mParamList.size() > 0) {
            if (mIsModifyDefault) {
                mBtReset.setEnabled(mParamList.size() > 0 && enable);
            } else {
                mBtWrite.setEnabled(mParamList.size() > 0 && enable);
            }
        } else {
            mBtReset.setEnabled(mParamList.size() > 0 && enable);
            mBtWrite.setEnabled(mParamList.size() > 0 && enable);
        }
    }

    /**
     * 向列表中添加一个参数项
     */
    private void addParamView(ParamBean param) {
        // Each row fills the width and takes the height of its content.
        ParamItemView itemView = new ParamItemView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);
        itemView.setParamBean(param);
        // The view is cached even when its category is not shown, so switchShowParams can attach
        // it later without rebuilding it.
        mItemViewList.add(itemView);
        if (mCurParamCategory == param.category) {
            mLlParam.addView(itemView);
        }
    }

    /**
     * Detaches all rows and reattaches only the cached views whose param.category equals the given
     * key. The bottom spacer is then added again, because removeAllViews dropped it.
     */
    private void switchShowParams(int category) {
        mLlParam.removeAllViews();
        ParamCategoryBean paramcategory = mParamCategroyList.get(category);
        mTvCategory.setText(paramcategory.name);
        for (ParamItemView view : mItemViewList) {
            ParamBean param = view.getParamBean();
            if (category == param.category) {
                mLlParam.addView(view);
            }
        }
        addEmptyView();
    }

    /**
     * 添加一个空白布局
     */
    private void addEmptyView() {
        // Appends a blank row half the screen height tall, for example 960 px on a 1920 px high
        // screen. It is added after the rows so it stays last.
        int[] screens = Utils.getScreenSize();
        int height = screens[1];
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height / 2);
        layout.setLayoutParams(params);
        mLlParam.addView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener and dropping pending timeouts stops retries from re-sending
        // requests or touching views after the activity is destroyed.
        JNIMediaManager.getInstance().setIBleResultListener(null);
        dimissProgressDialog();
        mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
        mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen when Write is enabled or the progress bar is hidden, so it
        // is ignored during a read or modification that shows progress.
        if (mBtWrite.isEnabled() || mProgressBar.getVisibility() == View.GONE) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.btReset:
                // Reset sets every parameter's pending gear to its default and refills mParamList
                // with all parameters, so the success handler can copy them into the current gear.
                updateStep(false, true, false);
                mIsModifyDefault = true;
                setBtnEnable(false);
                mParamList.clear();
                for (int i = 0; i < mItemViewList.size(); i++) {
                    ParamBean param = mItemViewList.get(i).getParamBean();
                    param.preparGear = param.defIndex;
                    mParamList.put(param.paramIndex, param);
                }

                // Any earlier modification timeout is removed first, so only one 3000 ms timeout
                // is pending.
                MediaOp.resetDef();
                mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PARAM_TIMEOUT, 3000);
                break;
            case R.id.btWrite:
                updateStep(false, true, false);
                mIsModifyDefault = false;
                // Concatenates the hex of each pending gear in key order 0 to size-1, using the
                // loop counter as the paramIndex key for each lookup.
                String sendStr = "";
                for (int i = 0; i < mParamList.size(); i++) {
                    ParamBean param = mParamList.get(i);
                    sendStr += Utils.intToHexStr(param.preparGear);
                }
                setBtnEnable(false);
                MediaOp.modifyParam(sendStr);
                mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PARAM_TIMEOUT, 3000);
                break;
            case R.id.ivSwitchLeft:
                // Category switching wraps around: with 3 categories, left from 0 goes to 2 and
                // right from 2 goes to 0.
                if (mCurParamCategory <= 0) {
                    mCurParamCategory = mParamCategroyList.size() - 1;
                } else {
                    mCurParamCategory--;
                }
                switchShowParams(mCurParamCategory);
                break;
            case R.id.ivSwitchRight:
                if (mCurParamCategory >= mParamCategroyList.size() - 1) {
                    mCurParamCategory = 0;
                } else {
                    mCurParamCategory++;
                }
                switchShowParams(mCurParamCategory);
                break;
        }
    }

    @Override
    public void onResultCallback(ResultBean result) {
        // Accepted frames and end commands are passed to handleMessage through mHandler. Partial
        // frames only re-arm the timeout, and bad frames re-send the current request.
        Log.i(TAG, "onResultChange cmd: " + result.cmd);
        if (result != null) {
            switch (result.cmd) {
                case JNIMediaManager.MODIFY_PARAM_SUC_CMD: {
                    mHandler.obtainMessage(HANDLER_MODIFY_PARAM_SUCC, result.obj).sendToTarget();
                    break;
                }
                case JNIMediaManager.RET_PARAM_CATEGORY_CMD: {
                    if (result.isComplete) {
                        //数据帧头帧尾处理出现错误，说明这个数据有错误，抛弃，重新获取
                        ParamCategoryBean paramCategory = (ParamCategoryBean) result.obj;
                        // A bad frame counts toward the shared retry limit. On the tenth, the read
                        // stops, the timeout is removed and the progress bar is hidden. Otherwise
                        // the same category index is requested again with a fresh timeout.
                        if (paramCategory.error) {
                            mRetryReqParamTime++;
                            if (mRetryReqParamTime == mReqParamMaxRetryCount) {
                                mRetryReqParamTime = 0;
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                                setBtnEnable(true);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                MediaOp.reqParaCategory(mReqParamCategoryIndex);
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                            }
                            // Returning here keeps a bad frame out of mParamCategroyList.
                            return;
                        }
                        mHandler.obtainMessage(HANDLER_RET_PARAM_CATEGORY_SUCC, result.obj).sendToTarget();
                    } else {
                        //如果没有接收完整一帧数据，则重新计时，继续接收
                        mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                    }
                }
                break;
                case JNIMediaManager.RET_PARAM_CATEGORY_END_CMD: {
                    // Set before the views update so a later activity instance skips the category
                    // read.
                    mCategoryLoadComplete = true;
                    mHandler.obtainMessage(HANDLER_RET_PARAM_CATEGORY_END).sendToTarget();
                }
                break;
                case JNIMediaManager.RET_PARAM_CMD: {
                    if (result.isComplete) {
                        //数据帧头帧尾处理出现错误，说明这个数据有错误，抛弃，重新获取
                        ParamBean param = (ParamBean) result.obj;
                        // Handled like a bad category frame, but the current parameter index is
                        // re-sent, and an error toast is shown when the limit is reached.
                        if (param.error) {
                            mRetryReqParamTime++;
                            if (mRetryReqParamTime == mReqParamMaxRetryCount) {
                                mRetryReqParamTime = 0;
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                                setBtnEnable(true);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setVisibility(View.GONE);
                                        ToastUtils.getInstance(WorkActivity.this).showToast(getString(R.string.str_ret_param_error));
                                    }
                                });
                            } else {
                                MediaOp.senReqParaStart(mReqParamIndex);
                                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                                mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                            }
                            return;
                        }
                        mHandler.obtainMessage(HANDLER_RET_PARAM_SUCC, result.obj).sendToTarget();
                    } else {
                        //如果没有接收完整一帧数据，则重新计时，继续接收
                        mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                    }
                }
                break;
                case JNIMediaManager.RET_PARAM_END_CMD: {
                    // Set so a later activity instance rebuilds the views from mParamList without
                    // reading again.
                    mParamLoadComplete = true;
                    mHandler.obtainMessage(HANDLER_RET_PARAM_END).sendToTarget();
                    break;
                }
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Each modification timeout re-sends the same command and re-arms 3000 ms. The counter
            // starts at 0, so the first send plus four re-sends happen, and the fifth timeout
            // gives up with a toast.
            case HANDLER_MODIFY_PARAM_TIMEOUT:
                mRetryModifyParamTime++;
                if (mRetryModifyParamTime == mModifyParamMaxRetryCount) {
                    mRetryModifyParamTime = 0;
                    setBtnEnable(true);
                    mProgressBar.setVisibility(View.GONE);
                    ToastUtils.getInstance(WorkActivity.this).showToast(getString(R.string.str_modify_param_timeout));
                } else {
                    if (mIsModifyDefault) {
                        mParamList.clear();
                        for (int i = 0; i < mItemViewList.size(); i++) {
                            ParamBean param = mItemViewList.get(i).getParamBean();
                            mParamList.put(param.paramIndex, param);
                            param.preparGear = param.defIndex;
                        }
                        MediaOp.resetDef();
                    } else {
                        // The re-sent write string is built from all cached views in list order
                        // rather than from mParamList.
                        String sendStr = "";
                        for (int i = 0; i < mItemViewList.size(); i++) {
                            ParamBean param = mItemViewList.get(i).getParamBean();
                            sendStr += Utils.intToHexStr(param.preparGear);
                        }
                        MediaOp.modifyParam(sendStr);
                    }
                    mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MODIFY_PARAM_TIMEOUT, 3000);
                }
                break;
            case HANDLER_RET_PARAM_TIMEOUT:
                // When the shared counter reaches ten, the read stops with a toast for the current
                // phase. Before that, the current index is re-sent: a category request while
                // mReqParamIndex is -1, otherwise a parameter request.
                mRetryReqParamTime++;
                if (mRetryReqParamTime == mReqParamMaxRetryCount) {
                    mRetryReqParamTime = 0;
                    setBtnEnable(true);
                    mProgressBar.setVisibility(View.GONE);
                    if (mReqParamIndex == -1) {
                        ToastUtils.getInstance(WorkActivity.this).showToast(getString(R.string.str_ret_param_category_timeout));
                    } else {
                        ToastUtils.getInstance(WorkActivity.this).showToast(getString(R.string.str_ret_param_timeout));
                    }
                } else {
                    if (mReqParamIndex == -1) {
                        MediaOp.reqParaCategory(mReqParamCategoryIndex);
                    } else {
                        MediaOp.senReqParaStart(mReqParamIndex);
                    }
                    mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                }
                break;
            case HANDLER_MODIFY_PARAM_SUCC:
                updateStep(false, true, true);
                //参数修改成功后，将界面上的当前档位变为设定的档位
                setBtnEnable(true);
                // Copies the pending gear into the current gear for keys 0 to size-1 of
                // mParamList, then refreshes every view so the shown current gear matches.
                for (int i = 0; i < mParamList.size(); i++) {
                    ParamBean param = mParamList.get(i);
                    param.curIndex = param.preparGear;
                }
                for (int i = 0; i < mItemViewList.size(); i++) {
                    ParamItemView view = mItemViewList.get(i);
                    view.updateCurGear(true);
                }
                mRetryModifyParamTime = 0;
                mHandler.removeMessages(HANDLER_MODIFY_PARAM_TIMEOUT);
                ToastUtils.getInstance(WorkActivity.this).showToast(getString(R.string.str_modify_param_succ));
                break;
            case HANDLER_RET_PARAM_CATEGORY_SUCC:
                mRetryReqParamTime = 0;
                ParamCategoryBean category = (ParamCategoryBean) msg.obj;
                Log.i(TAG, "收到一帧参数类别，category: " + category + " mReqParamCategoryIndex: " + mReqParamCategoryIndex);
                // A category id already stored is ignored, without requesting the next index or
                // re-arming. The timeout still pending from the last request then fires and
                // re-sends the current index.
                if (!mParamCategroyList.containsKey(category.category)) {
                    mParamCategroyList.put(category.category, category);
                    mReqParamCategoryIndex++;
                    MediaOp.reqParaCategory(mReqParamCategoryIndex);
                    mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                }
                break;
            case HANDLER_RET_PARAM_CATEGORY_END:
                Log.i(TAG, "参数类别获取完成，共有" + mParamCategroyList.size() + "类别。");
                // Shows the first category's title and disables switching until the parameters
                // end. It then starts the parameter phase at index 0, which also ends the -1
                // category marker.
                mLlCategory.setVisibility(View.VISIBLE);
                mTvCategory.setText(mParamCategroyList.get(mCurParamCategory).name);
                mIvSwitchLeft.setEnabled(false);
                mIvSwitchRight.setEnabled(false);
                mReqParamIndex = 0;
                MediaOp.senReqParaStart(mReqParamIndex);
                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                break;
            case HANDLER_RET_PARAM_SUCC:
                mRetryReqParamTime = 0;
                ParamBean param = (ParamBean) msg.obj;
                Log.i(TAG, "收到一帧参数，param: " + param + " mReqParamIndex: " + mReqParamIndex);
                // The same duplicate rule applies as for categories. A new parameter also gets a
                // view, attached only if it belongs to the category on screen.
                if (!mParamList.containsKey(param.paramIndex)) {
                    mParamList.put(param.paramIndex, param);
                    addParamView(param);
                    mReqParamIndex++;
                    MediaOp.senReqParaStart(mReqParamIndex);
                    mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_RET_PARAM_TIMEOUT, REQ_PARAM_TIMEOUT_TIME);
                }
                break;
            case HANDLER_RET_PARAM_END:
                // Stops the retry chain, re-enables category switching and both buttons, and
                // appends the spacer after the last row.
                mHandler.removeMessages(HANDLER_RET_PARAM_TIMEOUT);
                mIvSwitchLeft.setEnabled(true);
                mIvSwitchRight.setEnabled(true);
                updateStep(true, false, false);
                setBtnEnable(true);
                ToastUtils.getInstance(WorkActivity.this).showToast(getString(R.string.str_ret_param_endd));
                addEmptyView();
                break;
            case HANDLER_GET_REAL_COUNT:
                Log.i(TAG, "获取实时数据项成功。");
                // Requests real-time data and then opens RealActivity.
                MediaOp.getReadData();
                RealActivity.launchActivity(this);
                break;
        }
    }

    /**
     * Starts this activity from the given one with an explicit intent and no extras.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkActivity.class);
        activity.startActivity(intent);
    }
}
