/*
 * A LinearLayout base class that carries an optional action listener and an integer widget id for
 * subclasses such as a style panel, plus a dp-to-pixel helper; subclasses fire the two listener
 * callbacks themselves.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ActionLinearLayout extends LinearLayout {
    protected OnActionListener actionListener;

    /**
     * Stays -1 until setWidgetId is called.
     */
    private int widgetId = -1;

    public ActionLinearLayout(Context context) {
        super(context);
    }

    // Attributes and style are ignored.
    public ActionLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
    }

    /**
     * Scales dp by the display density and truncates toward zero, so 1.5 dp at density 1.5 gives
     * 2.25, which becomes 2 px.
     */
    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.getDisplayMetrics()
        );
    }

    public OnActionListener getOnActionListner() {
        return actionListener;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setOnActionListner(OnActionListener action) {
        actionListener = action;
    }

    public void setWidgetId(int id) {
        widgetId = id;
    }

    public Object[] getAnswer() {
        return null;
    }

    /**
     * onStyleChanged hands over a whole sticker, while onFontStyleChanged reports each font
     * setting as a separate argument.
     */
    public interface OnActionListener {
        void onStyleChanged(TextSticker style);
        void onFontStyleChanged(FontStyleView.FontItem fontItem, boolean bold, boolean italic, boolean underline, boolean strikeThru, int color, Layout.Alignment alignment);
    }
}
