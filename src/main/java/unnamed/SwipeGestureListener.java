/*
 * Turns raw touch events on a view into taps, double taps and one-axis swipes, reported through
 * abstract callbacks that a subclass implements. A down records the start point and resets the
 * gesture state. Moves lock the gesture to horizontal or vertical once the finger passes 100 px on
 * one axis, then report the direction and distance. The up either ends the swipe or counts as a
 * tap. With double tap enabled, a single tap is delayed on the Handler, so a second tap within 150
 * ms can cancel it.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener {
    private final boolean doubleTapEnabled;
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs this
     * listener.
     */
    private Handler handler = new Handler();
    private Runnable singleTapRunnable = new Runnable() {
        @Override
        public void run() {
            onSingleTap();
        }
    };

    public SwipeGestureListener(boolean doubleTapEnabled) {
        this.doubleTapEnabled = doubleTapEnabled;
    }


    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }
    /**
     * 0 while no swipe is locked, 1 for a horizontal swipe, 2 for a vertical one.
     */
    private int gestureState = 0;

    protected float downX = 0, downY = 0;
    private float swipeStartX = 0, swipeStartY = 0;
    /**
     * The threshold is in pixels, the unit MotionEvent coordinates use; the double tap window is
     * in milliseconds.
     */
    private final int swipeThreshold = 100;
    private long lastTapTime = 0;
    private final long doubleTapWindow = 150;

    protected abstract void onDown();

    protected abstract void onDoubleTap(MotionEvent event);

    protected abstract void onSwipeStart(Direction direction);

    protected abstract void onSwipeMove(Direction direction, Float distance);

    protected abstract void onSingleTap();

    protected abstract void onSwipeEnd(MotionEvent event);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                gestureState = 0;
                onDown();
                break;
            case MotionEvent.ACTION_UP:
                if (gestureState == 0) { // no swipe detected
                    // A tap counts as single when double tap is off, when the previous tap was
                    // more than 150 ms ago, or when there was none: ups at 1000 and 1100 ms make a
                    // double tap, while ups at 1000 and 1200 ms make two single taps.
                    if (!doubleTapEnabled || System.currentTimeMillis() - lastTapTime > doubleTapWindow || lastTapTime == 0) {

                        lastTapTime = System.currentTimeMillis();
                        if (doubleTapEnabled) {
                            // The delayed single tap fires only if no second tap removes it first;
                            // without double tap it is still posted, so onSingleTap runs after
                            // onTouch returns.
                            handler.postDelayed(singleTapRunnable, doubleTapWindow);
                        } else {
                            handler.post(singleTapRunnable);
                        }
                        return true;
                    } else {
                        // Removing the pending runnable keeps the first tap from also firing as a
                        // single tap.
                        handler.removeCallbacks(singleTapRunnable);
                        onDoubleTap(event);

                        return true;
                    }
                } else {
                    onSwipeEnd(event);
                }
                gestureState = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                float xDiff = gestureState == 0 ? event.getX() - downX : event.getX() - swipeStartX;
                float yDiff = gestureState == 0 ? event.getY() - downY : event.getY() - swipeStartY;
                // Horizontal is tested first, so a move that passes 100 px on both axes at once
                // becomes a horizontal swipe.
                if (gestureState == 0 && Math.abs(xDiff) > swipeThreshold) {
                    gestureState = 1;
                    // A horizontal swipe measures from the down point, so its distances include
                    // the 100 px already moved. A vertical swipe measures from where the threshold
                    // was crossed, so its first move reports 0.
                    swipeStartX = downX;
                    swipeStartY = downY;
                    onSwipeStart(xDiff > 0 ? Direction.RIGHT : Direction.LEFT);
                } else if (gestureState == 0 && Math.abs(yDiff) > swipeThreshold) {
                    gestureState = 2;
                    swipeStartX = event.getX();
                    swipeStartY = event.getY();
                    onSwipeStart(yDiff > 0 ? Direction.DOWN : Direction.UP);
                    // Zeroing yDiff makes the first vertical move report a distance of 0: down at
                    // (0,0) and a move to (10,-130) starts UP, and a next move to (10,-160)
                    // reports UP 30.
                    yDiff = 0;
                }
                // Distances are always positive, and the direction follows the sign relative to
                // the swipe start, so a horizontal swipe that moves back past its down point
                // switches from RIGHT to LEFT.
                if (gestureState == 1) {
                    if (xDiff > 0)
                        onSwipeMove(Direction.RIGHT, xDiff);
                    else
                        onSwipeMove(Direction.LEFT, -xDiff);
                } else if (gestureState == 2) {
                    if (yDiff > 0)
                        onSwipeMove(Direction.DOWN, yDiff);
                    else
                        onSwipeMove(Direction.UP, -yDiff);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel leaves gestureState and any pending single tap untouched; the next down
                // resets the state.
                return false;
        }
        return false;
    }
}
