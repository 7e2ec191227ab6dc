package com.zalrebex.zangi.core.services.impl;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import res.strings.Strings;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.MessageEventListener;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.filetransfer.listeners.TransferListener;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends and stores one-to-one and group chat messages, files and media, and group control
 * messages.
 */
public class ChatMessageService extends ZangiServiceBase implements MessagingService, MessageEventListener {
    private static final String TAG;
    ChatEventHandler listener;
    private DataManager conversationManager;
    HashMap<String, byte[]> dataCache = new HashMap<>();
    private AtomicBoolean running = new AtomicBoolean(false);
    private ObjectMapper jsonMapper;
    private Thread worker = null;
    private boolean paused = false;
    private final Object syncLock = new Object();
    private final Object sendLock = new Object();
    private TransferListener<ZangiMessage, String> fileTransferListener;

    private interface SendCallback {}

    /**
     * The holder creates the singleton on first access. JVM class initialization makes that
     * creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ChatMessageService instance = new ChatMessageService();
    }

    @Override
    public void requestOnlineStatus(String status) {
        if (status == null) return;
        if (!TextUtils.isEmpty(status) && !getSignallingService().isConnected()) {
            return;
        }
        // The status request is serialized and sent on the shared executor. Serialization errors
        // are logged and not rethrown to the caller.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty status gets past the connection check above and is dropped here. A
                // status containing "gid" is never requested.
                if (status.length() == 0 || status.contains("gid")) return;
                String identity = PhoneUtils.jidToNumber(getCurrentConversationJid());
                List<String> identities = new ArrayList<>();
                identities.add(identity);
                try {
                    ZangiWrapper.requestUserStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatus(status)));
                    Logger.info(TAG, "requestOnlineStatus -> " + status);
                } catch (Exception ex) {
                    Logger.error(TAG, ex.getMessage(), ex);
                }
            }
        };
        MainApplication.Companion.getExecutor().execute(task);
    }
    @Override
    public int sendMessagePacket(ZangiMessage zangiMessage) {
        if (zangiMessage.getTo() == null || zangiMessage.getTo().length()==0) {
            return -1;
        }
        Logger.info(TAG, "!!!!!Sending sendMessagePacket MSG ID" + zangiMessage.getMsgId());
        // Only one-to-one, non-file messages go through encryption, and only when end-to-end is
        // enabled and storage permission is held. Group and file messages always take the plain
        // path below.
        if (AppConstants.END_TO_END_ENCRYPTION_ENABLED && CryptManager.INSTANCE.isStoragePermission() && !zangiMessage.isGroup() && !zangiMessage.isFileMessage()) {
            sendAfterEncrypt(zangiMessage, null);
        } else {
            // When signalling is down nothing is sent now, but the resender is started either way.
            if (getSignallingService().isConnected()) {
                sendMessageBytes(zangiMessage);
            }
            startMessageResender();
        }
        return -1;
    }

    private void sendGroupCreateJson(Conversation zangiConversation) {
        String goroupJson = ZangiGroup.toJsonObjForCreateGroup(zangiConversation.getZangiGroup()).toJsonString();
        Logger.debug("GROUP ", "sendGroupCreateJson : ", goroupJson, ", zangiConversation: " + zangiConversation);
        ZangiWrapper.sendCreateGroup(goroupJson);
    }

    /**
     * The cached avatar is cleared before the notification so receivers reload it. Without an
     * avatar manager the notification is still posted.
     */
    private void notifyGroupAvatarChanged(Conversation groupConversation) {
        if (ZangiEngine.getInstance().getGroupAvatarManager() != null) {
            ZangiEngine.getInstance().getGroupAvatarManager().clearAvatarCache(groupConversation.getConversationJid());
        }
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID", groupConversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.atomcall.atom.c_jid", groupConversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.GROUP_AVATAR_CHANGED, intent);
    }

    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage message) {
        ZangiMessage inviteMessage = new ZangiMessage();
        inviteMessage.setTo(message.getChat());
        inviteMessage.setChat(message.getChat());
        inviteMessage.setFrom(message.getFrom());
        inviteMessage.setPersonal(false);
        // The text is the invite-result string resource formatted with the bonus from the system
        // message info.
        inviteMessage.setMsg(String.format(MainApplication.Companion.getContext().getResources().getString(Strings.invite_result_text), message.getSystemMessageInfo().getBonus()));
        inviteMessage.setIncoming(true);
        inviteMessage.setGroup(false);
        inviteMessage.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        inviteMessage.setTime(time);
        inviteMessage.setMsgId("msgId" + String.valueOf(time));
        // The message is built locally, so it is stored without decryption.
        prepareMessage(inviteMessage, CryptType.DO_NOT_DECRYPT);
        onMessageUpdated(inviteMessage);
        Logger.debug("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", inviteMessage.toString());
    }

    private void sendChangeGroupName(Conversation conv) {
        ZangiGroupChatJson model = new ZangiGroupChatJson();
        model.setRoomUid(conv.getZangiGroup().getFiledUid());
        model.setTitle(conv.getZangiGroup().getFiledName());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(model));
    }

    @Override
    public void generateAndStoreContactJoinMessage(String contact, String contactName) {
        ZangiMessage joinedGroupMessage = new ZangiMessage();
        joinedGroupMessage.setTo(contact);
        joinedGroupMessage.setChat(contact);
        joinedGroupMessage.setFrom(contact);
        joinedGroupMessage.setPersonal(false);
        joinedGroupMessage.setMsgInfo("");
        joinedGroupMessage.setMsg(contactName);
        joinedGroupMessage.setIncoming(true);
        joinedGroupMessage.setGroup(false);
        joinedGroupMessage.setMsgTypeByInt(26);
        long time = System.currentTimeMillis();
        joinedGroupMessage.setTime(time);
        joinedGroupMessage.setMsgId("msgId" + String.valueOf(time));
        // Unlike the invite result, this message only goes through notifyConversationChanged and
        // is not passed to prepareMessage here.
        notifyConversationChanged(joinedGroupMessage);
        Logger.debug("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", joinedGroupMessage.toString());
    }

    /**
     * Builds an outgoing file message of type 2. The sender is set later by the send methods.
     */
    public static ZangiMessage createFileMessage(String to, String fileName, String filePath, String fileDescr, boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setTo(to);
        zangiMessage.setChat(to);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);
        zangiMessage.setMsgId(msgId);
        zangiMessage.setMsgTypeByInt(2);
        zangiMessage.setFileDescription(fileDescr);
        return zangiMessage;
    }

    @Override
    public void sendFile2(ZangiMessage zangiMessage, ZangiMessage replay_message) {
        File file = new File(zangiMessage.getFilePath());
        // File.length() is 0 both for an empty file and for a missing one, so both cases show the
        // not-found toast.
        long size = file.length();
        if (size == 0) {
            // The toast is posted to the main handler because a Toast must be shown from the UI
            // thread.
            Handler uiHandler = MainApplication.Companion.getMainHandler();
            uiHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MainApplication.Companion.getContext(), Strings.file_not_found, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (isFileSizeAllowed(MainApplication.Companion.getContext(), zangiMessage)) {
            zangiMessage.setFrom(getIdentityUsername());
            try {
                String path = zangiMessage.getFilePath();
                zangiMessage.setFileSize(size);
                zangiMessage.setExtra(path);
                // The remote path is sender plus message id, e.g. from "u1" and id "msgId5" give
                // "u1/msgId5".
                zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
                // A message to one's own identity is personal. It is stored and shown but never
                // uploaded.
                zangiMessage.setPersonal(zangiMessage.getFrom().equals(zangiMessage.getTo()));
                if (replay_message != null) {
                    ZangiMessage replay_message_copy = copyForResend(replay_message);
                    getStorageService().storeReplyMessage(replay_message_copy);
                    zangiMessage.setRepId(replay_message_copy.getRepId());
                    zangiMessage.setReplyMessage(replay_message_copy);
                }
                // Messages of the type with ordinal 28 skip storing and the UI update, but are
                // still uploaded unless personal.
                if (zangiMessage.getMsgType().ordinal() != 28) {
                    // A message not yet stored gets a fresh time and is encrypted and stored. One
                    // already stored, as on a resend, is updated and keeps its time.
                    ZangiMessage inDB = getStorageService().getMessageById(zangiMessage.getMsgId(), true);
                    if (inDB == null) {
                        zangiMessage.setTime(System.currentTimeMillis());
                        encryptMessage(zangiMessage, CryptType.NEED_TO_ENCRYPT);
                    } else {
                        getStorageService().updateMessage(zangiMessage);
                    }
                    onMessageUpdated(zangiMessage);
                }
                if (!zangiMessage.isPersonal()) {
                    // Status -2 is set before upload. The media path uses -4 instead.
                    zangiMessage.setStatus(-2);
                    uploadMessage(zangiMessage);
                }
            } catch (Exception ex) {
                // Any failure while preparing or uploading marks the message with a load error
                // instead of propagating.
                markFileLoadError(zangiMessage);
                Logger.error(TAG, "!!!!!Fail to send file" + ex.getMessage());
            }
        } else
            {getPresenter().onFileSizeExceeded();}
    }

    /**
     * The kick is a group message of type 13, so sendMessagePacket sends it on the plain path.
     */
    private void sendKickMember(Conversation conversation, ChatMember chatMember) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getZangiGroup().getFiledUid());
        zangiMessage.setChat(conversation.getZangiGroup().getFiledUid());
        // The sender is the identity email when one exists, otherwise the username.
        if (TextUtils.isEmpty(getIdentityEmail())) {
            zangiMessage.setFrom(getIdentityUsername());
        } else {
            zangiMessage.setFrom(getIdentityEmail());
        }
        String jid = PhoneUtils.jidToNumber(chatMember.getMemberJid());
        // Member info is "number|email" or just "number", e.g. number "123" and email "a@b" give
        // "123|a@b".
        zangiMessage.setMsgInfo(!TextUtils.isEmpty(chatMember.getMemberEmail()) ? jid + "|" + chatMember.getMemberEmail() : jid);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(13);
        long t = System.currentTimeMillis();
        zangiMessage.setTime(t);
        // The id comes from the clock, e.g. time 1234 gives "msgId1234". Two messages built in the
        // same millisecond share an id.
        String msgId = "msgId" + String.valueOf(t);
        zangiMessage.setMsgId(msgId);
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(zangiMessage);
        onMessageUpdated(zangiMessage);
        Logger.debug("GROUP_SENDING ", "sendKickMember, msg ", zangiMessage.toString());
    }

    @Override
    public void sendMediaMessage(ZangiMessage zangiMessage, ZangiMessage mergedMessage) {
        if (!isFileSizeAllowed(MainApplication.Companion.getContext(), zangiMessage)) {
            if (getPresenter() != null) {
                getPresenter().onFileSizeExceeded();
            }
            return;
        }
        zangiMessage.setFrom(getIdentityUsername());
        try {
            String path = zangiMessage.getFilePath();
            // Images are compressed and saved under the key msgId + fileName before thumbnails are
            // made from the result.
            if (zangiMessage.getMsgTypeOrdinal() == 1) {
                String key = zangiMessage.getMsgId() + zangiMessage.getFileName();
                MediaUtils.compressAndSaveMessageImage(MainApplication.Companion.getContext(), zangiMessage, key);
                zangiMessage.createThumbnails(MainApplication.Companion.getContext());
            }
            if (zangiMessage.getMsgTypeOrdinal() == 2) {
                zangiMessage.createThumbnails(MainApplication.Companion.getContext());
            }
            File file = new File(zangiMessage.getTmpFilePath());
            long l = file.length();
            // The size comes from the temporary file and falls back to the original path when that
            // is missing or empty.
            l = l == 0 ? new File(path).length() : l;
            zangiMessage.setFileSize(l);
            zangiMessage.setExtra(path);
            zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
            String base64 = MediaUtils.getBase64Thumbnail(zangiMessage);
            // Without a thumbnail the send is aborted through the catch below, even when
            // thumbnails are skipped on the wire.
            if (base64 == null) {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            if (AppConstants.SKIP_MESSAGE_THUMBNAIL) {
                zangiMessage.setMsgInfo("");
            } else {
                zangiMessage.setMsgInfo(base64);
            }
            zangiMessage.setMsg(zangiMessage.getFileDescription());
            zangiMessage.setPersonal(zangiMessage.getTo().equals(zangiMessage.getFrom()));
            if (mergedMessage != null) {
                ZangiMessage replay_message_copy = copyForResend(mergedMessage);
                getStorageService().storeReplyMessage(replay_message_copy);
                zangiMessage.setRepId(replay_message_copy.getRepId());
                zangiMessage.setReplyMessage(replay_message_copy);
            }
            // Personal media is stored and shown only. It gets no upload, no status and no live
            // duration.
            if (zangiMessage.isPersonal()) {
                zangiMessage.setTime(System.currentTimeMillis());
                encryptMessage(zangiMessage, CryptType.NEED_TO_ENCRYPT);
                onMessageUpdated(zangiMessage);
                return;
            }
            zangiMessage.setStatus(-4);
            // Only video and image messages get a live duration.
            switch (zangiMessage.getMsgType()) {
                case VIDEO:
                case IMAGE:
                    zangiMessage.setLiveDuration(createLiveDuration(zangiMessage.getMsgId()));
                    break;
            }
            ZangiMessage inDB = getStorageService().getMessageById(zangiMessage.getMsgId(), true);
            if (inDB == null) {
                zangiMessage.setTime(System.currentTimeMillis());
                encryptMessage(zangiMessage, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(zangiMessage);
            }
            onMessageUpdated(zangiMessage);
            uploadMessage(zangiMessage);
        } catch (Exception ex) {
            markFileLoadError(zangiMessage);
            Logger.error(TAG, "!!!!!Fail to send file" + ex.getMessage());
        }
    }

    @Override
    public void createGroup(Conversation c) {
        if (c == null) return;
        ZangiGroup inserted = c.getZangiGroup();
        if (inserted != null) {
            // The group is marked created and inserted before the create JSON is sent. The
            // listener is notified before the broadcast.
            inserted.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            conversationManager.insertGroup(inserted);
            c.setZangiGroup(inserted);
            sendGroupCreateJson(c);
            Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + c.getConversationJid());
            conversationManager.saveConversation(c);
            if (listener != null) {
                listener.onGroupEvent(c, "com.atomcall.atom.GROUP_CHAT_CREATED");
            }
            broadcastGroupRoom(inserted.getFiledUid(), "com.atomcall.atom.GROUP_CHAT_CREATED");
        }
    }

    @Override
    public void sendReadReceipts(List<ZangiMessage> messages) {
        if(listener == null) return;
        Conversation c = listener.getCurrentConversation();
        if (c == null) {
            return;
        }
        // The last message is read once before the loop and compared against each message below.
        ZangiMessage lastMessage = getStorageService().getLastMessage(c.getConversationJid());
        for (ZangiMessage zangiMessage : messages) {
            // File messages still in transfer get a receipt only if their transfer id could be
            // reset.
            if (zangiMessage.isFileMessage() && zangiMessage.isInSendingProcess()) {
                if (!resetFileTransferId(zangiMessage)) continue;
            }
            ZangiMessage receiptMessage = new ZangiMessage();
            receiptMessage.setTo(zangiMessage.getChat());
            receiptMessage.setChat(zangiMessage.getChat());
            receiptMessage.setFrom(zangiMessage.getFrom());
            receiptMessage.setIncoming(false);
            receiptMessage.setGroup(zangiMessage.isGroup());
            // The receipt is type 23 and points to the original through rel. It copies the
            // original's time, not the current time.
            receiptMessage.setMsgTypeByInt(23);
            receiptMessage.setMsgInfo(getIdentityUsername());
            receiptMessage.setMsg("");
            receiptMessage.setRel(zangiMessage.getMsgId());
            receiptMessage.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
            receiptMessage.setTime(zangiMessage.getTime());
            receiptMessage.setConvId(zangiMessage.getConvId());
            encryptMessage(receiptMessage, CryptType.DO_NOT_ENCRYPT);
            sendMessagePacket(receiptMessage);
            // After the receipt, the original becomes type 24 with an empty body. The listener is
            // told it was deleted.
            zangiMessage.setMsgTypeByInt(24);
            zangiMessage.setMsgInfo(getIdentityUsername());
            zangiMessage.setMsg("");
            getInstance().getStorageService().updateMessageContent(zangiMessage);
            if (listener != null) {
                listener.onMessageDeleted(zangiMessage.getMsgId());
            }
            // only the conversation's last message needs the chat list refreshed
            if (lastMessage == null || lastMessage.getId() == zangiMessage.getId()) {
                notifyChatUpdated(zangiMessage);
            }
        }
    }

    @Override
    public void setPaused(boolean flag) {
        this.paused = flag;
    }

    @Override
    public void leaveGroup(Conversation conversation, boolean fake) {
        if (conversation == null) return;
        ZangiGroup inserted = conversation.getZangiGroup();
        if (inserted != null) {
            // The current user is removed as a plain member, and the group state becomes LEAVED
            // before it is persisted.
            ChatMember chatMember = new ChatMember(getIdentityUsername(), MemberRole.MEMBER);
            inserted.removeMember(chatMember);
            conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            conversationManager.updateGroup(inserted);
            // A fake leave sends the leave and removes the conversation locally without a
            // broadcast. A real leave broadcasts first, then sends.
            if (fake) {
                sendLeaveGroup(conversation);
                getStorageService().removeConversation(conversation);
            } else {
                sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroup(conversation);
            }
        }
        if (listener != null) {
            listener.setChatMembers(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
        }
    }

    @Override
    public void joinGroup(Conversation conversation, ChatMember chatMember) {
        if (conversation == null) return;
        // The member is added to the stored copy of the group, looked up by conversation id, not
        // to the group passed in.
        Conversation inserted = conversationManager.getConversationById(conversation.getConversationFildId());
        ZangiGroup zangiGroup = inserted.getZangiGroup();
        zangiGroup.addMember(chatMember);
        conversationManager.updateGroup(zangiGroup);
        if (listener != null) {
            listener.onGroupEvent(conversation, "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM");
        }
        // Listener, broadcast and add-member message follow in that order after the group is
        // persisted.
        sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM");
        sendAddMemberMessage(conversation, chatMember);
    }

    private void sendInviteMembers(ZangiGroup group) {
        // The whole group is serialized, not only the new members.
        String roomJson = ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(group));
        ZangiWrapper.sendInviteMembersToJoinGroup(roomJson);
    }

}
