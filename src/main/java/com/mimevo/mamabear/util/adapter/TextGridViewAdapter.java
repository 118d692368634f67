/*
 * Adapts an array of strings to a grid, building or reusing one centered TextView per cell with
 * 10dp padding and the typeface given at construction.
 */
package com.mimevo.mamabear.util.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One text cell per string, in the given typeface; the position is the index in the array.
 */
public class TextGridViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final String[] mTexts;
    private final Typeface mTypeface;

    public TextGridViewAdapter(Context theContext, String[] theTexts, Typeface theTypeface) {
        mContext = theContext;
        mTexts = theTexts;
        mTypeface = theTypeface;
    }

    public int getCount() {
        return mTexts.length;
    }

    public Object getItem(int position) {
        return mTexts[position];
    }

    public long getItemId(int position) {
        // Unlike ImageGridViewAdapter, the id is the position, so duplicate strings still get
        // distinct ids.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused, and every property is set again so a view from
        // another row shows this row's text.
        TextView aTextView = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // 10dp in pixels, truncated: density 1.5 gives 15 px on each side.
        int aPadding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        aTextView.setPadding(aPadding, aPadding, aPadding, aPadding);
        aTextView.setGravity(Gravity.CENTER);
        aTextView.setTypeface(mTypeface);
        aTextView.setText(mTexts[position]);
        return aTextView;
    }
}
