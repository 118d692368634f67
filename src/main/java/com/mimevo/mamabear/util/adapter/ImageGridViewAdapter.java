/*
 * Adapts an array of drawable resource ids to a grid, building or reusing one ImageView per cell
 * at a fixed 48dp square.
 */
package com.mimevo.mamabear.util.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One image cell per drawable id; the position is the index in the array.
 */
public class ImageGridViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final Integer[] mImageIds;

    public ImageGridViewAdapter(Context theContext, Integer[] theImageIds) {
        mContext = theContext;
        mImageIds = theImageIds;
    }

    public int getCount() {
        return mImageIds.length;
    }

    public Object getItem(int position) {
        return mImageIds[position];
    }

    public long getItemId(int position) {
        // The drawable id itself serves as the item id, so duplicate ids in the array give
        // duplicate item ids.
        return mImageIds[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView, and size, scale and image are
        // set again so it shows this position.
        ImageView aImageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        // 48dp in pixels, truncated: density 2.0 gives 96 px and density 1.5 gives 72.
        int aSize = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        aImageView.setLayoutParams(new AbsListView.LayoutParams(aSize, aSize));
        aImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        aImageView.setImageResource(mImageIds[position]);
        return aImageView;
    }
}
