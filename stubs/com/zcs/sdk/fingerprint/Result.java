/*
 * Constructors fill unmentioned fields with 0 or null, and toString shows data only by its length.
 */
package com.zcs.sdk.fingerprint;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the device SDK's fingerprint result: it keeps what it is made with. */
public class Result {
    public final int error;
    public final int arg1;
    public final int arg2;
    public final byte[] data;
    public final List indexes;

    public Result(int error) {
        this(error, 0, 0, null, null);
    }

    public Result(int error, byte[] data) {
        this(error, 0, 0, data, null);
    }

    public Result(int error, List indexes) {
        this(error, 0, 0, null, indexes);
    }

    public Result(int error, int arg1, int arg2, byte[] data) {
        this(error, arg1, arg2, data, null);
    }

    private Result(int error, int arg1, int arg2, byte[] data, List indexes) {
        this.error = error;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.data = data;
        this.indexes = indexes;
    }

    @Override
    public String toString() {
        return "Result{error=" + error + ", arg1=" + arg1 + ", arg2=" + arg2
                + (data == null ? "" : ", data=" + data.length + " bytes")
                + (indexes == null ? "" : ", indexes=" + indexes) + "}";
    }
}
