package ly.count.android.api;

/**
 * Whether Countly logs, set by LogUtils.initLogStat.
 */
public class CountlyLoger {
    public static boolean DEBUG = false;
}
