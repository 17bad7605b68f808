/*
 * Carries out the SDK functions mapped to keys, where mMapping[2] chooses the function. Only key
 * events are handled, and only a mouse click returns events. The other functions act through
 * MouseController, EventMapper and the global menu controller. showMenuPublic tells a long press
 * from a short one: a press held for LONG_CLICK_TIME_MS opens the menu, while an earlier release
 * cancels it and injects a centre key press instead. mResentCenterKeys counts the keys injected
 * this way.
 */
package com.talsavia.ptsdk.core.processor;

import android.view.KeyEvent;
import android.widget.Toast;

import com.talsavia.ptsdk.analyser.StatisticsAnalysis;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;
import com.talsavia.ptsdk.core.device.MouseController;
import com.talsavia.ptsdk.core.translator.InputEventInjector;
import com.talsavia.ptsdk.utils.LogUtils;

public class FunctionProcessor extends BaseEventProcessor {
    public static final String TAG = "FunctionProcessor";
    //Function map here
    public static final int FUNCTION_MOUSE_SWITCH=1;
    public static final int FUNCTION_MOUSE_CLICK=2;
    public static final int FUNCTION_MENU=3;
    public static final int FUNCTION_HELP_LAYOUT_SWITCH=4;
    /**
     * Hold time in milliseconds after which showMenuPublic opens the menu.
     */
    public static final long LONG_CLICK_TIME_MS=900;

    private static FunctionProcessor mInstance ;
    private MouseController mMouseController ;
    /**
     * A single shared runnable, so at most one delayed menu open is pending at a time; its
     * mEnabled flag marks that it is pending.
     */
    private MenuRunnable mMenuRunnable=new MenuRunnable();
    // centre keys sent on as a select that have not come back to the window yet; the window gets
    // a copy of an injected key, so they are known by this count
    public int mResentCenterKeys=0;

    private FunctionProcessor(){
        mMouseController=MouseController.getInstance();
    }

    public static  FunctionProcessor getInstance(){
        if(mInstance==null)
            mInstance=new FunctionProcessor();

        return  mInstance;
    }

    @Override
    public GrapeInputEvent doProcess(){
        GrapeInputEvent ret=null;
        if(mOriginalEvent.mType==GrapeOriginalEvent.TYPE_KEY){    //only process keyevent
            int keyActionFrom=mOriginalEvent.mAction;
            int functionId=mMapping[2];

            LogUtils.printSimpleLog(TAG,"Process Function, scr=" + mMapping[0] +
                    ", dst=" + mMapping[1] + ", FunctionID=" + mMapping[2]);
            switch (functionId){
                case FUNCTION_MOUSE_CLICK: {
                    ret = mouseClick(keyActionFrom);
                }
                break;
                case FUNCTION_MOUSE_SWITCH:{
                    // Toggles only on key down, so each press switches once and the release is
                    // ignored.
                    if(keyActionFrom==KeyEvent.ACTION_DOWN) {
                        changeMouseStat();
                    }
                }
                break;
                case FUNCTION_MENU:{
                    showMenuShort();
                }
                break;
                case FUNCTION_HELP_LAYOUT_SWITCH: {
                    changeHelpLayoutStat();
                }
                break;
                default:
                break;
            }
        }
        return ret;
    }

