/*
 * Builds the list of file transfer items for a chat message's upload or download, doing the work
 * on the application executor and reporting back through the callback on the main handler.
 * Downloads pick a local folder and file name from the message type, create an empty target file
 * and hand back one item carrying the bucket, directory, remote path and id. Uploads find or
 * compress the local file, derive the same remote fields (group chats use the group's filed uid),
 * may send videos through MediaRequestManager first, then go through prepareTransfer, which can
 * encrypt, and finishTransfer, which saves the message and emits the item.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.media.FileTransferInfo;
import com.zalrebex.zangi.core.utils.media.MediaRequestManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Transfers keyed by message id, with ZangiMessage as the transferred object and String as its key
 * type.
 */
public class MessageFileTransfer extends BaseTransfer<ZangiMessage, String> {

    /**
     * Supplies the storage service used to look up conversations and save messages, and receives
     * compression-state and message-update notifications.
     */
    private ChatMessageService services;

    public MessageFileTransfer(ChatMessageService services) {
        setServices(services);

    }

    @Override
    public String getMessageKey(ZangiMessage message) {
        return message.getMsgId();
    }

    @Override
    public void fetchTransferInfo(final ZangiMessage message, final boolean isDownload, final TransferListener.Callback callback) {
        // Both directions run off the calling thread; callbacks are later posted back through the
        // main handler.
        MainApplication.Companion.getExecutor().submit(()-> {
            List<FileTransferItem> items = new ArrayList<>();
            Logger.info(TransferListener.TAG, "_fetchTransferInfo_ _isDownload = " + isDownload);
            if (isDownload) {
                download(message, callback);
            } else {
                upload(message, callback);
            }
        });
    }

    private ChatMessageService getServices() {
        return services;
    }

    private void setServices(ChatMessageService services) {
        this.services = services;
    }

