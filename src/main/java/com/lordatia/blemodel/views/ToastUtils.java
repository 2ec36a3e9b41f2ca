package com.lordatia.blemodel.views;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lordatia.blemodel.R;

/**
 * Shows custom-layout toasts from its own HandlerThread, so it can be called from any thread.
 */
public class ToastUtils {

    private static final String HANDLETHREADNAME = "TOAST_THREAD";

    private Context mContext;

    private static ToastUtils sInstance;

    private String mMsg = null;

    private static Toast mToast;

    private HandlerThread mHandlerThread = new HandlerThread(HANDLETHREADNAME);

    private EventHandler mHandler;

    private View mToastView;

    private TextView mTvMsg;

    public ToastUtils(Context context) {
        // Each instance starts and owns one looper thread.
        mHandlerThread.start();
        mHandler = new EventHandler(mHandlerThread.getLooper());
        // Only the application context is kept; each toast's view is inflated with it.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Lazy creation without locking; only the first caller's application context is kept.
     */
    public static ToastUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToastUtils(context);
        }
        return sInstance;
    }

    public void showToast(int resId) {
        String msg = mContext.getString(resId);
        showToast(msg);
    }

    public void showToast(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new Toast and view are made for each call, so a toast still showing keeps its
                // text and its view.
                mToastView = LayoutInflater.from(mContext).inflate(R.layout.view_cust_toast, null);
                mTvMsg = mToastView.findViewById(R.id.tv_message);
                mToast = new Toast(mContext);
                mToast.setView(mToastView);
                // Offset is 60 px above the bottom.
                mToast.setGravity(Gravity.BOTTOM, 0, 60);
                mTvMsg.setText(msg);
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }


    /**
     * Used only for post(); handleMessage ignores all messages.
     */
    class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
