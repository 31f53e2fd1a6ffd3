package com.zenratra.utils;

import android.util.Log;

/**
 * The SDK's log over android.util.Log. Debug output is on when the "Zenratra" tag is loggable at
 * DEBUG, for example after "adb shell setprop log.tag.Zenratra DEBUG".
 */
public class DLog {
    private static final String TAG = "Zenratra";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable tr) {
        Log.e(TAG, String.valueOf(tr), tr);
    }
}
