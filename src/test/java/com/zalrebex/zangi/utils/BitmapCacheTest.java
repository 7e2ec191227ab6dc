/*
 * A second put under a key that already holds a bitmap leaves the first in place; only after
 * removeBitmap does a put store the new one, and assertSame checks identity because the two blank
 * 4×4 bitmaps look alike.
 */
package com.zalrebex.zangi.utils;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Test
    public void anExistingEntryIsKeptUntilRemoved() {
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapCache.INSTANCE.putBitmap("avatar", first);
        BitmapCache.INSTANCE.putBitmap("avatar", second);
        assertSame(first, BitmapCache.INSTANCE.getBitmap("avatar"));
        BitmapCache.INSTANCE.removeBitmap("avatar");
        BitmapCache.INSTANCE.putBitmap("avatar", second);
        assertSame(second, BitmapCache.INSTANCE.getBitmap("avatar"));
    }
}
