/*
 * Bundles one input event, or a batch of them, with its type so it travels as a single object. The
 * single-event constructor fills mMotionEvent and mKeyEvent, while the array constructor fills
 * mMotionEvents and mKeyEvents; the other pair stays null.
 */
package com.talsavia.ptsdk.core.common;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class GrapeInputEvent {

    // 事件类型
    public static final int EVENT_TYPE_KEY = 0x01;
    public static final int EVENT_TYPE_TOUCH = 0x02;
    public static final int EVENT_TYPE_MOUSE = 0x03;
    public static final int EVENT_TYPE_MOTION = 0x04;
    public static final int EVENT_TYPE_TOUCH_MULTI = 0x0c;

    public static final int EVENT_TYPE_TOUCH_SWIPE = 0x0d;

    // 事件来源
    public static final int EVENT_SOURCE_GAMEPAD = 0x01;
    public static final int EVENT_SOURCE_MOBILE = 0x02;

    // 事件动作
    public static final int EVENT_ACTION_DOWN = 0x00;
    public static final int EVENT_ACTION_UP = 0x01;
    public static final int EVENT_ACTION_MOVE = 0x02;

    // 事件类型与来源
    public int mType;
    /**
     * Neither constructor sets this, so it stays 0 until a caller assigns it, and 0 matches
     * neither EVENT_SOURCE constant.
     */
    public int mSource;

    public MotionEvent mMotionEvent;
    public KeyEvent mKeyEvent;

    public MotionEvent[] mMotionEvents;
    public KeyEvent[] mKeyEvents;

    public GrapeInputEvent(int type, MotionEvent motionEvent, KeyEvent keyEvent) {
        mType = type;

        mMotionEvent = motionEvent;
        mKeyEvent = keyEvent;
    }

    public GrapeInputEvent(int type, MotionEvent[] motionEvent, KeyEvent[] keyEvent) {
        mType = type;

        mMotionEvents = motionEvent;
        mKeyEvents = keyEvent;
    }
}
