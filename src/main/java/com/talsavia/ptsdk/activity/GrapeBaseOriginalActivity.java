package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talsavia.ptsdk.core.GrapeManager;

/**
 * Base of a game activity that keeps its own input handling: only its lifecycle reaches
 * GrapeManager.
 */
public class GrapeBaseOriginalActivity extends Activity {
    protected GrapeManager mGrapeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGrapeManager = GrapeBaseActivity.initGrape(this);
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
