/*
 * Keeps one process-wide controller that draws two windows over the game through the window
 * manager the current activity hands it. One is a centred menu that takes focus and reads keys
 * itself. The other is a full-screen overlay that takes no touches and labels each mapped point.
 * getGrapeMenueControler returns null until setGrapeMenueControler has run. Opening the menu puts
 * EventMapper into its menu mode so nothing is mapped, and closing it restores normal mode.
 * Gamepad counts can arrive from any thread, and view changes are posted to the main looper.
 */
package com.talsavia.ptsdk.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.MappingConfig;
import com.talsavia.ptsdk.core.UIHandler;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.core.processor.FunctionProcessor;
import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.view.PutaoTips;

/**
 * The in-game menu, a window over the game, and the key-tip overlay that marks each mapped point
 * with the name of its key. One controller serves the process; each resumed activity hands it its
 * window manager.
 */
public class GrapeMenueControler {
    private static final String TAG = "GrapeMenueControler";

    /**
     * Values for dealOperation's op argument.
     */
    public static final int OP_GAMEPAD_ADDED = 0;
    public static final int OP_GAMEPAD_REMOVED = 1;
    public static final int OP_GAMEPAD_COUNT = 2;

    /**
     * Indices into mItems and the values mSelected takes, in the order the rows are added, top to
     * bottom.
     */
    private static final int ITEM_BACK = 0;
    private static final int ITEM_TIP_MODE = 1;
    private static final int ITEM_EXIT = 2;

    private static GrapeMenueControler mInstance;
    /**
     * Static, so the first-start tip is tracked for the whole process rather than per activity.
     */
    private static boolean mTipsShown = false;

    private Activity mActivity;
    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Bound to the main looper, so view updates posted from dealOperation and showTipsByMouse run
     * on the UI thread whatever thread calls them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private String mPkgName;
    private String mGameName;
    private int mGamepadCount;

    private LinearLayout mMenuView;
    private TextView mCountView;
    private TextView[] mItems;
    private int mSelected;
    private boolean mMenuShowing = false;

    private FrameLayout mTipsView;
    /**
     * Holds the manager the overlay was added with, so the overlay is removed from that same
     * manager even if a later activity has replaced mWindowManager.
     */
    private WindowManager mTipsWindowManager;
    private boolean mTipsShowing = false;
    // true: tips show while the key is held; false: each press switches them on or off
    private boolean mTipWhileHeld = true;

    private GrapeMenueControler() {
    }

    public static void setGrapeMenueControler(Activity activity, Context context, WindowManager wm) {
        if (mInstance == null) {
            mInstance = new GrapeMenueControler();
        }
        if (mInstance.mActivity != activity) {
            // the menu view belongs to the activity it was built on
            mInstance.mMenuView = null;
        }
        mInstance.mActivity = activity;
        mInstance.mContext = context;
        mInstance.mWindowManager = wm;
    }

    public static GrapeMenueControler getGrapeMenueControler() {
        return mInstance;
    }

    public void setPkgnm(String pkgName) {
        mPkgName = pkgName;
    }

    public void setGameName(String gameName) {
        mGameName = gameName;
    }

    public boolean getMenuStatus() {
        return mMenuShowing;
    }

    /**
     * Opens the menu, or closes it when it is open. While it is open nothing is mapped.
     */
    public void showGrapeMenue() {
        if (mMenuShowing) {
            mWindowManager.removeView(mMenuView);
            mMenuShowing = false;
            EventMapper.getInstance().setMappingMode(EventMapper.MAPPING_MODE_NORMAL);
            return;
        }
        // Built once and then reused. setGrapeMenueControler clears it when the activity changes,
        // so the menu is rebuilt with the new activity as its context.
        if (mMenuView == null) {
            buildMenuView();
        }
        // The count shown is the last value dealOperation stored.
        mCountView.setText("已连接手柄: " + mGamepadCount);
        // Each opening starts on the first row, back to the game.
        mSelected = ITEM_BACK;
        updateItems();
        // With flags 0 the window can take focus and touches, so it receives keys in place of the
        // game while it is shown.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        // The mode changes before the view is added, so mapping stops no later than the menu
        // appears.
        EventMapper.getInstance().setMappingMode(EventMapper.MAPPING_MODE_MENU);
        mWindowManager.addView(mMenuView, params);
        // Focus on the layout sends key events to its dispatchKeyEvent override, and so to
        // onMenuKey.
        mMenuView.requestFocus();
        mMenuShowing = true;
        LogUtils.printSimpleLog(TAG, "Menu shown for " + mPkgName);
    }

