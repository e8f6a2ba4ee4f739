package com.zcs.sdk.util;

import android.os.Build;

/** Stand-in for the device SDK's model check: a Z91 terminal reports that model. */
public class PowerHelper {
    public static boolean isZ91() {
        return "Z91".equalsIgnoreCase(Build.MODEL);
    }
}
