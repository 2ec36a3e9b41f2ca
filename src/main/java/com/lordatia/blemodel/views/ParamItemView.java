/*
 * Shows one labelled row with a parameter's gear and lets the user pick another gear from a
 * dropdown. setParamBean fills the gear list and the numbered spinner items, then shows the bean's
 * current gear. Tapping the row opens SpinerPopWindow, and a pick there changes only the bean's
 * pending gear (preparGear) and the label. updateCurGear then either commits the pending gear to
 * curIndex or reverts it, so setParamBean must run before any click or update.
 */
package com.lordatia.blemodel.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.activity.WorkActivity;
import com.lordatia.blemodel.data.ParamBean;
import com.lordatia.blemodel.data.SpinnerItem;
import com.lordatia.blemodel.data.Utils;

import java.util.ArrayList;
import java.util.List;

public class ParamItemView extends LinearLayout implements View.OnClickListener, SpinerPopWindow.OnSpinnerItemListener {

    private TextView mTvTitle;

    private LinearLayout mSpinnerBtn;

    private TextView mSpinnerLabel;
    private SpinerPopWindow mSpinerPopWindow;

    private ParamBean mParamBean;
    /**
     * A position in mGearList matches the id of the item at the same position in mSpinnerItemList,
     * which is how a picked item maps back to its text.
     */
    private List<String> mGearList = new ArrayList<>();
    private List<SpinnerItem> mSpinnerItemList = new ArrayList<>();

    public ParamItemView(Context context) {
        this(context, null);
    }

    public ParamItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParamItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "Ethnocentric.ttf");
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_param_layout, null);
        // Each row fills the width and is 55 dp high; the inflated layout is added as this view's
        // child.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2Px(context, 55));
        itemView.setLayoutParams(lp);

        mSpinerPopWindow = new SpinerPopWindow(context, ParamItemView.this);

        mSpinnerBtn = itemView.findViewById(R.id.spinnerBtn);
        mTvTitle = itemView.findViewById(R.id.tvTitle);
        mTvTitle.setTypeface(typeFace);
        mSpinnerBtn.setOnClickListener(this);

        mSpinnerLabel = itemView.findViewById(R.id.spinnerLabel);
        mSpinnerLabel.setTypeface(typeFace);

        addView(itemView);
    }

    public void setParamBean(ParamBean bean) {
        mParamBean = bean;
        // Either branch appends every gear string in order, so index i in the list is gear i.
        if (mParamBean.multiplier == -1) {
            mGearList.addAll(bean.gearList);
        } else {
            for (String s : bean.gearList) {
                mGearList.add(s);
            }
        }

        for (int i = 0; i < mGearList.size(); i++) {
            // The item id is the index as a string, for example "3", and onSpinnerChanged parses
            // it back.
            SpinnerItem spinnerItem = new SpinnerItem("" + i, mGearList.get(i));
            mSpinnerItemList.add(spinnerItem);
        }

        mTvTitle.setText(bean.title);

        // Passing false copies curIndex into preparGear, so a newly bound bean starts with no
        // pending change.
        updateCurGear(false);
    }

    public ParamBean getParamBean() {
        return mParamBean;
    }

    // commit 为 true 时把待选档位设为当前档位，否则把待选档位重置为当前档位
    public void updateCurGear(boolean commit) {
        if (commit) {
            mParamBean.curIndex = mParamBean.preparGear;
        } else {
            mParamBean.preparGear = mParamBean.curIndex;
        }
        // The label always shows curIndex here, so after a revert any pending text set from the
        // dropdown is replaced.
        mSpinnerLabel.setText(mGearList.get(mParamBean.curIndex));
    }

    /**
     * 显示弹出列表
     */
    private void showSpinnerPop(View anchorView, List<SpinnerItem> spinnerItemList, int preparGear) {
        mSpinerPopWindow.setData(spinnerItemList, preparGear);
        // The popup takes the button's width so the list lines up under it.
        mSpinerPopWindow.setWidth(anchorView.getWidth());
        mSpinerPopWindow.showAsDropDown(anchorView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.spinnerBtn: {
                // 点击换档控件时 判断参数是否加载完成
                if (!WorkActivity.mParamLoadComplete) {
                    return;
                }
                showSpinnerPop(mSpinnerBtn, mSpinnerItemList, mParamBean.preparGear);
                break;
            }
        }
    }

    @Override
    public void onSpinnerChanged(SpinnerItem item) {
        int id = Integer.valueOf(item.id);
        mParamBean.preparGear = id;
        mSpinnerLabel.setText(mGearList.get(mParamBean.preparGear));
    }

}
