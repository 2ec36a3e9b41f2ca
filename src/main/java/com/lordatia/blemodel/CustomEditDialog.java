/*
 * A centred dialog with a title, an editable text field and two buttons, built from a layout. Each
 * setter stores its value in a field and pushes it to the view only if the views already exist.
 * createDialog, run from onCreate, inflates the layout, looks up the views and replays the stored
 * values through the same setters. So a caller can chain setTip, setContentText and the button
 * setters before showDialog, and the values appear once the dialog is created.
 */
package com.lordatia.blemodel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Objects;

public class CustomEditDialog extends Dialog {

    private TextView m_tvTip = null;
    private EditText m_etContent = null;
    private Button m_btnEditCancel = null;
    private Button m_btnEditSure = null;
    private Context m_Context = null;
    private boolean m_isCancelable = true;

    private String strTip = "";
    private String strContent = "";
    private String strPos = "";
    private String strNeg = "";
    private View.OnClickListener listensPos = null;
    private View.OnClickListener listensNeg = null;
    private DialogInterface.OnDismissListener onDismissListener = null;

    /**
     * Sets the default button labels used when no caller label is stored before createDialog
     * replays the setters.
     */
    private CustomEditDialog(Context context, int themeResId) {
        super(context, themeResId);
        m_Context = context;
        strPos = "OK";
        strNeg = "Cancel";
    }

    /**
     * The only public way in; it always applies the CustomBaseDialog theme.
     */
    public CustomEditDialog(Context context) {
        this(context, R.style.CustomBaseDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDialog();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Returns null until createDialog has run, because the field is only assigned there.
     */
    public EditText getEditText() {
        return m_etContent;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public CustomEditDialog createDialog () {
        setContentView(R.layout.global_custom_edit_dialog);

        // requireNonNull throws if the dialog has no window, so the two unchecked getWindow calls
        // below can rely on it.
        Objects.requireNonNull(getWindow()).getAttributes().gravity = Gravity.CENTER;
        getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        setCanceledOnTouchOutside(false);
        // setCancelable is only called when the flag is false, so otherwise the Dialog's own
        // default stays in effect.
        if (!m_isCancelable) {
            setCancelable(m_isCancelable);
        }

        m_tvTip = findViewById(R.id.id_tv_title);
        m_etContent = findViewById(R.id.id_tv_cancel_reason);
        m_btnEditCancel = findViewById(R.id.id_btn_edit_cancel);
        m_btnEditSure = findViewById(R.id.id_btn_edit_sure);

        // Replays values stored before the views existed; from here on the setters update the
        // views directly.
        setTip(strTip);
        setContentText(strContent);
        setPositiveButton(strPos, listensPos);
        setNegativeButton(strNeg, listensNeg);
        setDismissListener(onDismissListener);

        return this;
    }

    public void showDialog () {
        show();
    }

    /**
     * A null listener leaves any dismiss listener already on the Dialog in place, but it still
     * clears the stored field.
     */
    private void setDismissListener(DialogInterface.OnDismissListener listener) {
        if(listener != null) {
            setOnDismissListener(listener);
        }
        onDismissListener = listener;
    }

    public CustomEditDialog setTip(String tip) {
        strTip = tip;
        if (m_tvTip != null) {
            m_tvTip.setText(strTip);
        }
        return this;
    }

    public CustomEditDialog setContentText(String strText) {
        strContent = strText;
        if (m_etContent != null) {
            // Short text is centred and long text is left-aligned. For example, a 10-character
            // text is centred, while a 14-character text goes left; null also takes the left
            // branch.
            if (strContent != null && strContent.length() < 14) {
                m_etContent.setGravity(Gravity.CENTER);
            } else {
                m_etContent.setGravity(Gravity.LEFT);
            }
            m_etContent.setText(strContent);
        }
        return this;
    }

    public CustomEditDialog setPositiveButton(final String strButton, final View.OnClickListener listener) {
        if (m_btnEditSure != null) {
            // A null label keeps the button's current text but still stores null. A null listener
            // keeps the previous click listener. The tag marks this button as 1 and the negative
            // one as 0.
            if (strButton != null) {
                m_btnEditSure.setText(strButton);
            }
            if (listener != null) {
                m_btnEditSure.setOnClickListener(listener);
                m_btnEditSure.setTag(1);
            }
        }
        strPos = strButton;
        listensPos = listener;
        return this;
    }

    public CustomEditDialog setNegativeButton(final String strButton, final View.OnClickListener listener) {
        if (m_btnEditCancel != null) {
            if (strButton != null) {
                m_btnEditCancel.setText(strButton);
            }
            if (listener != null) {
                m_btnEditCancel.setOnClickListener(listener);
                m_btnEditCancel.setTag(0);
            }
        }
        strNeg = strButton;
        listensNeg = listener;
        return this;
    }

}
