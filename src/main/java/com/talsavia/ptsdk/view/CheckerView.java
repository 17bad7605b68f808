/*
 * Shows a prompt on a translucent grey RelativeLayout asking whether to download a new version,
 * with an update button and a give-up button. Touch clicks and key events both end in the supplied
 * CallBack: onPositive for the update button, onNegative for the give-up button. For key input,
 * mSelectedView tracks which button is highlighted, left and right toggle it, and a confirm key
 * reports the highlighted one.
 */
package com.talsavia.ptsdk.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.utils.LogUtils;

public class CheckerView extends RelativeLayout {

    private static final String TAG = "CheckerView";

    private Context mContext;

    private Handler mHandler;

    private CallBack mCallBack;

    private TextView mMainInfo;

    private TextView mBtnOK;

    private TextView mBtnCancel;

    /**
     * Holds either mBtnOK or mBtnCancel once initView has run, and it is the only state deciding
     * which callback a confirm key fires.
     */
    private TextView mSelectedView;

    private static final String MAIN_INFO = "检测到新版本，是否下载更新？";

    public CheckerView(Context context, Handler handler, CallBack callBack) {
        super(context);
        this.mContext = context;
        this.mHandler = handler;
        this.mCallBack = callBack;
        initView();
    }

    /**
     * Flips the selection, resets both buttons to black text on white, then paints the newly
     * selected one white on purple. Starting from mBtnCancel, one call selects and highlights
     * mBtnOK.
     */
    private void switchButtonStat() {
        mSelectedView = (mSelectedView == mBtnOK) ? mBtnCancel : mBtnOK;
        mBtnOK.setBackgroundColor(0xFFFFFFFF);
        mBtnOK.setTextColor(0XFF000000);

        mBtnCancel.setBackgroundColor(0xFFFFFFFF);
        mBtnCancel.setTextColor(0XFF000000);

        mSelectedView.setBackgroundColor(0xFF6C11A6);
        mSelectedView.setTextColor(0xFFFFFFFF);
    }

    /**
     * Consumes every key event and never passes it on to the child views, so key presses only have
     * effect through the cases below.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtils.printSimpleLog(TAG, "dispatchKeyEvent: " + event.getKeyCode());
        // Acts on release only, so one press fires a single switch or callback instead of one for
        // each down and up event.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                // Back and Escape are swallowed without a callback, so the prompt cannot be
                // dismissed with them.
                case KeyEvent.KEYCODE_ESCAPE:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    switchButtonStat();
                    break;
                default:
                    // Enter, d-pad center and gamepad buttons confirm the selected button
                    if ((keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE)
                            || (keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16))
                            && mCallBack != null) {
                        // A null mCallBack is excluded in the condition above, so confirm keys do
                        // nothing when no callback was given.
                        if (mSelectedView == mBtnCancel) {
                            mCallBack.onNegative();
                        } else if (mSelectedView == mBtnOK) {
                            mCallBack.onPositive();
                        }
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Creates and adds a fresh set of child views each time it runs; the constructor already calls
     * it once.
     */
    public void initView() {

        mMainInfo = new TextView(mContext);

        mBtnOK = new TextView(mContext);

        mBtnCancel = new TextView(mContext);

        setBackgroundColor(0xCCCCCCCC);
        mMainInfo.setText(MAIN_INFO);
        mMainInfo.setTextSize(26f);
        mMainInfo.setTextColor(0XFF000000);

        mBtnOK.setText("更 新");
        mBtnOK.setTextSize(24f);
        mBtnOK.setPadding(30, 10, 30, 10);
        mBtnOK.setWidth(200);
        mBtnOK.setGravity(Gravity.CENTER);
        mBtnOK.setTextColor(0XFF000000);
        // Touch clicks call the callback directly, whatever button is currently highlighted.
        mBtnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onPositive();
                }
            }
        });

        mBtnCancel.setText("放 弃");
        mBtnCancel.setTextSize(24f);
        mBtnCancel.setPadding(30, 10, 30, 10);
        mBtnCancel.setWidth(200);
        mBtnCancel.setGravity(Gravity.CENTER);
        mBtnCancel.setTextColor(0XFF000000);
        mBtnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onNegative();
                }

            }
        });

        LayoutParams paramMainInfoTv = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMainInfo.setLayoutParams(paramMainInfoTv);

        LayoutParams paramMainInfo2 = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramMainInfo2.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The message sits centred horizontally, 180 px below the top edge.
        paramMainInfo2.setMargins(30, 180, 30, 0);
        addView(mMainInfo, paramMainInfo2);

        LayoutParams paramBtn = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBtnOK.setLayoutParams(paramBtn);
        mBtnCancel.setLayoutParams(paramBtn);

        LayoutParams paramOK = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The update button is pinned bottom-left and the give-up button bottom-right, each inset
        // 100 px from its side and 20 px from the bottom.
        paramOK.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        paramOK.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramOK.setMargins(100, 50, 0, 20);
        addView(mBtnOK, paramOK);

        LayoutParams paramCancel = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramCancel.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        paramCancel.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramCancel.setMargins(0, 50, 100, 20);
        addView(mBtnCancel, paramCancel);

        // Seeding the selection with mBtnCancel means the switch call below leaves mBtnOK selected
        // and highlighted when the view first appears.
        mSelectedView = mBtnCancel;
        switchButtonStat();
    }

    /**
     * Receives the user's choice; the view itself does not dismiss or remove itself after either
     * method.
     */
    public interface CallBack {
        void onPositive();

        void onNegative();
    }
}
