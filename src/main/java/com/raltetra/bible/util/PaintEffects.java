/*
 * Configures a given Paint with a bitmap shader, a linear gradient shader or an emboss mask
 * filter. Each apply method changes the Paint in place and returns it so calls can be chained, and
 * returns null when the Paint is null. applyDefaultGradient passes a fixed five-color list to
 * applyGradient.
 */
package com.raltetra.bible.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class PaintEffects {

    public static Paint applyBitmapShader(Paint paint, Bitmap bitmap, Shader.TileMode tileX, Shader.TileMode tileY ) {

        if( paint == null )
            return null;

        BitmapShader shader = new BitmapShader(bitmap, tileX, tileY);
        paint.setShader(shader);

        return paint;
    }

    private static int[] defaultColors() {

        return new int[]{0xff00ff00, 0xffffff00, 0xffff0000, 0xff00ffff, 0xffff00ff};
    }

    public static Paint applyDefaultGradient(Paint paint, int angle, int width) {

        if( paint == null )
            return null;

        int[] colors = defaultColors();

        return applyGradient(paint, angle, width, colors);
    }

    public static Paint applyGradient(Paint paint, int angle, int width, int[] colors) {

        if( paint == null )
            return null;

        // The gradient runs vertically across one text size with evenly spaced colors (null
        // positions). REPEAT tiles it beyond that span, so the colors cycle every textSize units.
        Shader shader = new LinearGradient(0, 0, 0, paint.getTextSize(), colors, null, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // Rotation is by angle degrees around the point (textSize / 2, width / 2).
        matrix.setRotate(angle, paint.getTextSize() / 2, width / 2);
        // width / 2 is integer division, so a width of 101 gives a pivot coordinate of 50.
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        return paint;
    }

    public static Paint applyEmbossFilter(Paint paint) {

        if( paint == null )
            return null;

        var maskFilter = createEmbossFilter( new float[]{ 0, 1.3F, 0.6F }, 0.8F, 3F, 3F );

        paint.setMaskFilter(maskFilter);

        return paint;
    }

    public static EmbossMaskFilter createEmbossFilter( float[] direction, float ambient, float specular, float blurRadius ) {

        return new EmbossMaskFilter(direction, ambient, specular, blurRadius);
    }
}
