/*
 * Singleton that binds the SDK's gamepad, mouse-cursor and remote-controller handling to whichever
 * Activity is current. The host activity forwards its lifecycle callbacks here. onActivityResume
 * rebinds the translators and menu controller, starts the cursor thread, and registers a device
 * listener and the RC server; onActivityPause hides the cursor, stops the thread and unregisters
 * the listener. handleMotionEvent and handleKeyEvent send input from supported gamepads to the
 * translators, and pass other keys to global, system and remote-controller checks. One MouseData
 * object is given to the motion translator and polled every 20 ms by Grape2MouseThread, which
 * moves, shows or hides the cursor.
 */
package com.talsavia.ptsdk.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity;
import com.talsavia.ptsdk.analyser.StatisticsAnalysis;
import com.talsavia.ptsdk.control.GrapeMenueControler;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.MouseData;
import com.talsavia.ptsdk.core.device.DeviceNotifyListener;
import com.talsavia.ptsdk.core.device.GamepadDevice;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.core.device.MouseController;
import com.talsavia.ptsdk.core.translator.KeyEventTranslator;
import com.talsavia.ptsdk.core.translator.MotionEventTranslator;
import com.talsavia.ptsdk.remote.RCManager;
import com.talsavia.ptsdk.remote.RCProcessor;
import com.talsavia.ptsdk.utils.GLScreenShot;
import com.talsavia.ptsdk.utils.LogUtils;

