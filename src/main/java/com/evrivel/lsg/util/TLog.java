package com.evrivel.lsg.util;

import android.util.Log;

/**
 * Debug log under one tag.
 */
public class TLog {

    private static final String TAG = "lsg";

    public static void log(String msg) {
        // Debug level under the tag "lsg".
        Log.d(TAG, msg);
    }
}
