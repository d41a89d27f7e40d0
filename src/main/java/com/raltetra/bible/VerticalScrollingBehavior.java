/*
 * A CoordinatorLayout behavior that accepts vertical nested scrolls and tracks their direction for
 * subclasses. Unconsumed scroll and pre-scroll each keep their own direction and running total. A
 * running total is cleared and a direction set only when a new delta has the opposite sign to the
 * total. Each event is passed on through onVerticalScroll, onScrollConsumed or onDirectionalFling
 * with the current direction. Positive dy and positive fling velocity are labelled UP.
 */
package com.raltetra.bible;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    /** Unknown scroll direction. */
    protected static final int UNKNOWN = 0;
    /** Upward scroll direction. */
    protected static final int UP = 1;
    /** Downward scroll direction. */
    protected static final int DOWN = -1;

    /** The most recent scroll direction. */
    private int scrollDirection = UNKNOWN;

    /**
     * The most recent scroll direction resulting from scroll chain propagation.
     */
    private int nestedScrollDirection = UNKNOWN;

    /**
     * Unconsumed vertical scroll accumulated since the last direction change.
     */
    private int accumulatedDy = 0;

    /**
     * Nested pre-scroll accumulated since the last direction change.
     */
    private int accumulatedNestedDy = 0;

    /**
     * Called by {@link VerticalScrollingBehavior#onNestedScroll(CoordinatorLayout, View, View, int, int, int, int)}
     * after each nested scroll.
     *
     * @param coordinatorLayout
     * @param child             View that uses this Behavior.
     * @param direction         Detected scroll direction.
     * @param realScrollDy      Consumed vertical scroll.
     * @param overScrollDy      Unconsumed scroll accumulated in the current direction.
     */
    public abstract void onVerticalScroll(final CoordinatorLayout coordinatorLayout,
                                          final V child, final int direction, final int realScrollDy, final int overScrollDy);

    /**
     * Returning true is what makes CoordinatorLayout send this gesture's later nested callbacks to
     * this behavior.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        // Ensure we react to vertical scrolling.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target,
                nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        // The totals and directions are not cleared here, so the next gesture continues from them.
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    @SuppressWarnings("SuspiciousNameCombination")
	@Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed,
                                     int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed,
                dyConsumed, dxUnconsumed, dyUnconsumed);

        // Reverse direction accumulation if scroll direction has changed.
        if (dyUnconsumed > 0 && accumulatedDy < 0) {
            accumulatedDy = 0;
            scrollDirection = UP;
        } else if (dyUnconsumed < 0 && accumulatedDy > 0) {
            accumulatedDy = 0;
            scrollDirection = DOWN;
        }

        // This total is passed as overScrollDy, and dyConsumed is passed as realScrollDy.
        accumulatedDy += dyUnconsumed;
        onVerticalScroll(coordinatorLayout, child, scrollDirection, dyConsumed, accumulatedDy);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx,
                                     int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);

        // Reverse direction accumulation if scroll direction has changed.
        if (dy > 0 && accumulatedNestedDy < 0) {
            accumulatedNestedDy = 0;
            nestedScrollDirection = UP;
        } else if (dy < 0 && accumulatedNestedDy > 0) {
            accumulatedNestedDy = 0;
            nestedScrollDirection = DOWN;
        }

        accumulatedNestedDy += dy;
        // This runs before the target scrolls. A subclass can write into consumed to claim part of
        // dy.
        onScrollConsumed(coordinatorLayout, child, target, dx, dy, consumed, nestedScrollDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX,
                                   float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY,
                consumed);

        // Zero velocity counts as DOWN. The fling result is whatever the subclass returns, and the
        // value from super is ignored.
        nestedScrollDirection = velocityY > 0 ? UP : DOWN;

        return onDirectionalFling(coordinatorLayout, child, target, velocityX, velocityY, nestedScrollDirection);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX,
                                   float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    protected abstract boolean onDirectionalFling(
            final CoordinatorLayout coordinatorLayout,
            final V child, final View target,
            final float velocityX, final float velocityY,
            final int direction);

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout,
                                               V child, WindowInsetsCompat insets) {
        super.onApplyWindowInsets(coordinatorLayout, child, insets);

        // The insets are returned unchanged whatever super does with them.
        return insets;
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return super.onSaveInstanceState(parent, child);
    }

    public abstract void onScrollConsumed(
            CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed,
            int direction);

    public VerticalScrollingBehavior() {}

    /**
     * This constructor allows the behavior to be inflated from layout attributes.
     */
    public VerticalScrollingBehavior(final Context context,
                                     final AttributeSet attrs) { super(context, attrs); }


}
