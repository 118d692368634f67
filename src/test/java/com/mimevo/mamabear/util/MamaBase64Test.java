package com.mimevo.mamabear.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MamaBase64Test {

    @Test
    public void agreesWithAndroidBase64InBothDirectionsForEveryPadding() throws Exception {
        Random random = new Random(7);
        for (int length = 0; length < 70; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            String ours = MamaBase64.encodeBytes(data);
            assertEquals(Base64.encodeToString(data, Base64.NO_WRAP), ours);
            assertArrayEquals(data, Base64.decode(ours, 0));
            assertArrayEquals(data, MamaBase64.decode(Base64.encodeToString(data, Base64.DEFAULT), 0));
        }
    }

    @Test
    public void aStoredAvatarReadsBackWithEitherDecoder() {
        Bitmap avatar = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        MamaBearUtil util = new MamaBearUtil(RuntimeEnvironment.getApplication());
        String stored = util.convertBitmapImageToString(avatar);
        Bitmap viaAndroid = ImageUtil.getBitMapFromString(stored);
        Bitmap viaOurs = util.getBitMapFromString(stored);
        assertNotNull(viaAndroid);
        assertNotNull(viaOurs);
        assertEquals(12, viaOurs.getWidth());
        assertEquals(9, viaAndroid.getHeight());
    }
}
