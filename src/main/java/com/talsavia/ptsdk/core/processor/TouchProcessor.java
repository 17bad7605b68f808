/*
 * Turns a mapped key press into a multi-touch event at a fixed screen point taken from the mapping
 * record. Key down becomes touch down and any other key action becomes touch up. Motion input
 * produces null, so nothing is sent on.
 */
package com.talsavia.ptsdk.core.processor;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;

/**
 * A key that touches the record's point (x at 2, y at 3) while it is held.
 */
public class TouchProcessor extends BaseEventProcessor {
    public static final String TAG = "TouchProcessor";

    private static final int PARAM_X = 2;
    private static final int PARAM_Y = 3;

    private static TouchProcessor mInstance;

    private TouchProcessor() {
    }

    /**
     * One shared instance: the translators set mMapping and mOriginalEvent on it just before each
     * doProcess, so the two fields always describe the current event.
     */
    public static TouchProcessor getInstance() {
        if (mInstance == null)
            mInstance = new TouchProcessor();
        return mInstance;
    }

    @Override
    public GrapeInputEvent doProcess() {
        // Only key events are handled; a stick or hat mapped to this processor yields null.
        if (mOriginalEvent.mType != GrapeOriginalEvent.TYPE_KEY) {
            return null;
        }
        // Any action other than ACTION_DOWN, such as ACTION_UP, lifts the touch.
        int action = mOriginalEvent.mAction == KeyEvent.ACTION_DOWN ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_UP;
        // The record's first value is passed along with the point's x and y.
        return new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI, InputEventBuilder.createMutilTouchEvent(
                mMapping[0], mMapping[PARAM_X], mMapping[PARAM_Y], action), null);
    }
}
