package com.zalrebex.zangi.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.StickerManager;
import com.zalrebex.zangi.core.filetransfer.BaseTransfer;
import com.zalrebex.zangi.core.filetransfer.FileTransferItem;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.dataaccess.dao.StickerDao;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerCell;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadable;
import com.zalrebex.zangi.core.model.sticker.StickerImage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.atomcall.atom.R;

/**
 * getInstance returns the one instance built by the VHandler holder; the constructor wires the
 * DAO, the transfer manager and the JSON mapper that the rest of the class relies on.
 */
public class StickerServiceImpl extends ZangiServiceBase implements StickerManager {

    /**
     * When true, the next loadFeaturedStickers run skips the three-day throttle and then clears
     * the flag; it is public and static, so code outside this class can force a refresh.
     */
    public static boolean featuredLoadPending = false;
    /**
     * Logs are tagged with the interface name StickerManager, not with this class's name.
     */
    private static final String TAG = StickerManager.class.getSimpleName();

    /**
     * Payload posted on the event bus by startDownload's callbacks; progress stays -1 except in
     * progress events, and completed is true only on successful completion.
     */
    public class StickerDownloadEvent {
        public Boolean completed;
        public String bucketId;
        public long progress = -1;
    }

    private StickerDao stickerDao = null;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A single id is shared by every package download, so each notify call replaces the same
     * notification instead of stacking new ones.
     */
    private int notificationId = 19833900;
    /**
     * Package downloads in flight, each a ZipDownloadItem; every access in this class synchronizes
     * on the list itself, and startDownload admits at most one entry per bucket folder.
     */
    private final ArrayList<StickerDownloadable> downloadQueue = new ArrayList<>();
    /**
     * Last list built by getRecentStickers, reused when the stored map cannot be read; the 6 only
     * sizes the backing array and does not limit the list.
     */
    private ArrayList<RecentStickersItem> recentStickers = new ArrayList<>(6);
    /**
     * Serializes the background runs of loadFeaturedStickers, so a second run starts only after
     * the first has written its sync time and can be throttled by it.
     */
    private final Object featuredLock = new Object();

