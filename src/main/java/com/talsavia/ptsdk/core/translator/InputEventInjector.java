package com.talsavia.ptsdk.core.translator;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.utils.LogUtils;

/**
 * Sends events into the app's own window, for apps whose config says touch:1, through the input
 * manager's injection that Instrumentation's send calls are built on; those have none for
 * joystick events. The window gets a copy of each event. Injection may not wait on the UI thread,
 * so every event is sent, in order, from a thread of the injector's own.
 */
public class InputEventInjector {
    private static final String TAG = "InputEventInjector";

    private static InputEventInjector mInstance;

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

    public void injectTouchEvent(MotionEvent event) {
        inject(event);
    }

    public void injectKeyEvent(KeyEvent event) {
        inject(event);
    }

    public void injectGenericMotionEvent(MotionEvent event) {
        inject(event);
    }

    private void inject(final InputEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputManagerGlobal.getInstance().injectInputEvent(event,
                            InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
                } catch (RuntimeException e) {
                    LogUtils.printErrorLog(TAG, "Event not injected: " + e);
                }
            }
        });
    }
}
