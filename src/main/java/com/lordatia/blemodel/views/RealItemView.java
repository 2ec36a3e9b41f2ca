/*
 * Builds a 55 dp row that shows one live reading, with the title, value and unit taken from a
 * RealDataBean in the Ethnocentric font from assets. setRealBean copies the bean's fields into the
 * three text views once. A later change to the bean shows only after calling it again.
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
import com.lordatia.blemodel.data.RealDataBean;
import com.lordatia.blemodel.data.Utils;

public class RealItemView extends LinearLayout {

    private TextView mTvTitle;
    private TextView mTvData;
    private TextView mTvUnit;

    private RealDataBean mRealDataBean;

    public RealItemView(Context context) {
        this(context, null);
    }

    public RealItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The font is loaded from assets each time a row is built.
        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "Ethnocentric.ttf");
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_real_layout, null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2Px(context, 55));
        itemView.setLayoutParams(lp);
        mTvTitle = itemView.findViewById(R.id.tvTitle);
        mTvData = itemView.findViewById(R.id.tvData);
        mTvUnit = itemView.findViewById(R.id.tvUnit);
        mTvTitle.setTypeface(typeFace);
        mTvData.setTypeface(typeFace);
        mTvUnit.setTypeface(typeFace);

        addView(itemView);
    }

    public void setRealBean(RealDataBean bean) {
        mRealDataBean = bean;
        mTvTitle.setText(mRealDataBean.title);
        // Appending "" turns the value into its string form, so setText shows it as text.
        mTvData.setText(bean.data + "");
        mTvUnit.setText(bean.unit);
    }

    public RealDataBean getRealDataBean() {
        return mRealDataBean;
    }
}
