package com.raltetra.bible.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import com.raltetra.bible.DpUtils;

import et.tigrinya.tigrigna.bible.R;

public class ColorUtils {

    /**
     * Converts dp to pixels at this screen's density, e.g. 10 dp at density 2.0 is 20 px.
     */
    public static float dpToPx(Resources res, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /** The colour with its alpha set to a fraction (0..1). */
    public static int withAlpha(int color, float alpha) {
        // The old alpha is dropped and the rounded fraction put in the top byte: 0.5 gives 128, so
        // 0xff336699 becomes 0x80336699.
        return (color & 0x00ffffff) | (Math.round(alpha * 255) << 24);
    }

    /** The colour darkened: each of red, green and blue times (1 - factor); alpha is kept. */
    public static int shade(int color, float factor) {
        // A factor of 0.25 turns red 200 into 150; 0 keeps the colour and 1 gives black.
        float keep = 1 - factor;
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) * keep),
                Math.round(Color.green(color) * keep), Math.round(Color.blue(color) * keep));
    }

    /** Colours are computed on demand, so a new chapter has no cached colours to drop. */
    public static void reset() {
    }

    /** Shared text with runs of spaces folded into one. */
    public static String normalizeText(String text) {
        // Only spaces are folded; tabs and newlines are left as they are.
        return text.replaceAll(" {2,}", " ");
    }

    /** The header picture of the home-screen widget. */
    public static int headerImage() {
        return R.drawable.header;
    }

    /** Plain verse text as the widget shows it: runs of spaces folded, the ends trimmed. */
    public static CharSequence formatText(String text) {
        return normalizeText(text).trim();
    }

    /** The text without its Strong's number markers. */
    public static String trimStrongs(String text) {
        return DpUtils.INSTANCE.removeMatches(text, DpUtils.INSTANCE.getStrongsPattern(), "");
    }
}
