/*
 * Reads and writes sticker packages across four tables: bucket rows, their pictures in
 * bucket_images, their pages in bucket_box and each page's placed stickers in box_images.
 * queryBuckets reads a package together with its pictures, while getBoxes reads its pages
 * separately. saveBucket rewrites a package and everything under it in one transaction, deleting
 * first and then inserting. The small setters each change one column of the bucket row. Each
 * public method catches and logs its exceptions, so a failure yields an empty or partly filled
 * list, null, or no change.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerCell;
import com.zalrebex.zangi.core.model.sticker.StickerImage;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packages (bucket) with their pictures (bucket_images) and pages (bucket_box with the
 * placed stickers in box_images).
 */
public class StickerDao {

    private static final String TAG = StickerDao.class.getSimpleName();
    private final Context context;

    public StickerDao(Context context) {
        this.context = context;
    }

    /**
     * Maps the row by column name. Flags are stored as integers and only 1 reads as true, so any
     * other value reads as false. Column and field names differ: key holds favorite, fake holds
     * featured, show holds visible and is_for_info holds the update flag.
     */
    private StickerBucket readBucket(Cursor c) {
        StickerBucket bucket = new StickerBucket();
        bucket.setId(c.getInt(c.getColumnIndex("id")));
        bucket.setFavorite(c.getInt(c.getColumnIndex("key")) == 1);
        bucket.setName(c.getString(c.getColumnIndex("title")));
        bucket.setFolderName(c.getString(c.getColumnIndex("path")));
        bucket.setDownloaded(c.getInt(c.getColumnIndex("downloaded")) == 1);
        bucket.setFeatured(c.getInt(c.getColumnIndex("fake")) == 1);
        bucket.setVisible(c.getInt(c.getColumnIndex("show")) == 1);
        bucket.setSortOrder(c.getLong(c.getColumnIndex("sort_id")));
        bucket.setSeen(c.getInt(c.getColumnIndex("is_sticker_seen")) == 1);
        bucket.setNeedsUpdate(c.getInt(c.getColumnIndex("is_for_info")) == 1);
        return bucket;
    }

    /**
     * Writes the same columns readBucket reads, including the package's own id, so an insert keeps
     * the id the caller gave instead of letting SQLite choose one.
     */
    private ContentValues toContentValues(StickerBucket bucket) {
        ContentValues values = new ContentValues();
        values.put("id", bucket.getId());
        values.put("key", bucket.isFavorite() ? 1 : 0);
        values.put("title", bucket.getName());
        values.put("path", bucket.getFolderName());
        values.put("downloaded", bucket.isDownloaded() ? 1 : 0);
        values.put("fake", bucket.isFeatured() ? 1 : 0);
        values.put("show", bucket.isVisible() ? 1 : 0);
        values.put("sort_id", bucket.getSortOrder());
        values.put("is_sticker_seen", bucket.isViewed() ? 1 : 0);
        values.put("is_for_info", bucket.isOutdated() ? 1 : 0);
        return values;
    }

    /**
     * Every package in its order, each with its pictures.
     */
    public List<StickerBucket> getBuckets() {
        return queryBuckets(null, null);
    }

    public StickerBucket getBucket(int id) {
        List<StickerBucket> list = queryBuckets("id = ?", new String[]{String.valueOf(id)});
        // Only the first matching package is returned; no match or a failed query gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    private List<StickerBucket> queryBuckets(String where, String[] args) {
        List<StickerBucket> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // Packages are ordered by sort_id, with ties broken by id. For example, sort_id 20,
            // 10, 10 on ids 3, 7, 5 come out as 5, 7, 3.
            cursor = db.query("bucket", null, where, args, null, null, "sort_id, id");
            while (cursor.moveToNext()) {
                result.add(readBucket(cursor));
            }
            // Pictures are loaded only after every row has been read, with one query per package
            // on the same database handle.
            for (StickerBucket bucket : result) {
                bucket.setImages(getImages(db, bucket.getId()));
            }
        } catch (Exception e) {
            // A throw part-way leaves the packages read so far in the list, some possibly without
            // their pictures.
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    private List<StickerImage> getImages(SQLiteDatabase db, int bucketId) {
        List<StickerImage> images = new ArrayList<>();
        // Pictures come in id order. A throw here still closes the cursor and is caught by
        // queryBuckets.
        try (Cursor c = db.query("bucket_images", null, "bucket_id = ?", new String[]{String.valueOf(bucketId)}, null, null, "id")) {
            while (c.moveToNext()) {
                StickerImage image = new StickerImage();
                image.setId(c.getLong(c.getColumnIndex("id")));
                // The group id is taken from the argument, not read from the row.
                image.setGroupId(bucketId);
                image.setPath(c.getString(c.getColumnIndex("path")));
                images.add(image);
            }
        }
        return images;
    }

    /**
     * The pages of the package with their placed stickers.
     */
    public List<StickerBox> getBoxes(int bucketId) {
        List<StickerBox> boxes = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return boxes;
            // Pages come in id order; their stickers are read afterwards, with one query per page.
            try (Cursor c = db.query("bucket_box", null, "bucket_id = ?", new String[]{String.valueOf(bucketId)}, null, null, "id")) {
                while (c.moveToNext()) {
                    StickerBox box = new StickerBox();
                    box.setId(c.getLong(c.getColumnIndex("id")));
                    box.setBucketId(bucketId);
                    box.setRowCount(c.getInt(c.getColumnIndex("row_count")));
                    box.setColumnCount(c.getInt(c.getColumnIndex("column_count")));
                    boxes.add(box);
                }
            }
            for (StickerBox box : boxes) {
                // No order is requested, so stickers come in whatever order SQLite returns them.
                try (Cursor c = db.query("box_images", null, "box_id = ?", new String[]{String.valueOf(box.getId())}, null, null, null)) {
                    while (c.moveToNext()) {
                        StickerCell cell = new StickerCell();
                        // The same file_path becomes both the picture's path and the cell's name,
                        // which matches saveBucket writing file_path from the cell's name.
                        String path = c.getString(c.getColumnIndex("file_path"));
                        StickerImage image = new StickerImage();
                        image.setId(c.getLong(c.getColumnIndex("image_id")));
                        image.setGroupId(bucketId);
                        image.setPath(path);
                        cell.setName(path);
                        cell.setImage(image);
                        cell.setXCount(c.getInt(c.getColumnIndex("x_count")));
                        cell.setYCount(c.getInt(c.getColumnIndex("y_count")));
                        cell.setStartX(c.getInt(c.getColumnIndex("x_position")));
                        cell.setStartY(c.getInt(c.getColumnIndex("y_position")));
                        box.getCells().add(cell);
                    }
                }
            }
        } catch (Exception e) {
            // One failure ends all reading, so the list may hold pages that lack some of their
            // stickers.
            Logger.error(TAG, e.getMessage());
        }
        return boxes;
    }

