package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.data.ChatEventSource;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.data.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.data.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.GifItem;
import com.zalrebex.zangi.core.media.GifMessageHandler;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.cache.FileBytesReader;
import com.zalrebex.zangi.core.utils.EventType;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.wrapper.MessageEventHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Chat side of the messaging core. It forwards events to the registered ChatEventHandler, sends
 * pending group changes from a background thread, and finishes file transfers through the download
 * and upload callbacks below.
 */
public class ChatMessageService extends ZangiServiceBase implements ChatEventSource, GifMessageHandler {

    private static final String TAG;
    ChatEventHandler listener;
    MessageEventListener callback;
    HashMap<String , byte[]> dataCache = new HashMap<String, byte[]>();
    /**
     * One minute, written as 60 * 1000 = 60000 milliseconds.
     */
    private int timeoutMs = 60 * 1000;
    private DataManager conversationManager;
    private TransferListener<ZangiMessage,String> pendingMessages;
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker = null;
    private boolean initialized = false;
    /**
     * Held for a whole GroupCheckThread pass, so two passes never walk the conversation list at
     * once.
     */
    private final Object lock = new Object();
    /**
     * Shared by DownloadCallback and UploadCallback, so bitmap decoding and thumbnail writing
     * never run in both at the same time.
     */
    private final Object downloadLock = new Object();