    /**
     * Resolves the local file, computes the remote bucket, directory, key and rel for the message,
     * and then either starts asynchronous media processing or goes straight to prepareTransfer.
     */
    private void upload(final ZangiMessage message, final TransferListener.Callback callback) {
        Conversation conversation = getServices().getStorageService().getConversation(message.getChat());
        boolean isGroup;
        if (conversation != null) {
            isGroup = conversation.isGroup();
        } else {
            isGroup = false;
            Logger.info(TransferListener.TAG, "zangiConversation is null");
        }

        File file = null;
        String value;
        String key;
        String mask;
        // Ordinals 4, 6 and 28 upload the final file path, and 1, 2, 19 and 20 upload the
        // temporary path; any other ordinal leaves file null, which later yields a zero size.
        switch (message.getMsgTypeOrdinal()) {
            case 4:
            case 6:
            case 28:
                file = new File(message.getFilePath());
                break;
            case 1:
            case 2:
            case 19:
            case 20:
                file = new File(message.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        // The compressor receives msgId plus file name; only a true result
                        // refreshes file from the temp path, and on IOException file still points
                        // at the missing temp file.
                        String filePath = message.getMsgId() + message.getFileName();
                        // COMPRESSING is announced with progress 0 before the compression call so
                        // listeners can show that state while it runs.
                        getServices().onCompressionState(0, ChatMessageService.TransferState.COMPRESSING, message.getMsgId(), message.getMsgTypeOrdinal());
                        if (MediaUtils.compressAndSaveMessageImage(MainApplication.Companion.getMainContext(), message, filePath)) {
                            file = new File(message.getTmpFilePath());
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }

        // The log message type uses a fixed bucket name and the log prefix in its key instead of
        // the message's picture bucket.
        if (message.getMsgType().ordinal() == 28) {//for log sending we should save into different folder
            mask = "guardgofiletransfer";
            value = "guardgofiletransfer/" + PhoneUtils.formatNumber(message.getFrom());
        } else {
            value = message.getPictureBucket(false) + "/" + PhoneUtils.formatNumber(message.getFrom());
            mask = message.getPictureBucket(false);
        }

        // Example: formatted sender "123" and msgId "abc" give key "123/abc" and rel "abc"; in a
        // group with filed uid "g1", key becomes "g1/123/abc", rel "123/abc" and value the group
        // bucket plus "/g1".
        String rel;
        try {
            if (message.isThumbnailMessage()) {
                rel = message.getRel();
                key = PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getRel();
            } else {
                rel = message.getMsgId();
                if (message.getMsgType().ordinal() == 28) {
                    key = PhoneUtils.formatNumber(message.getFrom()) + "/Android_log_" + message.getMsgId();
                } else {
                    key = PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getMsgId();
                }
            }

            if (isGroup) {
                value = message.getPictureBucket(true) + "/" + conversation.getZangiGroup().getFiledUid();

                if (message.isThumbnailMessage()) {
                    key = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getRel();
                    rel = PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getRel();
                } else {
                    key = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getMsgId();
                    rel = PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getMsgId();
                }
                mask = message.getPictureBucket(true);
            }
        } catch (final Exception e) {
            // Any exception while building paths ends the upload here with onFailed, before any
            // file is prepared.
            Logger.error(TransferListener.TAG, "!!!!!Fail file upload");
            Logger.error(TransferListener.TAG, e.getMessage(), e);
            MainApplication.Companion.getMainHandler().post(callback::onFailed);
            return;
        }

        try {
            // Only ordinals 2 and 20 take the media-processing path; all others fall through to
            // prepareTransfer with the file chosen above.
            if (message.getMsgTypeOrdinal() == 2 || message.getMsgTypeOrdinal() == 20) {
                if (file != null && file.exists()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(MainApplication.Companion.getMainContext(), Uri.fromFile(file));
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    } finally {
                        // Release runs even when setDataSource throws; that exception then reaches
                        // the outer catch, which still continues with the unprocessed file.
                        retriever.release();
                    }
                }

                // Status -4 is saved and broadcast before processing starts, so the UI sees the
                // new state while media work is pending.
                message.setStatus(-4);
                getServices().getStorageService().updateMessage(message);
                getServices().onMessageUpdated(message);

                FileTransferInfo info = new FileTransferInfo();
                info.tmpFilePath = message.getTmpFilePath();
                info.filePath = message.getFilePath();
                info.message = message;
                // start is given the final file path as its target; its outcome is read from
                // info.currentState just below.
                MediaRequestManager.getInstance().start(info, message.getFilePath());
                // If processing is not already ready and the API level is at least 18, the job is
                // queued and this method returns; the listener then calls prepareTransfer, so it
                // is not also called here.
                if (info.currentState != info.readyState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    info.handle = MediaRequestManager.getInstance().prepare(info);
                    // Final copies are needed because value, mask, key, rel and file are
                    // reassigned above and cannot be captured by the anonymous listener otherwise.
                    final File finalFile = file;
                    final String finalValue = value;
                    final String finalMask = mask;
                    final String finalKey = key;
                    final String finalRel = rel;
                    info.setListener(new FileTransferInfo.Listener() {
                        @Override
                        public void onReady() {
                            prepareTransfer(message, finalFile, finalValue, finalMask, finalKey, finalRel, callback);
                        }

                        @Override
                        public void onResult(boolean failed) {
                            if (failed) {
                                MainApplication.Companion.getMainHandler().post(callback::onFailed);
                            } else {
                                // On success the output at info.filePath is uploaded instead of
                                // the originally chosen file.
                                File file = new File(info.filePath);
                                prepareTransfer(message, file, finalValue, finalMask, finalKey, finalRel, callback);
                            }
                        }
                    });
                    MediaRequestManager.getInstance().enqueue(info);
                    return;
                }
                // When processing is already ready or the API is older, the final file path is
                // uploaded.
                file = new File(message.getFilePath());
            }
            prepareTransfer(message, file, value, mask, key, rel, callback);
        } catch (final Exception ex) {
            prepareTransfer(message, file, value, mask, key, rel, callback);
        }
    }

    /**
     * File size is measured before encryption, so the reported size is that of the unencrypted
     * file; a null file counts as size 0.
     */
    private void prepareTransfer(ZangiMessage message, File file, String directory, String bucket, String remotePath, String msgId, TransferListener.Callback callback) {
        long fileSize;
        if (file != null) {
            fileSize = file.length();
        } else {
            fileSize = 0;
        }

        // Encryption applies only when it is enabled, storage permission is granted and the
        // message is not a group message; GIFs encrypt their thumbnail bytes as content.
        if (AppConstants.ENCRYPTION_ENABLED && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()) {
            byte[] byteData = message.getByteData();
            byte[] content;
            if (message.isGif()) {
                content = message.getGifThumb();
            } else {
                content = byteData;
            }

            MessagingService.INSTANCE.encryptMessage(message, file, message.getMsg(), message.getMsgInfo(), message.getFileRemotePath(), content, message1 -> {
                // If encryption left a file at the path built from the message id, that file is
                // uploaded; otherwise the original file is used.
                File file1 = new File(MessagingService.INSTANCE.buildKey(message.getMsgId()));
                if (file1.exists())
                    finishTransfer(file1, message, directory, bucket, remotePath, msgId, fileSize, callback);
                else
                    finishTransfer(file, message, directory, bucket, remotePath, msgId, fileSize, callback);
                // The Kotlin callback type expects Unit as its return value.
                return Unit.INSTANCE;
            });
        } else {
            finishTransfer(file, message, directory, bucket, remotePath, msgId, fileSize, callback);
        }
    }

    /**
     * Chooses where the downloaded file will live, creates it empty, and returns a single item
     * describing the remote object.
     */
    private void download(ZangiMessage message, TransferListener.Callback callback) {
        List<FileTransferItem> items = new ArrayList<>();
        Conversation conversation = getServices().getStorageService().getConversation(message.getChat());
        boolean isGroup = false;
        if (conversation != null) {
            isGroup = conversation.isGroup();
        }

        // Uses the same directory, bucket and key scheme as upload, with the id field set to rel
        // or msgId and group chats routed under the group's filed uid.
        String directory = message.getPictureBucket(false) + "/" + PhoneUtils.formatNumber(message.getFrom());
        String value = message.isThumbnailMessage() ? message.getRel() : message.getMsgId();
        String mask = message.getPictureBucket(false);
        String key = PhoneUtils.formatNumber(message.getFrom()) + "/" + (message.isThumbnailMessage() ? message.getRel() : message.getMsgId());
        if (isGroup) {
            directory = message.getPictureBucket(true) + "/" + conversation.getZangiGroup().getFiledUid();
            if (message.isThumbnailMessage()) {
                value = PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getRel();
                key = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getRel();
            } else {
                value = PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getMsgId();
                key = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.formatNumber(message.getFrom()) + "/" + message.getMsgId();
            }

            mask = message.getPictureBucket(true);
        }

        // The remote path is only logged here; the item's remote path comes from key.
        String keyName = message.getFileRemotePath();
        Logger.debug(TransferListener.TAG, "!!!!! start download key=" + keyName);
        String fileName = message.getMsgId();
        File file = null;

        try {
            String mainFolderPath = CoreServiceImpl.callFilesDir;
            // Example: msgId "abc" gives "abc.m4a" in the call files folder for VOICE, "abc.jpg"
            // in the auto-save folder for images and "abc.mp4" there for videos; other types keep
            // the bare id.
            switch (message.getMsgType()) {
                case VOICE:
                    fileName = fileName + ".m4a";
                    break;
                case FILE:
                    ObjectMapper mapperD = new ObjectMapper();
                    // The file's real name comes from the message info JSON; a null name reaches
                    // findFreeFileName as null, and the resulting exception ends in the catch
                    // below with onFailed.
                    ZangiFileInfo info = mapperD.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                    });
                    fileName = toBaseFileName(info.getFullFileName(), fileName);
                    fileName = findFreeFileName(fileName);
                    break;
                case IMAGE:
                case THUMB_IMAGE:
                    fileName = fileName + ".jpg";
                    mainFolderPath = MediaUtils.getAutoSaveFolder();
                    break;
                case VIDEO:
                case THUMB_VIDEO:
                    fileName = fileName + ".mp4";
                    mainFolderPath = MediaUtils.getAutoSaveFolder();
                    break;
                default:
                    break;
            }

            // Storage access is checked before any file is touched; failure reports onFailed and
            // stops.
            if (!MediaUtils.checkStorageAndCreateDirs()) {
                Logger.error(TransferListener.TAG, "CANT CREATE FILE NO PERMISSION");
                MainApplication.Companion.getMainHandler().post(callback::onFailed);
                return;
            }

            file = new File(mainFolderPath, fileName);
            // The stored path is a plain concatenation, so it matches the File only when
            // mainFolderPath ends with a separator.
            message.setFilePath(mainFolderPath + fileName);
            // Deleting an existing file makes the download start from an empty file rather than
            // appending to old data.
            if (file.exists()) {
                file.delete();
            }

            // If createNewFile returns false, opening a FileOutputStream creates or truncates the
            // file, and the stream is closed straight away.
            if (!file.createNewFile()) {
                OutputStream out = null;

                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                } catch (Exception ex) {
                    Logger.error(TransferListener.TAG, "ufferedOutputStream e = " + ex.getMessage());
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }

            FileTransferItem item = new FileTransferItem();
            item.setDirectory(directory);
            item.setBucket(mask);
            item.setRemotePath(key);
            item.setMsgId(value);
            item.setFile(file);
            item.setEncrypted(false);

            items.add(item);
            // Delivery is posted to the main handler so the callback runs on the main thread.
            MainApplication.Companion.getMainHandler().post(() -> {
                callback.onFinished(items);
            });
        } catch (final Exception e) {
            // On failure the callback is told first, then the partially created file is removed if
            // possible.
            MainApplication.Companion.getMainHandler().post(callback::onFailed);
            Logger.error(TransferListener.TAG, e.getMessage());
            Logger.error(TransferListener.TAG, "!!!!!Fail to download file down" + keyName);

            if (file != null && !file.delete()) {
                Logger.error(TransferListener.TAG, "!!!!!Fail file can not be deleted" + CoreServiceImpl.callFilesDir + fileName);
            }
        }
    }

    /**
     * Records the size, reports COMPRESSED, saves the message and emits one unencrypted item, or
     * fails if the chosen file has disappeared.
     */
    private void finishTransfer(
            File file,
            final ZangiMessage message,
            String directory,
            String bucket,
            String remotePath,
            String msgId,
            long fileSize,
            TransferListener.Callback callback
    ) {
        // A null file keeps the message's previous size.
        if (file != null) {
            message.setFileSize(fileSize);
        }

        // The state and storage updates happen even when the file is missing and onFailed follows.
        getServices().onCompressionState(0, ChatMessageService.TransferState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());
        getServices().getStorageService().updateMessage(message);
        // Only a non-null missing file fails; a null file still produces an item with no file.
        if (file != null && !file.exists()) {
            MainApplication.Companion.getMainHandler().post(callback::onFailed);
            return;
        }

        List<FileTransferItem> items = new ArrayList<>();

        FileTransferItem item = new FileTransferItem();
        item.setDirectory(directory);
        item.setBucket(bucket);
        item.setRemotePath(remotePath);
        item.setMsgId(msgId);
        item.setFile(file);
        item.setEncrypted(false);

        items.add(item);
        MainApplication.Companion.getMainHandler().post(() -> {
            callback.onFinished(items);
        });
    }

    /**
     * Strips directory parts, for example "../docs/a.pdf" becomes "a.pdf"; an empty name, "." or
     * ".." returns the fallback, and null returns null.
     */
    private static String toBaseFileName(String name, String fallback) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return fallback;
        }
        return base;
    }

    /**
     * Appends a counter before the last extension until the name is free, for example "a.pdf"
     * becomes "a (1).pdf", then "a (2).pdf"; a name without a dot gets "a (1)".
     */
    private String findFreeFileName(String fileName) {
        String suffix = "";
        String prefix = fileName;
        if (fileName.contains(
                ".")) {
            prefix = fileName.substring(0, fileName.lastIndexOf("."));
            suffix = fileName.substring(fileName.lastIndexOf("."));
        }

        int count = 0;
        // Only the call files folder is checked, by concatenating the folder string and the name
        // without adding a separator.
        while (new File(CoreServiceImpl.callFilesDir + fileName).exists()) {
            count++;
            fileName = prefix + " (" + count + ")" + suffix;
        }

        return fileName;
    }
}
