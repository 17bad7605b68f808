package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.analyser.StatisticsAnalysis;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.GlobalData;

/**
 * Base of a game's activities: its lifecycle reaches GrapeManager, and gamepad and remote input
 * goes to GrapeManager before the game sees it.
 */
public class GrapeBaseActivity extends Activity {
    protected GrapeManager mGrapeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGrapeManager = initGrape(this);
    }

    /**
     * What the launcher set up, for a game activity that the system started on its own.
     */
    static GrapeManager initGrape(Activity activity) {
        GlobalData.init(activity);
        AppConfig.obtainConfig(activity, GlobalData.ReourceFile.CONFIG);
        StatisticsAnalysis.initAnalysis(activity);
        return GrapeManager.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGrapeManager.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        forceResume();
    }

    @Override
    protected void onPause() {
        forcePause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mGrapeManager.onActivityStop(this);
        super.onStop();
    }

    public void forcePause() {
        mGrapeManager.onActivityPause(this);
    }

    public void forceResume() {
        mGrapeManager.onActivityResume(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mGrapeManager.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mGrapeManager.handleMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }
}
