package com.zcs.sdk.print;

/** Stand-in for the device SDK's printer fonts. */
public enum PrnTextFont {
    MONOSPACE
}
