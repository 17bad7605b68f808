/*
 * Builds MotionEvent and KeyEvent objects stamped with the current uptime. The multi-touch builder
 * keeps a static list of the pointers that are down, in the order they went down. A pointer's
 * position in that list is the pointer index Android sees. Its down time is taken when the list
 * goes from empty to one pointer, and it stays until the list empties again. Key events are
 * wrapped in GrapeKeyEvent, and the joystick builder sets only the X and Y axes.
 */
package com.talsavia.ptsdk.core;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Builds the touch, key and joystick events the SDK hands to the game. Multi-touch events carry
 * every pointer that is down, each caller id mapped to the smallest free Android pointer id.
 */
public class InputEventBuilder {
    private static final String TAG = "InputEventBuilder";

    /**
     * One finger in progress: the caller's id, the Android pointer id given to it, and its last
     * position.
     */
    private static class Pointer {
        int mCallerId;
        int mPointerId;
        float mX;
        float mY;
    }

    /**
     * Shared state that only the synchronized createMutilTouchEvent reaches, directly or through
     * indexOf and freePointerId.
     */
    private static final ArrayList<Pointer> mPointers = new ArrayList<Pointer>();
    private static long mMultiDownTime;

    public static MotionEvent createTouchEvent(int x, int y, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with metaState 0, marked as touchscreen input.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /**
     * One event for pointer id at (x, y): a down adds it (a second down only moves it), a move
     * places it, an up removes it. An up or move for a pointer that is not down gives no event.
     */
    public static synchronized MotionEvent[] createMutilTouchEvent(int id, int x, int y, int action) {
        long now = SystemClock.uptimeMillis();
        int index = indexOf(id);
        int androidAction;
        if (action == MotionEvent.ACTION_DOWN && index < 0) {
            Pointer pointer = new Pointer();
            pointer.mCallerId = id;
            pointer.mPointerId = freePointerId();
            mPointers.add(pointer);
            index = mPointers.size() - 1;
            // The first pointer down gives a plain ACTION_DOWN and starts the gesture's down time.
            // Any later pointer gives ACTION_POINTER_DOWN with its list index in the action bits,
            // so a third pointer carries index 2 shifted by ACTION_POINTER_INDEX_SHIFT.
            if (index == 0) {
                mMultiDownTime = now;
                androidAction = MotionEvent.ACTION_DOWN;
            } else {
                androidAction = MotionEvent.ACTION_POINTER_DOWN
                        | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
        } else if (index < 0) {
            // An empty array rather than null, so callers can always loop over the result.
            return new MotionEvent[0];
        } else if (action == MotionEvent.ACTION_UP) {
            // The last pointer lifting ends the gesture with ACTION_UP. Otherwise
            // ACTION_POINTER_UP names the lifting index, so with pointers [A, B], B's up is a
            // pointer-up at index 1.
            androidAction = mPointers.size() == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        } else {
            // A move, or a second down for a caller already down, becomes ACTION_MOVE carrying
            // every pointer.
            androidAction = MotionEvent.ACTION_MOVE;
        }
        // The position is stored before the event is built, so the event carries the new
        // coordinates.
        mPointers.get(index).mX = x;
        mPointers.get(index).mY = y;

        int count = mPointers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = mPointers.get(i).mPointerId;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = mPointers.get(i).mX;
            coords[i].y = mPointers.get(i).mY;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, device
        // id 0, edge flags 0, the touchscreen source and flags 0.
        MotionEvent event = MotionEvent.obtain(mMultiDownTime, now, androidAction, count, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        if (action == MotionEvent.ACTION_UP) {
            // The pointer is removed only after the event is built, so the up event still contains
            // the lifting pointer at the index its action names.
            mPointers.remove(index);
        }
        return new MotionEvent[] { event };
    }

    private static int indexOf(int callerId) {
        for (int i = 0; i < mPointers.size(); i++) {
            if (mPointers.get(i).mCallerId == callerId) {
                return i;
            }
        }
        return -1;
    }

    private static int freePointerId() {
        // Returns the lowest id no pointer holds. For example, with ids 0 and 2 in use it returns
        // 1. The loop always ends because the list is finite.
        for (int id = 0;; id++) {
            boolean used = false;
            for (Pointer pointer : mPointers) {
                used |= pointer.mPointerId == id;
            }
            if (!used) {
                return id;
            }
        }
    }

    /**
     * A key the SDK built itself, marked as a GrapeKeyEvent.
     */
    public static KeyEvent createKeyEvent(int code, int action) {
        long now = SystemClock.uptimeMillis();
        // Repeat count 0 and no device or source set.
        return new GrapeKeyEvent(new KeyEvent(now, now, action, code, 0));
    }

    public static KeyEvent createKeyEvent(int deviceId, int code, int action) {
        long now = SystemClock.uptimeMillis();
        // Repeat count 0, metaState 0, scan code 0 and flags 0, with the given device id and the
        // gamepad source.
        return new GrapeKeyEvent(new KeyEvent(now, now, action, code, 0, 0, deviceId, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * A joystick move with x and y as its X and Y axes.
     */
    public static MotionEvent createGenericMotionEvent(int deviceId, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        // Pointer id stays at its default, and the tool type is unknown, as for stick input.
        properties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        // Marked as joystick input from deviceId, with metaState, buttonState, edge flags and
        // flags all 0.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0,
                1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
