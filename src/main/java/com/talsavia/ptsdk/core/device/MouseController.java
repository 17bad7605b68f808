/*
 * Draws a cursor image in an overlay window, moves it by offsets, and turns its position into
 * touch events. mCursorViewParams.x/y is the cursor position shared by every method. initMouseView
 * must run before the other methods, since it creates the window manager, view and handler.
 * postUpdateMouse clamps the position right away and posts a move message. The handler then
 * repositions the view and sends a drag or release according to the state that postMouseClick last
 * set. Show and hide can be called directly or posted to the handler's thread.
 */
package com.talsavia.ptsdk.core.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.translator.InputEventInjector;
import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.utils.ResourceUtils;

public class MouseController {
    private static final String TAG = "MouseController";

    private static MouseController mInstance;
    /**
     * Pixels kept free at the right edge when clamping x; the bottom edge uses a fixed 5 instead.
     */
    private static int MARGIN=30;
    public int mDeadTime=0;
    private boolean mIsMouseShowing;
    /**
     * Only stored and returned by setLastShowStatus and isLastShowing; starts as true.
     */
    private boolean mLastShowingStat=true;
    private WindowManager mWindowManager;
    private ImageView mCursorView;
    private WindowManager.LayoutParams mCursorViewParams;
    private MouseControllerHandler mHandler;
    /**
     * Last action passed to postMouseClick; the move handler sets it to -1 after sending a
     * release, so each release is sent once.
     */
    private int mMouseClickStat=MotionEvent.ACTION_UP;
    /**
     * Screen size in pixels, read once in initMouseView and used as the clamping bounds.
     */
    private int mResX,mResY;

    private MouseController() {
    }

    public static MouseController getInstance() {
        if (mInstance == null)
            mInstance = new MouseController();
        return mInstance;
    }

