/*
 * State lives in JVM system properties, shared by every instance until cleared; showDetailLog does
 * nothing.
 */
package com.zcs.sdk;

/**
 * Stand-in for the device SDK's system device. Settings (system properties) choose what it reports:
 * zcs.power=off keeps the device powered off (init fails) until sysPowerOn; zcs.sdkInit is the code
 * that init returns once powered (default 0); zcs.sn is the serial number (none set: getSN fails).
 */
public class Sys {
    public static final int ERROR_POWER_OFF = -1001;
    public static final int ERROR_NO_SERIAL = -1002;

    public int sdkInit() {
        if ("off".equals(System.getProperty("zcs.power"))) {
            return ERROR_POWER_OFF;
        }
        return Integer.getInteger("zcs.sdkInit", 0);
    }

    public int sysPowerOn() {
        System.setProperty("zcs.power", "on");
        return 0;
    }

    public void showDetailLog(boolean show) {
    }

    public int getSN(String[] sn) {
        String serial = System.getProperty("zcs.sn");
        if (serial == null) {
            return ERROR_NO_SERIAL;
        }
        sn[0] = serial;
        return 0;
    }
}
