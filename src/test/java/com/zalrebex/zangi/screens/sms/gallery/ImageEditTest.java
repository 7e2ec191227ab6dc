/*
 * Checks the image-edit activity end to end under Robolectric. Two small JPEGs written to the app
 * cache go into the gallery view's shared selection list, and the activity is built with the peer
 * number as an extra; its pager must then hold one page per photo. A caption is typed on page 0,
 * page 1 is removed, and sending is triggered. The test then polls the storage service for the
 * peer's file messages. The selection list lives on a companion object rather than on one view, so
 * it is cleared first to keep entries from earlier runs out of the count.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The edit screen shows a page per picked photo; one removed, the rest is sent to the chat with
 * its caption.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {

    private static final String PEER = "37455000111";

    /**
     * Writes a 32×24 ARGB bitmap as a JPEG of quality 90 into the app cache under the given name
     * and wraps its path in a new entry; only path is set, so every other field of the entry keeps
     * its default.
     */
    private static PhotoEntry photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoEntry entry = new PhotoEntry();
        entry.path = file.getPath();
        return entry;
    }

    @Test
    public void removesOnePhotoAndSendsTheOtherWithItsCaption() throws Exception {
        // a mounted storage with room for the files to send
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All three block counts are 100000, so the storage reads as empty and a free-space check
        // on it passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000002", true);
        ChatGalleryView.Companion.getSelectedItems().clear();
        ChatGalleryView.Companion.getSelectedItems().add(photo("first.jpg"));
        ChatGalleryView.Companion.getSelectedItems().add(photo("second.jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZangiImageEditActivity.class)
                .putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, PEER);
        ZangiImageEditActivity edit = Robolectric.buildActivity(ZangiImageEditActivity.class, intent).setup().get();
        // Runs the tasks posted to the main looper during setup, so the adapter has been filled
        // before its count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, edit.getMyViewPager().getAdapter().getCount());

        // Page views carry the tag VIEW_PAGE plus their index; page 0 gets the caption, so its
        // photo must be the one that is kept.
        View page = edit.getMyViewPager().findViewWithTag(ZangiImageEditActivity.VIEW_PAGE + 0);
        ((EditText) page.findViewById(R.id.description_edit_text)).setText("look");
        edit.getMyViewPager().setCurrentItem(1, false);
        // With page 1 current, the activity's click listener, called here with no view, removes
        // that page: the count goes from 2 to 1 and the captioned photo remains.
        edit.mClickListener.onClick(null);
        assertEquals(1, edit.getMyViewPager().getAdapter().getCount());
        edit.findViewById(R.id.send_button).performClick();

        // Sending completes asynchronously. Each pass reads the peer's file messages, idles the
        // main looper so posted work runs, and sleeps 20 ms. The first non-empty read must hold
        // exactly one message carrying the caption, and the activity must be finishing. After
        // 10000 ms with nothing sent, the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<ZangiMessage> sent = ZangiEngine.getInstance().getStorageService().getFileMessages(PEER, false);
            if (sent != null && !sent.isEmpty()) {
                assertEquals(1, sent.size());
                assertEquals("look", sent.get(0).getMsg());
                assertTrue(edit.isFinishing());
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        fail("nothing was sent");
    }
}
