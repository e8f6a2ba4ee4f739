package com.zcs.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the device SDK's Bluetooth listener: what the receiver tells the SDK's manager. */
public interface BluetoothListener {
    boolean isReader(BluetoothDevice device);

    void startedConnect(BluetoothDevice device);

    void startedDiscovery();

    void finishedDiscovery();

    void disConnect();
}
