package com.talsavia.ptsdk.util;

/**
 * Debug switch of the SDK, set by LogUtils.initLogStat.
 */
public class GrapeDebug {
    public static boolean DEBUG = false;
}
