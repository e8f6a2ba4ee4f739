/*
 * Lines are padded to 32 columns, longer text is cut into 32-character pieces, and an empty string
 * still adds one blank line; a non-zero status discards the job without replacing lastJob.
 */
package com.zcs.sdk;

import android.graphics.Bitmap;
import android.text.Layout;

import com.zcs.sdk.print.PrnStrFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device SDK's thermal printer (a device that can't be had here). It keeps what is
 * appended, 32 characters a line, and puts the job on the console when setPrintStart runs. The
 * setting zcs.printerStatus is the status code that it reports (default 0, ready).
 */
public class Printer {
    public static final int LINE_WIDTH = 32;

    private final List<String> job = new ArrayList<>();
    /** The lines of the last job printed. */
    public final List<String> lastJob = new ArrayList<>();

    public int getPrinterStatus() {
        return Integer.getInteger("zcs.printerStatus", 0);
    }

    public synchronized int setPrintAppendString(String text, PrnStrFormat format) {
        for (int start = 0; start == 0 || start < text.length(); start += LINE_WIDTH) {
            append(text.substring(start, Math.min(text.length(), start + LINE_WIDTH)), format.getAli());
        }
        return 0;
    }

    public synchronized int setPrintAppendQRCode(String data, int width, int height, Layout.Alignment align) {
        append("[QR " + width + "x" + height + "]", align);
        PrnStrFormat format = new PrnStrFormat();
        format.setAli(align);
        return setPrintAppendString(data, format);
    }

    public synchronized int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment align) {
        append("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]", align);
        return 0;
    }

    public synchronized int setPrintStart() {
        int status = getPrinterStatus();
        if (status == 0) {
            lastJob.clear();
            lastJob.addAll(job);
            System.out.println("+" + "-".repeat(LINE_WIDTH) + "+");
            for (String line : job) {
                System.out.println("|" + line + "|");
            }
            System.out.println("+" + "-".repeat(LINE_WIDTH) + "+");
        }
        job.clear();
        return status;
    }

    private void append(String text, Layout.Alignment align) {
        int space = LINE_WIDTH - text.length();
        int left = align == Layout.Alignment.ALIGN_CENTER ? space / 2
                : align == Layout.Alignment.ALIGN_OPPOSITE ? space : 0;
        job.add(" ".repeat(left) + text + " ".repeat(space - left));
    }
}