    /**
     * For example, a key down at t=0 schedules the menu for t=900. A release at t=400 removes the
     * runnable and injects a centre key press and release instead. A release after t=900 finds
     * mEnabled already cleared by run and does nothing.
     */
    public void showMenuPublic(int action){
        if(GlobalData.mGrapeMenuControler.getMenuStatus())
            return;
        if(action==KeyEvent.ACTION_DOWN) {
            if (mMenuRunnable.mEnabled == false) {
                mMenuRunnable.mEnabled = true;
                GlobalData.mUIHandler.postDelayed(mMenuRunnable, LONG_CLICK_TIME_MS);
            }
        }else {
            if(mMenuRunnable.mEnabled==true) {
                mMenuRunnable.mEnabled = false;
                GlobalData.mUIHandler.removeCallbacks(mMenuRunnable);
                // The count rises by 2, one for each injected down and up key. It is raised before
                // injecting, so the count is already in place however soon the copies come back.
                mResentCenterKeys += 2;
                InputEventInjector.getInstance().injectKeyEvent(InputEventBuilder.createKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN));
                InputEventInjector.getInstance().injectKeyEvent(InputEventBuilder.createKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP));
            }
        }
    }

    /**
     * Posts a new runnable at once on each key down; it is not tied to mMenuRunnable, so a release
     * cannot cancel it.
     */
    public void showMenuShort(){
        if(GlobalData.mGrapeMenuControler.getMenuStatus())
            return;
        if(mOriginalEvent.mAction==KeyEvent.ACTION_DOWN){
            MenuRunnable mr=new MenuRunnable();
            mr.mEnabled=true;
            GlobalData.mUIHandler.post(mr);
        }
    }

    /**
     * Runs the runnable directly on the caller's thread, including its 300 ms sleep.
     */
    public void showMenuShortPublic(int action){
        if(GlobalData.mGrapeMenuControler.getMenuStatus())
            return;
        if(action==KeyEvent.ACTION_DOWN){
            MenuRunnable mr=new MenuRunnable();
            mr.mEnabled=true;
            mr.run();
        }
    }


    private  class MenuRunnable implements  Runnable{
        public boolean mEnabled=false;
        /**
         * Sleeps 300 ms on whichever thread runs it. In no-emulator mode it then forces the
         * activity through a pause and resume before showing the menu.
         */
        public void run(){
            if(mEnabled) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(AppConfig.mEmuType==AppConfig.EMU_TYPE_NOEMU) {
                    GrapeManager.forceActvityPause();
                    GrapeManager.forceActvityResume();
                }
                GlobalData.mGrapeMenuControler.showGrapeMenue();
                StatisticsAnalysis.reportMenuOn();
                // Clearing the flag lets the next key down in showMenuPublic schedule the shared
                // runnable again.
                mEnabled=false;
            }
        }
    }

    /**
     * With the tip setting on, tips show while the key is held and hide on release. Otherwise each
     * key down flips the current tip state.
     */
    private void changeHelpLayoutStat(){
        if(GlobalData.mGrapeMenuControler.tipSettingStatus()==true) {
            if (mOriginalEvent.mAction == KeyEvent.ACTION_DOWN) {
                GlobalData.mGrapeMenuControler.showTipsByMouse(true);
            } else {
                GlobalData.mGrapeMenuControler.showTipsByMouse(false);
            }
        }else{  //toggle tips on key down
            if(mOriginalEvent.mAction ==KeyEvent.ACTION_DOWN) {
                if (GlobalData.mGrapeMenuControler.tipStatus() == true) {
                    GlobalData.mGrapeMenuControler.showTipsByMouse(false);
                } else {
                    GlobalData.mGrapeMenuControler.showTipsByMouse(true);
                }
            }
        }
    }

    private GrapeInputEvent mouseClick(int action){
        return new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI,
                mMouseController.postMouseClick(action),null);
    }

    /**
     * A right-stick config mode of 1 means mouse mode. Mouse data is zeroed in both directions so
     * that no leftover motion carries into the new mode. When enabling, the cursor is shown before
     * the stick is switched to mouse mode. When disabling, the stick is switched back before the
     * cursor is hidden. A short toast reports the change.
     */
    private void changeMouseStat(){
        EventMapper em=EventMapper.getInstance();
        if( em.getRightStickConfigMode()==1 ){             //mouse to gamepad mode
            em.changeRightStickConfig(false);
            MouseProcessor.getInstance().setMouseData(0,0);
            mMouseController.hideMouse();
            android.widget.Toast.makeText(GlobalData.mCurActivity, "*** 鼠标已禁用 ***", Toast.LENGTH_SHORT).show();
        }else { //gamepad to mouse mode
            mMouseController.showMouse();
            em.changeRightStickConfig(true);
            MouseProcessor.getInstance().setMouseData(0,0);
            android.widget.Toast.makeText(GlobalData.mCurActivity, "*** 鼠标已启用 ***", Toast.LENGTH_SHORT).show();
        }
    }
}
