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

/**
 * Sticker ids appear as String, int and long in different methods, so callers must pass whichever
 * type each method declares.
 */
public interface StickerManager extends ServiceCallback {

    List<StickerBox> getStickerBoxes(int cat);

    /**
     * File lookups need a Context, so they cannot be called without one.
     */
    File getStickerFile(String key, Context ctx);

    File getStickerFolder(String key, Context ctx);

    boolean isStickerPresent(String id);

    void saveRecentSticker(RecentStickersItem sticker, boolean state);

    int getStickerVersion(String id);

    boolean hasSticker(String id, String name);

    String getStickerPath(String path);

    void updateStickerTime(int id, long time);

    ArrayList<RecentStickersItem> getRecentStickers();

    void setStickerEnabled(int id, boolean enabled);

    boolean isStickerDownloaded(String stickerId);

    void deleteSticker(long id);

    void clearStickers();

    /**
     * The return type is nested in StickerServiceImpl, so this interface depends on that class at
     * compile time.
     */
    StickerServiceImpl.StickerFileInfo getStickerFileInfo(String url);

    /**
     * Takes an Activity rather than a Context and returns void, so progress reaches the caller
     * only through progressListener.
     */
    void downloadSticker(String url, String name, String hash, int category, Activity ctx, DownloadProgressListener progressListener);

    void addStickerFile(String name, String url, String text);

    String getStickerName(String id);

    String getStickerUrl(String id);

    String getStickerId(String id);

    /**
     * Returns the ServiceResult directly, not through a callback, so the caller waits for it.
     */
    ServiceResult<StickersServiceResultItem> fetchStickers(String path, String optional);

    ArrayList<StickerDownloadable> getDownloadableStickers();

    List<StickerBucket> getStickerBuckets();

    void setStickerFlag(int objectId, boolean flag);

    void saveBucket(StickerBucket item);

    void removeBucket(StickerBucket bucket);

    StickerBucket getBucket(int cat);
}
