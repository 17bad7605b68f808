/*
 * Records each touch, key and generic motion event it receives in public synchronized lists that
 * the tests read, returning true from every handler, and draws a yellow circle where the last
 * touch landed.
 */
package com.talsavia.ptsdk.stubs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game itself, a host program: the game's main activity, extending
 * GrapeBaseActivity, that keeps every touch, key and joystick event it gets and marks where the
 * last touch landed.
 */
public class ExampleGameActivity extends GrapeBaseActivity {
    public final List<MotionEvent> mTouches = Collections.synchronizedList(new ArrayList<MotionEvent>());
    public final List<KeyEvent> mKeys = Collections.synchronizedList(new ArrayList<KeyEvent>());
    public final List<MotionEvent> mMotions = Collections.synchronizedList(new ArrayList<MotionEvent>());

    private TouchView mTouchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTouchView = new TouchView(this);
        setContentView(mTouchView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouches.add(MotionEvent.obtain(event));
        mTouchView.mark(event.getX(), event.getY());
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mKeys.add(event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        mKeys.add(event);
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        mMotions.add(MotionEvent.obtain(event));
        return true;
    }

    private static class TouchView extends View {
        private final Paint mPaint = new Paint();
        private float mX = -1;
        private float mY = -1;

        TouchView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            mPaint.setColor(Color.YELLOW);
        }

        void mark(float x, float y) {
            mX = x;
            mY = y;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mX >= 0) {
                canvas.drawCircle(mX, mY, 20, mPaint);
            }
        }
    }
}
