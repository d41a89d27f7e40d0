/*
 * Draws two filled four-point paths that morph from two upright bars into one triangle as progress
 * runs from 0 to 1, while the canvas turns by 90 degrees. onBoundsChange sizes the shapes from the
 * bounds, and createAnimator drives progress through PROGRESS_PROPERTY. Each setProgress call
 * invalidates, so draw runs again. The reversed flag picks the direction of both the progress run
 * and the rotation.
 */
package com.raltetra.bible.audiostream.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

public class MenuArrowDrawable extends Drawable {

    private final Path firstPath = new Path();
    private final Path secondPath = new Path();
    private final Paint paint = new Paint();
    private float progress;
    private boolean reversed;
    private float width;
    private float height;
    private float barHeight;
    private final RectF bounds = new RectF();
    private float inset;
    private float startOffset;

    /**
     * Lets ObjectAnimator reach the private getter and setter without looking them up by name.
     */
    private static final Property<MenuArrowDrawable, Float> PROGRESS_PROPERTY =
            new Property<MenuArrowDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(MenuArrowDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(MenuArrowDrawable object, Float value) {
                    object.setProgress(value);
                }
            };


    public MenuArrowDrawable(Context context) {
        context.getResources();

        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        firstPath.rewind();
        secondPath.rewind();


        // Example with 100x100 bounds (inset 10, bar height 30): at progress 0 the paths are
        // rectangles at x 0-10 and x 20-30, each 30 tall. At progress 1 both collapse into halves
        // of one triangle with base x 0-30 and apex at (15, -30).
        float startXRounded = interpolate(this.startOffset, 0, this.progress);
        float endXRounded = interpolate(this.inset, this.barHeight / 2f, this.progress);
        float currentYEdge = interpolate(0, endXRounded, this.progress);
        float startXFull = endXRounded * 2 + startXRounded;
        float endXFull = startXRounded + endXRounded;
        float currentYEnd = interpolate(startXFull, endXFull, this.progress);

        this.firstPath.moveTo(0, 0);
        this.firstPath.lineTo(currentYEdge, -this.barHeight);
        this.firstPath.lineTo(endXRounded, -this.barHeight);
        this.firstPath.lineTo(endXRounded, 0);
        this.firstPath.close();

        this.secondPath.moveTo(endXFull, 0);
        this.secondPath.lineTo(endXFull, -this.barHeight);
        this.secondPath.lineTo(currentYEnd, -this.barHeight);
        this.secondPath.lineTo(startXFull, 0);
        this.secondPath.close();

        canvas.save();
        // Shifts the shape right by up to bar height / 8 (3.75px in the example) as progress nears
        // 1; the shift comes before the rotation, so it is in screen space.
        canvas.translate(interpolate(0, this.barHeight / 8, this.progress), 0);

        // Forward runs turn from 0 to 90 degrees. Reversed runs take progress from 1 to 0, so 1 -
        // progress climbs and the turn goes from 90 to 180, starting where a forward run ends. At
        // 180 degrees the bars look as they do at 0, so flipping reversed afterwards shows no
        // jump.
        final float canvasRotate = this.reversed ? (interpolate(90, 180, reversed ? 1 - progress : progress)) : (interpolate(0, 90, progress));
        canvas.rotate(canvasRotate, this.width / 2f, this.height / 2f);
        // Paths run upward from y 0 to -barHeight; this translation centers the shape on the
        // bounds, e.g. its bottom-left lands at (35, 65) in the example.
        canvas.translate(this.width / 2f - startXFull / 2f, this.height / 2f + this.barHeight / 2f);

        canvas.drawPath(this.firstPath, this.paint);
        canvas.drawPath(this.secondPath, this.paint);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        this.bounds.set(bounds);

        this.width = this.bounds.width();
        this.height = this.bounds.height();

        // Must run before draw; until bounds are set every size is 0 and nothing shows.
        this.inset = this.width / 10f;
        this.barHeight = this.height * 0.3f;
        this.startOffset = this.inset;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private float getProgress() {
        return progress;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public Animator createAnimator() {
        Animator animator;
        if (this.reversed) {
            animator = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY, 1f, 0f);
        } else {
            animator = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY, 0f, 1f);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so a cancelled run flips the
                // direction too; PlayPauseView calls setReversed before each createAnimator, which
                // overrides this flip.
                reversed = !reversed;
            }
        });

        return animator;
    }

    private void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    private static float interpolate(float from, float to, float progress) {
        return (from + (to - from) * progress);
    }
}
