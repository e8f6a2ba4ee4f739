package com.zcs.sdk.util;

import android.util.Log;

/** Stand-in for the device SDK's debug log: passes each line on to Android's log. */
public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
