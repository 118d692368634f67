package com.mimevo.mamabear;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ScrollView that leaves touches inside registered views to those views so they can scroll on
 * their own.
 */
public class MBScrollView extends ScrollView
{
    List<View> mInterceptScrollViews = new ArrayList<View>();

    public MBScrollView(Context context)
    {
        super(context);
    }

    public MBScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MBScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * A view added twice is held twice; remove takes out one entry.
     */
    public void addInterceptingScrollingView(View view) {
        mInterceptScrollViews.add(view);
    }

    public void removeInterceptingScrollingView(View view) {
        mInterceptScrollViews.remove(view);
    }

    /**
     * Returns false for a touch inside any registered view, so the gesture is not taken from it.
     * Hit rects are in content coordinates, so the touch is offset by the scroll.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mInterceptScrollViews.size() > 0) {
            Rect aRect = new Rect();
            Iterator<View> anIterator = mInterceptScrollViews.iterator();
            while (anIterator.hasNext()) {
                View aView = anIterator.next();
                aView.getHitRect(aRect);
                // Let a registered view handle touches inside its bounds
                if (aRect.contains((int) event.getX() + getScrollX(), (int) event.getY() + getScrollY())) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
