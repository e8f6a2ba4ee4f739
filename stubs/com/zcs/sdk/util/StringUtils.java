/*
 * A trailing odd digit is dropped; convertBytesToHex throws on null.
 */
package com.zcs.sdk.util;

/** Stand-in for the device SDK's hex helpers: lower-case hex text to bytes and back. */
public class StringUtils {
    public static byte[] convertHexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String convertBytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
