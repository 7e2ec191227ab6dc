/*
 * Contract for stickers: buckets and the boxes in them, recent stickers, featured sets, and
 * downloading buckets, single stickers and their files with a queue and progress listeners. Path
 * getters return avatar, icon and banner locations per bucket. Bucket state such as enabled, seen,
 * favorite and date is set per bucket id.
 */
package com.zalrebex.zangi.core.call;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadable;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerManager extends ZangiService {

    /**
     * Bucket ids come in three types here: int for this method, getBucket and the setters, long
     * for deleteBucket, and String for the path, queue and download methods, so callers convert
     * between them.
     */
    List<StickerBox> getStickerBoxes(int bucketId);

    File getStickerFile(String key, Context ctx);

    File getMissingDefaultStickerFile(String key, Context ctx);

    boolean isBucketAvailable(String groupId);

    void addRecentSticker(RecentStickersItem sticker, boolean isFeatured);

    int getDownloadId(String key);

    boolean isInDownloadQueue(String bucketId, String itemId);

    String getAvatarPath(String bucketId);

    void updateBucketDate(int id, long time);

    ArrayList<RecentStickersItem> getRecentStickers();

    void setBucketEnabled(int id, boolean enabled);

    boolean isStickerDownloaded(String stickerId);

    void deleteBucket(long id);

    void loadFeaturedStickers();

    StickerServiceImpl.StickerFileInfo getStickerFileInfo(String url);

    /**
     * Takes an Activity rather than a Context, plus a caller-supplied downloadId and a progress
     * listener.
     */
    void downloadStickerBucket(String bucketId, String fileName, String msgId, int downloadId, Activity ctx, DownloadProgressListener progressListener);

    void downloadSticker(String bucketId, String itemId, String msgId);

    /**
     * With updateMessage false the message msgId is not touched when the file arrives.
     */
    void downloadStickerFile(String bucketId, String itemId, String msgId, DownloadProgressListener downloadListener, boolean updateMessage);

    void setBucketSeen(int bucketId, boolean seen);

    String getOtherAvatarPath(String bucketId);

    String getOtherIconPath(String bucketId);

    String getBannerPath(String bucketId);

    /**
     * Returns a ServiceResult directly, while loadFeaturedStickers takes no arguments and returns
     * void.
     */
    ServiceResult<StickersServiceResultItem> fetchFeaturedStickers(String lang, String countryCode);

    ArrayList<StickerDownloadable> getDownloadQueue();

    List<StickerBucket> getStickerBuckets();

    void setBucketFavorite(int bucketId, boolean isFavorite);

    void saveBucket(StickerBucket item);

    void addBucket(StickerBucket bucket);

    StickerBucket getBucket(int bucketId);
}
