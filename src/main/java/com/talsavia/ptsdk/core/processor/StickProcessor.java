package com.talsavia.ptsdk.core.processor;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;

// Converts gamepad stick motion into touch events around a mapped center point.
public class StickProcessor extends BaseEventProcessor {
    public static final String TAG = "StickProcessor";

    private static final float AXIS_MIN_STEP=0.05f;
    private static final int STICK_PHY_STEP_COUNT=20;

    //Stick lower border value, processor that below this entry will generate release action
    private static final float STICK_LOWER_BORDER=0.2f;

    //Mapping table index define
    private static final int PARAM_BYTE_X=2;
    private static final int PARAM_BYTE_Y=3;
    private static final int PARAM_BYTE_R=4;
    private static final int PARAM_BYTE_DZ=5;

    //Data
    private float[] mXoffset=new float[2];
    private float[] mYoffset=new float[2];
    private short[] mLastAction=new short[2];

    private static StickProcessor mInstance;

    private StickProcessor(){
        mLastAction[0]=MotionEvent.ACTION_UP;
        mLastAction[1]=MotionEvent.ACTION_UP;
    }

    public static StickProcessor getInstance(){
        if(mInstance==null)
            mInstance=new StickProcessor();
        return mInstance;
    }

    @SuppressLint("NewApi")
    @Override
    public GrapeInputEvent doProcess(){
        int stickId;
        int action=-1;

        // The left stick uses slot 0 and any other code uses slot 1. Each slot keeps its own
        // offsets and last action, so the two sticks never share touch state.
        if(mMapping[0]==GrapeCode.GPCODE_AXIS_XY)
            stickId=0;
        else
            stickId=1;

        int stickX=mMapping[PARAM_BYTE_X];
        int stickY=mMapping[PARAM_BYTE_Y];
        int axisRadius=mMapping[PARAM_BYTE_R];

        mXoffset[stickId]=mOriginalEvent.mMotionX;
        mYoffset[stickId]=mOriginalEvent.mMotionY;

        //Above the lower border press or move; back below it, release once
        int rawX=0,rawY=0;
        // The release is sent at the mapped center, not at the last moved position.
        if( Math.abs(mXoffset[stickId])<STICK_LOWER_BORDER && Math.abs(mYoffset[stickId])<STICK_LOWER_BORDER) {
            if (mLastAction[stickId] != MotionEvent.ACTION_UP) {
                action = MotionEvent.ACTION_UP;
                rawX=stickX;
                rawY=stickY;
                mLastAction[stickId]=MotionEvent.ACTION_UP;
            }
        }else if( Math.abs(mXoffset[stickId])>STICK_LOWER_BORDER || Math.abs(mYoffset[stickId])>STICK_LOWER_BORDER){
           // The first push sends ACTION_DOWN at the center with no offset; displacement starts
           // with the next event.
           if(mLastAction[stickId]==MotionEvent.ACTION_UP) {
                action = MotionEvent.ACTION_DOWN;
                rawX=stickX;
                rawY=stickY;
               mLastAction[stickId]=MotionEvent.ACTION_DOWN;
            }else {
                action = MotionEvent.ACTION_MOVE;
                // Example: center (500, 300), radius 100 and stick (0.5, -0.3) give (550, 270).
                // The int cast truncates toward zero.
                rawX=stickX+(int)(axisRadius*mXoffset[stickId]);
                rawY=stickY+(int)(axisRadius*mYoffset[stickId]);
                mLastAction[stickId]=MotionEvent.ACTION_MOVE;
           }
        }

        // -1 means there is nothing to send: the stick stayed released, or it sat on the border.
        if(action==-1)
            return null;

        return new GrapeInputEvent(
                GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI,
                InputEventBuilder.createMutilTouchEvent(mMapping[0], rawX, rawY, action),
                null);
    }
}
