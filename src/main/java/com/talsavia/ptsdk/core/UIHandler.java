package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Handler on the main thread for the current activity: message 1 shows msg.obj as a toast.
 */
public class UIHandler extends Handler {
    public static final int MSG_SHOW_TOAST = 1;

    private Activity mActivity;

    public UIHandler(Activity activity) {
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_SHOW_TOAST) {
            Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    }
}
