/*
 * Gives a ViewPager a settable number of blank pages: getItem builds a new empty Fragment per
 * page, and setCount stores the count and calls notifyDataSetChanged so the pager redraws with it.
 */
package com.mimevo.mamabear.view.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of the hidden ViewPager behind the tour's dot indicator: one empty page per tour
 * screen, so that the dots count and follow the screens.
 */
class TestFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Starts at zero, so the pager has no pages until setCount is called.
     */
    private int mCount;

    public TestFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
        notifyDataSetChanged();
    }
}
