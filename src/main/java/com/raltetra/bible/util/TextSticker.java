package com.raltetra.bible.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;

import et.tigrinya.tigrigna.bible.R;

import java.io.Serializable;

/**
 * Editable text item with styling. It is Serializable, so every field type must stay serializable;
 * the Shadow class below is serializable too. bounds is transient: each draw sets it again.
 */
public class TextSticker implements Serializable {
    public float rotation;
    public float widthPercent = 60;
    public int heightPercent = 80;
    public transient RectF bounds;
    public boolean autoFit = false;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    public float lineSpacing = 1;
    public FillStyle fillStyle = null;
    public String text = "\u133d\u1211\u134d - Text";
    public int textColor = Color.WHITE;
    public int strokeColor = Color.BLACK;
    public float strokeWidth = 0.0f;
    public int[] gradientColors = null;
    public int shadowColor = Color.BLACK;
    public float shadowRadius = 2;

    public int shadowDx = 1;
    public boolean strikeThru;
    public int shadowDy = 1;
    public Shadow shadow = null;

    public float fontSize = 13;
    public FontStyleView.FontItem font = FontStyleView.FontItem.DEFAULT_FONT;
    private int lineCount;

    LineCountListener lineCountListener;
    public int angle = 0;
    public boolean bold = false;
    public boolean italic = false, underline = false;
    public float posX = 20.0f, posY = 50;
    public int patternResId = R.drawable.ic_action_delete_black;
    public boolean selected = false;
    /** Share of the strip's length that this item takes in an ItemStripLayout. */
    public float sizeWeight = 1;
    /** Fills the text with gradientColors. */
    public boolean gradientFill = false;
    public float borderWidth;

    public int getTextHeight() {
        return heightPercent;
    }

    /**
     * Height in percent of the picture; the font is fitted to it, as DrawingView.setTextHeight does.
     */
    public void setTextHeight(int textHeight) {
        heightPercent = textHeight;
        autoFit = true;
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * Notifies the listener only when the count actually changes.
     */
    public void setLineCount(int count) {
        if (lineCount != count) {
            lineCount = count;
            if (lineCountListener != null)
                lineCountListener.onLineCountChanged(count, this);
        }
    }

    public enum FillStyle {
        PATTERN,
        EMBOSE,
        RAINBOW
    }

    public enum Shape {
        RECTANGLE,
        CIRCLE
    }

    public static class Shadow implements Serializable {
        private float radiusDp = 2f, offsetDp = 1f;
        public Shape shape;
        private int color;

        public Shadow() {
            shape = Shape.RECTANGLE;
            color = Color.parseColor("#75000000");
        }

        /**
         * Returns the raw dp value when there is no context to convert it with.
         */
        public float getRadiusPx(Context context) {
            return context == null ? radiusDp : DrawingView.dpToPx(radiusDp, context.getResources());
        }

        public float getOffsetPx(Context context) {
            return context == null ? offsetDp : DrawingView.dpToPx(offsetDp, context.getResources());
        }

        public float getRadiusDp() {
            return radiusDp;
        }

        public void setRadiusDp(float radiusDp) {
            this.radiusDp = radiusDp;
        }

        public void setOffsetDp(float offsetDp) {
            this.offsetDp = offsetDp;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public interface LineCountListener {
        void onLineCountChanged(int count, TextSticker sticker);
    }
}
