/*
 * Measures every child at the pager's own size and lays the children out in a row, so screen i
 * starts at x = i * width and paging is just horizontal scrolling of the group. Touches are taken
 * from the children once a move passes the touch slop. A drag scrolls directly, clamped to the
 * first and last screen, and lifting the finger starts a Scroller animation toward a target
 * screen. A Runnable posted on each animation frame drives that Scroller, and mCurrentScreen
 * changes, with the listener told, only when the animation ends.
 */
package com.mimevo.mamabear.util.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, one full-width screen each, and pages between them with a
 * horizontal swipe that snaps to the nearest screen (or the next one on a fling). The listener
 * hears the screen each time a move settles.
 */
public class HorizontalPager extends ViewGroup {
    /**
     * Fling threshold in pixels per second, matching computeCurrentVelocity(1000) in onTouchEvent.
     */
    private static final int SNAP_VELOCITY = 600;
    private static final int INVALID_SCREEN = -1;

    public static interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private OnScreenSwitchListener mOnScreenSwitchListener;
    private int mCurrentScreen;
    /**
     * Target of a running snap, or INVALID_SCREEN when none is pending; the settle runnable moves
     * it into mCurrentScreen.
     */
    private int mNextScreen = INVALID_SCREEN;
    private float mLastMotionX;
    private float mDownX;
    private boolean mDragging;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    public void setCurrentScreen(int screen, boolean animate) {
        // Clamps to the valid range; with no children the result is 0, because max(0, min(screen,
        // -1)) is 0.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        // Animating needs a laid-out width, so before layout the pager jumps instead, and onLayout
        // later scrolls to mCurrentScreen once the size is known.
        if (animate && getWidth() > 0) {
            snapToScreen(screen);
        } else {
            // Stopping the scroller and clearing mNextScreen keeps a settle runnable that is still
            // posted from switching screens afterwards.
            mScroller.forceFinished(true);
            mCurrentScreen = screen;
            mNextScreen = INVALID_SCREEN;
            scrollTo(screen * getWidth(), 0);
            notifySwitched();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets the pager's own measure specs, so with an exact width every screen
            // is as wide as the pager.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Re-aligns the scroll to the current screen after a size change, but not while a snap
        // animation is running.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                // A down during a snap animation is intercepted at once, so the user can catch the
                // moving pages.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down point, and mLastMotionX stays there, so
                // the first drag step in onTouchEvent covers everything moved so far.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = mLastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive dx, which scrolls toward later screens.
                int dx = (int) (mLastMotionX - ev.getX());
                mLastMotionX = ev.getX();
                // Clamps between 0 and the last screen's left edge: with 3 screens 400 px wide,
                // max is 800.
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // Without a fast fling the nearest screen wins; a faster fling moves one screen
                // from mCurrentScreen, back for positive velocity (finger moving right) and
                // forward for negative.
                int whichScreen = nearestScreen();
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    whichScreen = mCurrentScreen - 1;
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    whichScreen = mCurrentScreen + 1;
                }
                snapToScreen(whichScreen);
                // The tracker is released after each gesture and obtained again on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
        }
        return true;
    }

    /** The screen whose left edge is nearest the current scroll position. */
    int nearestScreen() {
        int width = getWidth();
        if (width == 0) {
            return mCurrentScreen;
        }
        // Adding half a width rounds to the nearest screen: with width 400, scrollX 650 gives
        // (650+200)/400 = 2 and scrollX 550 gives 1.
        return Math.max(0, Math.min(getChildCount() - 1, (getScrollX() + width / 2) / width));
    }

    private void snapToScreen(int whichScreen) {
        mNextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration is twice the distance plus 1 ms, capped at 600 ms: 100 px takes 201 ms and
        // 500 px takes 600. A zero-distance snap still lasts 1 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(600, Math.abs(delta) * 2 + 1));
        // Removing before posting keeps a single settle loop running when snaps are restarted.
        removeCallbacks(mSettle);
        postOnAnimation(mSettle);
    }

    /** Moves the snap on, one animation frame at a time, and tells the listener when it settles. */
    private final Runnable mSettle = new Runnable() {
        public void run() {
            // computeScrollOffset is false once the scroller has finished, and then the pending
            // target is committed straight away.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
            }
            if (mNextScreen != INVALID_SCREEN) {
                mCurrentScreen = mNextScreen;
                mNextScreen = INVALID_SCREEN;
                notifySwitched();
            }
        }
    };

    /**
     * Called only after mCurrentScreen is set, so the listener always gets the settled screen.
     */
    private void notifySwitched() {
        if (mOnScreenSwitchListener != null) {
            mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
        }
    }
}
