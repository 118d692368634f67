package com.mimevo.mamabear.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Transformation for Picasso that crops the border of the profile images.
 *
 */
public class BitmapTransform implements Transformation {
    /**This call back method is called by Picasso when bitmap is loaded.
     *
     * @param source
     * @return
     */
    @Override
    public Bitmap transform(Bitmap source) {
        final int numberOfPixelsToTrim = 10; //Removing 10 pixels from each side
        final int startX = numberOfPixelsToTrim; //x: This parameter represents x-coordinate of the upper left corner of the cropping region, relative to source bitmap’s upper left corner.
        final int startY = numberOfPixelsToTrim;//y: This parameter represents y-coordinate of the upper left corner of the cropping region, relative to source bitmap’s upper left corner.
        // 10 px come off each side, so each dimension shrinks by 20: 200x200 becomes 180x180
        // starting at (10,10). A source 20 px or less wide or high gives a size of zero or less,
        // and createBitmap throws.
        final int newWidth = source.getWidth() - 20; //–width: This parameter represents width of the cropping region.
        final int newHeigth = source.getHeight() - 20; //–height: This parameter represents height of the cropping region.
        Bitmap result = Bitmap.createBitmap(source, startX, startY, newWidth, newHeigth);
        // Picasso expects the source to be recycled whenever a different bitmap is returned.
        if (result != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache keys for the transformed image.
        return "square()";
    }
}
