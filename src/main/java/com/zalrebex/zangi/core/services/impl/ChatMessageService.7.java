package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.listeners.ServiceEventListener;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NetworkStateHolder;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class ChatMessageService extends ZangiServiceBase implements MessagingService, ServiceEventListener {
    private final static String TAG = ChatMessageService.class.getCanonicalName();
    private DataManager conversationManager;

    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker = null;
    private boolean flag = false;
    ChatEventHandler listener;
    HashMap<String, byte[]> dataCache = new HashMap<>();
    private final Object downloadLock = new Object();
    private TransferListener<ZangiMessage, String> pendingMessages;
    private TransferListener<Conversation, Long> avatarQueue;
    private boolean initialized = false;

    MessageEventListener callback;

    @Override
    public Bitmap blurBitmap(Bitmap original, int degree) {
        // Blurs the bitmap in place and returns the same instance, not a copy.
        ZangiWrapper.blurBitmap(original, degree, 1, original.getWidth(), original.getHeight(), original.getRowBytes());
        Logger.debug(TAG, "ejrgkhegij");
        return original;
    }

    @Override
    public void encryptMessage(ZangiMessage msg, CryptType cryptType) {
        // Hands the message to MessageManager to be saved as outgoing with the given crypt type.
        MessageManager.INSTANCE.saveOutgoing(msg, cryptType);
    }

    @Override
    public void sendTypingState(final boolean typing, final String jid, final int applicationCode) {

        // Runs on the shared application executor, so the caller never blocks on the connection
        // check or the native send.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A stop is sent only after a start was actually sent, so repeated stop calls
                // don't produce traffic; initialized holds the last state really transmitted.
                if (!typing && !initialized) {
                    return;
                }
                // Typing states are dropped, not queued, while the signalling link is down;
                // initialized stays unchanged in that case.
                if (!getSignallingService().isConnected()) {
                    Logger.debug(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }

                Logger.debug(TAG, "Send typing to " + jid + typing);
                if (jid != null && getStorageService().getBoolean("SHOW_TYPING", true)) {
                    // Updated only when the packet goes out, so a skipped send (null jid or typing
                    // display switched off) leaves the previous state in place.
                    initialized = typing;
                    ZangiWrapper.sendTyping(new InstMessageRequestTyping(jid, applicationCode, NetworkStateHolder.INSTANCE.getUserNumber()).toJsonString(), typing);
                }
            }
        };
        MainApplication.Companion.getExecutor().execute(r);
    }

    public static ZangiMessage createFileMessage(String filePath, String text, String from, String email, boolean isGroup, String msgInfo) {
        ZangiMessage msg = new ZangiMessage();
        long time = System.currentTimeMillis();
        // The from argument is used as both recipient and chat.
        msg.setTo(from);
        msg.setChat(from);
        msg.setEmail(email);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(time);
        msg.setMsg(text);
        msg.setMsgInfo(msgInfo);
        // The id is "msgId" plus the creation millis, e.g. time 1234 gives "msgId1234"; it is only
        // as unique as the millisecond clock.
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(6);
        return msg;
    }

    public static ZangiMessage createInfoMessage(String filePath, String text, String from, boolean isGroup, String msgInfo) {
        ZangiMessage msg = new ZangiMessage();
        long time = System.currentTimeMillis();
        msg.setTo(from);
        msg.setChat(from);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(time);
        msg.setMsg(text);
        msg.setMsgInfo(msgInfo);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(28);
        return msg;
    }

    public static ZangiMessage createDescribedFileMessage(String from, String text, String filePath, String description, boolean isGroup) {
        ZangiMessage msg = new ZangiMessage();
        long time = System.currentTimeMillis();
        msg.setTo(from);
        msg.setChat(from);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(1);
        msg.setFileDescription(description);
        return msg;
    }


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

    // Lazily created singleton instance.
    private static class InstanceHolder {
        private final static ChatMessageService instance = new ChatMessageService();
    }

    private void sendAfterEncrypt(ZangiMessage msg, final SendCallback callback) {
        if (msg == null) return;
        byte[] mediaData = msg.getByteData();
        // For GIFs the thumbnail bytes, not the full data, are passed as the media to encrypt.
        if (msg.isGif()) {
            mediaData = msg.getGifThumb();
        }
        // Both no-encrypt markers skip encryption and send at once.
        if (msg.getCryptInfo() == CryptType.DO_NOT_ENCRYPT || msg.getCryptInfo() == CryptType.DO_NOT_DECRYPT) {
            sendMessageBytes(msg);
            startMessageResender();
        } else {
            // The send happens inside the completion lambda, so an encrypted message never goes
            // out before encryption finishes; the lambda returns Unit because it implements a
            // Kotlin function type.
            MessageManager.INSTANCE.encryptMessage(msg, null, msg.getMsg(), msg.getMsgInfo(), msg.getFileRemotePath(), mediaData, result -> {
                sendMessageBytes(msg);
                startMessageResender();
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public ZangiMessage createOutgoingMessage(String to, String text, String email, boolean isGroup, Map<String, Integer> flags, ZangiMessage replied, Boolean isOutgoingSMS) {
        ZangiMessage msg = new ZangiMessage();
        msg.setIsOutgoingSMS(isOutgoingSMS);
        msg.setTo(to);
        msg.setChat(to);
        msg.setEmail(email);
        msg.setFrom(getIdentityUsername());
        // to must not be null. A message addressed to one's own username is personal: saved but
        // never sent.
        msg.setPersonal(to.equals(getIdentityUsername()));
        msg.setMsg(text);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        if (flags != null) {
            ZangiMessageInfo msgInfo = new ZangiMessageInfo();
            msgInfo.setMsgId(msg.getMsgId());
            // Missing flags default to 1; without a flags map no message info is created at all.
            if (flags.containsKey("hasSmile")) {
                msgInfo.setHasSmile(flags.get("hasSmile").intValue());
            } else {
                msgInfo.setHasSmile(1);
            }
            if (flags.containsKey("hasLink")) {
                msgInfo.setHasLink(flags.get("hasLink").intValue());
            } else {
                msgInfo.setHasLink(1);
            }
            msgInfo.setWidth(-1);
            msgInfo.setlWidth(-1);
            // Message info is stored before the message itself is saved by encryptMessage.
            getStorageService().insertMessageInfo(msgInfo);
            msg.setZangiMessageInfo(msgInfo);
        }
        if (replied != null) {
            // The replied message is stored as a new copy, and the reply links to that copy's id.
            ZangiMessage savedMsg = copyForResend(replied);
            getStorageService().insertMessage(savedMsg);
            msg.setRepId(savedMsg.getMsgId());
            msg.setReplyMessage(savedMsg);
        }
        // Saved before the packet is sent, so the stored row exists when send results arrive.
        encryptMessage(msg, CryptType.NEED_TO_ENCRYPT);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }
        onMessageUpdated(msg);
        return msg;

    }

    @Override
    public ZangiMessage createQuotedMessage(String to, String text, boolean isGroup, ZangiMessage replied) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(to);
        msg.setChat(to);
        msg.setFrom(getIdentityUsername());
        msg.setPersonal(to.equals(getIdentityUsername()));
        // Quoted text is stored in msgInfo, not in the message body.
        msg.setMsgInfo(text);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(5);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        if (replied != null) {
            ZangiMessage savedMsg = copyForResend(replied);
            getStorageService().insertMessage(savedMsg);
            msg.setRepId(savedMsg.getRepId());
            msg.setReplyMessage(savedMsg);
        }
        encryptMessage(msg, CryptType.NEED_TO_ENCRYPT);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }
        onMessageUpdated(msg);
        return msg;
    }

    @Override
    public ZangiMessage createContactsMessage(String to, ZangiMessage con, List<ContactMessageInfo> list, String msgInfo, boolean isGroup, ZangiMessage repMsg) {
        return MessageManager.INSTANCE.createContactMessage(to, con, list, msgInfo, isGroup, repMsg);
    }

    @Override
    public void resendMessage(String msg, final boolean isGroup, final ZangiMessage msgRemove) {
        // Does nothing without a listener or an open conversation with a jid; the text goes to the
        // current conversation with msgRemove as the replied message.
        if (listener == null) return;
        final Conversation conversation = listener.getCurrentConversation();
        if (conversation == null || conversation.getConversationJid() == null) return;
        createQuotedMessage(conversation.getConversationJid(), msg, isGroup, msgRemove);
    }

    @Override
    public void sendFile(final ZangiMessage msg, ZangiMessage repMsg) {
        // Must come first: the remote path and the personal check below both read getFrom().
        msg.setFrom(getIdentityUsername());
        try {
            String path = msg.getFilePath();
            boolean isLive = msg.getMsgTypeOrdinal() == 4;
            final ZangiMessage finalDBMsh;
            if (isLive) {
                msg.setLiveDuration(this.createLiveDuration(msg.getMsgId()));
                MediaUtils.markLiveFile(msg.getMsgId() + msg.getFileName(), true);
            }

            // File.length() returns 0 for a missing path, so a missing file is not caught here.
            msg.setFileSize(new File(path).length());
            msg.setExtra(path);
            // Remote path is "<from>/<msgId>", e.g. from "u1" and id "msgId1234" give
            // "u1/msgId1234".
            msg.setFileRemotePath(msg.getFrom() + "/" + msg.getMsgId());
            msg.setPersonal(msg.getTo().equals(msg.getFrom()));

            if (repMsg != null) {
                ZangiMessage savedMsg = copyForResend(repMsg);
                getStorageService().insertMessage(savedMsg);
                msg.setRepId(savedMsg.getRepId());
                msg.setReplyMessage(savedMsg);
            }
            // A message already stored (a resend) is updated and keeps its original time; a new
            // one gets a fresh timestamp and is saved through encryptMessage.
            finalDBMsh = getStorageService().findMessage(msg.getMsgId(), true);
            if (finalDBMsh == null) {
                long ts = System.currentTimeMillis();
                msg.setTime(ts);
                encryptMessage(msg, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(msg);
            }

            onMessageUpdated(msg);
            // Messages to oneself are stored and shown but never uploaded.
            if (!msg.isPersonal()) {
                uploadMessage(msg);
                msg.setStatus(-2);
            }
        } catch (Exception e) {
            markFileLoadError(msg);
            Logger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    private boolean isFileTooLarge(Context context, ZangiMessage msg) {
        long msgSize = new File(msg.getFilePath()).length();
        long availMemory = MediaUtils.getAvailableStorage();
        return availMemory - msgSize > 10 * 1024 * 1024; // 10mb threashold
    }

    @Override
    public void onFileProgress(TransferState state, int percent, String msgId) {
        // Without a listener the event-bus post is skipped too; it is always posted as
        // MEDIA_FILE_COMPRESS, whatever the state.
        if (listener != null) {
            listener.onStatusChanged(state, percent, msgId);
            Intent intent = new Intent();
            intent.putExtra("progress", percent);
            intent.putExtra("msgId", msgId);
            NotificationCenter.EventBus.post(NotificationCenter.NotificationType.MEDIA_FILE_COMPRESS, intent);
        }
    }

    @Override
    public void onRegistrationEvent(RegistrationEventArgs reps) {
        if (listener != null) {
            listener.onRegistrationEvent(reps);
        }
    }

    @Override
    public void onFileDownloaded(String folder, Object customNotify) {
        // customNotify must be the ZangiMessage that started the download; anything else throws
        // ClassCastException.
        ZangiMessage msg = (ZangiMessage) customNotify;

        // If the stored row was set to -5 while downloading, only the downloaded GIF files are
        // removed and nothing else is updated.
        ZangiMessage dbMsg = getStorageService().getMessage(msg.getMsgId());
        if (dbMsg != null && dbMsg.getMsgStatus() == -5) {
            MessageManager.INSTANCE.deleteGifFiles(dbMsg.getExtra(), false);
            return;
        }

        msg.setFilePath(folder);


        try {
            // Thumbnail decode and save are serialized across concurrent downloads by
            // downloadLock.
            synchronized (downloadLock) {

                Bitmap bm = MediaUtils.decodeBitmapOfExifOrientation(msg.getThumbPath(), MediaUtils.getThumbSize());
                int orientation = MediaUtils.getOrientationCode(bm);
                // -1 means no orientation was found, so the stored aspect ratio is kept as it is.
                if (orientation != -1) {
                    msg.setAspectRatio(orientation);
                }
                getStorageService().updateAspectRatio(msg);
                MediaUtils.saveBitmap(CoreServiceImpl.tempDir + msg.getFileName(), bm);
            }
        } catch (IOException e) {
            // A thumbnail failure is only logged; the message is still finalized below.
            Logger.error(TAG, "IOException = " + e.toString());
        }
        msg.setFileDuration(0);
        if (callback != null) {
            callback.onRemoved(msg.getMsgId());
        }

        ConversationSize.recalculate(msg, true);
        // Only a valid file gets status 3 and a cleared transfer id; otherwise the row is stored
        // with -5.
        if (!msg.isValidFile()) {
            Logger.error(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
            msg.setStatus(-5);
        } else {
            msg.setStatus(3);
            msg.setFileTransferId(0);
        }
        // Persisted before observers are notified, so they read the final state.
        getStorageService().updateMessage(msg);


        notifyChatUpdated(msg);
    }


    @Override
    public void addFileTransferListener(ZangiMessage msg, DownloadProgressListener listener) {
        // Listeners are keyed by the file transfer id, so the message must already have one.
        pendingMessages.addListener(msg.getFileTransferId(), listener);
    }

    public void onCompressionState(int progress, TransferState state, String msgid, int err) {
        // Only the three compression states are forwarded; all others, and err, are ignored.
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                onFileProgress(state, progress, msgid);
                break;
        }
    }

    @Override
    public void kickMember(Conversation conversation, ChatMember member) {
        if (conversation == null) return;

        ZangiGroup group = conversation.getZangiGroup();
        // Removal and the kick packet need both member and group; the draft and broadcast are sent
        // in either case.
        if (member != null && group != null) {
            group.removeMember(member);
            conversationManager.updateGroup(group);
            if (listener != null) {
                listener.setConversationDraft(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
            }
            sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
            sendKickMember(conversation, member);
        } else {
            if (listener != null) {
                listener.setConversationDraft(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
            }
            sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
        }

    }

    @Override
    public void changeGroupName(Conversation conversation, String grname) {
        // A null conversation or a conversation without a group is a no-op.
        if (conversation != null) {
            ZangiGroup ugroup = conversation.getZangiGroup();
            if (ugroup != null) {
                ugroup.setFiledName(grname);
                Logger.debug(TAG, "Group CHANGE_ROOM grid=" + ugroup.getFiledUid());
                // The local group is saved and observers are told before the change is sent to the
                // other members.
                conversationManager.updateGroup(ugroup);
                NotificationCenter.EventBus.post(NotificationCenter.NotificationType.GROUP_CHANGED, conversation);
                sendGroupChangeMessage(conversation, ugroup);
            }
        }
    }

    @Override
    public void uploadGroupAvatar(Conversation conversation, boolean fromSetting) {
        // The conversation must hold a group; there is no null check here.
        ZangiGroup group = conversation.getZangiGroup();
        // The pending avatar state is saved before the upload starts, so it survives if the upload
        // never completes.
        group.addChangeGroupAvatarState();
        conversationManager.updateGroup(group);
        Logger.debug(TAG, "uploading group avatars");
        avatarQueue.upload(conversation, new DownloadProgressListener() {

            @Override
            public void onProgress(int id, long progress) {

            }

            @Override
            public void onSuccess(int id, String pathFileOrUrl) {
                Logger.debug("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + pathFileOrUrl);
                // Only results whose path ends in "avatar.png" or "avatar" are treated as the
                // finished upload.
                if (pathFileOrUrl.endsWith("avatar.png") || pathFileOrUrl.endsWith("avatar")) {
                    // From settings only the size is set; the pending state stays and no change is
                    // broadcast.
                    if (fromSetting) {
                        conversation.getZangiGroup().setAvatarSize(100);
                    } else {
                        Logger.debug(TAG, "uploading group avatars SUCCESSFUL grid=" + conversation.getZangiGroup().getFiledUid());
                        conversation.getZangiGroup().removeChangeGroupAvatarState();
                        conversationManager.saveGroup(conversation.getZangiGroup());
                        sendChangeGroupAvatar(conversation, conversation.getZangiGroup());
                    }
                }

            }

            // Failure and cancel leave the pending avatar state set.
            @Override
            public void onFailure(int id) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onCancel(int id) {

            }
        }, 0);

    }

    private void createGroupNotification(ZangiMessage msg, String gr_id, int type) {
        ZangiMessage gmsg = new ZangiMessage();
        gmsg.setTo(getIdentityUsername());
        gmsg.setChat(gr_id);
        gmsg.setFrom(msg.getFrom());
        gmsg.setEmail(msg.getEmail());
        gmsg.setMsgInfo(msg.getMsgInfo());
        gmsg.setIncoming(true);
        gmsg.setGroup(true);

        // The notification copies the source message time, so its id derives from that time, not
        // from now.
        long gtime = msg.getTime();
        gmsg.setMsgTypeByInt(type);
        gmsg.setTime(gtime);
        gmsg.setMsgId("msgId" + gmsg.getTime());

        Conversation conversation = prepareMessage(gmsg, CryptType.DO_NOT_DECRYPT);

        onMessageUpdated(gmsg);
        MsgNotification notification = new MsgNotification();
        notification.setGroup(true);
        if (conversation != null) {
            if (conversation.getZangiGroup() != null) {
                notification.setDisplayName(conversation.getZangiGroup().getFiledName());
            }
            notification.setJid(conversation.getConversationJid());
        } else {
            notification.setDisplayName("");
            notification.setJid("");
        }
        notification.setDisplayEmail(gmsg.getEmail());
        String bestName = PhoneUtils.getDisplayNumber(gmsg.getFrom());
        notification.setDisplayNumber(bestName);
        notification.setMessage(gmsg.getMsg());

        // Owners get no notification for group events.
        if (conversation.getMemberType(NetworkStateHolder.INSTANCE.getUserJid()) != MemberRole.OWNER) {
            callback.onNotification(notification, gmsg);
        }
    }

    private void updateGroupInfo(ZangiGroupChatJson json, Conversation conversation, Boolean notify) {
        if (conversation == null) return;
        if (conversation.getConversationJid() == null) return;

        String oldGr = conversation.getConversationGroupName();

        ZangiGroup group = new ZangiGroup(json);
        group.setSyncProfile(conversation.getConversationSyncProfile());
        group.removeFromStateSet(ZangiGroup.GroupState.INFO_NEEDED);
        group.setStateInt(conversation.getZangiGroup().getStateSet());
        group.setFiledId(conversation.getGroupId());

        MemberConfiguration mc = MemberConfigurationDao.INSTANCE.getConfiguration(conversation.getConversationJid());
        MemberConfiguration config = mc;

        // A missing configuration row is inserted first so the update below has a row to write to.
        if (mc == null) {
            config = new MemberConfiguration();
            MemberConfigurationDao.INSTANCE.insertConfiguration(config, conversation.getConversationJid());
        }

        config.setAdminState(AdminState.Companion.valueOf(json.getAllAdmins()));
        config.setAddMember(MemberConfigeState.Companion.valueOf(json.getMemberAddMember()));
        config.setEditName(MemberConfigeState.Companion.valueOf(json.getMemberEditName()));
        config.setEditPhoto(MemberConfigeState.Companion.valueOf(json.getMemberEditAvatar()));
        config.setConversationId(conversation.getConversationJid());
        group.setConfiguration(config);
        MemberConfigurationDao.INSTANCE.updateConfiguration(config);

        Logger.debug(TAG, "Group INFO RECEIVED needed gr_name=" + group.getFiledName());

        // No own entry in the received group means this user is not a member: an empty or null
        // name marks the group DELETED, otherwise LEAVED.
        if (group.getMe() == null) {
            if (group.getFiledName() == null || group.getFiledName().equals("")) {
                conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
            } else {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            conversationManager.updateGroup(conversation.getZangiGroup());
        } else {
            // The conversation keeps its old group object unless the store reports the update
            // succeeded.
            if (conversationManager.updateGroup(group)) {
                conversation.setZangiGroup(group);
                if (notify) {
                    NotificationCenter.EventBus.post(NotificationCenter.NotificationType.GROUP_CHANGED, conversation);
                    // The avatar notification fires only when there is no avatar and the name
                    // differs from the one held before this update.
                    if (!conversation.isGroupAvatarExist() && !conversation.getConversationGroupName().equals(oldGr)) {
                        notifyGroupAvatarChanged(conversation);
                    }
                }
            }
        }
    }

    private interface SendCallback {

    }
}
