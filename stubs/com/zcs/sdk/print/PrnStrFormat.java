package com.zcs.sdk.print;

import android.text.Layout;

/** Stand-in for the device SDK's text format: size, alignment, style and font of a printed line. */
public class PrnStrFormat {
    private int textSize = 24;
    private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;
    private PrnTextStyle style = PrnTextStyle.NORMAL;
    private PrnTextFont font = PrnTextFont.DEFAULT;

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setAli(Layout.Alignment ali) {
        this.ali = ali;
    }

    public Layout.Alignment getAli() {
        return ali;
    }

    public void setStyle(PrnTextStyle style) {
        this.style = style;
    }

    public void setFont(PrnTextFont font) {
        this.font = font;
    }
}