    public StickerServiceImpl() {
        stickerDao = new StickerDao(getContext());
        downloadingNames = new HashMap<>();
        // Transfers are keyed by the local zip path; fetchTransferInfo prepares the local target
        // file off the main thread and returns one FileTransferItem that pairs the remote key with
        // that file.
        transferManager = new BaseTransfer<ZipDownloadItem, String>() {

            @Override
            public String getMessageKey(ZipDownloadItem zipDownloadItem) {
                // Two items with the same local path share one key.
                return zipDownloadItem.getZipFilePath();
            }

            @Override
            public void fetchTransferInfo(final ZipDownloadItem t, boolean b, final TransferListener.Callback callback) {
                // File work runs on AsyncTask's shared pool, and both the storage-failure path and
                // the normal path post onFinished back to the main looper.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<FileTransferItem> list = new ArrayList<FileTransferItem>();
                        // When storage cannot be prepared, the callback receives an empty list
                        // instead of an item.
                        if (!MediaUtils.checkStorageAndCreateDirs()) {
                            Logger.error(TransferListener.TAG, "CAN NOT ACCESS STORAGE");
                            MainApplication.Companion.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFinished(list);
                                }
                            });
                            return;
                        }
                        FileTransferItem cfti;
                        cfti = new FileTransferItem();
                        File file = new File(t.getZipFilePath());
                        // Creates stickersDir/<bucketId> so the download has a folder to write
                        // into.
                        File outputUnzipFile = new File(CoreServiceImpl.stickersDir + t.getBucketId());
                        if (!outputUnzipFile.exists()) {
                            outputUnzipFile.mkdirs();
                        }
                        try {
                            // createNewFile returns false when the file already exists; opening a
                            // FileOutputStream on it then truncates it to zero bytes, so leftovers
                            // from an earlier attempt do not stay in front of the new data.
                            if (!file.createNewFile()) {
                                OutputStream outputStream = null;
                                try {
                                    outputStream = new BufferedOutputStream(new FileOutputStream(file));
                                } catch (Exception e) {
                                    Logger.error(TransferListener.TAG, e.toString());
                                } finally {
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            Logger.error(TransferListener.TAG, e.toString());
                        }
                        // Storing the File on the item lets startDownload's completion handler
                        // delete the archive when unzipping fails.
                        t.setDownloadingFile(file);
                        cfti.setBucket(t.getBucket());
                        cfti.setBucket(t.getBucket());
                        // The remote path is the "android/<folder>/<fileName>" key built by
                        // startDownload or DownloadTask.
                        cfti.setRemotePath(t.getKey());
                        cfti.setFile(t.getDownloadingFile());
                        cfti.setBucket(t.getBucket());
                        cfti.setRemotePath(t.getKey());
                        list.add(cfti);
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(list);
                            }
                        });
                    }
                });
            }
        };
        // Used to read and write the recent-sticker map; the field initializers written below
        // still run before this constructor body, so they do not overwrite these assignments.
        objectMapper = new ObjectMapper();
    }

    /**
     * Delivers callers' DownloadProgressListener callbacks on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards downloadingKeys, so the contains-then-add in downloadSticker and downloadStickerFile
     * is atomic.
     */
    private final Object queueLock = new Object();
    /**
     * Entries are the plain concatenation bucketId + itemId, e.g. "7" and "icon.png" give
     * "7icon.png"; removeDownloadingKey and isInDownloadQueue rebuild the same string.
     */
    private Set<Object> downloadingKeys = new HashSet<>();

    private BaseTransfer<ZipDownloadItem, String> transferManager;
    /**
     * Most recent non-failed featured-list body, replaced by fetchFeaturedStickers.
     */
    private StickersServiceResultItem stickersResult = new StickersServiceResultItem();
    private ObjectMapper objectMapper;
    /**
     * File names of single-sticker downloads between markDownloading and unmarkDownloading; only
     * key presence matters, values are always "".
     */
    private HashMap<String, String> downloadingNames;

    /**
     * Reads the recent map from a preferences file named by the preference-key prefix plus the
     * profile key, falling back to a device key when no profile exists, so each account keeps its
     * own list; returns null when nothing usable is stored.
     */
    private HashMap<String, RecentStickersItem> readRecentStickers() {
        Profile profile = ZangiEngine.getInstance().getProfileService().getMyProfile();
        String hashMapInPreferenceKey = AppConstants.hashMapFromPreferenceKey;
        String val = "";
        String key = profile != null ? profile.getKey() : PhoneUtils.getDeviceKey();
        SharedPreferences prefs = getContext().getSharedPreferences(hashMapInPreferenceKey + key, Context.MODE_PRIVATE);

        String unsortMapString = prefs.getString(AppConstants.hashMapInPreferenceKey, val);
        // A string of two characters or fewer, such as "{}" or the empty default, counts as no
        // data and yields null, as does unparsable JSON.
        if (unsortMapString.length() > 2) {
            TypeReference<HashMap<String, RecentStickersItem>> typeRef = new TypeReference<HashMap<String, RecentStickersItem>>() {};
            try {
                return objectMapper.readValue(unsortMapString, typeRef);
            } catch (IOException e) {
                Logger.error(TAG, "Cannot parse json:" + unsortMapString, e);
            }
        }
        return null;
    }

    /**
     * Holder idiom: VHandler is loaded on the first call, and class initialization builds the
     * instance exactly once even when several threads call at the same time.
     */
    public static StickerServiceImpl getInstance() {
        return VHandler.instance;
    }

    private static class VHandler {
        private static final StickerServiceImpl instance = new StickerServiceImpl();
    }

    /**
     * Each file under assets/boxes is parsed into one StickerBox whose cells get a StickerImage
     * with the cell name as path and the default bucket id as group; the default bucket is then
     * saved with these boxes and an empty image list. An IOException on any asset stops the whole
     * load, and nothing is saved.
     */
    private void loadBundledStickers() {
        Context context = MainApplication.Companion.getAppContext();
        AssetManager assetManager = context.getAssets();
        List<StickerImage> arrayList;
        List<String> cellList;
        List<StickerBox> arrayList1;
        StickerBox item;
        List<StickerCell> stickerCellList;
        StickerImage stickerImage;


        arrayList = new ArrayList<>();
        cellList = new ArrayList<>();
        arrayList1 = new ArrayList<>();
        try {
            String[] boxes = assetManager.list("boxes");
            List<String> list = Arrays.asList(boxes);
            for (int i = 0; i < list.size(); i++) {
                InputStream is = assetManager.open("boxes/" + list.get(i));
                // available() is taken as the asset's full size and the content is read with one
                // read call, then decoded with the platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer);
                // The file name doubles as the JSON key, so an asset named "box1" must contain
                // {"box1":[...]}.
                stickerCellList = parseStickerCells(json, list.get(i) + "");
                for (int j = 0; j < stickerCellList.size(); j++) {
                    stickerImage = new StickerImage();
                    stickerImage.setPath(stickerCellList.get(j).getName());
                    stickerImage.setGroupId(AppConstants.defaultStickerBucketId);
                    stickerCellList.get(j).setName(stickerCellList.get(j).getName());
                    stickerCellList.get(j).setImage(stickerImage);
                }
                item = new StickerBox();
                item.setCells(stickerCellList);
                arrayList1.add(item);
            }
            // start() inserts this bucket just before calling here; if it is still missing, the
            // parsed boxes are dropped.
            StickerBucket stickerBucket = getBucket(AppConstants.defaultStickerBucketId);
            if (stickerBucket != null) {
                stickerBucket.setDownloaded(true);
                stickerBucket.setFeatured(false);
                stickerBucket.setImages(arrayList);
                stickerBucket.setBoxes(arrayList1);
                saveBucket(stickerBucket);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Adds fileName to downloadingNames unless it is already present, which makes
     * isStickerDownloaded return true for it.
     */
    private void markDownloading(String fileName) {
        synchronized (downloadingNames) {
            synchronized (downloadingNames) {
                if (!isStickerDownloaded(fileName)) {
                    downloadingNames.put(fileName, "");
                }
            }
        }
    }


    /**
     * Removes fileName only when it is present.
     */
    private void unmarkDownloading(String fileName) {
        synchronized (downloadingNames) {
            if (isStickerDownloaded(fileName)) {
                downloadingNames.remove(fileName);
            }
        }
    }

    /**
     * The language comes from configuration, or from the device locale when set to "default";
     * featuredName, the uppercased country chosen by buildStickerCountries, is sent as the country
     * code, with null sent as "".
     */
    private void syncFeaturedStickers(String featuredName) {
        String lanCode = ZangiEngine.getInstance().getConfigurationService().getString(AppConstants.languageCodeAction, "default");
        lanCode = lanCode.equals("default") ? PhoneUtils.getLanguageCode(Locale.getDefault().getLanguage()) : lanCode;
        final ServiceResult<StickersServiceResultItem> result = fetchFeaturedStickers(lanCode, (featuredName == null) ? "" : featuredName);

        if (result != null && result.getBody() != null && result.getBody().getStickers() != null) {
            // The sync time is written only when a sticker list arrives, so a failed fetch leaves
            // the three-day throttle in loadFeaturedStickers open for the next attempt.
            ZangiEngine.getInstance().getStorageService().putString("LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO", String.valueOf(System.currentTimeMillis()));
            List<StickerListItem> featuredData = new ArrayList<>(result.getBody().getStickers());

            List<StickerBucket> checkFeaturedConfList = getStickerBuckets();

            // drop featured packages that are already installed
            if (checkFeaturedConfList != null && !checkFeaturedConfList.isEmpty()) {
                // A bucket counts as installed when it is not featured; buckets still marked
                // featured stay in the list so their names are refreshed below.
                for (StickerBucket bucket : checkFeaturedConfList) {
                    for (Iterator<StickerListItem> iterator = featuredData.iterator(); iterator.hasNext(); ) {
                        StickerListItem next = iterator.next();
                        if (next.getStickerPackageId() == bucket.getId() && !bucket.isFeatured()) {
                            iterator.remove();
                        }
                    }
                }
            }

            // The density folder is appended to the bucket id in every path below, e.g. bucket 12
            // with density folder D uses stickersDir + "12" + D.
            String density = MediaUtils.getDensityFolder(getContext());
            for (StickerListItem item : featuredData) {
                // Known buckets only get their name refreshed; unknown ones are inserted as
                // visible, featured and not downloaded.
                StickerBucket bucket = getBucket(item.getStickerPackageId());
                if (bucket != null) {
                    bucket.setName(item.getName());
                    updateBucket(bucket);
                } else {
                    bucket = new StickerBucket();
                    bucket.setName(item.getName());
                    bucket.setId(item.getStickerPackageId());
                    bucket.setDownloaded(false);
                    bucket.setFavorite(false);
                    bucket.setVisible(true);
                    bucket.setFeatured(true);
                    bucket.setFolderName(item.getStickerPackageId() + density + item.getStickerPackageId());
                    addBucket(bucket);
                }
                File avatarImg = new File(CoreServiceImpl.stickersDir + bucket.getId() + density + "/icon.png");
                // getAvatarPath builds the same id + density folder, so avatar.png lands next to
                // icon.png and preview.jpg.
                File imgSet = new File(getAvatarPath("" + bucket.getId()));
                File previewImg = new File(CoreServiceImpl.stickersDir + bucket.getId() + density + "/preview.jpg");
                // A file is fetched again when it is missing or BitmapFactory cannot decode it,
                // which covers truncated or corrupt images; the empty msgId, null listener and
                // updateMessage false mean no message is touched and no message broadcast is sent.
                if (!avatarImg.exists() || BitmapFactory.decodeFile(avatarImg.getAbsolutePath()) == null) {
                    downloadStickerFile(bucket.getId() + density, "icon.png", "", null, false);
                }
                if (!imgSet.exists() || BitmapFactory.decodeFile(imgSet.getAbsolutePath()) == null) {
                    downloadStickerFile(bucket.getId() + density, "avatar.png", "", null, false);
                }
                if (!previewImg.exists() || BitmapFactory.decodeFile(previewImg.getAbsolutePath()) == null) {
                    downloadStickerFile(bucket.getId() + density, "preview.jpg", "", null, false);
                }
            }

            // Sent after the loop, while the icon, avatar and preview downloads started above may
            // still be running on their own threads, so receivers can find some files not yet
            // present.
            Intent bucketUpdateIntent = new Intent(AppConstants.stickerFeaturedBucketCompleteAction);
            Context context = MainApplication.Companion.getAppContext();
            context.sendBroadcast(bucketUpdateIntent);
        } else {
            Logger.debug(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
        }
    }

    @Override
    public boolean isStickerDownloaded(String fileName) {
        if (downloadingNames.containsKey(fileName)) {
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<RecentStickersItem> getRecentStickers() {
        HashMap<String, RecentStickersItem> unsortMap = readRecentStickers();
        if (unsortMap != null) {
            HashMap<String, RecentStickersItem> sortedMap = sortRecentStickers(unsortMap);
            recentStickers = new ArrayList<>(sortedMap.values());
        }
        ArrayList<RecentStickersItem> recentStickersList = new ArrayList<>();
        if (recentStickers.size() > 30) {
            for (int i = 0; i < 30; i++) {
                recentStickersList.add(recentStickers.get(i));
            }
        } else {
            recentStickersList.addAll(recentStickers);
        }
        return recentStickersList;
    }

    @Override
    public List<StickerBucket> getStickerBuckets() {
        return stickerDao.getBuckets();
    }

    @Override
    public String getOtherAvatarPath(String bucketId) {
        return CoreServiceImpl.stickersDir + bucketId + MediaUtils.getDensityFolder(getContext()) + "/other/avatar.png";
    }

    @Override
    public boolean isInDownloadQueue(String bucketId, String itemId) {
        synchronized (queueLock) {
            return downloadingKeys.contains(bucketId + itemId);
        }
    }

    /**
     * Shows the mean progress of all queued package downloads; with items at 100, 50 and 0 the bar
     * shows 150 / 3 = 50, and an empty queue or a mean of exactly 100 switches the text to
     * "download complete" and removes the bar.
     */
    public void updateDownloadNotification() {
        synchronized (downloadQueue) {
            int queueSize = downloadQueue.size();
            if (queueSize > 0) {
                int totalProgress = 0;

                for (int i = 0; i < downloadQueue.size(); i++) {
                    totalProgress += downloadQueue.get(i).getProgress();
                }

                // Integer division truncates, e.g. 299 / 3 = 99 still shows a bar; the bar's
                // maximum of 100 treats stored progress as a percentage.
                int progress = totalProgress / queueSize;

                if (progress == 100) {
                    notificationBuilder.setContentText(getContext().getText(R.string.download_complete)).setProgress(0, 0, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                } else {
                    notificationBuilder.setProgress(100, progress, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            } else {
                notificationBuilder.setContentText(getContext().getText(R.string.download_complete)).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    @Override
    public String getOtherIconPath(String bucketId) {
        return CoreServiceImpl.stickersDir + bucketId + MediaUtils.getDensityFolder(getContext()) + "/other/icon.png";
    }

    /**
     * Pair of sticker id and file name produced by getStickerFileInfo.
     */
    public class StickerFileInfo {
        String id;
        String fileName;
        public StickerFileInfo(String id, String fileName) {
            this.id = id;
            this.fileName = fileName;
        }

        public String getId() {
            return id;
        }

        /**
         * With true, a name without a dot gets ".png" ("5_3" becomes "5_3.png") and a dotted name
         * is kept; with false, everything from the first dot is cut ("5_3.png" becomes "5_3",
         * "a.b.png" becomes "a").
         */
        public String getFileName(boolean isGetFileName) {
            if (isGetFileName) {
                if (fileName.contains(".")) {
                    return fileName;
                }
                else {
                    return fileName + ".png";
                }
            }
            else {
                if (fileName.contains(".")) {
                    String[] fileNames = fileName.split("\\.");
                    return fileNames[0];
                }
                else {
                    return fileName;
                }
            }
        }
    }

    /**
     * Expects an object holding an array under boxFileName whose entries all carry name, startX,
     * startY, xCount and yCount; null json yields an empty list, and on a JSON error the cells
     * parsed before the bad entry are returned.
     */
    public List<StickerCell> parseStickerCells(String json, String boxFileName) {
        List<StickerCell> stickerCellList = new ArrayList<>();

        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);

                JSONArray jsonBoxArray = obj.getJSONArray(boxFileName);
                for (int i = 0; i < jsonBoxArray.length(); i++) {
                    JSONObject jsonCell = jsonBoxArray.getJSONObject(i);

                    StickerCell stickerCell = new StickerCell();
                    stickerCell.setName(jsonCell.getString("name"));

                    int startX = jsonCell.getInt("startX");
                    int startY = jsonCell.getInt("startY");
                    int xCount = jsonCell.getInt("xCount");
                    int yCount = jsonCell.getInt("yCount");

                    stickerCell.setStartX(startX);
                    stickerCell.setStartY(startY);

                    stickerCell.setXCount(xCount);
                    stickerCell.setYCount(yCount);

                    stickerCellList.add(stickerCell);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stickerCellList;
    }

    @Override
    public void loadFeaturedStickers() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (featuredLock) {
                    // unless forced, sync at most once every three days
                    if (!featuredLoadPending) {
                        // -1 means no recorded sync; e.g. a sync two days ago is under the
                        // three-day window, so the run returns without any network call.
                        long lastSyncFStickers = ZangiEngine.getInstance().getStorageService().getLong("LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO", -1);
                        long afterTime = TimeUnit.DAYS.toMillis(3);
                        boolean isneedload = (lastSyncFStickers == -1 || (System.currentTimeMillis() - lastSyncFStickers) > afterTime);
                        Logger.debug(TAG, " _loadFeaturedStickers_ isneedload = " + isneedload);
                        if (!isneedload) {
                            return;
                        }
                    }


                    // Cleared before the network call, so a forced refresh applies to exactly one
                    // run.
                    featuredLoadPending = false;
                    // The country list comes first because buildStickerCountries picks from it the
                    // country name used for the featured query; any exception from building or
                    // syncing is logged and swallowed, and the lock is released.
                    ServiceResult<List<String>> result = ContactsApi.getInstance().getStickerCountries(false);
                    if (result != null && result.isOk()) {
                        try {
                            buildStickerCountries(result.getBody());
                        } catch (Exception e) {
                            Logger.error(TAG, "buildStickerCountries e = " + e.toString());
                        }
                    } else {
                        Logger.debug(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
                    }
                }
            }
        };
        new Thread(r).start();
    }

    @Override
    public StickerFileInfo getStickerFileInfo(String url) {
        String[] fileNames = url.split("/");
        String fileName = fileNames[fileNames.length - 1];

        if (!TextUtils.isEmpty(fileName)) {
            String numb = fileName.substring(0, 1);
            int isDefaultSticker = 0;
            try {
                isDefaultSticker = Integer.valueOf(numb);
            } catch (NumberFormatException e) {
            }

            if (isDefaultSticker > 0) {
                String[] allNames = fileName.split("_");
                String localspecialStickerId = allNames[0];
                return new StickerFileInfo(localspecialStickerId, fileName);
            }
        }


        return null;
    }

    @Override
    public String getAvatarPath(String bucketId) {
        return CoreServiceImpl.stickersDir + bucketId + MediaUtils.getDensityFolder(getContext()) + "/avatar.png";
    }

    @Override
    public boolean start() {
        if (getBucket(AppConstants.defaultStickerBucketId) == null) {
            StickerBucket bucket = new StickerBucket();
            bucket.setName("Defailt");
            bucket.setId(AppConstants.defaultStickerBucketId);
            bucket.setVisible(true);
            bucket.setDownloaded(true);
            addBucket(bucket);
            loadBundledStickers();
        }
        loadFeaturedStickers();
        return true;
    }

    @Override
    public StickerBucket getBucket(int stickerPackageId) {
        return stickerDao.getBucket(stickerPackageId);
    }

    @Override
    public boolean isBucketAvailable(String groupId) {
        String[] groupIds = groupId.split("_");
        StickerBucket stickerBucket = null;
        String stickerId = groupIds[0];
        if (stickerId != null) {
            stickerBucket = getBucket(Integer.valueOf(stickerId));
        }
        return stickerBucket != null && !stickerBucket.isFeatured();
    }

    @Override
    public int getDownloadId(String key) {
        if (key != null && !key.isEmpty()) {
            synchronized (downloadQueue) {
                for (StickerDownloadable downloading : downloadQueue) {
                    if (downloading!= null && key.equalsIgnoreCase(downloading.getKey())) {
                        return downloading.getId();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Uses the server's spelling of the configured country when a case-insensitive match exists
     * (the last match if several), otherwise "WORLD WIDE", and uppercases it before syncing; e.g.
     * config "armenia" with list ["Armenia", "Russia"] yields "ARMENIA". A null list stops without
     * any sync.
     */
    private void buildStickerCountries(List<String> countries) {
        if (countries == null) {
            return;
        }
        // An empty configured value matches no country, which leaves the worldwide default.
        String selectedCountry = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        String configLanganageName = "WORLD WIDE";
        for (String country: countries) {
            if (country.toLowerCase().equals(selectedCountry.toLowerCase())) {
                configLanganageName = country;
            }
        }

        Iterator<String> iCountry = countries.iterator();
        while(iCountry.hasNext()) {
            if (iCountry.next().toLowerCase().equals(configLanganageName.toLowerCase())) {
                break;
            }
        }

        syncFeaturedStickers(configLanganageName.toUpperCase());
    }

    @Override
    public void addBucket(StickerBucket stickerBucket) {
        stickerDao.insertBucket(stickerBucket);
    }

    public void updateBucket(StickerBucket stickerBucket) {
        stickerDao.updateBucket(stickerBucket);
    }

    @Override
    public void setBucketSeen(int bucketId, boolean seen) {
        StickerBucket bucket = getBucket(bucketId);
        if (bucket != null) {
            bucket.setSeen(seen);
            updateBucket(bucket);
        }
    }

    @Override
    public List<StickerBox> getStickerBoxes(int bucketId) {
        return stickerDao.getBoxes(bucketId);
    }

    @Override
    public ServiceResult<StickersServiceResultItem> fetchFeaturedStickers(String lang, String countryCode) {
        ServiceResult<StickersServiceResultItem> body = ContactsApi.getInstance().getFeaturedStickers(lang, countryCode, "android", false);
        if (body != null && body.getStatus() != ServiceResultEnum.FAILED) {
            synchronized (stickersResult) {
                stickersResult = body.getBody();
            }
        }
        return body;
    }

    @Override
    public void setBucketFavorite(int bucketId, boolean isFavorite) {
        stickerDao.setFavorite(bucketId, isFavorite);
    }

    @Override
    public String getBannerPath(String bucketId) {
        // Unlike the other paths, the density folder comes after "/baners": stickersDir + id +
        // "/baners" + density + "/baner.png".
        return CoreServiceImpl.stickersDir + bucketId + "/baners" + MediaUtils.getDensityFolder(getContext()) + "/baner.png";
    }

    @Override
    public void downloadStickerBucket(String bucketId, String fileName, String msgId, int downloadId, Activity innerActivity, final DownloadProgressListener listenerProgress) {
        startDownload(bucketId, fileName, msgId, downloadId, innerActivity, listenerProgress);
    }

    /**
     * E.g. folder "12" and fileName "12.zip" give local path stickersDir + "12/12.zip", unzip
     * target stickersDir + "12/" and remote key "android/12/12.zip".
     */
    private void startDownload(final String folder, final String fileName, String msgId, final int groupId, Activity innerActivity, final DownloadProgressListener listenerProgress) {
        // Fetched on each call and kept in the field that updateDownloadNotification and onFailed
        // use.
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String zipFilePath = CoreServiceImpl.stickersDir + folder + "/" + fileName;
        String outputUnzipFile = CoreServiceImpl.stickersDir + folder + "/";
        final ZipDownloadItem item = new ZipDownloadItem();
        item.setBucket("zangistickersnew");
        item.setKey("android/" + folder + "/" + fileName);
        item.setZipFilePath(zipFilePath);
        item.setOutputUnzipFile(outputUnzipFile);
        item.setGroupId(groupId);
        item.setFileName(fileName);
        item.setBucketId(folder);

        // skip if this bucket is already being downloaded
        synchronized (downloadQueue) {
            // Matching is by bucket folder only, so any second request for that folder is dropped
            // while the first is queued; the cast holds because this method is the only place in
            // the class that adds to the queue, and it adds ZipDownloadItems.
            for (StickerDownloadable downloading : downloadQueue) {
                if (((ZipDownloadItem)downloading).getBucketId().equals(folder)) {
                    return;
                }
            }
            downloadQueue.add(item);
        }

        // Event-bus posts happen on whichever thread delivers the callback, while the caller's
        // listener is always re-posted to the main thread through mainHandler.
        transferManager.download(item, new DownloadProgressListener() {
            @Override
            public void onStart(final int taskId) {
                // Storing the task id lets onProgress and getDownloadId find this item in the
                // queue.
                item.setId(taskId);
                if (listenerProgress != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listenerProgress.onStart(taskId);
                        }
                    });
                }
            }

            @Override
            public void onProgress(final int taskId, final long progress) {
                StickerDownloadEvent e = new StickerDownloadEvent();
                e.bucketId = folder;
                e.completed = false;
                e.progress = progress;
                NotificationCenter.EventBus.post(NotificationCenter.EventType.STICKER_DOWNLOAD_PROGRESS, e);
                if (listenerProgress != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listenerProgress.onProgress(taskId, progress);
                        }
                    });
                }

                // Progress is stored per task id so updateDownloadNotification can average it over
                // the queue.
                synchronized (downloadQueue) {
                    for (int i = 0; i < downloadQueue.size(); i++) {
                        StickerDownloadable downloading = downloadQueue.get(i);
                        if (downloading.getId() == taskId) {
                            downloading.setProgress((int) progress);
                        }
                    }
                }

                updateDownloadNotification();
            }

            @Override
            public void onComplete(final int taskId, final String f) {
                StickerDownloadEvent e = new StickerDownloadEvent();
                e.bucketId = folder;
                e.completed = true;
                NotificationCenter.EventBus.post(NotificationCenter.EventType.STICKER_DOWNLOAD_COMPLETE, e);
                if (listenerProgress != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listenerProgress.onComplete(taskId, f);
                        }
                    });
                }

                // The loop breaks right after remove, because continuing to iterate a list
                // modified during a for-each throws ConcurrentModificationException.
                synchronized (downloadQueue) {
                    for (StickerDownloadable downloading : downloadQueue) {
                        if (((ZipDownloadItem)downloading).getBucketId().equals(folder)) {
                            downloadQueue.remove(downloading);
                            // Only ".zip" files are unpacked; other files are just taken off the
                            // queue.
                            if (downloading.getFileName().toLowerCase().endsWith(".zip")) {
                                // On success the archive, at outputUnzipFile + fileName (the same
                                // path as zipFilePath), is parsed into the bucket and then
                                // deleted; on failure the downloaded file is deleted so a later
                                // attempt starts from nothing.
                                boolean unziped = MediaUtils.unzip(downloading.getZipFilePath(), downloading.getOutputUnzipFile());
                                if (unziped) {
                                    File result = new File(downloading.getOutputUnzipFile() + downloading.getFileName());
                                    if (result.exists()) {
                                        // loadStickerBucket runs while the downloadQueue lock is
                                        // held, so other queue users wait until parsing and saving
                                        // finish.
                                        loadStickerBucket(downloading.getGroupId(), downloading.getOutputUnzipFile());
                                        result.delete();
                                    }
                                } else {
                                    downloading.getDownloadingFile().delete();
                                }
                            }
                            break;
                        }
                    }
                }

                // Refreshed after removal, so an emptied queue shows the completed text.
                updateDownloadNotification();
            }

            @Override
            public void onFailed(final int taskId) {
                StickerDownloadEvent e = new StickerDownloadEvent();
                e.bucketId = folder;
                e.completed = false;
                NotificationCenter.EventBus.post(NotificationCenter.EventType.STICKER_DOWNLOAD_COMPLETE, e);

                if (listenerProgress != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listenerProgress.onFailed(taskId);
                        }
                    });
                }

                notificationBuilder.setContentText(getContext().getText(R.string.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());

                // Stays 0 if the item has already left the queue.
                int localGroupId = 0;

                synchronized (downloadQueue) {
                    for (StickerDownloadable downloading : downloadQueue) {
                        if (((ZipDownloadItem)downloading).getBucketId().equals(folder)) {
                            localGroupId = downloading.getGroupId();
                            downloadQueue.remove(downloading);
                            break;
                        }
                    }
                }

                // The failed broadcast carries the bucket id as an int extra, whereas
                // loadStickerBucket's ready broadcast puts it as a String, so receivers read the
                // two actions differently.
                Intent bucketIsFailedBroadcastReceiverIntent = new Intent(AppConstants.stickerBucketIsFailedAction);
                bucketIsFailedBroadcastReceiverIntent.putExtra(AppConstants.downloadedBucketIdKey, localGroupId);
                bucketIsFailedBroadcastReceiverIntent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                Context context = MainApplication.Companion.getAppContext();
                context.sendBroadcast(bucketIsFailedBroadcastReceiverIntent);
            }

            @Override
            public void onCanceled() {
                StickerDownloadEvent e = new StickerDownloadEvent();
                e.bucketId = folder;
                e.completed = false;
                NotificationCenter.EventBus.post(NotificationCenter.EventType.STICKER_DOWNLOAD_COMPLETE, e);

                if (listenerProgress != null) {
                    // Unlike onFailed, a cancellation leaves the notification text unchanged.
                    mainHandler.post(() -> listenerProgress.onCanceled());
                }

                int localGroupId = 0;
                synchronized (downloadQueue) {
                    for (StickerDownloadable downloading : downloadQueue) {
                        if (((ZipDownloadItem)downloading).getBucketId().equals(folder)) {
                            localGroupId = downloading.getGroupId();
                            downloadQueue.remove(downloading);
                            break;
                        }
                    }
                }

                Intent bucketIsFailedBroadcastReceiverIntent = new Intent(AppConstants.stickerBucketIsFailedAction);
                bucketIsFailedBroadcastReceiverIntent.putExtra(AppConstants.downloadedBucketIdKey, localGroupId);
                bucketIsFailedBroadcastReceiverIntent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                Context context = MainApplication.Companion.getAppContext();
                context.sendBroadcast(bucketIsFailedBroadcastReceiverIntent);
            }
        });

        // innerActivity must not be null; tapping the notification reopens its class, and
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task instead of stacking a
        // new one.
        Intent notificationIntent = new Intent(getContext(), innerActivity.getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT means each new download cancels the previous
        // PendingIntent and replaces it.
        PendingIntent intent = PendingIntent.getActivity(getContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The builder is recreated on every call after the transfer has been handed over;
        // callbacks read the field, so they update whichever builder is current.
        notificationBuilder = new NotificationCompat.Builder(getContext());

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(1668817);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setContentTitle(getContext().getText(R.string.downloading_sticker));
        notificationBuilder.setSmallIcon(R.drawable.sticker_download_icn_notification);

    }

    @Override
    public void setBucketEnabled(int bucketId, boolean enabled) {
        stickerDao.setEnabled(bucketId, enabled);
    }

    @Override
    public void deleteBucket(long bucketId) {
        stickerDao.deleteBucket(bucketId);
    }

    @Override
    public void saveBucket(StickerBucket bucket) {
        stickerDao.saveBucket(bucket);
    }

    @Override
    public void updateBucketDate(int bucketId, long date) {
        stickerDao.updateDate(bucketId, date);
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Lists the unzipped folder: ".png" files become bucket images, and the "boxes" subfolder
     * becomes one StickerBox per file; the bucket is then marked downloaded, not featured and up
     * to date, saved and announced by broadcast. synchronized(this) makes concurrent bucket loads
     * run one at a time.
     */
    public void loadStickerBucket(int groupId, String directoryPath) {
        synchronized (this) {
            List<StickerImage> arrayList = new ArrayList<>();
            List<StickerBox> arrayList1 = new ArrayList<>();
            // A bucket with groupId must already exist in the DAO, since its sort order is set
            // right away; syncFeaturedStickers inserts featured buckets before any download.
            StickerBucket stickerBucket = getBucket(groupId);
            // The negated current time makes a newer download smaller, so it comes first in an
            // ascending sort by this value.
            stickerBucket.setSortOrder(-System.currentTimeMillis());
            List<File> fileList = MediaUtils.listFilesByName(directoryPath);
            String name;
            File file;
            String text;
            StickerImage stickerImage;
            List<File> boxFileList;
            List<StickerCell> arrayList3;

            // A missing file list ends the load with nothing saved and no broadcast.
            if (fileList == null) {
                return;
            }
            for (int i = 0; i < fileList.size(); i++) {
                file = fileList.get(i);
                name = file.getName();
                if (name.toLowerCase().endsWith(".png")) {
                    stickerImage = new StickerImage();
                    stickerImage.setPath(file.getAbsolutePath());
                    arrayList.add(stickerImage);
                } else {
                    if (file.getName().equals("boxes")) {
                        boxFileList = MediaUtils.listFilesByName(file.getAbsolutePath());
                        // Files sort by path lexicographically, so the box index k follows that
                        // order, e.g. "1.txt", "10.txt", "2.txt".
                        Collections.sort(boxFileList);

                        for (int k = 0; k < boxFileList.size(); k++) {
                            File boxFile = boxFileList.get(k);
                            String boxName = boxFile.getName();
                            // Any non-".txt" entry ends the whole load: nothing is saved, no
                            // broadcast is sent and the boxes folder is kept.
                            if (!boxName.toLowerCase().endsWith(".txt")) {
                                return;
                            }
                            String json = MediaUtils.readFileToString(boxFile.getPath());
                            arrayList3 = parseStickerCells(json, boxFile.getName());
                            for (int j = 0; j < arrayList3.size(); j++) {
                                StickerImage stickerImage2 = new StickerImage();
                                // directoryPath ends with "/" as built by startDownload, so cell
                                // "3" in folder 12 becomes stickersDir + "12/3.png"; the image's
                                // group id is the box index k.
                                stickerImage2.setPath(directoryPath + arrayList3.get(j).getName() + ".png");
                                stickerImage2.setGroupId(k);
                                arrayList3.get(j).setName(directoryPath + arrayList3.get(j).getName() + ".png");
                                arrayList3.get(j).setImage(stickerImage2);
                            }
                            StickerBox stickerBox = new StickerBox();
                            stickerBox.setCells(arrayList3);
                            arrayList1.add(stickerBox);
                        }

                        // The box files are removed once parsed, since their data now lives in the
                        // DAO.
                        MediaUtils.deleteRecursive(file);
                    }
                    if (name.equals("name.txt")) {
                        // A read error here ends the load before the bucket is saved or announced.
                        try {
                            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            StringBuilder sb = new StringBuilder();
                            while ((text = reader.readLine()) != null) {
                                sb.append(text);
                            }
                            reader.close();
                            String generalName = sb.toString();
                        } catch (Exception e) {//Catch exception if any
                            Logger.error(TAG, e.getMessage());
                            return;
                        }
                    }
                }
            }

            stickerBucket.setDownloaded(true);
            stickerBucket.setFeatured(false);
            stickerBucket.setNeedsUpdate(false);
            stickerBucket.setImages(arrayList);
            stickerBucket.setBoxes(arrayList1);
            saveBucket(stickerBucket);

            Intent bucketIsReadyBroadcastReceiverIntent = new Intent(AppConstants.stickerBucketIsReadyAction);
            // Put as a String, unlike the int used in the failed broadcasts.
            bucketIsReadyBroadcastReceiverIntent.putExtra(AppConstants.downloadedBucketIdKey, String.valueOf(groupId));
            bucketIsReadyBroadcastReceiverIntent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
            Context context = MainApplication.Companion.getAppContext();
            context.sendBroadcast(bucketIsReadyBroadcastReceiverIntent);
        }

    }

    @Override
    public void downloadSticker(String bucketId, String itemId, final String msgId) {
        synchronized (queueLock) {
            if (downloadingKeys.contains(bucketId + itemId)) {
                Logger.info(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadingKeys.add(bucketId + itemId);
        }
        // An unknown msgId yields null, and the flag update is skipped.
        ZangiMessage zangiMessage = getStorageService().getMessageById(msgId);
        if (zangiMessage != null && !zangiMessage.isNeedToDownload()) {
            zangiMessage.setNeedToDownload(true);
            getStorageService().updateMessage(zangiMessage);
        }
        markDownloading(itemId);
        DownloadTask dw = new DownloadTask(bucketId, itemId, msgId);
        Thread t = new Thread(dw, "FileDownloadThread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public ArrayList<StickerDownloadable> getDownloadQueue() {
        return downloadQueue;
    }

    @Override
    public File getMissingDefaultStickerFile(String key, Context context) {
        File f = null;

        String[] fileNames = key.split("/");
        String fileName = fileNames[fileNames.length - 1];
        if (fileName != null) {
            String[] stickerNames = fileName.split("_");
            f = new File(CoreServiceImpl.stickersDir + "missdefaultstickers" + MediaUtils.getDensityFolder(context) + "/" + fileName);
        }
        return f;
    }

    /**
     * Adds the bucket folder used to match queue entries in startDownload's callbacks.
     */
    private class ZipDownloadItem extends StickerDownloadable {
        private String bucketId;

        public String getBucketId() {
            return bucketId;
        }

        public void setBucketId(String bucketId) {
            this.bucketId = bucketId;
        }
    }

    /**
     * Downloads one sticker file; the three-argument constructor (from downloadSticker) updates
     * the message with no listener, and the five-argument one (from downloadStickerFile) lets the
     * caller choose both.
     */
    private class DownloadTask implements Runnable {
        private String folder;
        private String fileName;
        private String msgId;
        private boolean updateMessage;
        private DownloadProgressListener listener;

        private DownloadTask(String folder, String fileName, String msgId) {
            this.folder = folder;
            this.fileName = fileName;
            this.msgId = msgId;
            this.updateMessage = true;
        }

        private DownloadTask(String folder, String fileName, String msgId, DownloadProgressListener listener, boolean updateMessage) {
            this.folder = folder;
            this.fileName = fileName;
            this.msgId = msgId;
            this.listener = listener;
            this.updateMessage = updateMessage;
        }

        @Override
        public void run() {
            // Returns before any file or queue work when storage cannot be prepared.
            if (!MediaUtils.checkStorageAndCreateDirs()) {
                Logger.error(TAG, "CAN NOT ACCESS STORAGE");
                return;
            }

            final File file = new File(CoreServiceImpl.stickersDir + folder + "/" + fileName);
            File outputUnzipFile = new File(CoreServiceImpl.stickersDir + folder);
            // Canonical paths resolve ".." segments and links, so a folder or file name such as
            // "../../x" that points outside stickersDir is rejected, and the key and name are
            // released so a later request is not blocked.
            if (!isInsideStickersDir(file) || !isInsideStickersDir(outputUnzipFile)) {
                Logger.error(TAG, "Sticker path is outside of stickers directory");
                removeDownloadingKey(folder + fileName);
                unmarkDownloading(this.fileName);
                return;
            }
            if (!outputUnzipFile.exists()) {
                outputUnzipFile.mkdirs();
            }
            try {
                // Creates an empty file when missing; fetchTransferInfo then truncates an existing
                // one before the transfer writes.
                file.createNewFile();

                String zipFilePath = CoreServiceImpl.stickersDir + folder + "/" + fileName;
                String outputUnzipFilePath = CoreServiceImpl.stickersDir + folder + "/";
                final ZipDownloadItem item = new ZipDownloadItem();
                item.setBucket("zangistickersnew");
                item.setKey("android/" + folder + "/" + fileName);
                item.setZipFilePath(zipFilePath);
                item.setOutputUnzipFile(outputUnzipFilePath);
                item.setFileName(fileName);
                item.setBucketId(folder);

                // This item gets no group id and is not added to downloadQueue, so it never
                // affects the package notification.
                transferManager.download(item, new DownloadProgressListener() {
                    @Override
                    public void onStart(int taskId) {
                        // The caller's listener is registered with the transfer manager by task id
                        // only once the id is known.
                        item.setId(taskId);
                        if (listener != null) {
                            registerListener(taskId, listener);
                        }
                    }

                    @Override
                    public void onProgress(int taskId, long bytesWritten) {

                    }

                    @Override
                    public void onComplete(int taskId, String f) {
                        // Releasing the key lets the same item be requested again later.
                        if (removeDownloadingKey(folder + fileName)) {
                            Logger.info(TAG, "Removed from download queue!!!!!");
                        }
                        if (updateMessage) {
                            ZangiMessage zangiMessage = getStorageService().getMessageById(msgId);
                            ZangiEngine.getInstance().getMessagingService().notifyMessageUpdate(true, zangiMessage);
                            Intent messageUpdateIntent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                            messageUpdateIntent.putExtra("download_complite", true);
                            messageUpdateIntent.putExtra("msg_id", msgId);
                            messageUpdateIntent.putExtra("file_path", file.getAbsolutePath());
                            messageUpdateIntent.putExtra("fileName", file.getName());
                            // bucket_id is the folder text up to its first "/", the whole folder
                            // when it has none.
                            messageUpdateIntent.putExtra("bucket_id", folder.split("/")[0]);
                            Context context = MainApplication.Companion.getAppContext();
                            context.sendBroadcast(messageUpdateIntent);
                        }


                    }

                    @Override
                    public void onFailed(int taskId) {
                        // Failure and cancellation both release the key, delete the partial file
                        // and flag the message for download again through removeFromQueue.
                        removeFromQueue(folder, fileName, msgId, file);
                    }

                    @Override
                    public void onCanceled() {
                        removeFromQueue(folder, fileName, msgId, file);

                    }
                });

                // The name is released once download() returns, not from the completion callbacks.
                unmarkDownloading(this.fileName);
            } catch (Exception ex) {
                if (removeDownloadingKey(folder + fileName)) {
                    Logger.info(TAG, "Removed from download queue!!!!!");
                }
                unmarkDownloading(this.fileName);
                ex.printStackTrace();
                file.delete();
                if (updateMessage) {
                    ZangiMessage zangiMessage = getStorageService().getMessageById(msgId);
                    if (zangiMessage != null) {
                        zangiMessage.setNeedToDownload(true);
                        getStorageService().updateMessage(zangiMessage);
                        ZangiEngine.getInstance().getMessagingService().notifyMessageUpdate(false, zangiMessage);
                        Intent messageUpdateIntent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                        messageUpdateIntent.putExtra("download_complite", false);
                        messageUpdateIntent.putExtra("msg_id", msgId);
                        Context context = MainApplication.Companion.getAppContext();
                        context.sendBroadcast(messageUpdateIntent);
                    }
                }
            }
        }
    }

    @Override
    public void downloadStickerFile(String bucketId, String itemId, final String msgId, final DownloadProgressListener downloadListener, boolean updateMessage) {
        synchronized (queueLock) {
            if (downloadingKeys.contains(bucketId + itemId)) {
                Logger.info(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadingKeys.add(bucketId + itemId);
        }
        ZangiMessage zangiMessage = getStorageService().getMessageById(msgId);
        if (zangiMessage != null && !zangiMessage.isNeedToDownload()) {
            zangiMessage.setNeedToDownload(true);
            getStorageService().updateMessage(zangiMessage);
        }
        markDownloading(itemId);
        DownloadTask dw = new DownloadTask(bucketId, itemId, msgId, downloadListener, updateMessage);
        Thread t = new Thread(dw, "FileDownloadThread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Compares canonical paths and appends the separator to the base, so a sibling such as
     * "stickers2" does not pass for "stickers"; the base itself is accepted, and an IOException
     * counts as outside.
     */
    private static boolean isInsideStickersDir(File file) {
        try {
            String base = new File(CoreServiceImpl.stickersDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** Removes the key from the download queue; returns whether it was queued. */
    private boolean removeDownloadingKey(String key) {
        // Set.remove returns false for an absent key, which callers use to act only on the first
        // release.
        synchronized (queueLock) {
            return downloadingKeys.remove(key);
        }
    }

    /**
     * Does nothing unless the key was still held, so a second failure or cancel callback for the
     * same item has no effect; otherwise it deletes the partial file and flags the message for
     * download again.
     */
    private void removeFromQueue(String folder, String fileName, String msgId, File file) {
        if (removeDownloadingKey(folder + fileName)) {
            Logger.info(TAG, "Removed from download queue!!!!!");
            if (file.getAbsoluteFile().exists()) {
                file.getAbsoluteFile().delete();
            }
            ZangiMessage zangiMessage = getStorageService().getMessageById(msgId);
            if (zangiMessage != null) {
                zangiMessage.setNeedToDownload(true);
                getStorageService().updateMessage(zangiMessage);
            }
        }
    }

    /**
     * Attaches a listener to a running transfer by its task id.
     */
    public void registerListener(int taskId, DownloadProgressListener listener) {
        transferManager.addListener(taskId, listener);
    }

    @Override
    public File getStickerFile(String key, Context context) {
        File f = null;
        String[] fileNames = key.split("/");
        String fileName = fileNames[fileNames.length - 1];
        if (fileName != null) {
            // The last segment must not be empty, or substring(0, 1) throws.
            String numb = fileName.substring(0, 1);
            int isDefaultSticker = 0;
            try {
                isDefaultSticker = Integer.valueOf(numb);
            } catch (NumberFormatException ex) {

            }
            if (isDefaultSticker >= 2) {
                String[] stickerNames = fileName.split("_");
                f = new File(CoreServiceImpl.stickersDir + stickerNames[0] + MediaUtils.getDensityFolder(context) + "/" + fileName);
            }
        }
        return f;
    }

    /**
     * Writes to the same per-profile preferences file that readRecentStickers reads; apply()
     * stores it asynchronously.
     */
    private void saveRecentStickers(HashMap<String, RecentStickersItem> map) {
        try {
            String json = objectMapper.writeValueAsString(map);
            Context context = getContext();
            Profile profile = ZangiEngine.getInstance().getProfileService().getMyProfile();
            String key = profile != null ? profile.getKey() : PhoneUtils.getDeviceKey();
            context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey + key, Context.MODE_PRIVATE)
                    .edit().putString(AppConstants.hashMapInPreferenceKey, json).apply();
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "Cannot save as json", e);
        }

    }

    /**
     * Sorts values by last use, newest first, then pairs each value with the first key, in
     * alphabetical order, whose value has the same toString; e.g. {a: t=5, b: t=9} yields the
     * order b, a. Matched entries are removed from the map passed in.
     */
    public LinkedHashMap sortRecentStickers(HashMap map) {
        ArrayList<String> mapKeys = new ArrayList<>(map.keySet());
        List<RecentStickersItem> mapValues = new ArrayList(map.values());
        Collections.sort(mapValues, new Comparator<RecentStickersItem>() {
            @Override
            public int compare(RecentStickersItem stickerObj1, RecentStickersItem stickerObj2) {
                if (stickerObj1.getLastUsedTime() > stickerObj2.getLastUsedTime()) {
                    return -1;
                } else if (stickerObj1.getLastUsedTime() < stickerObj2.getLastUsedTime()) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });
        // Sorted keys make pairing deterministic when two values print the same.
        Collections.sort(mapKeys);

        LinkedHashMap sortedMap = new LinkedHashMap();

        // rebuild the map in most-recently-used order
        for (Object val : mapValues) {
            for (Object key : mapKeys) {
                if (map.get(key).toString().equals(val.toString())) {
                    // Removing the matched key keeps it from being paired twice, and the break
                    // that follows avoids iterating mapKeys after it has been modified.
                    map.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put((String) key, (RecentStickersItem) val);
                    break;
                }
            }
        }
        return sortedMap;
    }

    @Override
    public void addRecentSticker(RecentStickersItem item, boolean isFeatured) {
        HashMap<String, RecentStickersItem> unsortMap = readRecentStickers();
        if (unsortMap == null) {
            unsortMap = new HashMap<>();
        }
        if (unsortMap.get(item.getFileName()) != null) {
            RecentStickersItem recentItem = unsortMap.get(item.getFileName());
            recentItem.setCount(recentItem.getCount() + 1);
            recentItem.setLastUsedTime(System.currentTimeMillis());
            unsortMap.put(recentItem.getFileName(), recentItem);
        } else {
            item.setCount(1);
            item.setLastUsedTime(System.currentTimeMillis());
            unsortMap.put(item.getFileName(), item);
        }

        saveRecentStickers(unsortMap);
        NotificationCenter.EventBus.post(NotificationCenter.EventType.ADD_NEW_RECENT_STICKER, null);
    }
}
