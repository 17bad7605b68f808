/*
 * Sets up Countly once per process and records analytics events through its shared instance.
 * initAnalysis has to run before any report method. Each report method starts from a map that
 * gameSegmentation fills with the game's package and version from AppConfig, then adds its own
 * fields. countlyOnStart and countlyOnStop pass session boundaries to Countly, and the start uses
 * GlobalData's current activity.
 */
package com.talsavia.ptsdk.analyser;

import android.app.Activity;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.model.AppModel;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.CountlyLoger;
import ly.count.android.api.CountlyUtil;
import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

/**
 * Reports starts, sessions, gamepad plugs and menu openings to the Countly server through
 * Countly's SDK. Each event is sent as soon as it is recorded.
 */
public class StatisticsAnalysis {
    private static final String TAG = "StatisticsAnalysis";
    private static final String APP_KEY = "ptsdk";

    public static void initAnalysis(Activity activity) {
        // Every GrapeBaseOriginalActivity calls this from onCreate, so this check keeps the first
        // configuration and skips any later init.
        if (Countly.sharedInstance().isInitialized()) {
            return;
        }
        CountlyConfig config = new CountlyConfig(activity.getApplication(), APP_KEY, AppModel.COUNTLY_SERVER);
        config.setDeviceId(CountlyUtil.getUDID());
        config.setLoggingEnabled(CountlyLoger.DEBUG);
        // A queue size of 1 makes Countly send each recorded event as soon as it is recorded,
        // without batching.
        config.setEventQueueSizeToSend(1);
        Countly.sharedInstance().init(config);
    }

    /**
     * from is "launcher" or "ptgame", the one the app was started from.
     */
    public static void reportStart(Activity activity, String from, int gamepads) {
        Map<String, Object> segmentation = gameSegmentation();
        segmentation.put("from", from);
        segmentation.put("gamepads", gamepads);
        Countly.sharedInstance().events().recordEvent("start", segmentation);
    }

    public static void countlyOnStart() {
        Countly.sharedInstance().onStart(GlobalData.mCurActivity);
    }

    public static void countlyOnStop() {
        Countly.sharedInstance().onStop();
    }

    /**
     * action is "add" or "remove".
     */
    public static void reportGamepad(Activity activity, int count, String action) {
        Map<String, Object> segmentation = gameSegmentation();
        segmentation.put("action", action);
        segmentation.put("gamepads", count);
        Countly.sharedInstance().events().recordEvent("gamepad", segmentation);
    }

    public static void reportMenuOn() {
        Countly.sharedInstance().events().recordEvent("menu", gameSegmentation());
    }

    /**
     * Each call returns a new map, so the fields one report adds never reach another report.
     */
    private static Map<String, Object> gameSegmentation() {
        Map<String, Object> segmentation = new HashMap<String, Object>();
        segmentation.put("package", AppConfig.mPackageName);
        // String.valueOf stores the version as text, whatever type AppConfig gives it, while the
        // gamepad counts go in as Integer.
        segmentation.put("version", String.valueOf(AppConfig.mGameVersion));
        return segmentation;
    }
}
