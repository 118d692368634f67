/*
 * Changes a view's layout height over 200 ms by setting an interpolated height on every frame and
 * requesting a new layout.
 */
package com.mimevo.mamabear.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from one value to another (in pixels). The two heights give the
 * direction, so the down flag callers pass is not needed here.
 */
public class DropDownAnimation extends Animation {
    private final View mTargetView;
    private final int mFromHeight;
    private final int mToHeight;

    public DropDownAnimation(View theTargetView, int theFromHeight, int theToHeight, boolean theDown) {
        mTargetView = theTargetView;
        mFromHeight = theFromHeight;
        mToHeight = theToHeight;
        setDuration(200);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A linear blend of the two heights: going from 0 to 300, interpolatedTime 0.5 gives 150.
        // The cast truncates toward zero.
        mTargetView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mTargetView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change while the animation runs.
        return true;
    }
}
