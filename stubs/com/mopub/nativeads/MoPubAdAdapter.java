// Stand-in for the MoPub native ad adapter. No ads are served here, so it hands every row of the
// app's own adapter through unchanged.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

public class MoPubAdAdapter extends BaseAdapter {
    private final Adapter original;

    public MoPubAdAdapter(Activity activity, Adapter original, MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
        this.original = original;
        original.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void registerAdRenderer(MoPubNativeAdRenderer renderer) {
    }

    /**
     * No request is made here; MoPub loads ads here.
     */
    public void loadAds(String adUnitId, RequestParameters parameters) {
    }

    public void destroy() {
    }

    /**
     * Counts, items and views come straight from the wrapped adapter; MoPub inserts ad rows at the
     * given positions, which shifts these.
     */
    public int getCount() {
        return original.getCount();
    }

    public Object getItem(int position) {
        return original.getItem(position);
    }

    public long getItemId(int position) {
        return original.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return original.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return original.getViewTypeCount();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return original.getView(position, convertView, parent);
    }
}
