package com.talsavia.ptsdk.core.processor;

import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.MouseData;

/**
 * Turns a stick into cursor speed: its offsets, scaled by the record's parameter at 2, go into the
 * shared MouseData, which GrapeManager's mouse thread applies every tick.
 */
public class MouseProcessor extends BaseEventProcessor {
    public static final String TAG = "MouseProcessor";

    private static final int PARAM_SPEED = 2;
    private static final int DEFAULT_SPEED = 20;
    // offsets below this are the stick at rest
    private static final float DEAD_ZONE = 0.1f;

    private static MouseProcessor mInstance;
    private MouseData mMouseData = new MouseData(1, 0, 0);

    private MouseProcessor() {
    }

    public static MouseProcessor getInstance() {
        if (mInstance == null)
            mInstance = new MouseProcessor();
        return mInstance;
    }

    public void setMouseData(MouseData mouseData) {
        mMouseData = mouseData;
    }

    public void setMouseData(int x, int y) {
        mMouseData.mXOffset = x;
        mMouseData.mYOffset = y;
    }

    @Override
    public GrapeInputEvent doProcess() {
        int speed = mMapping.length > PARAM_SPEED ? mMapping[PARAM_SPEED] : DEFAULT_SPEED;
        float x = mOriginalEvent.mMotionX;
        float y = mOriginalEvent.mMotionY;
        setMouseData(Math.abs(x) < DEAD_ZONE ? 0 : (int) (x * speed),
                Math.abs(y) < DEAD_ZONE ? 0 : (int) (y * speed));
        return null;
    }
}
