package com.mimevo.mamabear.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from one value to another (in pixels); down tells the direction.
 */
public class DropDownAnimation extends Animation {
    private final View mTargetView;
    private final int mFromHeight;
    private final int mToHeight;
    private final boolean mDown;

    public DropDownAnimation(View theTargetView, int theFromHeight, int theToHeight, boolean theDown) {
        mTargetView = theTargetView;
        mFromHeight = theFromHeight;
        mToHeight = theToHeight;
        mDown = theDown;
        setDuration(200);
    }

    public boolean isDown() {
        return mDown;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mTargetView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mTargetView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
