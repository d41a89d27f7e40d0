/*
 * Image view that paints a filled circle in an animated color under a MenuArrowDrawable.
 * animateToPause and animateToPlay each cancel any running set. Each then runs a color change, to
 * the active or idle color, together with the drawable's shape morph, for 200ms on a decelerating
 * curve. The constructor calls animateToPlay, so a new view fades from black to the idle color
 * while its bars become a triangle.
 */
package com.raltetra.bible.audiostream.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.raltetra.bible.Styleables;
import com.yalantis.ucrop.R;

public class PlayPauseView extends AppCompatImageView {
    private final Paint paint;
    private final MenuArrowDrawable drawable;
    private final int idleColor, activeColor;
    private int width;
    private int height;
    private AnimatorSet animatorSet;
    private boolean playing;
    /**
     * Read from the PlayPause showCircle attribute in the constructor; when false, only the
     * drawable is painted.
     */
    public boolean showCircle=true;
    private int color;
    /**
     * Gives the color animator access to the private getColor and setColor; setColor invalidates,
     * so each animated value is redrawn.
     */
    private static final Property<PlayPauseView, Integer> COLOR_PROPERTY =
            new Property<PlayPauseView, Integer>(Integer.class, "color") {
                @Override
                public Integer get(PlayPauseView object) {
                    return object.getColor();
                }

                @Override
                public void set(PlayPauseView object, Integer value) {
                    object.setColor(value);
                }
            };


    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        setWillNotDraw(false);

        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        this.color = Color.parseColor("#000000");
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        drawable = new MenuArrowDrawable(context);
        // This callback, together with verifyDrawable accepting the drawable, makes the drawable's
        // invalidateSelf calls during a morph redraw this view.
        drawable.setCallback(this);
        idleColor = Color.parseColor("#607D8B");
        activeColor = Color.parseColor("#43A047");
        // showCircle defaults to true.
        TypedArray style=context.obtainStyledAttributes(attrs, Styleables.PlayPause);
        showCircle=style.getBoolean(Styleables.PlayPause_showCircle,true);
        style.recycle();
        this.animateToPlay();
    }

    private int getColor() {
        return this.color;
    }

    private void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void animateToPause() {
        if (this.animatorSet != null) { this.animatorSet.cancel(); }
        ObjectAnimator colorAnimation;

        this.animatorSet = new AnimatorSet();
        // Only the end value is given, so the animation starts from the color at the moment it
        // starts, e.g. midway through an earlier fade.
        colorAnimation = ObjectAnimator.ofInt(this, COLOR_PROPERTY, activeColor);
        playing = true;
        colorAnimation.setEvaluator(new ArgbEvaluator());
        // setReversed(true) makes the drawable run progress from 1 to 0, turning the triangle back
        // into bars; it overrides any flip the cancelled animator made.
        drawable.setReversed(playing);
        Animator pathMorphAnimator = drawable.createAnimator();
        // The interpolator and duration set on the AnimatorSet apply to both child animators.
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(200);
        animatorSet.playTogether(colorAnimation, pathMorphAnimator);
        animatorSet.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(this.color);

        // The circle fills the smaller side: a 120x80 view gets radius 40 centered at (60, 40).
        float rad=Math.min(width, height)/2f;
        if(showCircle) {
            canvas.drawCircle(width / 2f, height / 2f, rad, paint);
        }

        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The drawable's bounds follow the view size, which sets its bar and inset sizes; width
        // and height also feed the circle in onDraw.
        drawable.setBounds(0, 0, w, h);
        this.width = w;
        this.height = h;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the view is clipped to an oval of its own size, so anything outside the
            // circle is cut off.
            this.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });

            this.setClipToOutline(true);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    public void animateToPlay() {
        if (this.animatorSet != null) { this.animatorSet.cancel(); }
        ObjectAnimator colorAnimation;

        this.animatorSet = new AnimatorSet();
        colorAnimation = ObjectAnimator.ofInt(this, COLOR_PROPERTY,  idleColor);
        this.playing = false;
        colorAnimation.setEvaluator(new ArgbEvaluator());
        // playing is false here, so the drawable runs forward, from bars to triangle, turning from
        // 0 to 90 degrees.
        this.drawable.setReversed(playing);
        Animator pathMorphAnimator = this.drawable.createAnimator();
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.setDuration(200);
        this.animatorSet.playTogether(colorAnimation, pathMorphAnimator);
        this.animatorSet.start();
    }
}
