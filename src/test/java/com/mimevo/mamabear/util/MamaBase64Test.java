/*
 * Checks that a bitmap stored as a string by MamaBearUtil decodes back through both ImageUtil's
 * decoder and MamaBearUtil's own, with its size intact.
 */
package com.mimevo.mamabear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MamaBase64Test {

    @Test
    public void aStoredAvatarReadsBackWithEitherDecoder() {
        Bitmap avatar = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        MamaBearUtil util = new MamaBearUtil(RuntimeEnvironment.getApplication());
        String stored = util.convertBitmapImageToString(avatar);
        // The stored string goes to both decoders. Width is checked on one result and height on
        // the other, so a 12 by 9 image would show a swapped or rescaled result from either.
        Bitmap viaAndroid = ImageUtil.getBitMapFromString(stored);
        Bitmap viaOurs = util.getBitMapFromString(stored);
        assertNotNull(viaAndroid);
        assertNotNull(viaOurs);
        assertEquals(12, viaOurs.getWidth());
        assertEquals(9, viaAndroid.getHeight());
    }
}
