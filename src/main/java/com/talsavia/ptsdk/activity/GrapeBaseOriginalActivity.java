package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talsavia.ptsdk.analyser.StatisticsAnalysis;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.GlobalData;

/**
 * Base of a game activity that keeps its own input handling: only its lifecycle reaches
 * GrapeManager.
 */
public class GrapeBaseOriginalActivity extends Activity {
    protected GrapeManager mGrapeManager;

    /**
     * Sets up what the launcher sets up, for a game activity that the system started on its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalData.init(this);
        AppConfig.obtainConfig(this, GlobalData.ReourceFile.CONFIG);
        StatisticsAnalysis.initAnalysis(this);
        mGrapeManager = GrapeManager.getInstance();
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
}
