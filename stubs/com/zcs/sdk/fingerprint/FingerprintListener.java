package com.zcs.sdk.fingerprint;

/** Stand-in for the device SDK's fingerprint listener: the reader's callbacks. */
public interface FingerprintListener {
    void onAuthenticationSucceeded(int fingerId, int score);

    void onAuthenticationFailed(int error);

    void onEnrollmentProgress(int fingerId, int remaining, int error);

    void onGetImageFeature(int error, byte[] feature);

    void onGetImageComplete(int error, byte[] image);

    void onGetImageISOFeature(int error, byte[] feature);
}
