package com.talsavia.ptsdk.activity;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Base of a game's activities: its lifecycle reaches GrapeManager, and gamepad and remote input
 * goes to GrapeManager before the game sees it.
 */
public class GrapeBaseActivity extends GrapeBaseOriginalActivity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mGrapeManager.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mGrapeManager.handleMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }
}
