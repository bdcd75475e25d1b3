/*
 * One switch for all SDK logging: log() writes info lines and debug() debug lines, and both are
 * dropped while enabled is false.
 */
package com.miviza.snsplussdk.snssdk.utils;

import android.util.Log;

/**
 * SDK log, written to the Android log while enabled is on (SNSApiFactory sets it from the game).
 */
public class Logger {
    public static boolean enabled = true;

    public static void log(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }
}