    private void buildMenuView() {
        // The override sends every key that reaches the menu to onMenuKey, and none to the child
        // views.
        mMenuView = new LinearLayout(mActivity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return onMenuKey(event);
            }
        };
        mMenuView.setOrientation(LinearLayout.VERTICAL);
        mMenuView.setBackgroundColor(0xCCCCCCCC);
        mMenuView.setPadding(60, 30, 60, 30);
        mMenuView.setFocusable(true);
        mMenuView.setFocusableInTouchMode(true);

        // The title is fixed when the menu is built, so a later setGameName shows only after the
        // menu is rebuilt.
        mMenuView.addView(newText(mGameName == null ? "" : mGameName, 30));
        mCountView = newText("", 22);
        mMenuView.addView(mCountView);
        // The middle row starts blank because updateItems writes its text from the current tip
        // mode.
        mItems = new TextView[] { newText("返回游戏", 24), newText("", 24), newText("退出游戏", 24) };
        for (int i = 0; i < mItems.length; i++) {
            final int item = i;
            mItems[i].setPadding(30, 10, 30, 10);
            mItems[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click selects its row and then runs it, the same path as a confirm key.
                    mSelected = item;
                    confirm();
                }
            });
            mMenuView.addView(mItems[i]);
        }
    }

    private TextView newText(String text, float size) {
        TextView view = new TextView(mActivity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFF000000);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Up and down choose, centre, enter and A confirm, back and B close; keys act on release. A
     * supported gamepad's key counts by its standard code.
     */
    private boolean onMenuKey(KeyEvent event) {
        // Down and repeat events are consumed without any action, so a held key acts once, on
        // release, and the game never sees it.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        InputDeviceManager inputDeviceManager = InputDeviceManager.getInstance();
        switch (inputDeviceManager.isSupportedGamepad(event.getDeviceId())
                ? inputDeviceManager.mapKeySmartly(event) : event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Adding length - 1 before the modulo wraps upward: from row 0, (0 + 3 - 1) % 3 =
                // 2 selects the exit row.
                mSelected = (mSelected + mItems.length - 1) % mItems.length;
                updateItems();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From row 2, (2 + 1) % 3 = 0 wraps down to the first row.
                mSelected = (mSelected + 1) % mItems.length;
                updateItems();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                confirm();
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                // The menu is open while its keys arrive here, so this call closes it.
                showGrapeMenue();
                break;
            default:
                break;
        }
        // Every key is consumed, whether or not it matched a case.
        return true;
    }

    private void confirm() {
        switch (mSelected) {
            case ITEM_BACK:
                // The menu is open here, so this toggle closes it.
                showGrapeMenue();
                break;
            case ITEM_TIP_MODE:
                // Switches between show-while-held and press-to-toggle tips. The menu stays open
                // and only the row text and colours refresh, and others read the mode through
                // tipSettingStatus.
                mTipWhileHeld = !mTipWhileHeld;
                updateItems();
                break;
            case ITEM_EXIT:
                GrapeManager.getInstance().exitGame();
                break;
        }
    }

    private void updateItems() {
        mItems[ITEM_TIP_MODE].setText(mTipWhileHeld ? "按键提示: 按住显示" : "按键提示: 按下切换");
        for (int i = 0; i < mItems.length; i++) {
            // Only the row at mSelected gets the highlight colours, and every other row is reset,
            // so exactly one row is marked.
            mItems[i].setBackgroundColor(i == mSelected ? 0xFF6C11A6 : 0xFFFFFFFF);
            mItems[i].setTextColor(i == mSelected ? 0xFFFFFFFF : 0xFF000000);
        }
    }

    /**
     * The first-start tip, once per start of the app.
     */
    public void showTipsFirst() {
        // mTipsShown is static, so the tip shows at most once per process, even when the activity
        // changes.
        if (!mTipsShown) {
            mTipsShown = true;
            PutaoTips.show(mContext);
        }
    }

    /**
     * Keeps the gamepad count: OP_GAMEPAD_COUNT sets it quietly, a plug or an unplug also shows a
     * toast. Any thread may call it.
     */
    public void dealOperation(int op, int count) {
        // The count is stored before the early return, so a quiet count update still reaches the
        // next menu opening.
        mGamepadCount = count;
        if (op == OP_GAMEPAD_COUNT) {
            return;
        }
        // The toast goes through GlobalData's UIHandler, which shows msg.obj. For example,
        // OP_GAMEPAD_REMOVED with count 1 gives the disconnected text followed by the current
        // count 1.
        Message msg = Message.obtain();
        msg.what = UIHandler.MSG_SHOW_TOAST;
        msg.obj = (op == OP_GAMEPAD_ADDED ? "手柄已连接" : "手柄已断开") + ", 当前手柄数: " + count;
        GlobalData.mUIHandler.sendMessage(msg);
        // mCountView exists only once the menu has been built. The runnable reads mGamepadCount
        // when it runs, so it shows the newest count.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCountView != null) {
                    mCountView.setText("已连接手柄: " + mGamepadCount);
                }
            }
        });
    }

    public boolean tipSettingStatus() {
        return mTipWhileHeld;
    }

    public boolean tipStatus() {
        return mTipsShowing;
    }

    /**
     * Shows or hides the key tips: over each point of the current mapping, the name of its key.
     * The window changes on the main thread.
     */
    public void showTipsByMouse(final boolean show) {
        // A request for the state already set returns at once, so the overlay is added or removed
        // only once per change.
        if (show == mTipsShowing) {
            return;
        }
        // The flag changes at once on the calling thread, but the window changes later on the main
        // thread, so tipStatus reports the requested state before it is visible.
        mTipsShowing = show;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!show) {
                    mTipsWindowManager.removeView(mTipsView);
                    return;
                }
                // A new layout is made each time the tips show, so the labels follow whichever
                // table EventMapper holds at that moment, including one generateMappintTable has
                // just reloaded.
                mTipsView = new FrameLayout(mActivity);
                for (MappingConfig config : EventMapper.getInstance().getMappingConfigs()) {
                    short[] params = config.mMappingParams;
                    // Function records are skipped, and so are records shorter than four shorts.
                    // The others are labelled from index 0, the source code, and placed at the
                    // point in indices 2 and 3.
                    if (config.mBaseEventProcessor == FunctionProcessor.getInstance() || params.length < 4) {
                        continue;
                    }
                    TextView label = newText(keyName(params[0]), 18);
                    label.setBackgroundColor(0xFF6C11A6);
                    label.setTextColor(0xFFFFFFFF);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // With the overlay's top-left gravity, the margins put the label's corner on
                    // the mapped point. For example, params {code, id, 200, 150} place it at x
                    // 200, y 150.
                    lp.leftMargin = params[2];
                    lp.topMargin = params[3];
                    mTipsView.addView(label, lp);
                }
                // The window is full-screen but can take no focus and no touches, so keys and
                // touches still reach the game beneath it.
                WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                wp.gravity = Gravity.LEFT | Gravity.TOP;
                // Keeps the manager that holds the overlay so that its removal later goes to the
                // same one.
                mTipsWindowManager = mWindowManager;
                mTipsWindowManager.addView(mTipsView, wp);
            }
        });
    }

    private static String keyName(int code) {
        switch (code) {
            // Axis codes get fixed names. The ZR and RXY codes both name the right stick.
            case GrapeCode.GPCODE_AXIS_XY:
                return "左摇杆";
            case GrapeCode.GPCODE_AXIS_ZR:
            case GrapeCode.GPCODE_AXIS_RXY:
                return "右摇杆";
            case GrapeCode.GPCODE_AXIS_HATXY:
                return "方向键";
            case GrapeCode.GPCODE_AXIS_LTRIGGER:
                return "LT";
            case GrapeCode.GPCODE_AXIS_RTRIGGER:
                return "RT";
            default:
                // the name GrapeCode gives the key, "A" for GPCODE_KEY_A
                for (java.lang.reflect.Field field : GrapeCode.class.getFields()) {
                    try {
                        // The first public GrapeCode field whose name starts with GPCODE_KEY_ and
                        // whose value equals code supplies the label.
                        if (field.getName().startsWith("GPCODE_KEY_") && field.getInt(null) == code) {
                            return field.getName().substring("GPCODE_KEY_".length());
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                // With no matching field, the label is the number itself, such as "108".
                return String.valueOf(code);
        }
    }
}
