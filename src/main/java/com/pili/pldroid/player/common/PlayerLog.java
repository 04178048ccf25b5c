/*
 * Gates logging on one shared static level: each method writes to the Android log only when level
 * is at or below its threshold (info 2, warn 3, error 4).
 */
package com.pili.pldroid.player.common;

import android.util.Log;

public class PlayerLog {

    /**
     * The default of 1 lets all three levels through; any value of 5 or more silences them all.
     */
    public static int level = 1;

    public static void info(String TAG, String info) {
       if (level <= 2) {
            Log.i(TAG, info);
        }
    }

    public static void warn(String TAG, String info) {
        if (level <= 3) {
            Log.w(TAG, info);
        }
    }

    public static void error(String TAG, String info) {
        if (level <= 4) {
            Log.e(TAG, info);
        }
    }
}