/**
 * manager of Grape2.0
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class GrapeManager {
    private static final String TAG = "Grape2Manager";
    
    
    /**
     * Set by setCurrentActivity; enableMouseController passes it to initMouseView, so
     * setCurrentActivity has to run first, as onActivityResume does.
     */
    private Activity mActivity;

    /**
     * Created lazily by getInstance without any locking.
     */
    private static GrapeManager mInstance;
    
    private InputDeviceManager mInputDeviceManager;
    /**
     * Non-null only between enableMouseController and disableMouseController; isMouseEnabled
     * reports exactly that.
     */
    public MouseController mMouseController;
    
    private MotionEventTranslator mMotionEventTranslator;
    private KeyEventTranslator mKeyEventTranslator;
    
    /**
     * The same object is handed to the motion translator and to every Grape2MouseThread created,
     * so both see the same offsets.
     */
    private MouseData mCurMouseData;
    
    private Grape2MouseThread mGrape2MouseThread;
    private RCManager mRCManager;
    
    private GrapeManager() {
        mInputDeviceManager = InputDeviceManager.getInstance();
        mMotionEventTranslator = new MotionEventTranslator();
        mCurMouseData = new MouseData(1, 0, 0);
        mMotionEventTranslator.setMouseData(mCurMouseData);
        mKeyEventTranslator = new KeyEventTranslator();
        mRCManager = RCManager.getInstance();
    }

    public static GrapeManager getInstance() {
        if (mInstance == null) {
            mInstance = new GrapeManager();
        }
        return mInstance;
    }
    
    /**
     * Publishes the menu controller in GlobalData and gives it AppConfig's package and game name,
     * so AppConfig.obtainConfig must have run before this. It then seeds the controller with the
     * current gamepad count.
     */
    public void initMenuController(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        GrapeMenueControler.setGrapeMenueControler(activity, activity.getApplicationContext(), wm);
        
        GlobalData.mGrapeMenuControler = GrapeMenueControler.getGrapeMenueControler();
        GlobalData.mGrapeMenuControler.setPkgnm(AppConfig.mPackageName);
        GlobalData.mGrapeMenuControler.showTipsFirst();
        GlobalData.mGrapeMenuControler.setGameName(AppConfig.mGameName);
        //init Menu controller first connected num is current connected num
        GlobalData.mGrapeMenuControler.dealOperation(GrapeMenueControler.OP_GAMEPAD_COUNT, mInputDeviceManager.getGamepadCount());
    }
    
    /**
     * Runs on every resume, so the translators, RCProcessor, menu controller and
     * GlobalData.mUIHandler are all rebuilt for the new activity each time.
     */
    public void setCurrentActivity(Activity activity) {
        mActivity = activity;
        GlobalData.mCurActivity = activity;
        mMotionEventTranslator.setCurretActivity(activity);
        mKeyEventTranslator.setCurretActivity(activity);
        RCProcessor.getInstance().setCurretActivity(activity);
        
        // Init Menu Controller
        initMenuController(activity);
        GlobalData.mUIHandler = new UIHandler(activity);
    }
    
    /**
     * disableMouseController records whether the cursor was visible, so the next resume can
     * restore it. When the menu status reports true, showGrapeMenue is called. The device listener
     * is removed by the key DeviceNotifyListener.MAGIC_KEY.
     */
    public void onActivityPause(Activity activity) {
        LogUtils.printSimpleLog(TAG, "onActivityPause() is called");
        MouseController.resetCursor();
        disableMouseController();
        
        if (GlobalData.mGrapeMenuControler.getMenuStatus()) {
            GlobalData.mGrapeMenuControler.showGrapeMenue();
        }
        
        mInputDeviceManager.unregisterInputDeviceListener(DeviceNotifyListener.MAGIC_KEY);
        
        mRCManager.setUIStatus(false);
    }
    
    public void onActivityResume(Activity activity) {
        LogUtils.printSimpleLog(TAG, "onActivityResume() is called");
        // Must precede enableMouseController, which needs mActivity for initMouseView.
        setCurrentActivity(activity);
        enableMouseController();
        mInputDeviceManager.registerInputDeviceListener(new DeviceNotifyListener());
        
        mRCManager.setUIStatus(true);
        mRCManager.startServer();
    }
    
    public void onActivityStart(Activity activity) {
        StatisticsAnalysis.countlyOnStart();
        // A gamepad scan is forced on every start, not only on the first one.
        mInputDeviceManager.forceScanGamepad();
    }
    
    public void onActivityStop(Activity activity) {
        StatisticsAnalysis.countlyOnStop();
    }
    
    /**
     * Cursor reset and RC shutdown must come before System.exit(0), since nothing after that call
     * runs.
     */
    public void exitGame() {
        MouseController.resetCursor();
        mRCManager.notifyAllRCDisconnect();
        mRCManager.forceStopServer();
        System.exit(0);
    }
    
    /**
     * Calling disableMouseController first stops any earlier thread and records visibility. The
     * new controller then reshows the cursor only if it was showing before.
     */
    public void enableMouseController() {
        if (AppConfig.mMouseEnabled) {
            disableMouseController();
            mMouseController = MouseController.getInstance();
            mMouseController.initMouseView(mActivity);
            if (mMouseController.isLastShowing()) {
                mMouseController.showMouse();
            }
            // A fresh thread each time, because a finished Thread cannot be restarted. The thread
            // copies mMouseController when it is constructed, so the assignment above must come
            // first.
            mGrape2MouseThread = new Grape2MouseThread(mCurMouseData);
            mGrape2MouseThread.start();
        }
    }
    
    public void disableMouseController() {
        // Nothing happens when the mouse is already disabled. Otherwise the thread is only flagged
        // to stop and exits after its current 20 ms sleep.
        if (mMouseController != null) {
            if (mMouseController.isShowing()) {
                mMouseController.hideMouse();
                mMouseController.setLastShowStatus(true);
            } else {
                mMouseController.setLastShowStatus(false);
            }
            mMouseController = null;
            if(mGrape2MouseThread != null) {
                if (mGrape2MouseThread.isAlive()) {
                    mGrape2MouseThread.stopTask();
                }
            }
        }
    }
    
    public boolean isMouseEnabled() {
        return mMouseController == null ? false : true;
    }
    
    /**
     * Translates events from supported gamepads; returns whether the device is a supported gamepad.
     */
    public boolean handleMotionEvent(MotionEvent event) {
        boolean isSupportedGamepad = mInputDeviceManager.isSupportedGamepad(event.getDeviceId());
        // A supported gamepad returns true even when no device context is found and nothing is
        // translated.
        if (isSupportedGamepad) {
            GamepadDevice dev = mInputDeviceManager.getDeviceContext(event.getDeviceId());
            if (dev != null) {
                mMotionEventTranslator.translate(dev, event);
            }
        }
        return isSupportedGamepad;
    }
    
    /**
     * Returns whether the event was consumed. Gamepads and global keys give true, and system keys
     * give false. Other keys give the translator's result under RC_TYPE_SIMULATE_SUPPORT, false
     * under RC_TYPE_ORIGINAL_SUPPORT, and true under RC_TYPE_NON_SUPPORT.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        boolean isSupportedGamepad = mInputDeviceManager.isSupportedGamepad(event.getDeviceId());
        boolean processed = true;
        if (!isSupportedGamepad) {
            if (!mKeyEventTranslator.handleGlobalKey(event)) {
                if (!mKeyEventTranslator.isSystemKey(event)) {
                    // handle remote controller event
                    if (AppConfig.mRemoteControllerType == AppConfig.RC_TYPE_SIMULATE_SUPPORT) {
                        processed = mKeyEventTranslator.translateRemoteControllerEvent(event);
                    } else if (AppConfig.mRemoteControllerType == AppConfig.RC_TYPE_ORIGINAL_SUPPORT) {
                        processed = false;
                    }
                } else {
                    processed = false;
                }
            }
        } else {
            GamepadDevice dev = mInputDeviceManager.getDeviceContext(event.getDeviceId());
            if (dev != null) {
                mKeyEventTranslator.translate(dev, event);
            }
        }
        return processed;
    }
    
    /**
     * Resolves both base activity classes by name and calls forcePause on GlobalData.mCurActivity
     * when it extends one of them. Activities extending neither are left alone.
     * GlobalData.mCurActivity must already be set by setCurrentActivity.
     */
    public static void forceActvityPause() {
        Class<?> baseActivityClass = null;
        try {
            baseActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseActivity");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        
        Class<?> baseOriginalActivityClass = null;
        try {
            baseOriginalActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        Class<?> now = GlobalData.mCurActivity.getClass();
        if (baseActivityClass.isAssignableFrom(now)) {
            ((GrapeBaseActivity) GlobalData.mCurActivity).forcePause();
            LogUtils.printSimpleLog(TAG, "GrapeBaseActivity force pause");
        } else if (baseOriginalActivityClass.isAssignableFrom(now)) {
            ((GrapeBaseOriginalActivity) GlobalData.mCurActivity).forcePause();
            LogUtils.printSimpleLog(TAG, "GrapeBaseOriginalActivity force pause");
        }
    }
    
    /**
     * Mirror of forceActvityPause, calling forceResume instead.
     */
    public static void forceActvityResume() {
        Class<?> baseActivityClass = null;
        try {
            baseActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseActivity");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        
        Class<?> baseOriginalActivityClass = null;
        try {
            baseOriginalActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        Class<?> now = GlobalData.mCurActivity.getClass();
        if (baseActivityClass.isAssignableFrom(now)) {
            ((GrapeBaseActivity) GlobalData.mCurActivity).forceResume();
            LogUtils.printSimpleLog(TAG, "GrapeBaseActivity force resume");
        } else if (baseOriginalActivityClass.isAssignableFrom(now)) {
            ((GrapeBaseOriginalActivity) GlobalData.mCurActivity).forceResume();
            LogUtils.printSimpleLog(TAG, "GrapeBaseOriginalActivity force resume");
        }
    }
    
    /**
     * Registers a new callback on each call; the finished result, a path or a Bitmap, is logged.
     */
    public void captureScreen(int type) {
        GLScreenShot gls = GLScreenShot.getInstance();
        // The save type must be set before shotScreen starts the capture.
        gls.setSaveType(type);
        gls.registerCallback(new GLScreenShot.CallBack() {
            @Override
            public void onFinished(Object obj) {
                LogUtils.printSimpleLog(TAG, "Caputred: " + obj);
            }
        });
        gls.shotScreen();
    }
    
    /**
     * Polls the shared MouseData every 20 ms until stopTask clears mRunning.
     */
    public class Grape2MouseThread extends Thread {
        private static final String TAG = "Grape2MouseThread";
        
        private MouseData mMouseData;

        /**
         * Volatile so that stopTask, called from another thread, is seen by the run loop.
         */
        private volatile boolean mRunning;
        
        private EventMapper mEventMapper = EventMapper.getInstance();

        // the controller it was started with; disableMouseController nulls the manager's field
        private MouseController mMouseController = GrapeManager.this.mMouseController;
        
        public Grape2MouseThread(MouseData mouseData) {
            mMouseData = mouseData;
            mRunning = true;
        }

        @Override
        public void run() {
            LogUtils.printSimpleLog(TAG, "Grape2MouseThread started");
            while(mRunning) {
                // The cursor moves only when an offset is non-zero and EventMapper's right-stick
                // mode returns 1; moving also resets the idle counter.
                if ((mMouseData.mXOffset != 0 || mMouseData.mYOffset != 0)
                        && mEventMapper.getRightStickConfigMode() == 1) {
                    mMouseController.postUpdateMouse(mMouseData.mXOffset, mMouseData.mYOffset);
                    mMouseController.postShowMouse();
                    mMouseController.mDeadTime = 0;
                } else {
                    // Each idle tick adds 20. After 201 idle ticks the counter reaches 4020, which
                    // is past 4000, and a hide is posted on every tick from then on.
                    mMouseController.mDeadTime += 20;
                    // keep the idle counter bounded while staying past the hide threshold
                    if(mMouseController.mDeadTime > 100000) {
                        mMouseController.mDeadTime = 4100;
                    }
                    if (mMouseController.mDeadTime > 4000) {
                        mMouseController.postHideMouse();
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.printSimpleLog(TAG, "Grape2MouseThread stopped");
        }
        
        /**
         * The loop finishes its current iteration, including the sleep, before the thread ends.
         */
        public void stopTask() {
            mRunning = false;
        }
    }
}
