package com.zalrebex.zangi.core.services.impl;
import android.content.Intent;
import android.util.Pair;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.ConnectionListener;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.filetransfer.queue.TransferListener;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ZangiServiceBase implements MessagingService, ConnectionListener {

    public enum TransferState {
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

    private static final String TAG;
    TransferListener<ZangiMessage, String> pendingMessages;
    private DataManager conversationManager;
    ChatEventHandler listener;
    MessageEventListener callback;
    HashMap<String, byte[]> dataCache = new HashMap<>();
    HashMap<String, String> pendingChatIds = new HashMap<>();
    private ObjectMapper jsonMapper;
    private int timeoutMs = 60000;
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread messageResenderThread = null;
    private Thread fileResenderThread = null;
    private Thread worker = null;
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private AtomicBoolean messageResending = new AtomicBoolean(false);
    private boolean flag = false;
    private final Object lock = new Object();

    /**
     * Each call sends on its own new thread, so calls return at once and their sends may reach the
     * wrapper in any order. Any failure, including a missing conversation, is only logged.
     */
    private void sendMessageBytes(final ZangiMessage message) {
        new Thread(() -> {
            try {
                Long convId = message.getConvId();
                Conversation conversation = conversationManager.getConversationById(convId);
                // A message whose conversation no longer exists is deleted from chat storage, so
                // the resender stops picking it up.
                if (conversation == null) {
                    ZangiEngine.getInstance().getChatStorage().deleteMessage(message.getMsgId());
                    throw new Exception("NO SUCH CONVERSATION id=" + convId);
                }
                byte[] processedThumbnailData = null;
                if (conversation.isGroup()) {
                    message.setzGroup(conversation.getZangiGroup());
                    message.setSincProfileMaps(pendingChatIds);
                    message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                } else {
                    // The contact is looked up by full number first, then by plain number. If
                    // neither is found, the conversation's number is registered and used as is.
                    ZangiNumber number = conversation.getContactNumber() != null && conversation.getContactNumber().getFullNumber() != null ? conversationManager.getZangiNumber(conversation.getContactNumber().getFullNumber()) : null;
                    if (number == null && conversation.getContactNumber() != null && conversation.getContactNumber().getNumber() != null) {
                        number = conversationManager.getZangiNumber(conversation.getContactNumber().getNumber());
                    }
                    if (number == null) {
                        conversationManager.addZangiNumber(conversation.getContactNumber());
                        message.setNumber(conversation.getContactNumber());
                    } else {
                        message.setNumber(number);
                    }

                    message.setSincProfileMaps(pendingChatIds);
                    message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                }
                message.setTo(PhoneUtils.getNumberFromJid(conversation.getConversationJid()));
                message.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
                // An already encrypted thumbnail takes precedence. Otherwise, with thumbnails
                // enabled, a GIF sends its GIF thumbnail and other messages send their byte data.
                // With thumbnails off, a GIF carries its info in msgInfo instead.
                if (message.getEncryptThumbnailData() != null) {
                    byte[] encryptedThumbnailData = message.getEncryptThumbnailData();
                    processedThumbnailData = encryptedThumbnailData;
                } else if (AppConstants.THUMBNAIL_ENABLED) {
                    if (message.isGif()) {
                        byte[] gifThumb = message.getGifThumb();
                        processedThumbnailData = gifThumb;
                    } else {
                        byte[] byteData = message.getByteData();
                        processedThumbnailData = byteData;
                    }
                } else if (message.isGif()) {
                    String info = MediaUtils.getGifInfo(message);
                    message.setMsgInfo(info);
                }
                byte[] encodedMessage = message.toJson().getBytes(Charset.forName("UTF-8"));
                // Outgoing SMS goes through a separate wrapper call and never carries the
                // thumbnail bytes.
                if (message.isOutgoingSMS()) {
                    ZangiWrapper.sendOutSms(encodedMessage);
                    Logger.info(TAG, "isOutgoinSMS " + message.isOutgoingSMS());
                } else {
                    ZangiWrapper.sendMessage(encodedMessage, processedThumbnailData);
                    Logger.info(TAG, "MSG -> send" + message.getMsgId());
                }
            } catch (Exception ex) {
                Logger.error(TAG, "CANT SENT MESSAGE" + ex.getMessage() + "  " + ex.toString());
            }
        }, "sendMessageBytes Thread").start();
    }

    private void notifyTransferIdCreated(ZangiMessage message) {
        Logger.debug(TAG, "tarnsferIdCreated msgId = " + message.getMsgId() + "relId = " + message.getRel());
        Intent intent = new Intent();
        intent.putExtra("msgId", message.getMsgId());
        intent.putExtra("trId", message.getFileTransferId());
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CREATE_TRANSFER_ID, intent);
        if (listener != null) {
            listener.onTransferIdCreated(message.getChat(), message.getMsgId(), message.getRepId(), message.getFileTransferId());
        }
    }

    private void notifyChatUpdated(ZangiMessage message) {
        if (listener != null) {
            Logger.info(TAG, "presenter get message with id -> " + message.getMsgId());
            listener.updateMessage(message);
        }
        Logger.info(TAG, "aspect updateChat ");
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.c_jid", message.getChat());
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CONVERSATION_CHANGED, intent);
    }

    private void broadcastGroupRoom(String roomJid, String actionName) {
        Intent intent = new Intent(actionName);
        intent.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID", roomJid);
        intent.putExtra("com.atomcall.atom.c_jid", roomJid);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    private void sendLeaveGroup2(Conversation conversation) {
        ZangiGroupChatJson leaveGroupOb = new ZangiGroupChatJson();
        leaveGroupOb.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String jsonString = ZangiGroupChatJson.toJsonString(leaveGroupOb);
        Logger.debug("GROUP ", "sendLeaveGroup Json : ", jsonString, ", conversation: " + conversation);
        ZangiWrapper.sendLeaveFromGroup(jsonString);
    }

    private String getCurrentConversationJid() {
        if (listener == null) {
            return null;
        }
        Conversation chat = listener.getConversation();
        if (chat != null) {
            String cJid = chat.getConversationJid();
            return cJid;
        }
        return null;
    }

    public static ChatMessageService getInstance() {
        return InstanceHolder.instance;
    }

    private String getIdentityEmail() {
        return getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }

    private String getIdentityUsername() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Example: 1,700,000,000,123 ms becomes 1,700,000,000 s. The value is stored before it is
     * returned.
     */
    private LiveDuration createLiveDuration(String conversationJid) {
        Long value = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        LiveDuration liveDuration = new LiveDuration(value, conversationJid);
        getStorageService().saveLiveDuration(liveDuration);
        return liveDuration;
    }

    /**
     * Nothing is resent while a call is active. The online status is sent only if an earlier
     * attempt was deferred while disconnected.
     */
    private void notifyResenders() {
        if (AvSession.hasActiveCall()) {
            return;
        }
        boolean isDelivered = getStorageService().getBooleanSetting("DELIVERED_ONLINE_STATUS", false);
        if (isDelivered) {
            sendOnlineStatus();
        }
        // Each resender waits on its own Thread object, so notifying that object cuts the current
        // back-off wait short.
        if (null != worker) {
            synchronized (worker) {
                worker.notify();
            }
            Logger.info(TAG, "resend threads notified");
        }
        if (null != fileResenderThread) {
            synchronized (fileResenderThread) {
                fileResenderThread.notify();
            }
            Logger.info(TAG, "resend threads notified");
        }
        if (null != messageResenderThread) {
            synchronized (messageResenderThread) {
                messageResenderThread.notify();
            }
            Logger.info(TAG, "resend threads notified");
        } else {
            messageResending.set(false);
            startMessageResender();
        }
    }

    /**
     * After a 2 s delay at minimum priority, undelivered file messages with status -4 or -1 are
     * marked as load errors. Both end up marked; the -4 branch differs only in its log line.
     */
    private void startReworkMessageFiles() {
        Thread thread = new Thread("message files Rework Thread") {
            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, getName() + "InterruptedException " + e.toString());
                    }
                }

                List<ZangiMessage> undeliveredFiles = getStorageService().getUndeliveredFileMessages();
                Logger.debug(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());
                for (ZangiMessage msg : undeliveredFiles) {
                    if (msg.isFileMessage()) {
                        if (msg.getMsgStatus() == -4) {
                            markFileLoadError(msg);
                            Logger.debug(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                            continue;
                        }
                        if (msg.getMsgStatus() == -1) {
                            markFileLoadError(msg);
                        }
                    }
                }
            }
        };
        thread.start();
    }

    @Override
    public void resumeResenders() {
        if (AvSession.hasActiveCall()) {
            return;
        }
        // The status and notify work runs on the main executor, while the file resender is started
        // on the calling thread.
        MainApplication.Companion.getMainExecutor().execute(() -> notifyResenders());
        startFileResender();
    }

    private void enqueueFileTransfer(ZangiMessage message) {
        MessageFileTransfer.INSTANCE.enqueue(message);
    }

    /**
     * Status -3 is stored before dispatch, so storage already holds the new status when the
     * message is dispatched. A GIF always gets transfer id 1.
     */
    private void startDownloading(ZangiMessage message) {
        Logger.info(TAG, "Start downloading " + message.getMsgId());
        message.setStatus(-3);
        if (message.isGif()) {
            message.setFileTransferId(1);
        }
        getStorageService().updateMessage(message);
        dispatchMessage(message);
    }

    public void clearFileCache() {
        // After this, getCachedBytes returns null for every id.
        this.dataCache = null;
    }

    /**
     * Only one seen resender runs at a time. The flag named cancelled is true while it is active
     * and is cleared when the message is gone from the pending list or its seen is delivered.
     */
    public void startSeenResender(final String conversationId, final String fromId) {
        if (getStorageService().getSeenPendingMessages(conversationId).isEmpty()) {
            return;
        }
        if (cancelled.get()) {
            return;
        }
        cancelled.set(true);
        // Wait intervals in ms; the last one repeats until the seen is delivered
        final ArrayList<Integer> refreshTimesSeens = new ArrayList<>();
        refreshTimesSeens.add(1000);
        refreshTimesSeens.add(3000);
        refreshTimesSeens.add(5000);
        refreshTimesSeens.add(10000);
        worker = new Thread("Seen Resender Thread") {
            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                int position = 0;
                Logger.info(TAG, "!!!!!Seen resending " + String.valueOf(cancelled));
                // Back-off is 1 s, 3 s, 5 s, then 10 s repeating. At the last step in the
                // background it waits timeoutMs (60 s) instead. Example: 1 + 3 + 5 + 10 = 19 s
                // until the fourth wake-up in the foreground.
                while (cancelled.get() && running.get()) {
                    try {
                        // The wait is on this thread object, which notifyResenders notifies
                        // through the worker field.
                        synchronized (this) {
                            if (SystemServiceManager.INSTANCE.isAppInBackground() && position == 3) {
                                wait(timeoutMs);
                            } else {
                                wait(refreshTimesSeens.get(position));
                            }
                        }
                        if (cancelled.get() && position < 3) {
                            ++position;
                        }

                        // When disconnected, the loop keeps waiting at the current step rather
                        // than stopping.
                        if (!getSignallingService().isConnected()) {
                            Logger.info(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                            continue;
                        }
                        List<ZangiMessage> messages = getStorageService().getSeenPendingMessages(conversationId);
                        ZangiMessage msg = null;
                        // If several pending messages share the id, the last one in the list is
                        // used.
                        for (ZangiMessage message1 : messages) {
                            if (message1.getMsgId().equals(fromId)) {
                                msg = message1;
                            }
                        }
                        if (null == msg) {
                            cancelled.set(false);
                            continue;
                        }
                        if (msg.isSeenDelivered()) {
                            cancelled.set(false);
                            continue;
                        }

                        MessageSeen seenMessage = new MessageSeen();
                        seenMessage.setFrom(conversationId);
                        seenMessage.setMsgId(msg.getMsgId());
                        String json;
                        try {
                            json = jsonMapper.writeValueAsString((Object) seenMessage);
                        } catch (Exception e2) {
                            Logger.error(TAG, e2.getMessage(), e2);
                            return;
                        }
                        Logger.info(TAG, "!!!!!Seen resending time" + String.valueOf(refreshTimesSeens.get(position)));
                        Logger.info(TAG, "SEEN -> " + System.currentTimeMillis() + " msgId = " + msg.getMsgId());
                        ZangiWrapper.sendMessageSeen(json);
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage(), ex);
                    }
                }
            }
        };
        try {
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This does nothing when nothing is undelivered or a resender is already running.
     * messageResending is the single-instance guard.
     */
    public void startMessageResender() {
        List<ZangiMessage> undeliveredMessages = this.getStorageService().getUndeliveredMessages();
        Logger.info(TAG, "!!!!!Is resending check count " + undeliveredMessages.size());
        if (undeliveredMessages.isEmpty() || messageResending.get()) {
            return;
        }
        messageResending.set(true);
        // Wait intervals in ms; the last one repeats while messages stay undelivered
        final ArrayList<Integer> refreshTimes = new ArrayList<>();
        refreshTimes.add(1000);
        refreshTimes.add(3000);
        refreshTimes.add(5000);
        refreshTimes.add(10000);
        messageResenderThread = new Thread("Message Resender Thread") {
            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                Logger.info(TAG, "!!!!!Is resending " + String.valueOf(messageResending));
                int position = 0;
                // The loop also ends when running is cleared by stop(), but only after the current
                // wait finishes.
                while (messageResending.get() && running.get()) {
                    try {
                        Logger.info(TAG, "!!!!!resending time" + String.valueOf(refreshTimes.get(position)));
                        synchronized (this) {
                            if (SystemServiceManager.INSTANCE.isAppInBackground() && position == 3) {
                                wait(timeoutMs);
                            } else {
                                wait(refreshTimes.get(position));
                            }
                        }

                        // The position stops at 3, so the last interval repeats from then on.
                        if (messageResending.get() && position < 3) {
                            ++position;
                        }

                        if (!getSignallingService().isConnected()) {
                            Logger.info(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }
                        List<ZangiMessage> messages = getStorageService().getUndeliveredMessages();
                        // Sends are spaced 500 ms apart after file messages and 50 ms apart
                        // otherwise, so a long backlog is not fired in one burst.
                        for (ZangiMessage message : messages) {
                            if (message.isFileMessage()) {
                                synchronized (this) {
                                    this.wait(500);
                                }
                            } else {
                                synchronized (this) {
                                    this.wait(50);
                                }
                            }

                            // A message whose time is within 500 ms of now, on either side, is
                            // skipped so a message that was just sent is not sent twice.
                            if (getSignallingService().isConnected() && Math.abs(System.currentTimeMillis() - message.getTime().longValue()) > 500L) {
                                sendMessageBytes(message);
                            }
                        }
                        // The list was read before these sends, so one more pass runs after the
                        // last resend. The loop stops only once a fresh read comes back empty.
                        messageResending.set(!messages.isEmpty());
                        if (!messageResending.get()) {
                            Logger.info(TAG, "!!!!!resending no undelivered items");
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage(), ex);
                    }
                }
                // Clearing the field lets notifyResenders detect that no resender is alive and
                // start a new one.
                messageResenderThread = null;
            }
        };
        messageResenderThread.start();
    }

    /**
     * A new GroupCheckThread is created on every call while running.
     */
    public void startFileResender() {
        if (!running.get())
            return;
        Thread fileResender = new GroupCheckThread();
        fileResender.start();
    }

    @Override
    public void deleteSupperGroup(String room) {
        ZangiWrapper.sendDeleteSupperGroup(room);
    }

    @Override
    public boolean sendSeen(String conversationId, final String fromId) {
        if (!getSignallingService().isConnected()) {
            return false;
        }

        MessageSeen seenMessage = new MessageSeen();
        seenMessage.setFrom(conversationId);
        seenMessage.setMsgId(fromId);
        String json;
        try {
            json = jsonMapper.writeValueAsString((Object) seenMessage);
        } catch (Exception e2) {
            Logger.error(TAG, e2.getMessage(), e2);
            return false;
        }
        Logger.info(TAG, "!!!!!send message seen to=" + conversationId);
        Logger.info(TAG, "SEEN -> " + System.currentTimeMillis() + " msgId = " + fromId);

        int seenId = ZangiWrapper.sendMessageSeen(json);
        startSeenResender(conversationId, fromId);

        if (seenId > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void sendMessage(final ZangiMessage message) {
        PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> list, boolean granted) {
                if (granted) {
                    startDownloading(message);
                } else {
                    markFileLoadError(message);
                }
            }
        };
        // If the permission is missing, the message is marked as an error at once. The callback
        // may later start the download if the permission is granted.
        boolean isGranted = PermissionUtils.checkPermission(ZangiEngine.getInstance().getContext(), 1007, true, callback);
        if (isGranted) {
            startDownloading(message);
        } else {
            markFileLoadError(message);
        }
    }

    public byte[] getCachedBytes(String messageId) {
        byte[] result = null;
        if (dataCache != null) {
            result = dataCache.get(messageId);
        }
        return result;
    }

    @Override
    public void onMessageUpdated(ZangiMessage message) {
        if (message != null && listener != null) {
            listener.refreshMessage(message);
        }
        if (message != null) {
            Intent intent = new Intent();
            intent.putExtra("com.atomcall.atom.c_jid", message.getChat());
            intent.putExtra("com.atomcall.atom.c_update_position", true);
            MainApplication.Companion.getMainContext().sendBroadcast(intent);
            NotificationCenter.EventBus.post(NotificationCenter.EventType.CONVERSATION_CHANGED, intent);
        }
    }

    @Override
    public ChatEventHandler getPresenter() {
        return listener;
    }

    @Override
    public Conversation getCurrentConversation() {
        if (listener == null) {
            return null;
        } else {
            return listener.getConversation();
        }
    }

    @Override
    public void changeRoles(String jid) {
        ZangiWrapper.changeRoles(jid);
    }

    @Override
    public MessageEventListener getView() {
        return callback;
    }

    /**
     * When disconnected, DELIVERED_ONLINE_STATUS is set to true so notifyResenders sends the
     * status after reconnecting.
     */
    @Override
    public void sendOnlineStatus() {
        if (!getSignallingService().isConnected()) {
            getStorageService().putSetting("DELIVERED_ONLINE_STATUS", "" + true);
            return;
        }
        Runnable onlineTask = new Runnable() {
            @Override
            public void run() {
                String json = null;
                try {
                    // The stored setting wins. The configuration value, default true, is only the
                    // fallback.
                    OnlineStatus onlineStatus = new OnlineStatus(getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)));
                    json = jsonMapper.writeValueAsString((Object) onlineStatus);
                    getStorageService().putSetting("DELIVERED_ONLINE_STATUS", "" + false);
                } catch (Exception e2) {
                    Logger.error(TAG, e2.getMessage(), e2);
                }
                ZangiWrapper.sendUserStatus(json);
            }
        };
        MainApplication.Companion.getMainExecutor().execute(onlineTask);
    }

    @Override
    public boolean start() {
        running.set(true);
        NotificationCenter.EventBus.post(NotificationCenter.EventType.SEND_LOGIN_ACTION, null);
        pendingMessages.start();
        startMessageResender();
        startReworkMessageFiles();
        Logger.info(TAG, "Messaging Service started");
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (!running.get()) {
            return true;
        }

        Logger.info(TAG, "MessagingService stopping");
        running.set(false);

        return true;
    }

    private final Object downloadLock = new Object();

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation happen once across threads.
     */
    private static class InstanceHolder {
        private final static ChatMessageService instance = new ChatMessageService();
    }

}
