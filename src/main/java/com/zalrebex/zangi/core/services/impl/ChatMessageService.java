package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.resources.StringResources;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.filetransfer.AvatarTransfer;
import com.zalrebex.zangi.core.filetransfer.MessageFileTransfer;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.config.UrlType;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.FileTransferListener;
import com.zalrebex.zangi.core.transfer.FileTransferManager;
import com.zalrebex.zangi.core.transfer.FileTransferManagerImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.wrapper.MessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ZangiServiceBase implements MessagingService, FileTransferListener {
    private static final String TAG = "com.zalrebex.zangi.core.services.impl.j1";

    // Forwards native message events to the service
    static class EventForwarder implements MessageCallback {
        private final ChatMessageService service;

        @Override
        public void onMessage(MessageEvent messageEvent) {
            service.onMessageEvent(messageEvent);
        }

        private EventForwarder(ChatMessageService service) {
            this.service = service;
        }
    }

    private interface SendCallback {
    }

    public enum TransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED
    }

    MessageEventListener callback;
    ChatEventHandler listener;

    private TransferListener<ZangiMessage, String> pendingMessages;
    private TransferListener<Conversation, Long> avatarQueue;

    HashMap<String, byte[]> dataCache = new HashMap<>();
    HashMap<String, String> pendingChatIds = new HashMap<String, String>();

    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private AtomicBoolean messageResending = new AtomicBoolean(false);
    private Thread messageResenderThread = null;
    private Thread fileResenderThread = null;
    private ObjectMapper jsonMapper;
    private DataManager conversationManager;
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker = null;

    private boolean flag = false;
    private int timeoutMs = 60 * 1000;
    private final Object syncLock = new Object();
    private FileTransferManager fileTransferManager = new FileTransferManagerImpl();
    private final Object stateLock = new Object();
    private boolean initialized = false;

    public ChatMessageService() {
        new SendCallback() {};
        conversationManager = ZangiEngine.getInstance().getDataManager();
        jsonMapper = new ObjectMapper();
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        ZangiWrapper.setMsgCallBack(new EventForwarder(this));

        pendingMessages = new MessageFileTransfer(this);
        avatarQueue = new AvatarTransfer();

        fileTransferManager.addListener(this);
        MessagingHelper.INSTANCE.registerService(this);
        MessagingHelper.INSTANCE.registerMessageStorage(getMessageStorage());
        MessagingHelper.INSTANCE.registerConversationStorage(getConversationStorage());
        MessagingHelper.INSTANCE.registerContext(new WeakReference<Context>(MainApplication.Companion.getContext()));
    }

    private ZangiMessage copyForResend(ZangiMessage message) {
        ZangiMessage copy = new ZangiMessage();

        copy.setMsg(message.getMsg());
        // The copy gets a fresh id from the clock plus one, for example "msgId1001" at time 1000.
        // The original id stays reachable through rel, set below.
        copy.setMsgId("msgId" + (System.currentTimeMillis() + 1));
        // The copy starts detached from any conversation: conversation id -1 and no chat.
        copy.setConvId(-1);
        copy.setIncoming(message.isIncoming());
        copy.setChat(null);
        copy.setRel(message.getMsgId());
        copy.setMsgInfo(message.getMsgInfo());
        copy.setReplyMessage(message.getReplyMessage());
        copy.setAspectRatio(message.getAspectRatio());
        copy.setByteData(message.getByteData());
        copy.setDelivered(true);
        copy.setExt(message.getExt());
        copy.setFileDescription(message.getFileDescription());
        // For type ordinal 1, a non-gif copy carries the local file path in extra. Gifs and all
        // other types keep the original extra.
        if (message.getMsgTypeOrdinal() == 1) {
            if (message.isGif()) {
                copy.setExtra(message.getExtra());
            } else {
                copy.setExtra(message.getFilePath());
            }
        } else {
            copy.setExtra(message.getExtra());
        }
        // Status is always 4 and delivered is always true, whatever the source message had.
        copy.setStatus(4);
        copy.setFilePath(message.getFilePath());
        copy.setEdited(message.isEdited());
        copy.setImageUrl(message.getImageUrl());
        copy.setFileRemotePath(message.getFileRemotePath());
        copy.setZangiMessageInfo(message.getZangiMessageInfo());
        copy.setZangiFileInfo(message.getZangiFileInfo());
        copy.setTime(message.getTime());
        copy.setFrom(message.getFrom());
        copy.setMsgTypeByInt(message.getMsgTypeOrdinal());

        return copy;
    }

    /**
     * Gifs go through the file transfer manager. Every other message goes into the pendingMessages
     * queue with a DownloadCallback.
     */
    private void dispatchMessage(ZangiMessage zangiMessage) {
        if (zangiMessage.isGif()) {
            prepareFileTransfer(zangiMessage);
        } else {
            pendingMessages.transfer(zangiMessage, new DownloadCallback(zangiMessage));
        }
    }

    private void prepareFileTransfer(ZangiMessage zangiMessage) {
        // Without a remote path there is nothing to download. The message is set to status -5 with
        // transfer id 0, then saved and announced so the chat view reflects it.
        if (zangiMessage.getFileRemotePath() != null) {
            fileTransferManager.download(zangiMessage.getFileRemotePath(), zangiMessage);
        } else {
            zangiMessage.setStatus(-5);
            zangiMessage.setFileTransferId(0);
            getMessageStorage().saveMessage(zangiMessage);
            notifyChatUpdated(zangiMessage);
        }
    }

    /**
     * Returns the message that rel points to, but only if it exists and is a thumbnail message.
     * Otherwise it returns null, including for a null argument.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage zangiMessage){
        if (zangiMessage == null) {
            return null;
        }
        ZangiMessage messageById = getMessageStorage().getMessageById(zangiMessage.getRel());
        if (messageById == null || !messageById.isThumbnailMessage()) {
            return null;
        } else {
            return messageById;
        }
    }

    /**
     * The same map is posted under two event types. The listener is called only when one is set.
     */
    private void notifyMessageStatusChanged(ZangiMessage message) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("jid", message.getChat());
        map.put("msgId", message.getMsgId());
        map.put("status", message.getMsgStatus());
        map.put("seen", message.isSeen());
        NotificationCenter.EventBus.post(NotificationCenter.EventType.MESSAGE_STATUS_CHANGED, map);
        NotificationCenter.EventBus.post(NotificationCenter.EventType.MESSAGE_STATUS_CHANGED_LIST, map);
        if (this.listener != null) {
            Logger.log(TAG, "notifyMessageStatusChanged with id -> " + message.getMsgId());
            this.listener.onMessageStatusChanged(message);
        }
    }

    // Handles group service messages (member left/added/kicked, room renamed, avatar changed)
    private ZangiMessage handleGroupChatMessage(ZangiMessage zangiMessage) {
        if (!zangiMessage.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            return zangiMessage;
        }
        zangiMessage.getFrom();
        String gid = zangiMessage.getChat();
        // The sender counts as self when its address contains the own username as a substring.
        boolean isFromMe = (zangiMessage.getFrom().contains(getIdentityUsername()));
        Conversation conversationFromDb = conversationManager.getConversation(gid);
        ZangiGroup conversationImpl = conversationFromDb.getZangiGroup();
        String groupName = conversationImpl.getFiledName();
        String adminUser = "";
        // A missing or empty group name marks the group INFO_NEEDED, saves it and requests group
        // info. Processing continues either way.
        if (groupName == null || groupName.equals("")) {
            Logger.log(TAG, "Group INFO needed gr_name=" + conversationImpl.getFiledUid());
            conversationImpl.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
            conversationManager.updateGroup(conversationImpl);
            sendGroupInfo(conversationFromDb);
        }
        // When self leaves (type 9) and at most one member remains, the method returns before any
        // member removal or caption is written. A plain message (type 0) from self is returned
        // unchanged.
        if (isFromMe && zangiMessage.getMsgTypeOrdinal() == 9) {
            broadcastGroupRoom(gid, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
            Conversation conversation1 = this.conversationManager.getConversation(gid);
            if (listener != null) {
                listener.onGroupEvent(conversation1, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
            }
            if (conversation1.getZangiGroup().getAllMembers().size() <= 1) {
                return zangiMessage;
            }
        } else if (isFromMe && zangiMessage.getMsgTypeOrdinal() == 0) {
            return zangiMessage;
        }
        // The sender caption is built from the first of these that is available: the contact's
        // display name; the contact found through the stored "+"-prefixed number, if its ext id is
        // above 0; the profile's first and last name, or the first name alone; the message email;
        // and finally "+" plus the sender with the PREFIX url removed. For example, PREFIX
        // followed by "123" gives "+123". A profile with only a last name falls through to the
        // email or number.
        ZangiContact contact = (ZangiEngine.getInstance().getContactService().getContactByNumber(zangiMessage.getFrom()));
        if (contact == null) {
            ZangiNumber number = ZangiEngine.getInstance().getDataManager().getNumber("+" + zangiMessage.getFrom());
            contact = (number != null && number.getContactExtId() > 0L) ? ZangiEngine.getInstance().getContactService().getContactByExtId(number.getContactExtId()) : contact;
        }
        String memberCaption = (contact != null) ? contact.getDisplayName() : null;
        if (contact == null) {
            Profile profile = ZangiEngine.getInstance().getProfileService().getProfile(zangiMessage.getFrom());
            if (profile != null) {
                if (!StringUtils.isEmpty(profile.getFirstName()) && !StringUtils.isEmpty(profile.getLastName())) {
                    memberCaption = profile.getFirstName() + " " + profile.getLastName();
                } else if (!StringUtils.isEmpty(profile.getFirstName())) {
                    memberCaption = profile.getFirstName();
                } else if (TextUtils.isEmpty(zangiMessage.getEmail())) {
                    memberCaption = "+" + zangiMessage.getFrom().replace(ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()), "");
                } else {
                    memberCaption = zangiMessage.getEmail();
                }
            } else if (TextUtils.isEmpty(zangiMessage.getEmail())) {
                memberCaption = "+" + zangiMessage.getFrom().replace(ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()), "");
            } else {
                memberCaption = zangiMessage.getEmail();
            }
        }
        ZangiContact contact2 = null;
        boolean isFromAdminMe = false;
        // For type 8, msgInfo is split on '|'. With two parts, the second part is a username to
        // look up and the first is tested against the own identity. With one part, it is a number.
        // adminUser ends up holding the caption for the member named in msgInfo.
        if (zangiMessage.getMsgTypeOrdinal() == 8) {
            String[] strings = zangiMessage.getMsgInfo().split("\\|");
            if (strings.length > 1) {
                contact2 = ZangiEngine.getInstance().getContactService().getContactByUsername(strings[1]);
            } else {
                contact2 = (ZangiEngine.getInstance().getContactService().getContactByNumber(strings[0]));
            }
            if (contact2 == null) {
                String[] split = zangiMessage.getMsgInfo().split("\\|");
                if (split.length > 1) {
                    adminUser = split[1];
                    isFromAdminMe = split[0].contains(getIdentityUsername());
                } else {
                    adminUser = "+" + split[0];
                    isFromAdminMe = adminUser.contains(getIdentityUsername());
                }
            } else {
                // Only the contact's first number is read, so contact2 must have at least one
                // number.
                ZangiNumber number = (ZangiNumber) contact2.getNumbers().get(0);
                if (TextUtils.isEmpty(number.getEmail())) {
                    adminUser = contact2.getDisplayName();
                } else {
                    adminUser = String.valueOf(number.getEmail());
                }
            }
        }
        if (zangiMessage.getMsgTypeOrdinal() == 9) {
            if (!isFromMe) {
                // Only another member's leave changes the member list. If msgInfo contains the own
                // user number, the group is marked LEAVED before it is saved.
                conversationFromDb.getZangiGroup().removeMember(new ChatMember(zangiMessage.getMsgInfo(), MemberRole.ADMIN));
                if (zangiMessage.getMsgInfo().contains(UserSettings.NetworkStateHolder.getUserNumber())) {
                    conversationFromDb.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                }
                this.conversationManager.updateGroup(conversationFromDb.getZangiGroup());
            }
            Logger.log(TAG, "Group LEAVE room needed gr_name=" + conversationFromDb.getZangiGroup().getFiledName());
            zangiMessage.setMsg(isFromMe ? MainApplication.Companion.getContext().getString(StringResources.member_you_left) : String.format(MainApplication.Companion.getContext().getString(StringResources.member_left), memberCaption));
            conversationManager.updateMessage(zangiMessage);
            if (listener != null) {
                listener.onGroupEvent(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
            }
            sendGroupBroadcast(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
            RoomManager.INSTANCE.membersChanged(conversationFromDb);
        } else if (zangiMessage.getMsgTypeOrdinal() == 8) {
            // A group notification of kind 7 is created only when this conversation has none yet.
            // It is triggered when msgInfo mentions the own username.
            if (zangiMessage.getMsgInfo().contains(getIdentityUsername())) {
                if (getMessageStorage().hasNotification(conversationFromDb.getConversationJid()) == false) {
                    createGroupNotification(zangiMessage, conversationFromDb.getConversationJid(), 7);
                }
            }
            if (!isFromMe) {
                // A join clears the LEAVED and DELETED states, so a kicked user who is re-added
                // sees the group as active again.
                if (conversationFromDb.isKicked()) {
                    conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                    conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, false);
                }
                // A newly added member gets the ADMIN role only in groups whose admin state is
                // ALL_ADMIN.
                MemberRole role = conversationFromDb.getAdminState() != AdminState.ALL_ADMIN ? MemberRole.MEMBER : MemberRole.ADMIN;
                // This is an exact match, unlike the contains test above. Group images are fetched
                // only when the added member is exactly self.
                if (zangiMessage.getMsgInfo().equals(getIdentityUsername())) {
                    this.fetchConversationImages(conversationFromDb);
                }
                conversationFromDb.getZangiGroup().addMember(new ChatMember(zangiMessage.getMsgInfo(), role));
                this.conversationManager.updateGroup(conversationFromDb.getZangiGroup());
                if (listener != null) {
                    listener.onGroupEvent(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM");
                }
                sendGroupBroadcast(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM");
                RoomManager.INSTANCE.membersChanged(conversationFromDb);
            }
            Logger.log(TAG, "Group JOIN room needed gr_name=" + conversationFromDb.getZangiGroup().getFiledName());
            // There are three captions: self added someone; someone added self, which also
            // requests group info; or one member added another.
            if (isFromMe) {
                memberCaption = String.format(MainApplication.Companion.getContext().getString(StringResources.member_you_added), adminUser);
            } else if (isFromAdminMe) {
                memberCaption = String.format(MainApplication.Companion.getContext().getString(StringResources.member_added_you), memberCaption);
                sendGroupInfo(conversationFromDb);
            } else {
                memberCaption = String.format(MainApplication.Companion.getContext().getString(StringResources.member_added), memberCaption, adminUser);
            }
            zangiMessage.setMsg(memberCaption);
            conversationManager.updateMessage(zangiMessage);
        } else if (zangiMessage.getMsgTypeOrdinal() == 12) {
            if (!isFromMe) {
                // Only a rename from another member is stored. A rename by self is only logged and
                // broadcast.
                conversationFromDb.getZangiGroup().setFiledName(zangiMessage.getMsgInfo());
                conversationManager.updateGroup(conversationFromDb.getZangiGroup());
            }
            Logger.log(TAG, "Group CHANGE_ROOM grid=" + conversationFromDb.getZangiGroup().getFiledUid());
            // Here the states are removed with true as the second argument, while the join branch
            // passes false.
            if (conversationFromDb.isKicked()) {
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, true);
            }
            NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversationFromDb);
            // An avatar-changed notice is posted only when the group has no avatar stored.
            if (!conversationFromDb.isGroupAvatarExist()) {
                notifyGroupAvatarChanged(conversationFromDb);
            }
        } else if (zangiMessage.getMsgTypeOrdinal() == 11) {
            if (conversationFromDb.isKicked()) {
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, true);
            }
            // For another member's avatar change, the cached avatar is dropped before notifying
            // and fetching again, so the old image is not shown.
            if (!isFromMe) {
                conversationFromDb.removeGroupAvatar();
                notifyGroupAvatarChanged(conversationFromDb);
                fetchConversationImages(conversationFromDb);
            }
            Logger.log(TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + conversationFromDb.getZangiGroup().getFiledName());
            zangiMessage.setMsg(isFromMe ? MainApplication.Companion.getContext().getString(StringResources.you_changed_avatar) : String.format(MainApplication.Companion.getContext().getString(StringResources.member_changed_avatar), memberCaption));
            conversationManager.updateMessage(zangiMessage);
        } else if (zangiMessage.getMsgTypeOrdinal() == 13) {
            if (!isFromMe) {
                conversationFromDb.getZangiGroup().removeMember(new ChatMember(zangiMessage.getMsgInfo(), MemberRole.ADMIN));
                if (zangiMessage.getMsgInfo().contains(UserSettings.NetworkStateHolder.getUserNumber())) {
                    conversationFromDb.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                }
                this.conversationManager.updateGroup(conversationFromDb.getZangiGroup());
                if (listener != null) {
                    listener.onGroupEvent(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
                }
                sendGroupBroadcast(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
            }
            Logger.log(TAG, "Group LEAVE room needed gr_name=" + conversationFromDb.getZangiGroup().getFiledName());
            // msgInfo is parsed the same way as for type 8. names becomes the kicked member's
            // label, and isFromUserMe is true when the kicked member is self.
            String[] split = zangiMessage.getMsgInfo().split("\\|");
            if (split.length > 1) {
                contact2 = ZangiEngine.getInstance().getContactService().getContactByUsername(split[1]);
            } else {
                contact2 = (ZangiEngine.getInstance().getContactService().getContactByNumber(split[0]));
            }
            String names = null;
            boolean isFromUserMe = false;
            if (contact2 != null) {
                names = contact2.getName();
            } else {
                if (split.length > 1) {
                    names = split[1];
                    isFromUserMe = split[0].contains(getIdentityUsername());
                } else {
                    names = "+" + split[0];
                    isFromUserMe = names.contains(getIdentityUsername());
                }
            }
            // There are three captions: self kicked someone; someone kicked self; or one member
            // kicked another.
            String message = isFromMe ? String.format(MainApplication.Companion.getContext().getString(StringResources.member_you_kicked), names) : isFromUserMe ? String.format(MainApplication.Companion.getContext().getString(StringResources.member_kicked_you), memberCaption) : String.format(MainApplication.Companion.getContext().getString(StringResources.member_kicked), memberCaption, names);
            memberCaption = message;
            zangiMessage.setMsg(memberCaption);
            conversationManager.updateMessage(zangiMessage);
            RoomManager.INSTANCE.membersChanged(conversationFromDb);
        } else if (conversationFromDb.isKicked()) {
            conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }
        return zangiMessage;
    }

    private void notifyConversationChanged(ZangiMessage zangiMessage) {
        if (zangiMessage != null) {
            Logger.log(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage=" + zangiMessage);
        }
        // The Intent carries only extras as the event payload: the conversation jid and a flag to
        // update its list position.
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.c_jid", zangiMessage.getChat());
        intent.putExtra("com.atomcall.atom.c_update_position", true);
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CONVERSATION_CHANGED, intent);
        if (listener != null) {
            Logger.log(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage presenter=" + zangiMessage);
            listener.onMessageReceived(zangiMessage);
        }
    }

}
