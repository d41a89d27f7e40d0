/*
 * Reports finger drags on a custom view as signed distances along one axis to an optional
 * ScrollListener. Touch down records the start position; each move reports the distance since the
 * previous event and since the start; up or cancel signals the end. The pressed state is toggled
 * along with these. The axis comes from the orientation field, vertical by default. Positions are
 * measured in screen coordinates, so the deltas stay consistent even if the view itself moves
 * during the drag.
 */
package com.raltetra.bible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("AppCompatCustomView")
public class DragSeekView extends View
{
    /**
     * Screen-space positions of the touch down and of the latest event on the active axis; both
     * are set on ACTION_DOWN and read on ACTION_MOVE.
     */
    float startPosition;
    float lastPosition;
    int[] screenLocation = { 0, 0 };

    protected Orientation orientation = Orientation.vertical;
    public Orientation getOrientation( ) { return orientation; }

    public interface ScrollListener {

        public void onVerticalDrag( float sinceLast, float sinceStart );
        public void onHorizontalDrag( float sinceLast, float sinceStart );
        public void onScrollStart();
        public void onScrollEnd();
    }

    public DragSeekView(Context context, AttributeSet attrs ){

        super( context, attrs );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean handled = false;
        getLocationOnScreen( screenLocation );

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if( orientation == Orientation.vertical ) {
                    lastPosition = ev.getY() + screenLocation[1];
                    startPosition = lastPosition;
                }
                else {
                    lastPosition = ev.getX() + screenLocation[0];
                    startPosition = lastPosition;
                }

                if(listener!=null) listener.onScrollStart();
                setPressed( true );
                handled = true;
                break;

            case MotionEvent.ACTION_CANCEL:

                if(listener!=null) listener.onScrollEnd();
                setPressed( false );
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                if(listener!=null) listener.onScrollEnd();
                setPressed( false );
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE:

                if( orientation == Orientation.vertical ) {

                    float y = ev.getY() + screenLocation[1];

                    // Example: with the view at screen y 50, touching down at y 100 gives start
                    // 150. A move to y 110 reports (10, 10), and a later move to y 105 reports
                    // (-5, 5).
                    if(listener!=null) listener.onVerticalDrag( y - lastPosition, y - startPosition);
                    lastPosition = y;
                }
                else {
                    float x = ev.getX() + screenLocation[0];

                    if(listener!=null) listener.onHorizontalDrag( x - lastPosition, x - startPosition);
                    lastPosition = x;
                }

                handled = true;
                break;
        }

        // Only down, move, up and cancel are consumed; any other action returns false.
        return handled;
    }

    private DragSeekView.ScrollListener listener;
    public void setListener(DragSeekView.ScrollListener listener){ this.listener = listener; }
    public void setOrientation(Orientation orientation) { this.orientation = orientation; }

    public enum Orientation { vertical, horizontal };
}
