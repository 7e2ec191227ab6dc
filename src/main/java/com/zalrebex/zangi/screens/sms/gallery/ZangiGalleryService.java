/*
 * Builds the album lists with two queries that follow one pattern, one for images and one for
 * videos. Rows come sorted by DATE_TAKEN descending, and rows without a file path are skipped. The
 * rest are grouped by bucket id in insertion order, so the albums come out ordered by their newest
 * item. A failure is logged, and the albums gathered up to that point are returned; the cursor is
 * closed in each case.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.IZangiGalleryService;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the photo and video albums from the media store: one album per bucket, newest first, each
 * with its items newest first and its newest item as cover.
 */
public class ZangiGalleryService implements IZangiGalleryService {
    private static final String TAG = "ZangiGalleryService";

    /**
     * Reads are by column index, so this order is relied on: 0 id, 1 bucket id, 2 bucket name, 3
     * path, 4 date taken, 5 orientation.
     */
    private static final String[] IMAGE_COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};

    /**
     * Same layout as the image columns, except that index 5 is the duration, read as a long.
     */
    private static final String[] VIDEO_COLUMNS = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION};

    private ContentResolver resolver() {
        return MainApplication.Companion.getMainContext().getContentResolver();
    }

    @Override
    public ArrayList<AlbumEntry> getAllImagesAlbums() {
        // Insertion order makes the first album the one that holds the newest photo.
        Map<Integer, AlbumEntry> albums = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // A null cursor is treated as no rows, giving an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(3);
                // A row with a null or empty path makes no entry and cannot create or cover an
                // album.
                if (path == null || path.isEmpty()) {
                    continue;
                }
                int bucketId = cursor.getInt(1);
                // Built from the bucket id, _ID, DATE_TAKEN, path and ORIENTATION columns.
                PhotoEntry photo = new PhotoEntry(bucketId, cursor.getInt(0), cursor.getLong(4), path, cursor.getInt(5));
                AlbumEntry album = albums.get(bucketId);
                if (album == null) {
                    // Because of the sort, the first row seen for a bucket is its newest. The
                    // album name is taken from that row only.
                    album = new AlbumEntry(bucketId, cursor.getString(2), photo);
                    albums.put(bucketId, album);
                }
                // The photo given to the constructor is still added here, like every later photo
                // of the bucket.
                album.addPhoto(photo);
            }
        } catch (Exception e) {
            Logger.error(TAG, "can't read images: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // Returns a new list each call. An empty store or a failed query gives an empty list, not
        // null.
        return new ArrayList<>(albums.values());
    }

    @Override
    public ArrayList<VideoFilesFoldersFragment.AlbumEntry> getAllVideosAlbums() {
        // Video albums use the nested AlbumEntry type of VideoFilesFoldersFragment, not the photo
        // album type.
        Map<Integer, VideoFilesFoldersFragment.AlbumEntry> albums = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_COLUMNS, null, null,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(3);
                if (path == null || path.isEmpty()) {
                    continue;
                }
                int bucketId = cursor.getInt(1);
                // Built from the bucket id, _ID, DATE_TAKEN, path and DURATION columns.
                VideoEntry video = new VideoEntry(bucketId, cursor.getInt(0), cursor.getLong(4), path, cursor.getLong(5));
                VideoFilesFoldersFragment.AlbumEntry album = albums.get(bucketId);
                if (album == null) {
                    album = new VideoFilesFoldersFragment.AlbumEntry(bucketId, cursor.getString(2), video);
                    albums.put(bucketId, album);
                }
                // The video given to the constructor is still added here, like every later one of
                // the bucket.
                album.addVideo(video);
            }
        } catch (Exception e) {
            Logger.error(TAG, "can't read videos: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return new ArrayList<>(albums.values());
    }
}
