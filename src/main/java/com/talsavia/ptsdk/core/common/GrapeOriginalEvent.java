package com.talsavia.ptsdk.core.common;

/**
 * The input a processor works on: a key (mType 1) with its code and action, or a stick motion
 * (mType 2) with its two axis values.
 */
public class GrapeOriginalEvent {
    public static final int TYPE_KEY = 1;
    public static final int TYPE_MOTION = 2;

    public int mType;
    public int mAction;
    public int mCode;
    public float mMotionX;
    public float mMotionY;
    public long mTime;

    public static GrapeOriginalEvent createOriginalKeyEvent(int code, int action, long time) {
        GrapeOriginalEvent event = new GrapeOriginalEvent();
        event.mType = TYPE_KEY;
        event.mCode = code;
        event.mAction = action;
        event.mTime = time;
        return event;
    }

    public static GrapeOriginalEvent createOriginalMotionEvent(int type, long time, float x, float y) {
        GrapeOriginalEvent event = new GrapeOriginalEvent();
        event.mType = type;
        event.mTime = time;
        event.mMotionX = x;
        event.mMotionY = y;
        return event;
    }
}
