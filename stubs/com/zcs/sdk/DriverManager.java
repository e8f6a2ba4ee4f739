/*
 * One lazily made instance serves every caller, so printer and system state outlive each test.
 */
package com.zcs.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the terminal's device SDK (a device that can't be had here): hands out the system
 * device, the printer and the SDK's one worker thread.
 */
public class DriverManager {
    private static DriverManager instance;

    private final Sys sys = new Sys();
    private final Printer printer = new Printer();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "zcs-sdk");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized DriverManager getInstance() {
        if (instance == null) {
            instance = new DriverManager();
        }
        return instance;
    }

    public Sys getBaseSysDevice() {
        return sys;
    }

    public Printer getPrinter() {
        return printer;
    }

    public ExecutorService getSingleThreadExecutor() {
        return executor;
    }
}
