/*
 * Loads go through two helpers that call the thumbnail cache with a callback, which stores the
 * bitmap and releases a latch. Each load therefore blocks the test thread, for up to ten seconds,
 * until a result comes back. Avatars are PNG files in a profile-picture subfolder named by the
 * key, and the same key drops the entry from the shared bitmap cache. One test deletes the file
 * and clears memory before loading again; the other rebinds one view between two keys before
 * idling the main looper.
 */
package com.zalrebex.zangi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An avatar the thumbnail cache loaded once is kept on disk: with the picture gone and the memory
 * cache emptied it is read back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {

    private static Bitmap load(String key) throws InterruptedException {
        return load(new ImageView(RuntimeEnvironment.getApplication()), key);
    }

    private static Bitmap load(ImageView view, String key) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Bitmap> result = new AtomicReference<>();
        // The callback must return a value, so it returns null after recording the bitmap and
        // counting down the latch.
        ThumbnailCache.INSTANCE.loadImageWithCallbacks(RuntimeEnvironment.getApplication(), view, key, null, false,
                R.drawable.def_imade_tumb, null, bitmap -> {
                    result.set(bitmap);
                    done.countDown();
                    return null;
                });
        // A callback that never fires fails the test after 10 s instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void anAvatarIsWrittenToDiskAndReadBackFromIt() throws Exception {
        String key = "37455123456";
        File avatar = new File(CoreServiceImpl.profilePictureDir + key, "avatar.png");
        avatar.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(load(key));

        // The delete must succeed, which proves the source file is gone, so the second load cannot
        // read it.
        assertTrue(avatar.delete());
        BitmapCache.INSTANCE.removeBitmap(key);
        Bitmap fromDisk = load(key);

        assertNotNull(fromDisk);
        // A 20×10 size and a red pixel at (5, 5), inside both bounds, show that the result is the
        // picture written above and not the placeholder.
        assertEquals(20, fromDisk.getWidth());
        assertEquals(10, fromDisk.getHeight());
        assertEquals(Color.RED, fromDisk.getPixel(5, 5));
    }

    /**
     * Writes a 20×10 PNG filled with one color where the cache looks for the key's avatar,
     * creating the folder first.
     */
    private static void saveAvatar(String key, int color) throws Exception {
        File avatar = new File(CoreServiceImpl.profilePictureDir + key, "avatar.png");
        avatar.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aRowShownAgainForItsFirstContactKeepsThatContactsAvatar() throws Exception {
        saveAvatar("37455111111", Color.RED);
        saveAvatar("37455222222", Color.BLUE);
        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        load(row, "37455111111");
        // Idling runs any display work posted by the first load, so the row starts out showing the
        // red avatar.
        shadowOf(Looper.getMainLooper()).idle();

        // The row is bound to the second contact and, before that load is shown, back to the first.
        load(row, "37455222222");
        load(row, "37455111111");
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shown = ((BitmapDrawable) row.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(5, 5));
    }
}
