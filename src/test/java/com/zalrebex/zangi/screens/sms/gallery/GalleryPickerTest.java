/*
 * Tests the photo gallery against a fake media store. A provider registered under
 * MediaStore.AUTHORITY serves rows the test inserts; before each test, two 8×8 JPEGs are written
 * to the cache dir and inserted as photos of one album. openAlbum starts ZangiFileGalleryActivity
 * in a destination mode and taps the only album. In SELECT_IMAGE mode, taps toggle photos against
 * a limit of 10, and done puts the picks into ChatGalleryView's shared selected list and starts
 * ZangiImageEditActivity. In profile mode, one tap ends the activity with the photo's path. The
 * shared list is cleared in setup because it is static.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery lists the photos put in the media store, by album, and hands back the ones picked.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerTest {

    /** The media store: rows inserted by the test, answered to any query on its projection. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows kept in insertion order; they are the only data any query returns.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor uses the caller's projection. A column with no stored value reads as
            // null, and URIs other than the external images URI get an empty cursor. Selection,
            // args and sort order are not applied.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (ContentValues row : rows) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the URI with the new 1-based row count appended: the second insert gives
            // .../2.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> paths = new ArrayList<>();

    @Before
    public void putPhotosInTheMediaStore() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (int i = 1; i <= 2; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8×8 bitmap compressed as JPEG at quality 90, so a real file exists at each
                // DATA path.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media._ID, i);
            // Both rows share BUCKET_ID 7 and the name "Camera", so the gallery shows exactly one
            // album.
            row.put(MediaStore.Images.Media.BUCKET_ID, 7);
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            row.put(MediaStore.Images.Media.DATA, file.getPath());
            // The dates taken are 1000 and 2000 ms.
            row.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * i);
            row.put(MediaStore.Images.Media.ORIENTATION, 0);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            paths.add(file.getPath());
        }
        // The selected list is static and outlives activities, so it is emptied before each test.
        ChatGalleryView.Companion.getSelectedItems().clear();
    }

    private static GridView loadedGrid(Activity activity, int id) {
        // Polls for up to 10 s, idling the main looper and sleeping 20 ms between tries, until the
        // grid exists and its adapter has items. fail throws, so the final return is never
        // reached.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            GridView grid = (GridView) activity.findViewById(id);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
                return grid;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no items in grid " + id);
        return null;
    }

    /** Opens the gallery in the given mode on the photos of the one album in the store. */
    private ZangiFileGalleryActivity openAlbum(DestinationType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZangiFileGalleryActivity.class)
                .putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, type)
                .putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, "37455123456");
        ZangiFileGalleryActivity gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, intent).setup().get();
        GridView albums = loadedGrid(gallery, R.id.media_grid);
        assertEquals(1, albums.getAdapter().getCount());
        // Taps position 0, the only album, with no view, as a click on the grid would.
        albums.performItemClick(null, 0, 0);
        return gallery;
    }

    @Test
    public void picksPhotosOfAnAlbumWithACountAndHandsThemToTheEditScreen() {
        ZangiFileGalleryActivity gallery = openAlbum(DestinationType.SELECT_IMAGE);
        GridView photos = loadedGrid(gallery, R.id.video_items_tumbnails_grid);
        assertEquals(2, photos.getAdapter().getCount());

        // Trace: tapping 0 then 1 selects two photos, so the count reads "2/10". Tapping 0 again
        // unselects it, giving "1/10", and the last tap on 0 selects it again, back to two.
        photos.performItemClick(null, 0, 0);
        photos.performItemClick(null, 1, 1);
        assertEquals("2/10", ((TextView) gallery.findViewById(R.id.count)).getText().toString());
        photos.performItemClick(null, 0, 0);
        assertEquals("1/10", ((TextView) gallery.findViewById(R.id.count)).getText().toString());
        photos.performItemClick(null, 0, 0);
        gallery.findViewById(R.id.done_btn).performClick();

        List<String> handed = new ArrayList<>();
        for (MediaEntry entry : ChatGalleryView.Companion.getSelectedItems()) {
            handed.add(((PhotoEntry) entry).path);
        }
        // With two distinct paths, containsAll together with a size of 2 means exactly both photos
        // were handed over.
        assertTrue(handed.containsAll(paths));
        assertEquals(2, handed.size());
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(ZangiImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // Starting the edit screen also finishes the gallery.
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void profilePhotoModeReturnsTheTappedPhoto() {
        ZangiFileGalleryActivity gallery = openAlbum(DestinationType.SELECT_IMAGE_FOR_PROFILE);
        GridView photos = loadedGrid(gallery, R.id.video_items_tumbnails_grid);
        // The path is read from adapter item 1 before the tap, so it can be matched against the
        // result.
        String tapped = ((PhotoEntry) photos.getAdapter().getItem(1)).path;
        photos.performItemClick(null, 1, 1);

        assertTrue(paths.contains(tapped));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result intent carries the path under "com.atomcall.atom.PHOTO_URI".
        assertEquals(tapped, shadowOf(gallery).getResultIntent().getStringExtra("com.atomcall.atom.PHOTO_URI"));
        // Profile mode leaves the shared selected list empty.
        assertEquals(0, ChatGalleryView.Companion.getSelectedItems().size());
    }
}
