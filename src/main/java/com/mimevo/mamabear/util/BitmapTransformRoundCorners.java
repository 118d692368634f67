/*
 * Plugs ImageUtil's corner rounding into Picasso. The fixed key lets Picasso cache the rounded
 * bitmap separately from the plain image.
 */
package com.mimevo.mamabear.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Transformation for Picasso that rounds the corners of a profile photo.
 */
public class BitmapTransformRoundCorners implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = ImageUtil.getRoundedCornerBitmap(source);
        // Picasso expects the source to be recycled whenever a different bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "roundCorners()";
    }
}
