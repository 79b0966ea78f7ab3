/*
 * Static wrappers over android.util.Log at verbose, debug and info levels; only log uses the fixed
 * "AudioRecord" tag, and the others take the caller's tag.
 */
package com.example.vutha.audiorecord.utils;

import android.util.Log;

/**
 * The app's logging, onto android.util.Log.
 */
public class AppLogger {
    private static final String TAG = "AudioRecord";

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
