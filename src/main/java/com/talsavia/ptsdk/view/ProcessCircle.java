/*
 * Draws the back bitmap stretched to the view, then the front bitmap over it rotated about the
 * centre by mDegrees. While rotating, each draw advances the angle by 10 degrees and schedules the
 * next draw 50 ms later, so one turn takes 36 frames, about 1.8 s.
 */
package com.talsavia.ptsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Loading circle: the back bitmap, and over it the front one turning while startRotate is in
 * force.
 */
public class ProcessCircle extends View {
    private static final int STEP_DEGREES = 10;
    private static final int FRAME_MS = 50;

    private Bitmap mFront;
    private Bitmap mBack;
    private boolean mRotating = false;
    private int mDegrees = 0;

    public ProcessCircle(Context context, Bitmap front, Bitmap back) {
        super(context);
        mFront = front;
        mBack = back;
    }

    public void startRotate() {
        mRotating = true;
        // The first invalidate starts the chain; from then on each onDraw schedules the next one.
        invalidate();
    }

    public void stopRotate() {
        // The chain ends after the next draw, which leaves the front bitmap at its last angle.
        mRotating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both bitmaps are scaled to fill the whole view.
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        if (mBack != null) {
            canvas.drawBitmap(mBack, null, bounds, null);
        }
        if (mFront != null) {
            canvas.save();
            canvas.rotate(mDegrees, getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(mFront, null, bounds, null);
            canvas.restore();
        }
        if (mRotating) {
            // The modulo keeps the angle between 0 and 350.
            mDegrees = (mDegrees + STEP_DEGREES) % 360;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
