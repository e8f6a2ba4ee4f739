package com.zcs.sdk.print;

import android.text.Layout;

/**
 * Stand-in for the device SDK's text format. The console printer shows a line's alignment; its size,
 * style and font are taken and not shown.
 */
public class PrnStrFormat {
    private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;

    public void setTextSize(int textSize) {
    }

    public void setAli(Layout.Alignment ali) {
        this.ali = ali;
    }

    public Layout.Alignment getAli() {
        return ali;
    }

    public void setStyle(PrnTextStyle style) {
    }

    public void setFont(PrnTextFont font) {
    }
}
