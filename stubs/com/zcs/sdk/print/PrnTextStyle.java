package com.zcs.sdk.print;

/** Stand-in for the device SDK's printer text styles. */
public enum PrnTextStyle {
    NORMAL,
    BOLD
}
