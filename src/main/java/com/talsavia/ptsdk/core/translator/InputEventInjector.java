package com.talsavia.ptsdk.core.translator;

import android.app.Instrumentation;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.utils.LogUtils;

/**
 * Sends events into the app's own window through Android's Instrumentation, for apps whose
 * config says touch:1. Instrumentation may not be called on the UI thread, so every event is
 * sent, in order, from a thread of the injector's own.
 */
public class InputEventInjector {
    private static final String TAG = "InputEventInjector";

    private static InputEventInjector mInstance;

    private Instrumentation mInstrumentation = new Instrumentation();
    private Handler mHandler;

    private InputEventInjector() {
        HandlerThread thread = new HandlerThread("PTIJ");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public static synchronized InputEventInjector getInstance() {
        if (mInstance == null) {
            mInstance = new InputEventInjector();
        }
        return mInstance;
    }

    public void injectTouchEvent(final MotionEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mInstrumentation.sendPointerSync(event);
                } catch (RuntimeException e) {
                    LogUtils.printErrorLog(TAG, "Touch not injected: " + e);
                }
            }
        });
    }

    public void injectKeyEvent(final KeyEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mInstrumentation.sendKeySync(event);
                } catch (RuntimeException e) {
                    LogUtils.printErrorLog(TAG, "Key not injected: " + e);
                }
            }
        });
    }

    /**
     * Instrumentation has no call for joystick events, so these take the input manager's
     * injection, which its other calls use too.
     */
    public void injectGenericMotionEvent(final MotionEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                inject(event);
            }
        });
    }

    private void inject(InputEvent event) {
        try {
            InputManagerGlobal.getInstance().injectInputEvent(event,
                    InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
        } catch (RuntimeException e) {
            LogUtils.printErrorLog(TAG, "Motion not injected: " + e);
        }
    }
}
