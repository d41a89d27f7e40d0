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
    public float baseSize = 60;
    public int padding = 80;
    public transient RectF bounds;
    public boolean mirrored = false;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    public float lineSpacing = 1;
    public FillStyle fillStyle = null;
    public String text = "\u133d\u1211\u134d - Text";
    public int textColor = Color.WHITE;
    public int outlineColor = Color.BLACK;
    public float shadowOffset = 0.0f;
    public int[] gradientColors = null;
    public int shadowColor = Color.BLACK;
    public float strokeWidth = 2;

    public int lineCount = 1;
    public boolean editable;
    public int gravity = 1;
    public Shadow shadow = null;

    public float fontSize = 13;
    public FontStyleView.FontItem font = FontStyleView.FontItem.DEFAULT_FONT;
    private int fillColor;

    FillListener fillListener;
    public int textureIndex = 0;
    public boolean locked = false;
    public boolean shadowEnabled = false, outlined = false;
    public float paddingX = 20.0f, paddingY = 50;
    public int deleteIcon = R.drawable.ic_action_delete_black;
    public boolean selected = false;
    /** Share of the strip's length that this item takes in an ItemStripLayout. */
    public float sizeWeight = 1;
    /** Fills the text with gradientColors. */
    public boolean animated = false;
    public float borderWidth;

    public float getPosX() {
        return paddingX;
    }

    public void setPosX(float posX) {
        paddingX = posX;
    }

    public float getPosY() {
        return paddingY;
    }

    public void setPosY(float posY) {
        paddingY = posY;
    }

    public float getWidthPercent() {
        return baseSize;
    }

    public void setWidthPercent(float widthPercent) {
        baseSize = widthPercent;
    }

    public int getTextHeight() {
        return padding;
    }

    /**
     * Height in percent of the picture; the font is fitted to it, as DrawingView.setTextHeight does.
     */
    public void setTextHeight(int textHeight) {
        padding = textHeight;
        mirrored = true;
    }

    public boolean getAutoFit() {
        return mirrored;
    }

    public void setAutoFit(boolean autoFit) {
        mirrored = autoFit;
    }

    public int getStrokeColor() {
        return outlineColor;
    }

    public void setStrokeColor(int strokeColor) {
        outlineColor = strokeColor;
    }

    public float getShadowRadius() {
        return strokeWidth;
    }

    public void setShadowRadius(float shadowRadius) {
        strokeWidth = shadowRadius;
    }

    public int getShadowDx() {
        return lineCount;
    }

    public void setShadowDx(int shadowDx) {
        lineCount = shadowDx;
    }

    public int getShadowDy() {
        return gravity;
    }

    public void setShadowDy(int shadowDy) {
        gravity = shadowDy;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Notifies the listener only when the color actually changes.
     */
    public void setFillColor(int color) {
        if (fillColor != color) {
            fillColor = color;
            if (fillListener != null)
                fillListener.onFillChanged(color, this);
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

    public interface FillListener {
        void onFillChanged(int color, TextSticker sticker);
    }
}
