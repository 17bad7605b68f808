package com.talsavia.ptsdk.core.common;

/**
 * Cursor offsets per tick, written by MouseProcessor and read by GrapeManager's mouse thread.
 */
public class MouseData {
    public int mType;
    public volatile int mXOffset;
    public volatile int mYOffset;

    public MouseData(int type, int xOffset, int yOffset) {
        mType = type;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }
}