    /**
     * To and Chat both take the group's uid. From uses the identity email, or the username when
     * the email is null or empty.
     */
    private void sendGroupChangeMessage(Conversation conv, ZangiGroup group) {
        ZangiMessage cm = new ZangiMessage();
        cm.setTo(conv.getZangiGroup().getFiledUid());
        cm.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getIdentityEmail())) {
            cm.setFrom(getIdentityUsername());
        } else {
            cm.setFrom(getIdentityEmail());
        }
        cm.setMsgInfo(group.getFiledName());
        cm.setIncoming(false);
        cm.setGroup(true);
        cm.setMsgTypeByInt(12);
        long time = System.currentTimeMillis();
        cm.setTime(time);
        // The id is the literal "msgId" followed by the send time, so time 123456 gives
        // "msgId123456". Two messages built in the same millisecond share an id.
        cm.setMsgId("msgId" + String.valueOf(time));
        encryptMessage(cm, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(cm);

        // Local observers are updated only after the packet has been handed to sendMessagePacket.
        onMessageUpdated(cm);
        Logger.info("GROUP_SENDING ", "sendChangeGroup, msg ", cm.toString());
    }

    @Override
    public void notifyStatus(String uid) {
        if (listener != null) {
            listener.deleteConversation(uid);
        }
    }

    @Override
    public void notifyMessageUpdate(boolean success, ZangiMessage msg) {
        if (listener != null && msg != null) {
            listener.onMessageDelivered(success, msg);
        }
    }

    @Override
    public void sendToServer(GifItem gifItem, String p2p, Boolean resend, Boolean skipEncryption, ZangiMessage currentMessage) {
        MessagingService.INSTANCE.sendGif(gifItem, p2p, resend, skipEncryption, currentMessage);
    }

    @Override
    public void discardMessage(GifItem gifItem) {
        MessagingService.INSTANCE.downloadGif(gifItem);
    }

    /**
     * Replays each conversation's pending group states as outgoing requests. The whole pass is
     * skipped while signalling is unregistered or the network is down.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {

            if (!getSignallingService().isRegistered() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Logger.warn(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            Logger.info(TAG, "GroupCheckThread check start");
            synchronized (lock) {
                Logger.info(TAG, "GroupCheckThread locked state");
                // A null list means there is nothing to send.
                List<Conversation> conves = conversationManager.getConversationList();
                if (conves != null) {
                    for (Conversation conv : conves) {
                        // Kicked conversations are never replayed.
                        if (conv.isKicked()) {
                            continue;
                        }
                        // Every conversation that is not kicked must have a group, because
                        // getZangiGroup() is dereferenced without a check.
                        for (ZangiGroup.GroupState state : conv.getZangiGroup().getStateSet()) {
                            // wait() needs this thread's monitor, or it throws
                            // IllegalMonitorStateException. The 200 ms pause comes before every
                            // state, so three pending states cost at least 600 ms, all while lock
                            // is held.
                            synchronized (this) {
                                try {
                                    wait(200);
                                } catch (InterruptedException e) {
                                    Logger.error(TAG, e.getMessage());
                                }
                            }
                            switch (state) {
                                case INFO_NEEDED:
                                    Logger.info(TAG, "GroupCheckThread group INFO needed g_name=" + conv.getZangiGroup().getFiledName());
                                    sendGroupInfo(conv);
                                    break;
                                case GROUP_CREATED:
                                    Logger.info(TAG, "GroupCheckThread group CREATE needed g_name=" + conv.getZangiGroup().getFiledName());
                                    sendGroupCreateJson(conv);
                                    break;
                                case MEMBER_ADDED:
                                    Logger.info(TAG, "GroupCheckThread group JOIN needed g_name=" + conv.getZangiGroup().getFiledName());
                                    sendInviteMembers(conv.getZangiGroup());
                                    break;
                                case MEMBER_REMOVED:
                                    Logger.info(TAG, "GroupCheckThread group LEAVE needed g_name=" + conv.getZangiGroup().getFiledName());
                                    sendLeaveGroup2(conv);
                                    break;
                                case NAME_CHANGED:
                                    Logger.info(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + conv.getZangiGroup().getFiledName());
                                    sendChangeGroupName(conv);
                                    break;
                                case AVATAR_CHANGED:
                                    Logger.info(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conv.getZangiGroup().getFiledName());
                                    uploadGroupAvatar(conv, false);
                                    break;
                                // The same upload as AVATAR_CHANGED, but with the first-time flag
                                // set to true.
                                case AVATAR_CHANGED_FIRST_TIME:
                                    Logger.info(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conv.getZangiGroup().getFiledName());
                                    uploadGroupAvatar(conv, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static nested class with an explicit back-reference, so events reach onMessageEvent on the
     * given service. It can only be built inside this class.
     */
    static class EventForwarder implements MessageEventHandler {
        private final ChatMessageService outer;

        private EventForwarder(ChatMessageService outer) {
            this.outer = outer;
        }

        @Override
        public void onEvent(MessageEvent event) {
            outer.onMessageEvent(event);
        }
    }

    /**
     * The scan runs in two steps. The constructor connects, the file is scanned once the
     * connection is up, and the connection is closed when that scan completes.
     */
    class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private File file;

        public MediaScanHelper(Context context, File towhere) {
            file = towhere;
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    private interface SendCallback {
    }

    /**
     * Completes one incoming file: optional end-to-end decryption, then thumbnail, size and
     * duration, then the final status.
     */
    private class DownloadCallback implements DownloadProgressListener {
        ZangiMessage message;

        DownloadCallback(ZangiMessage message) {
            this.message = message;
        }

        @Override
        public void onProgress(int fileTransId, long progress) {
        }

        @Override
        public void onComplete(int fileTransId, String arrivedPath) {
            if (!message.isValidFile()) {
                Logger.error(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(-5);
                getStorageService().saveMessage(message);
                notifyChatUpdated(message);
            }
            byte[] end_to_end_byts = null;
            boolean decrypt_result = true;
            int fileDuration = 0;
            // Decryption applies only when end-to-end is enabled, storage permission is granted
            // and the chat is one-to-one. Group files are never decrypted here.
            if (AppConstants.END_TO_END_ENABLED && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()) {
                String identityNumber = PhoneUtils.normalizeNumber(message.getFrom());
                // The whole file is read into memory as a single byte array.
                end_to_end_byts = FileBytesReader.readBytes(message.getFilePath());
                TreeMap<MessageField, Object> value = new TreeMap<MessageField, Object>();
                value.put(MessageField.E_FILE, end_to_end_byts);
                message.setStatus(3);
                getStorageService().saveMessage(message);
                try {
                        // Any exception counts the same as a null result: the decryption failed.
                        value = CryptManager.INSTANCE.decrypt(message.getMsgId(),
                                identityNumber,
                            value,
                            message.getIsExistKey(),
                            message.isReset());
                } catch (Exception ex) {
                    Logger.error(TAG, ex.toString());
                    value = null;
                }
                if (value == null) {
                    decrypt_result = false;
                    CryptManager.INSTANCE.setReset(false, identityNumber);
                }

                boolean userKeyGenerated = CryptManager.INSTANCE.getResset(identityNumber);

                // Report a failed decryption back to the sender; stop here unless the keys were reset
                if (decrypt_result == false || userKeyGenerated == true) {
                    message.setCryptInfo(CryptType.BAD_FILE_DECRYPT);
                    getStorageService().saveMessage(message);
                    ZangiMessage cm = new ZangiMessage();
                    cm.setTo(identityNumber);
                    cm.setChat(identityNumber);
                    cm.setFrom(getIdentityUsername());
                    cm.setMsg(message.getMsgId());
                    cm.setIncoming(false);
                    cm.setGroup(false);
                    cm.setMsgType(ZangiMessage.MessageType.ENCRYPT_INFO.name());
                    long time = System.currentTimeMillis();
                    cm.setTime(time);
                    cm.setMsgInfo("BAD");
                    cm.setMsgId("msgId" + String.valueOf(time));
                    cm.setReset(userKeyGenerated);
                    Logger.error(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID = "+ cm.getMsgId() + " MESSAGE = " + cm.getMsg());
                    encryptMessage(cm, CryptType.DO_NOT_DECRYPT);
                    CryptManager.INSTANCE.setReset(false, identityNumber);
                    sendMessagePacket(cm);
                    if (userKeyGenerated == false) {return;}
                }
                byte[] allEnd_to_end_byts = (byte[]) value.get(MessageField.E_FILE);
                // The decrypted bytes overwrite the file at the message's current path.
                FileBytesReader.writeBytes(message.getFilePath(), allEnd_to_end_byts);
            }
            // The path switches to arrivedPath only after decryption, so every step below reads
            // the arrived file.
            message.setFilePath(arrivedPath);


            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    Bitmap destImage = null;
                    synchronized (downloadLock) {
                        destImage = MediaUtils.decodeBitmapWithExif(message.getFilePath(), MediaUtils.getThumbSize());
                        int orientation = MediaUtils.getOrientationCode(destImage);
                        // -1 from getOrientationCode leaves the stored aspect ratio untouched.
                        if (orientation != -1) {
                                message.setAspectRatio(orientation);
                        }

                        getStorageService().updateMessage(message);
                        // The image thumbnail is written to tempDir plus the message's file name.
                        MediaUtils.saveBitmap(CoreServiceImpl.tempDir + message.getFileName(), destImage);
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "IOException = " + e.toString());
                }
                message.setFileDuration(0);
                if (callback != null) {
                    callback.onRemoved(message.getMsgId());
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                // Any failure in thumbnail or scan work is logged and does not stop the duration
                // and status steps below.
                try {
                    String thumbPath = message.getThumbPath();
                    Bitmap curThumb = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    Bitmap dstBmp1 = MediaUtils.createThumbnail(curThumb, MediaUtils.getThumbSize(), MainApplication.Companion.getContext());
                    int orientation = MediaUtils.getOrientationCode(dstBmp1);
                    if (orientation != -1) {
                        message.setAspectRatio(orientation);
                    }
                    getStorageService().updateMessage(message);
                    MediaUtils.saveBitmap(thumbPath, dstBmp1);

                    // The gallery rescan and UPDATE_GALLERY post happen only on SDK 21 and above.
                    if (android.os.Build.VERSION.SDK_INT > 20) {
                        MediaScannerConnection.scanFile(MainApplication.Companion.getContext(), new String[]{CoreServiceImpl.callFilesDir}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Intent intent = new Intent();
                                    switch (message.getMsgType()) {
                                        case VIDEO:
                                            intent.putExtra("imageAndVideo", true);
                                            break;
                                        default:
                                            break;
                                    }
                                    NotificationCenter.post(EventType.UPDATE_GALLERY, intent);
                                }
                            }
                        );
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, ex.toString());
                }

                if (callback != null) {
                    callback.onRemoved(message.getMsgId());
                }
                // MediaPlayer.create returns null when it cannot open the file. The duration then
                // stays 0. Otherwise it is in milliseconds, and the player is released at once.
                MediaPlayer mediaPlayer = MediaPlayer.create(MainApplication.Companion.getContext(), Uri.parse(message.getFilePath()));
                fileDuration = 0;
                if (mediaPlayer != null) {
                    int videoDuration = mediaPlayer.getDuration();
                    fileDuration = videoDuration;
                    mediaPlayer.release();
                }
                message.setFileDuration(fileDuration);

                if (callback != null) {
                    callback.onRemoved(message.getMsgId());
                }

                if (listener != null) {
                    // In this method only the video branch reports onMessageReceived to the
                    // listener.
                    listener.onMessageReceived(message);
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
                fileDuration = 0;
                message.setFileDuration(fileDuration);
                // The size is taken from disk only when it is still unknown (0) and a path exists.
                if (message.getFileSize() == 0 && message.getFilePath() != null) {
                    File f = new File(message.getFilePath());
                    message.setFileSize(f.length());
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.VOICE) {
                if (message.getFileSize() == 0 && message.getFilePath() != null) {
                    File f = new File(message.getFilePath());
                    message.setFileSize(f.length());
                }
            }
            // Only file-bearing types change the conversation's stored size.
            switch (message.getMsgType()) {
                case VIDEO:
                case IMAGE:
                case VOICE:
                case FILE:
                    ConversationSize.recalculate(message, true);
                    break;
                default:
                    break;
            }
            // The final status is saved before observers are notified, so they read the stored
            // message.
            message.setStatus(3);
            getStorageService().saveMessage(message);
            notifyChatUpdated(message);
            File file = new File(message.getFilePath());
            new MediaScanHelper(MainApplication.Companion.getContext(), file);
            NotificationCenter.post(EventType.FILE_DOWNLOAD_COMPLETE, message);
        }

        @Override
        public void onTransferId(int fileTransId) {
            // The transfer id is stored and set on the message before anyone is notified.
            conversationManager.saveTransferId(message.getMsgId(), fileTransId);
            message.setFileTransferId(fileTransId);
            notifyChatUpdated(message);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onFailed(int fileTransId) {
            markFileLoadError(message);
        }

        @Override
        public void onCancelled() {
            message.setStatus(-5);
            getStorageService().saveMessage(message);
        }
    }

    /**
     * Completes one outgoing file. On success the stored message is re-sent as a packet that
     * points at the uploaded copy.
     */
    private class UploadCallback implements DownloadProgressListener {
        ZangiMessage message;

        UploadCallback(ZangiMessage message) {
            this.message = message;
        }

        @Override
        public void onProgress(int fileTransferId, long totalPercent) {
            // The long percentage is narrowed to int for the compression-state report.
            onCompressionState((int) totalPercent, TransferState.UPLOADING, message.getMsgId(), message.getMsgTypeOrdinal());
            Intent intent = new Intent();
            intent.putExtra("progress", totalPercent);
            intent.putExtra("msgId", message.getMsgId());
            NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_PROGRESS, intent);
        }

        @Override
        public void onTransferId(int fileTransferId) {
            conversationManager.saveTransferId(message.getMsgId(), fileTransferId);
            message.setFileTransferId(fileTransferId);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onComplete(int fileTransferId, String arrivedPath) {
            ZangiMessage.MessageType msgType = message.getMsgType();
            // Any local file stored under the message id's key is removed once the upload
            // finishes.
            File file = new File(MessagingService.INSTANCE.buildKey(message.getMsgId()));
            if (file.exists()) {
                file.delete();
            }

            switch (msgType) {
                // VIDEO has no break, so it falls through and shares IMAGE's temp-file cleanup.
                case VIDEO:
                case IMAGE:
                String filePath = message.getTmpFilePath();
                File file1 = new File(filePath);
                if (file1.exists()) {
                    file1.delete();
                }
                ConversationSize.recalculate(message, true);
                break;
                case VOICE:
                ConversationSize.recalculate(message, true);
                break;
                case FILE:
                ConversationSize.recalculate(message, true);
                break;
                // Thumbnail uploads end here once the full media is re-sent. No status change or
                // packet follows.
                case THUMB_IMAGE:
                case THUMB_VIDEO:
                resendAsFullMedia(message);
                return;
                case MSG_TYPE_AMAZON_LOG: {
                // A log upload only broadcasts "log_upload_intent_filter". It then goes on like
                // any other type.
                Intent intent = new Intent("log_upload_intent_filter");
                MainApplication.Companion.getContext().sendBroadcast(intent);
                break;
                }
                default:
                break;
            }

            // The message is reloaded from storage. If it is gone, nothing is sent and no
            // completion event is posted.
            ZangiMessage zangiMsg = ZangiEngine.getInstance().getMessageStorage().getMessageById(message.getMsgId());
            if (zangiMsg == null) {
            } else {
                try {
                    Bitmap destImage = null;
                    if (callback != null) {
                        callback.onRemoved(zangiMsg.getMsgId());
                    }
                    synchronized (downloadLock) {
                        // Ordinal 1 uses the still-picture decoder and 2 the video-frame path. Any
                        // other ordinal leaves destImage null, so no thumbnail is written.
                        if (zangiMsg.getMsgTypeOrdinal() == 1) {
                            destImage = MediaUtils.decodeBitmapWithExif(zangiMsg.getFilePath(), MediaUtils.getThumbSize());
                        } else if (zangiMsg.getMsgTypeOrdinal() == 2) {
                            destImage = MediaUtils.createThumbnail(ThumbnailUtils.createVideoThumbnail(zangiMsg.getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND), MediaUtils.getThumbSize(), MainApplication.Companion.getContext());
                        }
                        if (destImage != null) {
                            MediaUtils.saveBitmapToFile(zangiMsg.getThumbPath(), destImage, false);
                        }
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "IOException = " + e.toString());
                }
                // The remote path is sender plus "/" plus message id, so "u1" and "m7" give
                // "u1/m7".
                zangiMsg.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
                zangiMsg.setStatus(-1);
                getStorageService().saveMessage(zangiMsg);
                notifyChatUpdated(zangiMsg);
                // The status is saved and observers notified before the packet goes out.
                sendMessagePacket(zangiMsg);
                Intent intent = new Intent();
                intent.putExtra("msgId", message.getMsgId());
                NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_COMPLETED, intent);
            }
        }

        @Override
        public void onFailed(int fileTransferId) {
            markFileLoadError(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }

        /**
         * A cancel posts the same failure event as a failed upload.
         */
        @Override
        public void onCancelled() {
            markFileLoadError(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }
    }

    /**
     * The stage passed to onCompressionState. Uploads report UPLOADING.
     */
    public enum TransferState  {
        COMPRESSING,
    COMPRESSED,
    UPLOADING,
    DOWNLOADING,
    UPLOADED,
    DOWNLOADED,
    COMPRESS_FAILED,
    DOWNLOAD_FAILED,
    UPLOAD_FAILED
    }

    /**
     * Holder idiom. The instance is created when InstanceHolder is first used, and the JVM's class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ChatMessageService instance = new ChatMessageService();

    }
}