    /**
     * Builds everything only on the first call, because later calls see mCursorView set. The
     * Handler is created with no Looper argument, so it binds to the calling thread's Looper, and
     * the posted messages run on that thread.
     */
    public void initMouseView(Activity act) {
        if(mCursorView==null){
            mHandler=new MouseControllerHandler(act);
            mWindowManager = (WindowManager) act.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            mCursorView = new ImageView(act);
            mCursorView.setImageBitmap(ResourceUtils.getResourceBitmap(act, "i/a.p"));

            WindowManager.LayoutParams complexp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mCursorView.setLayoutParams(complexp);
            mCursorView.setFocusable(false);
            mCursorView.setFocusableInTouchMode(false);

            // The window is TYPE_SYSTEM_ALERT and both not focusable and not touchable, so the
            // cursor never takes key focus and touches pass to the windows beneath it.
            mCursorViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.RGBA_8888);

            // With TOP|LEFT gravity, x and y are offsets from the top-left corner, which matches
            // the screen coordinates used for the touch events.
            mCursorViewParams.gravity = Gravity.TOP | Gravity.LEFT;
            mIsMouseShowing = false;

            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            mResX = dm.widthPixels;
            mResY = dm.heightPixels;

            // The cursor starts at the screen centre; for example, a 1920x1080 screen gives (960,
            // 540).
            mCursorViewParams.x = mResX/2;
            mCursorViewParams.y = mResY/2;
        }
    }

    public void showMouse() {
        // The flag keeps the view from being added to the window manager twice, which
        // WindowManager rejects with an exception.
        if (mIsMouseShowing == false)
            mWindowManager.addView(mCursorView, mCursorViewParams);
        mIsMouseShowing = true;
    }

    public void hideMouse() {
        // The view is removed only when it was added, since removing an unattached view throws.
        if (mIsMouseShowing == true)
            mWindowManager.removeView(mCursorView);
        mIsMouseShowing = false;
    }

    /**
     * Posting runs the show on the handler's thread, so this method can be called from any thread
     * after initMouseView.
     */
    public void postShowMouse() {
        mHandler.sendEmptyMessage(MouseControllerHandler.MSG_UPDATE_MOUSE_SHOW);
    }

    public void postHideMouse() {
        mHandler.sendEmptyMessage(MouseControllerHandler.MSG_UPDATE_MOUSE_HIDE);
    }

    public boolean isShowing() {
        return mIsMouseShowing;
    }

    public void setLastShowStatus(boolean st) {
        mLastShowingStat = st;
    }
    public boolean isLastShowing() {
        return mLastShowingStat;
    }

    /**
     * Injects a press and release at the fixed point (4000, 4000), leaving the cursor position
     * unchanged.
     */
    public static void resetCursor(){
        InputEventInjector.getInstance().injectTouchEvent(InputEventBuilder.createTouchEvent(4000,4000,MotionEvent.ACTION_DOWN));
        InputEventInjector.getInstance().injectTouchEvent(InputEventBuilder.createTouchEvent(4000,4000,MotionEvent.ACTION_UP));
    }

    /**
     * Does nothing while hidden. The position is clamped on the caller's thread, and the view is
     * moved later by the handler. For example, with mResX 1920 and x 1900, an offset of 50 gives
     * 1950, which is above 1890 and so is clamped to 1890.
     */
    public void postUpdateMouse(int offsetX, int offsetY) {
        if (mIsMouseShowing == true) {
            //Update coordinate
            int x = mCursorViewParams.x + offsetX;
            int y = mCursorViewParams.y + offsetY;
            if (x < 0)
                mCursorViewParams.x = 0;
            else if (x > (mResX - MARGIN))
                mCursorViewParams.x = mResX - MARGIN;
            else
                mCursorViewParams.x = x;

            if (y < 0)
                mCursorViewParams.y = 0;
            else if (y > mResY - 5)
                mCursorViewParams.y = mResY - 5;
            else
                mCursorViewParams.y = y;
            LogUtils.printSimpleLog(TAG, "postUpdateMouse():" + offsetX + "," + offsetY);
            mHandler.sendEmptyMessage(MouseControllerHandler.MSG_UPDATE_MOUSE_MOVE);
        }
    }

    /**
     * Records the action so the next move message knows whether to drag or release. It then builds
     * multi-touch events at the cursor with GPCODE_AXIS_ZR as the pointer code. Nothing is
     * dispatched here; the caller receives the events.
     */
    public MotionEvent[] postMouseClick(int actionMask) {
        mMouseClickStat = actionMask;

        return InputEventBuilder.createMutilTouchEvent(
                GrapeCode.GPCODE_AXIS_ZR,
                mCursorViewParams.x,
                mCursorViewParams.y,
                actionMask);
    }

    private class MouseControllerHandler extends Handler {
        public static final int MSG_UPDATE_MOUSE_MOVE = 1;
        public static final int MSG_UPDATE_MOUSE_CLICK = 2;
        public static final int MSG_UPDATE_MOUSE_SHOW = 3;
        public static final int MSG_UPDATE_MOUSE_HIDE = 4;

        private Activity mActivity;

        public MouseControllerHandler(Activity act) {
            mActivity = act;
        }

        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            Object objMsg = msg.obj;
            switch (id) {
                case MSG_UPDATE_MOUSE_SHOW: {
                    showMouse();
                }
                break;
                case MSG_UPDATE_MOUSE_HIDE: {
                    hideMouse();
                }
                break;
                case MSG_UPDATE_MOUSE_MOVE: {
                    try {
                        // The update can throw, for example when the view was removed before this
                        // message ran. The error is printed and the touch step below still runs.
                        mWindowManager.updateViewLayout(mCursorView, mCursorViewParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // While the click state is ACTION_DOWN, each move sends ACTION_MOVE at the new
                    // position, which drags. After an ACTION_UP click, the first move sends the
                    // release at the current position. Any other state sends nothing.
                    if (mMouseClickStat == MotionEvent.ACTION_DOWN) {
                        MotionEvent event = InputEventBuilder.createTouchEvent(
                                mCursorViewParams.x,
                                mCursorViewParams.y,
                                MotionEvent.ACTION_MOVE);

                        // Normal-type apps get the event dispatched straight to the current
                        // activity; any other type goes through the input injector.
                        if(AppConfig.mAppType==AppConfig.APP_TYPE_NORMAL)
                            GlobalData.mCurActivity.dispatchTouchEvent(event);
                        else
                            GlobalData.mInputEventInjector.injectTouchEvent(event);
                    } else if (mMouseClickStat == MotionEvent.ACTION_UP) {
                        MotionEvent event = InputEventBuilder.createTouchEvent(
                                mCursorViewParams.x,
                                mCursorViewParams.y,
                                MotionEvent.ACTION_UP);

                        if(AppConfig.mAppType==AppConfig.APP_TYPE_NORMAL)
                            GlobalData.mCurActivity.dispatchTouchEvent(event);
                        else
                            GlobalData.mInputEventInjector.injectTouchEvent(event);
                        mMouseClickStat = -1;
                    }
                }
                break;
                case MSG_UPDATE_MOUSE_CLICK: {
                    MotionEvent me = (MotionEvent) objMsg;
                    LogUtils.printSimpleLog(TAG, "Mouse Click:" + me.getRawX() + "," + me.getRawY()+","+me.getAction());
                    if(AppConfig.mAppType==AppConfig.APP_TYPE_NORMAL) {
                        // Replays the raw position and action of the MotionEvent carried in
                        // msg.obj. For normal apps it goes to the activity given to the handler's
                        // constructor, not GlobalData.mCurActivity.
                        mActivity.dispatchTouchEvent(InputEventBuilder.createTouchEvent(
                                (int) me.getRawX(),
                                (int) me.getRawY(),
                                me.getAction()));
                    }else{
                        GlobalData.mInputEventInjector.injectTouchEvent(InputEventBuilder.createTouchEvent(
                                (int) me.getRawX(),
                                (int) me.getRawY(),
                                me.getAction()));
                    }
                }
                break;
                default: {
                    // Codes this handler does not know go to the base Handler.
                    super.handleMessage(msg);
                }
            }
        }
    }
}
