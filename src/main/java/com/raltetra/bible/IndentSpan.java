/*
 * Indents paragraph lines by a fixed margin through LeadingMarginSpan2: the span reports how many
 * leading lines count as first lines, and getLeadingMargin gives the margin only to those.
 */
package com.raltetra.bible;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private int margin;
    private int lineCount;

    @SuppressWarnings("unused")
    public IndentSpan(int lineCount, int margin) {
        super();
        this.margin = margin;
        this.lineCount = lineCount;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // A lineCount of 0 indents every line; lineCount 2 with margin 40 indents the first two
        // lines by 40px and the rest by 0.
        if (first || lineCount == 0) {
            return margin;
        }
        else {
            return 0;
        }
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // *req'd override method*, but we don't specifically need to draw anything here.
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lineCount;
    }
}
