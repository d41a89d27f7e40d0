/*
 * Paints a colored background behind a character range of a TextView, one laid-out line at a time.
 * setRange sets the range, and each drawHighlight call for a line works out the range's left and
 * right x on that line, keeps them in a per-line LineData cache and draws a rounded box. Cached
 * bounds are reused until LineData.matches reports that the line, range or layout figures differ.
 */
package com.raltetra.bible;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import com.raltetra.bible.util.ColorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HighlightBackgroundSpan {
    public int start, end;
    private float cornerRadius;
    private int padding;
    private int color;
    private int startLine, endLine;
    List<HighlightBackgroundSpan> spans = new ArrayList<HighlightBackgroundSpan>();

private WeakReference<TextView> textViewWeakRef;


    /**
     * Keyed by layout line number; an entry is created on a line's first draw and is never
     * removed.
     */
    private SparseArray<LineData> cache=new SparseArray<>();


    public HighlightBackgroundSpan(int color){
        this.color=color;
        // These are only starting values; drawHighlight replaces both from the paint's text size
        // before every draw.
        cornerRadius= ColorUtils.dpToPx(App.Companion.ensureInitialized().getResources(),8);
        padding= (int) ColorUtils.dpToPx(App.Companion.ensureInitialized().getResources(),1);
    }
    public void bindView(TextView textView){
        this.textViewWeakRef=new WeakReference<>(textView);
    }
    public void setRange(int start,int end){
        this.start=start;
        this.end=end;
    }


    /**
     * The start and end parameters are the drawn line's character range and shadow the fields,
     * which hold the highlight range; mixing the two moves the box edges.
     */
    public void drawHighlight(Canvas canvas, TextView textView, int left, int right, int top, int baseline, CharSequence text, int start, int end, int lineNumber, Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(this.color);
        // Example: a 24px text size gives a radius of 16 and a padding of (int)(16 / 2.5) = 6,
        // which widens the box on both sides.
        cornerRadius=paint.getTextSize()/1.5f;
        padding=(int)(cornerRadius/2.5f);

        LineData lineData;
        Layout layout=textView.getLayout();
        if(cache.get(lineNumber)!=null){
             lineData =cache.get(lineNumber);

        }else{
            lineData = new LineData();
            cache.put(lineNumber,lineData);
        }
        if(layout!=null) {
            this.startLine = layout.getLineForOffset(this.start);
            this.endLine = layout.getLineForOffset(this.end);

            // recompute the highlight bounds only when the cached line data is stale
            if (!lineData.matches(start, end, lineNumber, left, right, top, baseline, startLine, endLine)) {
                // On the range's first line the box starts at the highlight start, otherwise at
                // the line's start; on its last line it ends at the highlight end, otherwise after
                // the line's last char. Adding left turns layout x into canvas x.
                if (lineNumber == startLine) {
                    lineData.startOffset = (int) layout.getPrimaryHorizontal(this.start) + left;
                } else {
                    lineData.startOffset = (int) layout.getPrimaryHorizontal(start) + left;
                }
                if (lineNumber == endLine) {
                    lineData.endOffset = (int) layout.getSecondaryHorizontal(this.end) + left;
                } else {
                    lineData.endOffset = (int) (layout.getSecondaryHorizontal(end - 1) + left);
                }
                // Lines of two chars or fewer span the whole line, and a box that came out zero
                // wide is stretched to the right edge.
                if(end-start<=2) {
                    lineData.endOffset = right;
                    lineData.startOffset = left;
                }
                if (lineData.endOffset == lineData.startOffset) {
                    lineData.endOffset = right;
                }
                lineData.lastStart = start;
                lineData.lastEnd = end;
                lineData.left = left;
                lineData.right = right;
                lineData.lineNum = lineNumber;
                lineData.top = top;
                lineData.bottom = baseline;
                lineData.lastLinesStart = startLine;
                lineData.lastLinesEnd = endLine;
                Log.d("CustomSpan", lineData.toString());

            }
            // The 2px vertical inset keeps boxes on neighbouring lines apart; with no layout
            // nothing is drawn, but the paint color is still restored below.
            drawBackground(canvas, lineData.startOffset -padding, lineData.endOffset+padding, top+2, baseline-2, paint);
        }
        paint.setColor(oldColor);
    }



    private void drawBackground(Canvas canvas, int left, int right, int top, int baseline, Paint paint) {

        // The float drawRoundRect overload exists only from API 21, so older devices get square
        // corners.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            canvas.drawRoundRect(left,top,right,baseline,cornerRadius,cornerRadius,paint);
        }else{
            canvas.drawRect(left,top,right,baseline,paint);
        }
    }

}
