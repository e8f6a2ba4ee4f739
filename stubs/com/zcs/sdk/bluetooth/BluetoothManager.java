/*
 * Nothing is transmitted: a() only sets the flag and b() only records the payload.
 */
package com.zcs.sdk.bluetooth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device SDK's Bluetooth manager: it takes the reader's connection state, the RSSI
 * of the last device found, and keeps each payload handed to it.
 */
public class BluetoothManager {
    public static short Rssi;

    private volatile boolean connected;
    /** Each payload handed to the manager, as hex. */
    public final List<String> payloads = new CopyOnWriteArrayList<>();

    public void a(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void b(String payload) {
        payloads.add(payload);
    }
}
