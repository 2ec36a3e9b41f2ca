/*
 * Shown in two steps: createDialog sets a new ProgressBar as the only content and turns off cancel
 * on outside touch, then showDialog shows the dialog. createDialog must come first.
 */
package com.lordatia.blemodel.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.lordatia.blemodel.R;

/**
 * A dialog holding only a spinning progress bar, shown while the app waits for the device.
 */
public class CustomWaitProgressDialog extends Dialog {

    public CustomWaitProgressDialog(Context context) {
        super(context, R.style.CustomBaseDialog);
    }

    public CustomWaitProgressDialog createDialog() {
        setContentView(new ProgressBar(getContext()));
        // Only outside touches are blocked; Back can still cancel the dialog.
        setCanceledOnTouchOutside(false);
        return this;
    }

    public void showDialog() {
        show();
    }
}