    public void insertBucket(StickerBucket bucket) {
        try {
            // Only the bucket row is written; pictures and pages need saveBucket. The result of
            // the insert is not checked.
            DatabaseManager.getWritableDatabase(context).insert("bucket", null, toContentValues(bucket));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateBucket(StickerBucket bucket) {
        // Every bucket column is rewritten, but pictures and pages are left as they are.
        update(bucket.getId(), toContentValues(bucket));
    }

    /**
     * Stores the package with its pictures and pages, replacing those stored before.
     */
    public void saveBucket(StickerBucket bucket) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            // All the deletes and inserts below share one transaction, so a throw anywhere leaves
            // the package as it was stored before.
            db.beginTransaction();
            try {
                // Deleting first clears the old pictures, pages and placed stickers, so saving the
                // same package twice doesn't duplicate them.
                deleteBucket(db, bucket.getId());
                db.insert("bucket", null, toContentValues(bucket));
                for (StickerImage image : bucket.getImages()) {
                    ContentValues values = new ContentValues();
                    values.put("bucket_id", bucket.getId());
                    values.put("path", image.getPath());
                    // Each picture takes the row id SQLite assigns, overwriting any id it carried.
                    image.setId(db.insert("bucket_images", null, values));
                }
                for (StickerBox box : bucket.getBoxes()) {
                    ContentValues values = new ContentValues();
                    values.put("bucket_id", bucket.getId());
                    values.put("row_count", box.getRowCount());
                    values.put("column_count", box.getColumnCount());
                    // The page's new row id is set before its stickers are written, because each
                    // sticker stores it as box_id.
                    box.setId(db.insert("bucket_box", null, values));
                    for (StickerCell cell : box.getCells()) {
                        ContentValues cellValues = new ContentValues();
                        cellValues.put("box_id", box.getId());
                        // A cell with no image is stored with image_id 0.
                        cellValues.put("image_id", cell.getImage() != null ? cell.getImage().getId() : 0);
                        cellValues.put("x_count", cell.getXCount());
                        cellValues.put("y_count", cell.getYCount());
                        cellValues.put("x_position", cell.getStartX());
                        cellValues.put("y_position", cell.getStartY());
                        cellValues.put("file_path", cell.getName());
                        db.insert("box_images", null, cellValues);
                    }
                }
                // This line runs only when nothing threw. Calling endTransaction without it
                // discards every change made since beginTransaction.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void setFavorite(int id, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("key", favorite ? 1 : 0);
        // Only the key column changes, which readBucket reads as the favorite flag.
        update(id, values);
    }

    public void setEnabled(int id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("show", enabled ? 1 : 0);
        // show is the column readBucket maps to the visible flag.
        update(id, values);
    }

    /**
     * Sets the package's place in the order.
     */
    public void updateDate(int id, long date) {
        ContentValues values = new ContentValues();
        // The value lands in sort_id, the first sort key in queryBuckets, so a larger value moves
        // the package later in getBuckets.
        values.put("sort_id", date);
        update(id, values);
    }

    private void update(int id, ContentValues values) {
        try {
            // An id with no row updates nothing and raises no error.
            DatabaseManager.getWritableDatabase(context).update("bucket", values, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteBucket(long id) {
        try {
            // Unlike in saveBucket, these four deletes run here as separate statements with no
            // shared transaction.
            deleteBucket(DatabaseManager.getWritableDatabase(context), id);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    private void deleteBucket(SQLiteDatabase db, long id) {
        String[] args = {String.valueOf(id)};
        // Placed stickers are found through bucket_box, so they must be deleted before the pages.
        // Deleting bucket_box first would leave the subquery empty and the stickers in place.
        db.delete("box_images", "box_id IN (SELECT id FROM bucket_box WHERE bucket_id = ?)", args);
        db.delete("bucket_box", "bucket_id = ?", args);
        db.delete("bucket_images", "bucket_id = ?", args);
        db.delete("bucket", "id = ?", args);
    }
}
