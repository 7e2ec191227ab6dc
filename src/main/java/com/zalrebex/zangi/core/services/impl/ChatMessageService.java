/*
 * Runs the chat side of messaging: it turns native chat events into stored messages, status
 * changes and UI notices, and sends outgoing messages, files and group commands. Native events
 * arrive through EventForwarder into onMessageEvent, which parses the JSON with Jackson and
 * branches on the event type: incoming messages, delivery reports, seen reports, typing, online
 * status and group results. Outgoing messages are first handed to encryptMessage.
 * sendMessagePacket then either encrypts them or has sendMessageBytes send them on a new thread,
 * and starts the message resender to retry any that stay undelivered. Files move through
 * pendingMessages with a DownloadCallback or UploadCallback per message, and gifs move through
 * fileTransferManager, which ends in onFileDownloaded. The resender loops, the seen resender and
 * GroupCheckThread all depend on the running flag, which start sets and stop clears.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.atomcall.atom.R;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.filetransfer.AvatarTransfer;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.filetransfer.MessageFileTransfer;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.VirtualNetworkErrorMSG;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.SystemMessageProfileModul;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.transfer.FileTransferListener;
import com.zalrebex.zangi.core.transfer.FileTransferManager;
import com.zalrebex.zangi.core.transfer.FileTransferManagerImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.UserSettings.NetworkStateHolder;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.NotificationCenter.EventType;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.utils.cache.FileBytesReader;
import com.zalrebex.zangi.core.wrapper.MessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.utils.ThumbnailCache;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * Handles chat messages: sends and receives them, records them through the storage service, and
 * passes status and id changes to the registered listeners.
 * Sends and stores one-to-one and group chat messages, files and media, and group control
 * messages.
 * Handles outgoing chat messages, incoming group events and seen reports, and saves gifs.
 * Chat side of the messaging core. It forwards events to the registered ChatEventHandler, sends
 * pending group changes from a background thread, and finishes file transfers through the download
 * and upload callbacks below.
 */
public class ChatMessageService extends ZangiServiceBase implements MessagingService, FileTransferListener {
    private static final String TAG = ChatMessageService.class.getSimpleName();

    /**
     * Static nested class with an explicit back-reference, so events reach onMessageEvent on the
     * given service. It can only be built inside this class.
     */
    // Forwards native message events to the service
    static class EventForwarder implements MessageCallback {
        private final ChatMessageService service;

        /**
         * onMessageEvent runs on the thread that delivers the callback; only some branches hand
         * their work to an executor or a new thread.
         */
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

    /**
     * Stages passed to the ChatEventHandler through onFileProgress; onCompressionState forwards
     * only the three COMPRESS values.
     */
    public enum TransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED
    }

    /**
     * Set by setStatusListener, and the constructor installs a MessageNotifier here.
     * onMessageEvent and createGroupNotification call isHandled, onNotification and onReset on it
     * with no null check.
     */
    MessageEventListener callback;
    /**
     * Set by setIdListener; most uses check it for null first, because no handler may be attached
     * when events arrive.
     */
    ChatEventHandler listener;

    /**
     * Queue for file-message uploads and downloads keyed by transfer id; start() starts it, and
     * resetFileTransferId cancels through it.
     */
    private TransferListener<ZangiMessage, String> pendingMessages;
    /**
     * Queue for group avatar and group image uploads and downloads, used by
     * fetchConversationImages and uploadGroupAvatar.
     */
    private TransferListener<Conversation, Long> avatarQueue;

    /**
     * Read by getCachedBytes by message id; clearFileCache replaces it with null, after which
     * getCachedBytes returns null.
     */
    HashMap<String, byte[]> dataCache = new HashMap<>();
    /**
     * Handed to every outgoing message as its sync profile map by sendMessageBytes. When the
     * server first acknowledges a message of a chat listed here, that chat's entry is removed and
     * the contact service is told the chat started.
     */
    HashMap<String, String> pendingChatIds = new HashMap<String, String>();

    /**
     * True while a seen resender thread is active; startSeenResender returns early while it is
     * set.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Guards startMessageResender through compareAndSet, so only one message resender thread
     * starts at a time. The thread keeps looping while the flag stays true.
     */
    private AtomicBoolean messageResending = new AtomicBoolean(false);
    /**
     * The message resender thread sets this to null as its loop ends. notifyResenders starts a new
     * resender when it finds null here.
     */
    private Thread messageResenderThread = null;
    private Thread fileResenderThread = null;
    /**
     * Shared Jackson mapper for all incoming JSON and for the seen, status and typing requests;
     * configured once in the constructor.
     */
    private ObjectMapper jsonMapper;
    /**
     * Storage service taken from the engine once at construction and used for conversation and
     * group reads and writes.
     */
    private DataManager conversationManager;
    /**
     * start() sets it and stop() clears it; every resender loop checks it on each pass, and
     * startFileResender does nothing while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Most recent seen resender thread; notifyResenders wakes it early from its wait.
     */
    private Thread worker = null;

    /**
     * Set through setPaused; an incoming message counts as a notification case while it is true.
     */
    private boolean paused = false;
    /**
     * Wait of 60 000 ms that the resender loops use at their last step while the app is in the
     * background, instead of 10 000 ms.
     */
    private int timeoutMs = 60 * 1000;
    private final Object syncLock = new Object();
    /**
     * Handles gif downloads; the constructor registers this service as its listener, so finished
     * gifs reach onFileDownloaded.
     */
    private FileTransferManager fileTransferManager = new FileTransferManagerImpl();
    private final Object stateLock = new Object();
    /**
     * Last typing state that sendTypingState actually sent; a stop-typing request is sent only
     * after a typing request went out.
     */
    private boolean initialized = false;

    /**
     * Held by GroupCheckThread for a whole pass, so passes started by repeated startFileResender
     * calls run one after another.
     */
    private final Object lock = new Object();
    /**
     * Serializes bitmap decoding and thumbnail writing across onFileDownloaded, DownloadCallback
     * and UploadCallback.
     */
    private final Object downloadLock = new Object();

    /**
     * getInstance builds the shared instance through InstanceHolder on first use; the constructor
     * wires this service into the native layer and the Kotlin MessagingService singleton.
     */
    public ChatMessageService() {
        new SendCallback() {};
        conversationManager = ZangiEngine.getInstance().getStorageService();
        jsonMapper = new ObjectMapper();
        // Lenient Jackson settings: a backslash may escape any character and raw control
        // characters may appear inside strings.
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        // Fields the model classes do not declare are ignored instead of failing the whole parse.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        // From here on the native layer passes chat events to onMessageEvent of this instance.
        ZangiWrapper.setMsgCallBack(new EventForwarder(this));

        // MessageFileTransfer receives this service, so transfer code can call back into it.
        pendingMessages = new MessageFileTransfer(this);
        avatarQueue = new AvatarTransfer();

        // Registers onFileDownloaded and the other FileTransferListener callbacks for gif
        // transfers.
        fileTransferManager.addListener(this);
        // encryptMessage, saveGif, deleteGif and the gif and contact helpers below delegate to
        // this singleton, so it gets this service as its listener plus storage, configuration and
        // context.
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.setMessageListener(this);
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.setChatStorage(getStorageService());
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.setConfigurationService(getConfigurationService());
        // A WeakReference, so the singleton does not keep the application context reachable by
        // itself.
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.setContextRef(new WeakReference<Context>(MainApplication.Companion.getContext()));
        setStatusListener(new MessageNotifier(this));
    }

    /**
     * Builds a detached copy of a message to be stored as a reply target. It gets a fresh id,
     * convId -1, no chat, rel set to the source id, status 4 and delivered true. Callers save the
     * copy and point repId at it. If the caller made its own id as msgIdT in millisecond T and the
     * copy is made in the same millisecond, the copy gets msgId(T+1), so the two ids differ.
     */
    private ZangiMessage copyForResend(ZangiMessage message) {
        ZangiMessage copy = new ZangiMessage();

        copy.setMsg(message.getMsg());
        copy.setMsgId("msgId" + (System.currentTimeMillis() + 1));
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
        // For ordinal 1 only, a non-gif copy keeps the local file path in extra, while a gif keeps
        // the source extra.
        if (message.getMsgTypeOrdinal() == 1) {
            if (message.isGif()) {
                copy.setExtra(message.getExtra());
            } else {
                copy.setExtra(message.getFilePath());
            }
        } else {
            copy.setExtra(message.getExtra());
        }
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
     * Gifs go through fileTransferManager, which ends in onFileDownloaded. All other files go
     * through pendingMessages with a DownloadCallback for this message.
     */
    private void dispatchMessage(ZangiMessage zangiMessage) {
        if (zangiMessage.isGif()) {
            prepareFileTransfer(zangiMessage);
        } else {
            pendingMessages.download(zangiMessage, new DownloadCallback(zangiMessage));
        }
    }

    /**
     * A gif with no remote path cannot be fetched. It is stored with status -5, the same value
     * markFileLoadError sets, and transfer id 0, and the chat is refreshed.
     */
    private void prepareFileTransfer(ZangiMessage zangiMessage) {
        if (zangiMessage.getFileRemotePath() != null) {
            fileTransferManager.download(zangiMessage.getFileRemotePath(), zangiMessage);
        } else {
            zangiMessage.setStatus(-5);
            zangiMessage.setFileTransferId(0);
            getStorageService().updateMessage(zangiMessage);
            notifyChatUpdated(zangiMessage);
        }
    }

    /**
     * Looks up the message whose id equals this message's rel and returns it only when it is a
     * thumbnail message. A full media message uses this to find and replace its earlier thumbnail.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage zangiMessage){
        if (zangiMessage == null) {
            return null;
        }
        ZangiMessage messageById = getStorageService().getMessageById(zangiMessage.getRel());
        if (messageById == null || !messageById.isThumbnailMessage()) {
            return null;
        } else {
            return messageById;
        }
    }

    /**
     * The same map of jid, msgId, status and seen is posted under both status event types before
     * the handler is called.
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
        // Only group-chat messages are processed; anything else is returned unchanged.
        if (!zangiMessage.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            return zangiMessage;
        }
        zangiMessage.getFrom();
        String gid = zangiMessage.getChat();
        // A substring test on the stored identity username, so any from value containing that
        // username counts as sent by this account.
        boolean isFromMe = (zangiMessage.getFrom().contains(getIdentityUsername()));
        // Expects the group conversation to be stored already; its group supplies the name and
        // member list used below.
        Conversation conversationFromDb = conversationManager.getConversation(gid);
        ZangiGroup conversationImpl = conversationFromDb.getZangiGroup();
        String groupName = conversationImpl.getFiledName();
        String adminUser = "";
        // A group with no stored name is marked INFO_NEEDED and saved, and an info request goes
        // out now. GroupCheckThread repeats the request while the state stays set.
        if (groupName == null || groupName.equals("")) {
            Logger.log(TAG, "Group INFO needed gr_name=" + conversationImpl.getFiledUid());
            conversationImpl.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
            conversationManager.updateGroup(conversationImpl);
            sendGroupInfo(conversationFromDb);
        }
        // This account's own ordinal-9 message sends the leave broadcast and handler event. If the
        // group then has one member or none, the message is returned without its text being
        // rewritten. Own ordinal-0 messages are returned unchanged.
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
        // The sender is resolved by number first. If that fails, the stored number "+" + from is
        // tried, and its external contact id is used when it is positive.
        ZangiContact contact = (ZangiEngine.getInstance().getContactService().getContactByNumber(zangiMessage.getFrom()));
        if (contact == null) {
            ZangiNumber number = ZangiEngine.getInstance().getStorageService().getZangiNumber("+" + zangiMessage.getFrom());
            contact = (number != null && number.getContactExtId() > 0L) ? ZangiEngine.getInstance().getContactService().getContactByExtId(number.getContactExtId()) : contact;
        }
        // Sender caption order: contact display name; otherwise profile first and last name, then
        // first name only; otherwise the email when set, else "+" + from with the wrapper's PREFIX
        // url text removed. For example, from 12345 with no contact, profile or email gives
        // "+12345".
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
        // For ordinal 8, msgInfo is "number" or "number|email", the form sendAddMemberMessage
        // builds. With an email part the contact is looked up by email, otherwise by number.
        if (zangiMessage.getMsgTypeOrdinal() == 8) {
            String[] strings = zangiMessage.getMsgInfo().split("\\|");
            if (strings.length > 1) {
                contact2 = ZangiEngine.getInstance().getContactService().getContactByEmail(strings[1]);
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
                // For a known contact, the email of its first stored number wins over its display
                // name.
                ZangiNumber number = (ZangiNumber) contact2.getNumbers().get(0);
                if (TextUtils.isEmpty(number.getEmail())) {
                    adminUser = contact2.getDisplayName();
                } else {
                    adminUser = String.valueOf(number.getEmail());
                }
            }
        }
        // Ordinal 9, written as the member_left text. For another member, the member named in
        // msgInfo is removed. If msgInfo holds this user's number the group becomes LEAVED, and
        // the group is saved before the text is rewritten and the UI and RoomManager are told.
        if (zangiMessage.getMsgTypeOrdinal() == 9) {
            if (!isFromMe) {
                conversationFromDb.getZangiGroup().removeMember(new ChatMember(zangiMessage.getMsgInfo(), MemberRole.ADMIN));
                if (zangiMessage.getMsgInfo().contains(UserSettings.NetworkStateHolder.getUserNumber())) {
                    conversationFromDb.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                }
                this.conversationManager.updateGroup(conversationFromDb.getZangiGroup());
            }
            Logger.log(TAG, "Group LEAVE room needed gr_name=" + conversationFromDb.getZangiGroup().getFiledName());
            // The stored text becomes a localized line: the you-left string for this account, or
            // the member-left string with the sender caption.
            zangiMessage.setMsg(isFromMe ? MainApplication.Companion.getContext().getString(R.string.member_you_left) : String.format(MainApplication.Companion.getContext().getString(R.string.member_left), memberCaption));
            conversationManager.updateMessage(zangiMessage);
            if (listener != null) {
                listener.onGroupEvent(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
            }
            sendGroupBroadcast(conversationFromDb, "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM");
            RoomManager.INSTANCE.membersChanged(conversationFromDb);
        } else if (zangiMessage.getMsgTypeOrdinal() == 8) {
            if (zangiMessage.getMsgInfo().contains(getIdentityUsername())) {
                if (getStorageService().hasCreatedGroupMessage(conversationFromDb.getConversationJid()) == false) {
                    createGroupNotification(zangiMessage, conversationFromDb.getConversationJid(), 7);
                }
            }
            if (!isFromMe) {
                // Being added again lifts the LEAVED and DELETED states of a kicked conversation.
                if (conversationFromDb.isKicked()) {
                    conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                    conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, false);
                }
                // The added member gets ADMIN only while the conversation's admin state is
                // ALL_ADMIN, otherwise MEMBER.
                MemberRole role = conversationFromDb.getAdminState() != AdminState.ALL_ADMIN ? MemberRole.MEMBER : MemberRole.ADMIN;
                // Group images are fetched only when the added member is exactly this account's
                // username.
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
            // Caption choice: this account added someone (you-added with adminUser); this account
            // was added (added-you with the sender caption, plus a fresh group info request);
            // otherwise added with sender caption and adminUser.
            if (isFromMe) {
                memberCaption = String.format(MainApplication.Companion.getContext().getString(R.string.member_you_added), adminUser);
            } else if (isFromAdminMe) {
                memberCaption = String.format(MainApplication.Companion.getContext().getString(R.string.member_added_you), memberCaption);
                sendGroupInfo(conversationFromDb);
            } else {
                memberCaption = String.format(MainApplication.Companion.getContext().getString(R.string.member_added), memberCaption, adminUser);
            }
            zangiMessage.setMsg(memberCaption);
            conversationManager.updateMessage(zangiMessage);
        } else if (zangiMessage.getMsgTypeOrdinal() == 12) {
            if (!isFromMe) {
                conversationFromDb.getZangiGroup().setFiledName(zangiMessage.getMsgInfo());
                conversationManager.updateGroup(conversationFromDb.getZangiGroup());
            }
            Logger.log(TAG, "Group CHANGE_ROOM grid=" + conversationFromDb.getZangiGroup().getFiledUid());
            if (conversationFromDb.isKicked()) {
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, true);
            }
            NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversationFromDb);
            // With no group avatar, notifyGroupAvatarChanged drops the cached thumbnail for the
            // jid.
            if (!conversationFromDb.isGroupAvatarExist()) {
                notifyGroupAvatarChanged(conversationFromDb);
            }
        } else if (zangiMessage.getMsgTypeOrdinal() == 11) {
            if (conversationFromDb.isKicked()) {
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                conversationFromDb.removeGroupState(ZangiGroup.GroupState.DELETED, true);
            }
            if (!isFromMe) {
                conversationFromDb.removeGroupAvatar();
                notifyGroupAvatarChanged(conversationFromDb);
                fetchConversationImages(conversationFromDb);
            }
            Logger.log(TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + conversationFromDb.getZangiGroup().getFiledName());
            zangiMessage.setMsg(isFromMe ? MainApplication.Companion.getContext().getString(R.string.you_changed_avatar) : String.format(MainApplication.Companion.getContext().getString(R.string.member_changed_avatar), memberCaption));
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
            // msgInfo is "number" or "number|email", as sendKickMember builds it. The kicked
            // member's name comes from the contact when found, otherwise from the email part or
            // "+" + number.
            String[] split = zangiMessage.getMsgInfo().split("\\|");
            if (split.length > 1) {
                contact2 = ZangiEngine.getInstance().getContactService().getContactByEmail(split[1]);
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
            // Three texts: this account kicked someone, this account was kicked (isFromUserMe), or
            // one member kicked another.
            String message = isFromMe ? String.format(MainApplication.Companion.getContext().getString(R.string.member_you_kicked), names) : isFromUserMe ? String.format(MainApplication.Companion.getContext().getString(R.string.member_kicked_you), memberCaption) : String.format(MainApplication.Companion.getContext().getString(R.string.member_kicked), memberCaption, names);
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

    /**
     * Posts CONVERSATION_CHANGED with the chat jid and the update-position flag, then passes the
     * message to the handler as received.
     */
    private void notifyConversationChanged(ZangiMessage zangiMessage) {
        if (zangiMessage != null) {
            Logger.log(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage=" + zangiMessage);
        }
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.c_jid", zangiMessage.getChat());
        intent.putExtra("com.atomcall.atom.c_update_position", true);
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CONVERSATION_CHANGED, intent);
        if (listener != null) {
            Logger.log(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage presenter=" + zangiMessage);
            listener.onMessageReceived(zangiMessage);
        }
    }

    /**
     * Each call starts its own thread, so the caller never blocks on the native send. Any failure
     * is only logged; the message stays undelivered, and the message resender sends it again on a
     * later pass.
     */
    private void sendMessageBytes(final ZangiMessage message) {
        new Thread(() -> {
            try {
                Long convId = message.getConvId();
                Conversation conversation = conversationManager.getConversationById(convId);
                // A message whose conversation row is gone is deleted from storage, and the thrown
                // exception ends this send.
                if (conversation == null) {
                    ZangiEngine.getInstance().getStorageService().deleteMessage(message.getMsgId());
                    throw new Exception("NO SUCH CONVERSATION id=" + convId);
                }
                byte[] processedThumbnailData = null;
                // Group messages carry the whole group and the GROUP_CHAT base type. One-to-one
                // messages carry the stored number, which is looked up by full number first and
                // then by plain number and saved if neither is found.
                if (conversation.isGroup()) {
                    message.setzGroup(conversation.getZangiGroup());
                    message.setSincProfileMaps(pendingChatIds);
                    message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                } else {
                    ZangiNumber number = conversation.getContactNumber() != null && conversation.getContactNumber().getFullNumber() != null ? conversationManager.getZangiNumber(conversation.getContactNumber().getFullNumber()) : null;
                    if (number == null && conversation.getContactNumber() != null && conversation.getContactNumber().getNumber() != null) {
                        number = conversationManager.getZangiNumber(conversation.getContactNumber().getNumber());
                    }
                    if (number == null) {
                        conversationManager.saveNumber(conversation.getContactNumber());
                        message.setNumber(conversation.getContactNumber());
                    } else {
                        message.setNumber(number);
                    }

                    message.setSincProfileMaps(pendingChatIds);
                    message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                }
                // The recipient becomes the number part of the conversation jid, and the sender
                // email comes from the stored identity email, or empty.
                message.setTo(PhoneUtils.getNumberFromJid(conversation.getConversationJid()));
                message.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
                // Thumbnail choice: an encrypted thumbnail wins; otherwise, with
                // THUMBNAIL_ENABLED, the gif thumbnail or the raw byte data. With thumbnails off,
                // a gif only gets its gif info written into msgInfo.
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
                // Serialized only after every field above is set, so anything changed later is not
                // part of this send.
                byte[] encodedMessage = message.toJson().getBytes(Charset.forName("UTF-8"));
                // Outgoing SMS messages go through a separate native call, without the thumbnail.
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

    /**
     * Posts CREATE_TRANSFER_ID with message and transfer ids, then tells the handler the chat,
     * message, reply and transfer ids.
     */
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

    /**
     * Refreshes the message in the handler, then posts CONVERSATION_CHANGED with only the jid;
     * unlike notifyConversationChanged it sets no update-position flag.
     */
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

    /**
     * Sends an Android broadcast with the given action and the room jid under both the room-id and
     * chat-jid extras.
     */
    private void broadcastGroupRoom(String roomJid, String actionName) {
        Intent intent = new Intent(actionName);
        intent.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID", roomJid);
        intent.putExtra("com.atomcall.atom.c_jid", roomJid);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Sends a JSON with only the room uid; GroupCheckThread sends it again while a conversation
     * keeps MEMBER_REMOVED.
     */
    private void sendLeaveGroupJson(Conversation conversation) {
        ZangiGroupChatJson leaveGroupOb = new ZangiGroupChatJson();
        leaveGroupOb.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String jsonString = ZangiGroupChatJson.toJsonString(leaveGroupOb);
        Logger.debug("GROUP ", "sendLeaveGroup Json : ", jsonString, ", conversation: " + conversation);
        ZangiWrapper.sendLeaveFromGroup(jsonString);
    }

    /**
     * Jid of the chat the handler has open, or null when no handler or no chat is open.
     */
    private String getCurrentConversationJid() {
        if (listener == null) {
            return null;
        }
        Conversation chat = listener.getCurrentConversation();
        if (chat != null) {
            String cJid = chat.getConversationJid();
            return cJid;
        }
        return null;
    }

    /**
     * InstanceHolder is initialized on the first call, so the JVM's class initialization builds
     * the single instance once.
     */
    public static ChatMessageService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns null when no email is stored; sendMessageBytes reads the same key with an empty
     * default.
     */
    private String getIdentityEmail() {
        return getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }

    private String getIdentityUsername() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Stores a LiveDuration stamped with the current time in whole seconds and returns it; for
     * example 5 250 ms becomes 5 s. Callers in this class pass a message id.
     */
    private LiveDuration createLiveDuration(String conversationJid) {
        Long value = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        LiveDuration liveDuration = new LiveDuration(value, conversationJid);
        getStorageService().saveLiveDuration(liveDuration);
        return liveDuration;
    }

    /**
     * Does nothing during an active call session. A pending online-status report is sent first.
     * Then each resender thread that exists is woken, which cuts its current wait short.
     */
    private void notifyResenders() {
        if (AvSession.hasActiveSession()) {
            return;
        }
        boolean isDelivered = getStorageService().getBoolean("DELIVERED_ONLINE_STATUS", false);
        if (isDelivered) {
            sendOnlineStatus();
        }
        if (null != worker) {
            // Each resender thread waits on its own Thread object, so notify must be called while
            // holding that same monitor.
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
        // With no message resender thread, the flag is cleared so startMessageResender's
        // compareAndSet can succeed and start a new one.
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
     * Runs once per start(). After a 2 s pause at lowest priority, pending file messages left at
     * status -4 or -1 are moved to status -5 through markFileLoadError.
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

                List<ZangiMessage> undeliveredFiles = getStorageService().getPendingMessages();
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

    /**
     * Skipped during a call session. Waking the resenders runs on the main executor, and a new
     * group check pass is started right away.
     */
    @Override
    public void resumeResenders() {
        if (AvSession.hasActiveSession()) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> notifyResenders());
        startFileResender();
    }

    /**
     * Only writes the message to storage; the ENCRYPT_INFO retry path calls it before re-uploading
     * or resending.
     */
    private void enqueueFileTransfer(ZangiMessage message) {
        getStorageService().updateMessage(message);
    }

    /**
     * Status -3 is stored before the transfer starts. Gifs get transfer id 1, and dispatchMessage
     * sends gifs to fileTransferManager.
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

    /**
     * getCachedBytes returns null for every id after this.
     */
    public void clearFileCache() {
        this.dataCache = null;
    }

    /**
     * Only one seen resender runs at a time. The flag named cancelled is true while it is active
     * and is cleared when the message is gone from the pending list or its seen is delivered, or
     * when the resender ends on a serialization error or a stop.
     */
    public void startSeenResender(final String conversationId, final String msgId) {
        // Nothing is started when the conversation has no seen-pending messages.
        if (getStorageService().getSeenPendingMessages(conversationId).isEmpty()) {
            return;
        }
        // While a resender is already active no second one starts. The active one keeps checking
        // only its own msgId, so a seen for another msgId depends on the send made by sendSeen.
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
        // Each start replaces worker, so notifyResenders wakes only the newest seen resender.
        worker = new Thread("Seen Resender Thread") {
            @Override
            public void run() {
                setPriority(MIN_PRIORITY);
                int position = 0;
                Logger.info(TAG, "!!!!!Seen resending " + String.valueOf(cancelled));
                // The loop ends when its message is resolved, when stop() clears running, or on a
                // serialization error.
                while (cancelled.get() && running.get()) {
                    try {
                        synchronized (this) {
                            // With position at 3 and the app in the background, the wait is
                            // timeoutMs (60 s) instead of 10 s.
                            if (SystemServiceManager.INSTANCE.isAppInBackground() && position == 3) {
                                wait(timeoutMs);
                            } else {
                                wait(refreshTimesSeens.get(position));
                            }
                        }
                        // position moves 0, 1, 2, 3 and then stays at 3, so the waits run 1 s, 3
                        // s, 5 s and then 10 s for every later pass.
                        if (cancelled.get() && position < 3) {
                            ++position;
                        }

                        // Offline passes send nothing, but the waiting schedule keeps advancing.
                        if (!getSignallingService().isConnected()) {
                            Logger.info(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                            continue;
                        }
                        List<ZangiMessage> messages = getStorageService().getSeenPendingMessages(conversationId);
                        ZangiMessage msg = null;
                        // If several seen-pending messages share the id, the last one found is
                        // used.
                        for (ZangiMessage message1 : messages) {
                            if (message1.getMsgId().equals(msgId)) {
                                msg = message1;
                            }
                        }
                        // The message has left the pending list or its seen is delivered: clearing
                        // the flag ends the loop at its next check.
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
                            // The same MessageSeen JSON that sendSeen builds.
                            json = jsonMapper.writeValueAsString(seenMessage);
                        } catch (Exception e2) {
                            Logger.error(TAG, e2.getMessage(), e2);
                            cancelled.set(false);
                            return;
                        }
                        Logger.info(TAG, "!!!!!Seen resending time" + String.valueOf(refreshTimesSeens.get(position)));
                        Logger.info(TAG, "SEEN -> " + System.currentTimeMillis() + " msgId = " + msg.getMsgId());
                        ZangiWrapper.sendMessageSeen(json);
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage(), ex);
                    }
                }
                // A loop stopped by stop() clears the flag too, so a later call after start() can
                // run a new resender.
                if (!running.get()) {
                    cancelled.set(false);
                }
            }
        };
        // If the thread fails to start, the failure is only printed.
        try {
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Nothing starts when storage has no undelivered messages, or when another resender already
     * holds the flag.
     */
    public void startMessageResender() {
        List<ZangiMessage> undeliveredMessages = this.getStorageService().getUndeliveredMessages();
        Logger.info(TAG, "!!!!!Is resending check count " + undeliveredMessages.size());
        if (undeliveredMessages.isEmpty() || !messageResending.compareAndSet(false, true)) {
            return;
        }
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
                // Same backoff as the seen resender: waits of 1, 3, 5 and then 10 s, or 60 s at
                // the last step while in the background.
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

                        if (messageResending.get() && position < 3) {
                            ++position;
                        }

                        if (!getSignallingService().isConnected()) {
                            Logger.info(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }
                        // Each pass sends every undelivered message again, pausing 500 ms before
                        // each file message and 50 ms before others. For example, two texts and
                        // one file add about 600 ms of pauses to a pass.
                        List<ZangiMessage> messages = getStorageService().getUndeliveredMessages();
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

                            // A message stamped within 500 ms of now, in either direction, is
                            // skipped this pass; sending also stops as soon as the connection
                            // drops.
                            if (getSignallingService().isConnected() && Math.abs(System.currentTimeMillis() - message.getTime().longValue()) > 500L) {
                                sendMessageBytes(message);
                            }
                        }
                        // The flag follows the list read at the start of this pass, so the loop
                        // ends only after a pass that found nothing undelivered.
                        messageResending.set(!messages.isEmpty());
                        if (!messageResending.get()) {
                            Logger.info(TAG, "!!!!!resending no undelivered items");
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage(), ex);
                    }
                }
                // Clearing the reference lets notifyResenders start a fresh resender later.
                messageResenderThread = null;
            }
        };
        messageResenderThread.start();
    }

    /**
     * Each call starts a new GroupCheckThread; overlapping passes queue up on lock.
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

    /**
     * Returns false without starting a resender while offline or when the seen JSON cannot be
     * built.
     */
    @Override
    public boolean sendSeen(String conversationId, final String msgId) {
        if (!getSignallingService().isConnected()) {
            return false;
        }

        MessageSeen seenMessage = new MessageSeen();
        seenMessage.setFrom(conversationId);
        seenMessage.setMsgId(msgId);
        String json;
        try {
            json = jsonMapper.writeValueAsString(seenMessage);
        } catch (Exception e2) {
            Logger.error(TAG, e2.getMessage(), e2);
            return false;
        }
        Logger.info(TAG, "!!!!!send message seen to=" + conversationId);
        Logger.info(TAG, "SEEN -> " + System.currentTimeMillis() + " msgId = " + msgId);

        // The seen resender starts whatever the native send returns; only a positive seen id
        // counts as success.
        int seenId = ZangiWrapper.sendMessageSeen(json);
        startSeenResender(conversationId, msgId);

        if (seenId > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the download of a file message once permission code 1007 is granted. If the check
     * passes now, the download starts at once; otherwise the message is marked with status -5. The
     * callback makes the same choice when PermissionUtils reports a result.
     */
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

    /**
     * Refreshes the message in the handler, then sends the chat jid with the update-position flag
     * as an Android broadcast with no action and as CONVERSATION_CHANGED.
     */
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
        // Null-safe pass-through to the handler's open conversation.
        if (listener == null) {
            return null;
        } else {
            return listener.getCurrentConversation();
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
     * While offline, the report is remembered as the string "true" under DELIVERED_ONLINE_STATUS,
     * which notifyResenders later reads as a boolean and sends.
     */
    @Override
    public void sendOnlineStatus() {
        if (!getSignallingService().isConnected()) {
            getStorageService().putString("DELIVERED_ONLINE_STATUS", "" + true);
            return;
        }
        Runnable onlineTask = new Runnable() {
            @Override
            public void run() {
                String json = null;
                try {
                    // Visibility uses the stored SHOW_ONLINE_STATUS value, falling back to the
                    // configuration value, which defaults to true.
                    OnlineStatus onlineStatus = new OnlineStatus(getStorageService().getBoolean("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)));
                    json = jsonMapper.writeValueAsString(onlineStatus);
                    getStorageService().putString("DELIVERED_ONLINE_STATUS", "" + false);
                } catch (Exception e2) {
                    Logger.error(TAG, e2.getMessage(), e2);
                }
                ZangiWrapper.sendUserStatus(json);
            }
        };
        MainApplication.Companion.getMainExecutor().execute(onlineTask);
    }

    /**
     * running is set first; the resender loops started below test it, and they would exit at once
     * without it.
     */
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

    /**
     * Only clears running. Resender threads leave their loops at their next check after the
     * current wait ends, and no thread is interrupted.
     */
    @Override
    public synchronized boolean stop() {
        if (!running.get()) {
            return true;
        }

        Logger.info(TAG, "MessagingService stopping");
        running.set(false);

        return true;
    }

    private static class InstanceHolder {
        private final static ChatMessageService instance = new ChatMessageService();
    }

	/**
	 * Status -6, used when low data usage blocks a non-voice download.
	 */
	public void markFileLoadFailed(ZangiMessage msg){
		Logger.error(TAG, "File loading fail " + msg.getMsgId());
		msg.setStatus(-6);
		getStorageService().updateMessage(msg);
		notifyChatUpdated(msg);
	}

	/**
	 * Status -5, shared with prepareFileTransfer, the rework thread and the failed or cancelled
	 * transfer callbacks.
	 */
	public void markFileLoadError(ZangiMessage msg){
		Logger.error(TAG, "File loading fail " + msg.getMsgId());
		msg.setStatus(-5);
		getStorageService().updateMessage(msg);
		notifyChatUpdated(msg);
	}

	/**
	 * Errors while building or sending the confirmation are only logged.
	 */
	public void sendDeliveredReply(ZangiMessage msg) {
		try {
			Logger.info(TAG, "!!!!!DeliveredReply" + msg.toConfirmJson());
			ZangiWrapper.sendDeliveryMessage(msg.toConfirmJson());
		} catch (Exception e) {
			Logger.exception(TAG, e.getMessage(), e);
		}
	}
	
	
	/**
	 * Called when a thumbnail upload finishes. The thumbnail row's rel holds the id the full
	 * message should take, so the two ids swap places. For example, thumbnail msgIdB with rel
	 * msgIdA is sent as msgIdA with rel msgIdB, the handler learns that msgIdB became msgIdA, and
	 * row msgIdB is deleted.
	 */
	public void resendAsFullMedia(ZangiMessage msg) {
		String tmpPath = msg.getTmpFilePath();
		File file = new File(tmpPath);
		// The temporary file used for the thumbnail upload is deleted first.
		if (file.exists()) file.delete();
		
		String oldId = msg.getRel();
		String msgId = msg.getMsgId();
		
		ZangiMessage oldMessage = getStorageService().getMessageById(msgId);
		ZangiMessage.MessageType messageType = oldMessage.getMsgType();
		// A message deleted in the meantime is not sent as full media.
		if (messageType.equals(ZangiMessage.MessageType.DELETED_MSG)) {
			return;
		}
		if (oldMessage.isGroup()) {
			oldMessage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
		} else {
			oldMessage.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
		}
		
		oldMessage.setRel(oldMessage.getMsgId());
		oldMessage.setMsgId(oldId);
		oldMessage.setDelivered(false);
		// Status -1 and delivered false mark it as not yet delivered, and it is stored again under
		// the new id through encryptMessage before sending.
		oldMessage.setStatus(-1);
		// a thumbnail is replaced by its full image or video
		int next = messageType == ZangiMessage.MessageType.THUMB_IMAGE ? ZangiMessage.MessageType.IMAGE.ordinal() : ZangiMessage.MessageType.VIDEO.ordinal();
		oldMessage.setMsgTypeByInt(next);
		
		encryptMessage(oldMessage, CryptType.NEED_TO_ENCRYPT);
		sendMessagePacket(oldMessage);

		if (listener != null) {
			listener.onMessageIdChanged(oldMessage.getChat(), msgId, oldId);
		}
		
		getStorageService().deleteMessage(msgId);
	}
	
	/**
	 * Posts GROUP_IMAGE_CHANGED with the room uid and chat jid.
	 */
	private void broadcastGroupImageChanged(Conversation conversation) {
		Intent inet = new Intent();
		inet.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
		inet.putExtra("com.atomcall.atom.c_jid", conversation.getConversationJid());
		NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.GROUP_IMAGE_CHANGED, inet);
	}

	/**
	 * True only when pendingMessages cancels the transfer; the id is then reset to 0 on the object
	 * only and is not stored here.
	 */
	@Override
	public boolean resetFileTransferId(ZangiMessage msg) {
		if (msg != null) {
			if (pendingMessages.cancelTransfer(msg.getFileTransferId())) {
				msg.setFileTransferId(0);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Downloads the group images through avatarQueue. Its onComplete second argument holds the
	 * file path, and the path's ending decides which notice is posted.
	 */
	public void fetchConversationImages(final Conversation conversation) {
		avatarQueue.download(conversation, new DownloadProgressListener() {
			@Override
			public void onComplete(int status, String error) {
				// the downloaded file's name tells whether the avatar or the group image changed
				if (error.endsWith("avatar.png") || error.endsWith("avatar")) {
					notifyGroupAvatarChanged(conversation);
				} else if (error.endsWith("image.png") || error.endsWith("image")) {
					broadcastGroupImageChanged(conversation);
				}
			}

			@Override
			public void onFailed(int status) {	
			}
			
			@Override
			public void onStart(int status) {
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public void onProgress(int id, long max) {
			}
		});
	}

	@Override
	public void sendSeenReceipts(final String conversationJid, boolean onlyLast) {
		if (conversationJid != null) {
			// Runs on the AsyncTask thread pool, because it reads the whole chat from storage.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					// Nothing is sent while the user has SHOW_SEEN turned off.
					if (!getStorageService().getBoolean("SHOW_SEEN", true)) {
						return;
					}

					List<ZangiMessage> validMessages = getStorageService().getMessagesForChat(conversationJid);
					// onlyLast sends one seen for the last message in the list; otherwise every
					// message of the chat gets one.
					if (onlyLast) {
                        if (validMessages.size() > 0) {
                            ZangiMessage msg = validMessages.get(validMessages.size() - 1);
                            String tmpFrom = msg.getFrom();
                            // Group sender ids get "/" + chat appended when missing, for example
                            // 12345 in group g1 becomes 12345/g1. Each send goes through sendSeen,
                            // so it needs a connection and may start the seen resender.
                            if (msg.isGroup() && !tmpFrom.contains("/")) {
                                tmpFrom += "/" + msg.getChat();
                            }
                            sendSeen(tmpFrom, msg.getMsgId());
                        }
					} else {
                        for (ZangiMessage msg : validMessages) {
                            String tmpFrom = msg.getFrom();
                            if (msg.isGroup() && !tmpFrom.contains("/")) {
                                tmpFrom += "/" + msg.getChat();
                            }
                            sendSeen(tmpFrom, msg.getMsgId());
                        }
                    }
				}
			});
		}
	}
	
	/**
	 * Handles a server result for a seen sent by this device. It is ignored while SHOW_SEEN is
	 * off, when the message is unknown, or when the sender or id is missing.
	 */
	private void handleSeenInstantMessage(InstantMessage msg) {
		if (!getStorageService().getBoolean("SHOW_SEEN", true)) {
        	return;
        }
		ZangiMessage zangiMessage = getStorageService().findMessage(msg.getMsgId(), true);
		if (zangiMessage == null) {
			return;
		}
		String user = msg.getFrom();
		String msgId = msg.getMsgId();
		if (user == null || msgId == null) {
			return;
		}
		getStorageService().setMessageSeen(user, msgId);
		notifyMessageStatusChanged(zangiMessage);
	}
	
	/**
	 * The handler learns that the chat's old message id now belongs to the new message.
	 */
	private void notifyMessageReplaced(ZangiMessage oldMessage, ZangiMessage newMessage) {
		if (listener != null) {
			listener.onMessageIdChanged(oldMessage.getChat(), oldMessage.getMsgId(), newMessage.getMsgId());
		}
	}
	
	/**
	 * Builds a GROUP_DELETED notice for the group. createGroupNotification copies only from,
	 * email, msgInfo and time from it, builds a type-35 message and stores it.
	 */
	private void createGroupDeletedMessage(String conversation, String from, String admin) {
		ZangiMessage ivm = new ZangiMessage();
		long currentTimeMillis = System.currentTimeMillis();
		ivm.setMsgId("msgId" + currentTimeMillis);
		ivm.setTime(currentTimeMillis);
		ivm.setEmail(admin);
		ivm.setMsgType(ZangiMessage.MessageType.GROUP_DELETED.toString());
		ivm.setIncoming(true);
		ivm.setUnread(true);
		ivm.setGroup(true);
		ivm.setDelivered(true);
		ivm.setSeen(true);
		ivm.setFrom(from);
		ivm.setChat(conversation);
		createGroupNotification(ivm, conversation, 35);
	}

	/**
	 * Sends ordinal 29 with the email in msgInfo and no encryption. A message to oneself is only
	 * kept locally, and the handler is refreshed either way.
	 */
	@Override
	public void sendChatMessage(String jid, String text, String email) {
		ZangiMessage ivm = new ZangiMessage();
		ivm.setTo(jid);
		ivm.setMsgInfo(email);
		ivm.setChat(jid);
		ivm.setFrom(getIdentityUsername());
		ivm.setPersonal(jid.equals(getIdentityUsername()));
		ivm.setIncoming(false);
		ivm.setGroup(false);
		ivm.setMsgTypeByInt(29);
		ivm.setMsg(text);
		long currentTimeMillis = System.currentTimeMillis();
		ivm.setTime(currentTimeMillis);
		ivm.setMsgId("msgId" + String.valueOf(currentTimeMillis));
		encryptMessage(ivm, CryptType.DO_NOT_ENCRYPT);
		// messages to oneself are kept locally only
		if (!ivm.isPersonal()) {
			sendMessagePacket(ivm);
		}
		onMessageUpdated(ivm);
	}
	
	@Override
	public void sendGroupInfoByJid(String jid) {
		// A null jid is ignored; sendGroupInfo itself skips a missing conversation or group.
		if (jid == null) {
			return;
		}
		Conversation conversation = getStorageService().getConversation(jid);
		sendGroupInfo(conversation);
	}

	private void sendLeaveGroup(Conversation conversation) {
		ZangiMessage ivm = new ZangiMessage();
		ivm.setTo(conversation.getZangiGroup().getFiledUid());
		ivm.setChat(conversation.getZangiGroup().getFiledUid());
		if (TextUtils.isEmpty(getIdentityEmail())) {
			ivm.setFrom(getIdentityUsername());
		} else {
			ivm.setFrom(getIdentityEmail());
		}
		String info = PhoneUtils.formatNumber(getIdentityUsername());
		if (!TextUtils.isEmpty(getIdentityEmail())) {
			info += "|" + getIdentityEmail();
		}
		ivm.setMsgInfo(info);
		ivm.setIncoming(false);
		ivm.setGroup(true);
		ivm.setMsgTypeByInt(9);

		long currentTimeMillis = System.currentTimeMillis();

		ivm.setTime(currentTimeMillis);
		ivm.setMsgId("msgId" + String.valueOf(currentTimeMillis));
		encryptMessage(ivm, CryptType.DO_NOT_ENCRYPT);
		sendMessagePacket(ivm);
		onMessageUpdated(ivm);
		Logger.debug("GROUP_SENDING ", "sendLeaveGroup, msg ", ivm.toString());
	}
	
	@Override
	public void sendRoleChangeAndLeave(String filedUid) {
		ZangiWrapper.sendChangeRoleAndLeave(filedUid);
	}
	
	private void createLeaveRoomMessage(String conversation, String from, String admin) {
		ZangiMessage ivm = new ZangiMessage();
		long currentTimeMillis = System.currentTimeMillis();
		ivm.setMsgId("msgId" + currentTimeMillis);
		ivm.setTime(currentTimeMillis);
		ivm.setEmail(admin);
		ivm.setMsgType(ZangiMessage.MessageType.LEAVE_ROOM.toString());
		ivm.setIncoming(true);
		ivm.setUnread(true);
		ivm.setGroup(true);
		ivm.setDelivered(true);
		ivm.setSeen(true);
		ivm.setFrom(from);
		ivm.setChat(conversation);
		createGroupNotification(ivm, conversation, 9);
	}

	/**
	 * The message is stored before the upload starts, so the UploadCallback updates find its row;
	 * its current transfer id is passed along.
	 */
	@Override
	public void uploadMessage(ZangiMessage message) {
		Logger.info(TAG, "Start uploading " + message.getMsgId());
		getStorageService().updateMessage(message);
		pendingMessages.upload(message, new UploadCallback(message), message.getFileTransferId());
	}

	/**
	 * Skips a missing conversation or group and sends nothing when the group yields no JSON.
	 */
	private void sendGroupInfo(Conversation conversation) {
		if (conversation == null || conversation.getZangiGroup() == null) {
			return;
		}
		String jsonStr = ZangiGroup.toGroupInfoJsonObj(conversation.getZangiGroup()).toJsonString();
		if (jsonStr != null) {
			Logger.debug("GROUP_SENDING ", "sendChatGroupINFOJson, json ", jsonStr);
			ZangiWrapper.sendChatGroupINFO(jsonStr);
		}
	}

	@Override
	public void setStatusListener(MessageEventListener event) {
		this.callback = event;
	}

	@Override
	public void setIdListener(ChatEventHandler event) {
		this.listener = event;
	}

	/**
	 * Prepares a message for storage and returns the conversation from saveConversationMessage, or
	 * null without storing when the id is missing. The recipient becomes this account. A set time
	 * gets the engine time offset added, except for GROUP_CREATE, so 1000 with an offset of 250
	 * becomes 1250; a missing or zero time becomes now.
	 */
	private Conversation prepareMessage(ZangiMessage message, CryptType info) {
		if (message.getMsgId() == null) {
			return null;
		}
		message.setTo(getIdentityUsername());
		message.setCryptInfo(info);
		if (message.getTime() != null && message.getTime() > 0) {
			// group creation times are kept as they arrive
			if (message.getMsgType() != ZangiMessage.MessageType.GROUP_CREATE) {
				message.setTime(message.getTime() + ZangiEngine.getTimeOffset());
			}
		} else {
			message.setTime(System.currentTimeMillis());
		}
		return getStorageService().saveConversationMessage(message);
	}
	
	/**
	 * Local type-7 group-created notice shown as coming from the group owner.
	 */
	private void createGroupCreateMessage(String conversation, String from, String admin) {
		ZangiMessage ivm = new ZangiMessage();
		long currentTimeMillis = System.currentTimeMillis();
		ivm.setMsgId("msgId" + currentTimeMillis);
		ivm.setTime(currentTimeMillis);
		ivm.setEmail(admin);
		ivm.setMsgType(ZangiMessage.MessageType.GROUP_CREATE.toString());
		ivm.setIncoming(true);
		ivm.setUnread(true);
		ivm.setGroup(true);
		ivm.setDelivered(true);
		ivm.setSeen(true);
		ivm.setFrom(from);
		ivm.setChat(conversation);
		createGroupNotification(ivm, conversation, 7);
	}

    public void onMessageEvent(final MessageEvent messageEvent) {
        // Roster, presence and end events, null events and events with no type are dropped before
        // any parsing.
        if (messageEvent == null || messageEvent.getEventType() == null || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER) || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }

        RtmpEventType messageType = messageEvent.getEventType();
        Logger.info(TAG, "MSG -> " + "!!!!!Message type = " + messageType);
        Logger.info(TAG, "MSG -> " + System.currentTimeMillis() + " !!!!!MessageEvent from server " + messageEvent.getMessage());
        // Instant messages: seen reports mark our messages seen, online status goes to the handler
        // and a broadcast, and every other type is treated as a possible group update and then
        // checked for typing.
        if (messageType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                Logger.info(TAG, "MSG -> " + "!!!!!INST Message type = " + messageEvent.getInstMessageType());
                if (messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    InstantMessage instantMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    Logger.info(TAG, "MSG -> " + System.currentTimeMillis() + " msgId = " + instantMessage.getMsgId());
                    markMessageSeen(instantMessage);
                } else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLUser_ONLINESTATUS)) {
                    InstantMessage instantMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    Logger.info(TAG, "requestOnlineStatus -> " + instantMessage);
                    if (listener != null) {
                        listener.onInstantMessage(instantMessage);
                    }
                    Intent intent = new Intent("com.atomcall.atom.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.atomcall.atom.INST_MESSAGE_OBJECT", instantMessage);
                    MainApplication.Companion.getContext().sendBroadcast(intent);
                } else {
                    // Runs for every remaining instant type, typing included;
                    // processGroupInstMessage logs and absorbs its own parse errors.
                    processGroupInstMessage(messageEvent);
                    InstantMessage instantMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    if (instantMessage != null && messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_COMPOSING)) {
                        HashMap<String, Object> map = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<HashMap<String, Object>>() {
                        });
                        String displayNumbers = (String) map.get("from");
                        boolean isGroup = false;
                        if (map.get("is_group") != null) {
                            // Jackson maps a small JSON integer to Integer. For group typing, the
                            // id shown is groupId instead of the sender.
                            isGroup = (Integer) map.get("is_group") == 1;
                            displayNumbers = (String) map.get("groupId");
                        }
                        String from = (String) map.get("from");
                        // Typing from this account, or with no sender, is ignored.
                        if (from == null || from.equals(UserSettings.NetworkStateHolder.getUserNumber())) {
                            return;
                        }
                        String email = (String) map.get("email");
                        if (email == null) email = "";
                        TypingObject typingObject = new TypingObject(from, email, displayNumbers, isGroup);
                        TypingManager.INSTANCE.setTypingObject(typingObject);
                        TypingManager.INSTANCE.notifyForTyping();
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }

            return;
        } else if (messageType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                Logger.info(TAG, "MSG -> " + "!!!!!INST Message type = " + messageEvent.getInstMessageType());
                if (messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    if (messageEvent.getMessage() != null) {
                        InstantMessage instantMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                        });
                        handleSeenInstantMessage(instantMessage);
                    } else {
                        Logger.error(TAG, "RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE -> messageEvent.getMessage() is null");
                    }
                }
                handleGroupEvent(messageEvent);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }

            return;
        } else if (messageEvent.getEventType() == RtmpEventType.RTMP_CHAT_EVENT_E2E_STATE) {
            return;
        }

        ZangiMessage mtmp = null;
        String from;
        try {
            // Any parse or routing failure below falls to the catch, which still sends a delivery
            // report when an id and sender can be recovered.
            mtmp = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
            });
            from = mtmp.getFrom();
            // for system message
            if (messageType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                // Incoming text may be swapped for a system message first; its base type then
                // decides the chat id and sender.
                mtmp = SystemMessageProfileModul.INSTANCE.getMessage(mtmp);
                from = mtmp.getFrom();
                mtmp.setTo(getIdentityUsername());
                switch (mtmp.getBaseType()) {
                    case SINGLE_CHAT_SYNC:
                        ZangiEngine.getInstance().getProfileService().updateUserProfile(mtmp.getFirstName(), mtmp.getLastName(), mtmp.getAvatarHash(), mtmp.getFrom());
                        mtmp.setChat(mtmp.getFrom());
                        mtmp.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                        break;
                    // Sync and group messages carry from as "user/group": for example "12345/g1"
                    // gives from 12345 and chat g1. Sync messages also refresh the sender's
                    // profile.
                    case GROUP_CHAT_SYNC:
                        if (mtmp.getFrom() != null && mtmp.getFrom().contains("/")) {
                            String f = mtmp.getFrom().split("/")[0];
                            ZangiEngine.getInstance().getProfileService().updateUserProfile(mtmp.getFirstName(), mtmp.getLastName(), mtmp.getAvatarHash(), f);
                            mtmp.setChat(mtmp.getFrom().split("/")[1]);
                            mtmp.setFrom(f);
                            mtmp.setGroup(true);
                        }
                        mtmp.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                        break;
                    case SINGLE_CHAT:
                        mtmp.setChat(mtmp.getFrom());
                        break;
                    case GROUP_CHAT:
                        if (mtmp.getFrom() != null && mtmp.getFrom().contains("/")) {
                            String f = mtmp.getFrom().split("/")[0];
                            mtmp.setChat(mtmp.getFrom().split("/")[1]);
                            mtmp.setFrom(f);
                            mtmp.setGroup(true);
                        }
                        break;
                    // Unknown base types are dropped with no delivery report.
                    default:
                        return;

                }
            }

        } catch (Exception ex) {
            // A message that cannot be read still gets a delivery report when its id and sender
            // can be pulled from the raw text, so the sender sees it as delivered.
            Logger.error(TAG, "MALFORMED MESSAGE", ex);
            Logger.error(TAG, ex.getMessage(), ex);
            Logger.error(TAG, ex.toString(), ex);
            final String msgId = ZangiMessage.tryToFindMsgId(messageEvent.getMessage());
            final String from1 = ZangiMessage.tryToFindFrom(messageEvent.getMessage());
            if (msgId != null && from1 != null) {
                mtmp = new ZangiMessage();
                mtmp.setMsgId(msgId);
                mtmp.setFrom(from1);
                sendDeliveredReply(mtmp);
            }

            return;
        }

        final ZangiMessage m = mtmp;

        // Bytes sent alongside the JSON are attached as the message's byte data.
        if (messageEvent.getByteData() != null) {
            m.setByteData(messageEvent.getByteData());
        }

        switch (messageType) {
            case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                // With encryption on and storage permission granted, nothing is handled or
                // confirmed until this device's keys are uploaded.
                if (AppConstants.ENCRYPTION_ENABLED && CryptManager.INSTANCE.isStoragePermission()) {
                    if (!CryptManager.INSTANCE.isUploadedToServer()) return;
                }

                // Minimal copy carrying only id, email and sender, used for the delivery reports
                // below.
                final ZangiMessage z = new ZangiMessage();
                z.setMsgId(m.getMsgId());
                z.setEmail(m.getEmail());
                z.setFrom(from);


                /* logic for delivery reports*/

                if (callback.isHandled(m.getChat())) {
                    // When the notifier reports this chat as handled, a seen goes back instead of
                    // a delivered report, unless the sender is this account or SHOW_SEEN is off.
                    // For other chats only delivered is sent. Group senders get "/" + chat
                    // appended first.
                    String tmp = m.getFrom();
                    if (m.isGroup() && !tmp.contains("/")) {
                        tmp += "/" + m.getChat();
                    }
                    if (tmp.equals(getIdentityUsername())) {
                        // sent from this account: only confirm delivery
                        sendDeliveredReply(z);
                    } else {
                        boolean check = getStorageService().getBoolean("SHOW_SEEN", true);
                        if (!check) {
                            sendDeliveredReply(z);
                        } else {
                            sendSeen(tmp, m.getMsgId());
                        }
                    }
                } else {
                    sendDeliveredReply(z);
                }
                // A missing type shows as a fixed "not supported" text message; OLD_CONTACT
                // messages are shown as text.
                if (m.getMsgType() == null) {
                    m.setMsgInfo("");
                    m.setMsgType(ZangiMessage.MessageType.TXT.toString());
                    m.setMsg("This message not supported :(");
                } else if (m.getMsgType() == ZangiMessage.MessageType.OLD_CONTACT) {
                    m.setMsgType(ZangiMessage.MessageType.TXT.toString());
                }
                // Service add and remove messages end here, after the report.
                if (m.getMsgType() == ZangiMessage.MessageType.ADD_SERVICE || m.getMsgType() == ZangiMessage.MessageType.REMOVE_SERVICE) {
                    return;

                } else if (m.getMsgType() == ZangiMessage.MessageType.NETWORK_JOIN || m.getMsgType() == ZangiMessage.MessageType.NETWORK_UPDATE) {
                    // msgInfo is read twice with Gson, first as an error object: INVALID_NETWORK
                    // or NETWORK_BLOCKED stops here. Otherwise it is read as a VirtualNetwork,
                    // saved, posted to the LiveData (even when null) and saved again as a list of
                    // one.
                    String network = m.getMsgInfo();
                    VirtualNetworkErrorMSG error = null;
                    if (network != null && !network.isEmpty()) {
                        Type virtualNetworkErrorType = new TypeToken<VirtualNetworkErrorMSG>() {
                        }.getType();
                        error = new Gson().fromJson(network, virtualNetworkErrorType);
                    }
                    if (error != null && error.getError() && error.getErrorMessage() != null && (error.getErrorMessage().equals("INVALID_NETWORK") || error.getErrorMessage().equals("NETWORK_BLOCKED"))) {
                        return;
                    }
                    VirtualNetwork virtualNetwork = null;
                    if (network != null && !network.isEmpty()) {
                        Type virtualNetworkType = new TypeToken<VirtualNetwork>() {
                        }.getType();
                        virtualNetwork = new Gson().fromJson(network, virtualNetworkType);
                    }
                    if (virtualNetwork != null) {
                        getStorageService().saveVirtualNetwork(virtualNetwork);
                    }
                    UserSettings.NetworkStateHolder.getVirtualNetwork().postValue(virtualNetwork);
                    if (virtualNetwork != null) {
                        getStorageService().saveVirtualNetworks(java.util.Collections.singletonList(virtualNetwork));
                    }
                    return;
                } else if (m.getMsgType() == ZangiMessage.MessageType.NETWORK_LEAVE) {
                    // Leaving the network clears every stored network and posts null.
                    getStorageService().clearVirtualNetworks();
                    UserSettings.NetworkStateHolder.getVirtualNetwork().postValue(null);
                    return;
                } else if ((m.getMsgType() == ZangiMessage.MessageType.NETWORK_KICK) || (z.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE) || (m.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE)) {
                    getStorageService().clearVirtualNetworks();
                    UserSettings.NetworkStateHolder.getVirtualNetwork().postValue(null);
                    callback.onReset();
                    return;
                } else if (m.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    z.setMsgType("FAKE");
                }

                // FAKE messages end here after the report; nothing is stored.
                if (m.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    return;
                } else if (m.getMsgType().equals(ZangiMessage.MessageType.MSG_TYPE_BALANCE)) {
                    // Balance messages get "+" before the sender number, and their text is the
                    // received string filled with msgInfo and that number.
                    String number = m.getFrom();
                    if (!number.contains("+")) {
                        number = "+" + number;
                    }
                    String msgInfo = m.getMsgInfo();
                    m.setMsg(String.format(MainApplication.Companion.getContext().getString(R.string.received), msgInfo, number));
                } else if (m.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)) {
                    // An ENCRYPT_INFO already stored is only confirmed again.
                    ZangiMessage dbMessage = getStorageService().findMessage(m.getMsgId(), true);
                    if (dbMessage != null) {
                        sendDeliveredReply(z);
                        return;
                    }
                    Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=false");
                    m.setIncoming(true);

                    // Stored as received, with no decryption.
                    prepareMessage(m, CryptType.DO_NOT_DECRYPT);

                    // The ENCRYPT_INFO text holds the id of this account's message it refers to,
                    // as the BAD reports built below set it.
                    ZangiMessage dbMessageMid = getStorageService().findMessage(m.getMsg(), true);
                    if (dbMessageMid != null) {
                        Logger.error(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ENCRYPT_INFO  MSG_ID = " + m.getMsgId() + " MESSAGE = " + m.getMsg() + " CRYPTINFO = " + dbMessageMid.getCryptInfo());

                        if (m.getMsgInfo() != null) {
                            switch (m.getMsgInfo()) {
                                case "BAD":
                                    Logger.error(TAG, "BAD_MESSAGE " + m.getMsg());
                                    check: {
                                        // A BAD report may make a message resend up to 10 times: a
                                        // count of 9 becomes 10 and it is resent, while at 10
                                        // nothing more is done.
                                        if (dbMessageMid.getResendCount() >= 10) {
                                            break check;
                                        }
                                        dbMessageMid.setResendCount(dbMessageMid.getResendCount() + 1);
                                        String peer = PhoneUtils.getNumberFromJid(dbMessageMid.getTo());
                                        // The peer's key is deleted in both cases. A reset request
                                        // only marks the peer for reset, and the new resend count
                                        // is then not stored.
                                        CryptManager.INSTANCE.deleteSecurityKey(peer);
                                        if (m.isReset()) {
                                            CryptManager.INSTANCE.setReset(true, peer);
                                        } else {
                                            // Otherwise the message is re-queued:
                                            // NEED_TO_ENCRYPT_TWICE, undelivered, status -1,
                                            // stored and refreshed. Files are uploaded again and
                                            // other messages are resent.
                                            dbMessageMid.setCryptInfo(CryptType.NEED_TO_ENCRYPT_TWICE);
                                            dbMessageMid.setDelivered(false);
                                            dbMessageMid.setStatus(-1);

                                            enqueueFileTransfer(dbMessageMid);
                                            notifyChatUpdated(dbMessageMid);
                                            if (dbMessageMid.isFileMessage()) {
                                                uploadMessage(dbMessageMid);
                                            } else {
                                                sendMessagePacket(dbMessageMid);
                                            }
                                        }
                                    }
                            }
                        }
                    }
                    sendDeliveredReply(z);
                    return;
                }

                // Group handling is decided by the base type the routing above set.
                boolean isGroup = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(m.getBaseType());
                String displayNumber = PhoneUtils.getNumberFromJid(m.getFrom());

                ZangiMessage ziMessage = getStorageService().findMessage(m.getMsgId(), true);

                // A message already stored is ignored, except a file message whose earlier
                // decryption failed (BAD_FILE_DECRYPT), which goes on below to be downloaded
                // again.
                if (ziMessage != null) {
                    if (!ziMessage.isFileMessage()) {
                        return;
                    } else if (ziMessage.getCryptInfo() != CryptType.BAD_FILE_DECRYPT) {
                        return;
                    }
                }

                // True when the screen is off, the app is in the background, the service is paused
                // or a call is active; otherwise true only when the sender is not the open chat.
                boolean isNotification = (!SystemServiceManager.INSTANCE.isDeviceScreenOn() || ZangiEngine.getInstance().isInBackground() || paused || AvSession.hasActiveSession());
                if (!isNotification) {
                    isNotification = !m.getFrom().equals(this.getCurrentConversationJid());
                }

                if (m.isFileMessage()) {
                    m.setExtra(displayNumber + "/" + m.getMsgId());
                }
                Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);

                m.setIncoming(true);

                TreeMap<MessageField, Object> map = null;
                boolean thisResentMessage = false;

                if (AppConstants.ENCRYPTION_ENABLED && CryptManager.INSTANCE.isStoragePermission()) {
                    // Only one-to-one messages are decrypted. Text, info, thumbnail and, for
                    // files, the remote path go into a TreeMap keyed by MessageField; decrypt
                    // returns the plain values, or null on failure.
                    if (!m.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO) && !m.getMsgType().equals(ZangiMessage.MessageType.FAKE) && !isGroup) {
                        TreeMap<MessageField, Object> data = new TreeMap<>();
                        data.put(MessageField.A_MSG_TEXT, m.getMsg());
                        data.put(MessageField.C_MSG_INFO, m.getMsgInfo());
                        if (m.getByteData() != null) {
                            data.put(MessageField.B_MSG_THUMB, m.getByteData());
                        }
                        if (m.isFileMessage()) {
                            data.put(MessageField.D_FILE_MSG_REMOTE_PATH, m.getFileRemotePath());
                        }

                        Logger.info(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_ARAJ___  MSG_ID = " + m.getMsgId());
                        map = CryptManager.INSTANCE.decrypt(m.getMsgId(), displayNumber, data, m.getIsExistKey(), m.isReset());
                    }

                    // A failed decryption clears the peer's reset flag and asks for a BAD report.
                    if (map == null && !isGroup) {
                        CryptManager.INSTANCE.setReset(false, displayNumber);
                        thisResentMessage = true;
                    }

                    // Read after the line above, so after a failure reset is false and the report
                    // is sent without reset and handling stops. With a successful decryption and a
                    // pending reset, a report with reset true is sent and handling continues.
                    boolean reset = CryptManager.INSTANCE.getResset(displayNumber);

                    if (thisResentMessage || reset) {
                        ZangiMessage encryptInfoMessage = new ZangiMessage();
                        encryptInfoMessage.setTo(displayNumber);
                        encryptInfoMessage.setChat(displayNumber);
                        encryptInfoMessage.setFrom(getIdentityUsername());
                        // The BAD report carries the failed message id in its text, which the
                        // sender's ENCRYPT_INFO branch above reads.
                        encryptInfoMessage.setMsg(m.getMsgId());
                        encryptInfoMessage.setIncoming(false);
                        encryptInfoMessage.setGroup(false);
                        encryptInfoMessage.setMsgType(ZangiMessage.MessageType.ENCRYPT_INFO.name());
                        long time = System.currentTimeMillis();
                        encryptInfoMessage.setTime(time);
                        encryptInfoMessage.setMsgInfo("BAD");
                        encryptInfoMessage.setMsgId("msgId" + String.valueOf(time));
                        encryptInfoMessage.setReset(reset);
                        Logger.error(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID = " + encryptInfoMessage.getMsgId() + " MESSAGE = " + encryptInfoMessage.getMsg());
                        encryptMessage(encryptInfoMessage, CryptType.DO_NOT_DECRYPT);
                        CryptManager.INSTANCE.setReset(false, displayNumber);
                        sendMessagePacket(encryptInfoMessage);

                        if (!reset) return;
                    }

                    // Reaching here for a one-to-one message means decryption succeeded, so the
                    // decrypted values replace the received ones.
                    if (!isGroup) {
                        m.setMsg((String) map.get(MessageField.A_MSG_TEXT));
                        m.setMsgInfo((String) map.get(MessageField.C_MSG_INFO));
                        if (m.isFileMessage()) {
                            m.setFileRemotePath((String) map.get(MessageField.D_FILE_MSG_REMOTE_PATH));
                        }
                        m.setByteData((byte[]) map.get(MessageField.B_MSG_THUMB));
                    }
                }

                // Download retry for a stored file whose decryption failed. Low data usage blocks
                // it (status -6) except for voice; missing storage space tells the handler and
                // marks the parsed message with -5; otherwise the stored message is downloaded
                // again.
                if (ziMessage != null) {
                    if (ziMessage.isFileMessage()) {
                        if (ZangiEngine.isLowDataUsageEnabled() && !ziMessage.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                            markFileLoadFailed(ziMessage);
                            Logger.error(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                        } else {
                            if (!canDownload(MainApplication.Companion.getContext(), m)) {
                                if (getPresenter() != null) {
                                    getPresenter().onDownloadNotAllowed();
                                }
                                markFileLoadError(m);
                            } else {
                                startDownloading(ziMessage);
                            }
                        }
                    }
                    return;
                }

                String fNumber = PhoneUtils.getNumberFromJid(m.getFrom());

                // Gifs keep their remote path in extra; other files get "number/msgId", for
                // example "12345/msgId99".
                if (m.isFileMessage()) {
                    if (m.isGif()) {
                        m.setExtra(m.getFileRemotePath());
                    } else {
                        m.setExtra(fNumber + "/" + m.getMsgId());
                    }
                }
                Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + m.getMsgId());

                m.setUnread(true);
                // Group messages from this account are dropped. A leave (ordinal 9) for a group
                // that has no stored conversation is dropped too.
                if (isGroup) {
                    String chat = m.getChat();
                    String from_tmp = m.getFrom();
                    if (from_tmp != null && !from_tmp.contains(getIdentityUsername())) {
                        Conversation cc = conversationManager.getConversation(chat);
                        if (m.getMsgTypeOrdinal() == 9) {
                            if (cc == null) {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                }

                m.setGroup(isGroup);

                // The reply target is stored as a copy, and repId is moved to that copy's id.
                if (m.getRepId() != null && !m.getRepId().isEmpty()) {
                    ZangiMessage replyMessage = getStorageService().getMessageById(m.getRepId());
                    if (replyMessage != null) {
                        replyMessage = copyForResend(replyMessage);
                        getStorageService().saveMessage(replyMessage);
                        m.setReplyMessage(replyMessage);
                        m.setRepId(replyMessage.getMsgId());
                    }
                }

                // An edit or delete refers to an earlier message through rel. It is dropped when
                // that message or its conversation is missing, and it is never stored itself.
                if (m.getRel() != null && (m.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || m.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                    ZangiMessage editMessage = getStorageService().getMessageById(m.getRel());
                    if (editMessage == null) {
                        return;
                    } else {
                        Conversation c = getStorageService().getConversation(editMessage.getChat());
                        if (c == null) {
                            return;
                        }
                        // An edit replaces the text, clears link preview fields and stored links,
                        // resets the measurement info to -1 as for a new message, stores the
                        // result and saves its links again.
                        if (m.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                            editMessage.setEdited(true);
                            editMessage.setMsg(m.getMsg());
                            editMessage.setExtra(null);
                            editMessage.setTitle(null);
                            editMessage.setDescription(null);
                            editMessage.setCannonicalUrl(null);
                            editMessage.setImageUrl(null);
                            getStorageService().deleteLinks(m.getRel());
                            if (editMessage.getZangiMessageInfo() != null) {
                                editMessage.getZangiMessageInfo().setWidth(-1f);
                                editMessage.getZangiMessageInfo().setlWidth(-1f);
                                editMessage.getZangiMessageInfo().setHasLink(-1);
                                editMessage.getZangiMessageInfo().setHasSmile(-1);
                                getStorageService().updateMessageInfo(editMessage.getZangiMessageInfo());
                            }
                            getStorageService().updateMessageByMsgId(editMessage);
                            if (listener != null) {
                                listener.updateMessage(editMessage);
                            }
                            getStorageService().saveMessageLinks(editMessage);
                        } else {
                            // A delete of an already deleted message is ignored. Otherwise the
                            // message becomes ordinal 24 with empty text and the sender's msgInfo,
                            // is stored, and the handler is told.
                            if (ZangiMessage.MessageType.DELETED_MSG.equals(editMessage.getMsgType())) {
                                return;
                            }
                            editMessage.setMsgTypeByInt(24);
                            editMessage.setMsgInfo(m.getMsgInfo());
                            editMessage.setMsg("");
                            getStorageService().updateMessageByMsgId(editMessage);
                            if (listener != null) {
                                listener.deleteMessage(editMessage);
                            }
                        }

                        // When the changed message is the conversation's last, the chat list and
                        // the stored last message are refreshed.
                        ZangiMessage l = getStorageService().getLastMessage(c.getConversationJid());
                        if (l != null && l.getMsgId().equals(m.getRel())) {
                            notifyChatUpdated(l);
                            getStorageService().updateConversationLastMessage(c, l, null);
                        }

                        return;
                    }
                }

                switch (m.getMsgType()) {
                    case IMAGE:
                    case VIDEO:
                        // Images and videos get a LiveDuration keyed by their message id.
                        m.setLiveDuration(createLiveDuration(m.getMsgId()));
                        break;
                    case VOICE:
                        // Voice msgInfo is Base64 decoded into the byte data; a value under 2
                        // bytes gets an empty thumbnail instead.
                        if (m.getMsgInfo().getBytes().length < 2) {
                            m.setByteData(PhoneUtils.createEmptyThumbnail());
                        } else {
                            m.setByteData(PhoneUtils.decodeBase64(m.getMsgInfo()));
                        }
                        m.setLiveDuration(createLiveDuration(m.getMsgId()));
                        break;
                    case CONTACT:
                        // Contact messages pick the number of the first entry flagged by getZangi
                        // (full number, else number), falling back to the first entry's full
                        // number and then its number.
                        if (m.getContactMessageInfo() != null && m.getContactMessageInfo().size() > 0) {
                            String f = "";
                            for (int i = 0; i < m.getContactMessageInfo().size(); ++i) {
                                if (Boolean.TRUE.equals(((ContactMessageInfo) m.getContactMessageInfo().get(i)).getZangi())) {
                                    f = ((ContactMessageInfo) m.getContactMessageInfo().get(i)).getFullNumber();
                                    if (f == null || f.equals("")) {
                                        f = ((ContactMessageInfo) m.getContactMessageInfo().get(i)).getNumber();
                                    }
                                    break;
                                }
                            }
                            if (f == null || f.equals("")) {
                                f = ((ContactMessageInfo) m.getContactMessageInfo().get(0)).getFullNumber();
                            }
                            if (f == null || f.equals("")) {
                                f = ((ContactMessageInfo) m.getContactMessageInfo().get(0)).getNumber();
                            }
                            // The text holds an email; it is ignored when it contains the chosen
                            // number. An unknown contact with an email gets a profile created and
                            // loaded.
                            String email = m.getMsg();
                            if (f != null && email.contains(f)) {
                                email = null;
                            }
                            ZangiContact c = ZangiEngine.getInstance().getContactService().findContact(f);
                            if (c == null && f != null && email != null && !email.equals("")) {
                                ZangiEngine.getInstance().getProfileService().createProfile(f, email);
                                ZangiEngine.getInstance().getProfileService().loadProfileFromServer(f);
                            }
                        }
                        break;
                    case FILE:
                        // A file with no text shows its file name.
                        if (m.getMsg() == null || m.getMsg().equals("")) {
                            if (m.getZangiFileInfo() != null) {
                                m.setMsg(m.getZangiFileInfo().getFileName());
                            }
                        }
                        break;
                    default:
                        break;
                }

                ZangiMessageInfo zmi = new ZangiMessageInfo();
                StringBuilder smiles = new StringBuilder();
                // Fills smiles and reports whether the text has emoji. Link flag and widths start
                // at -1, and the info row is stored before the message.
                Boolean hasSmile = SmileGetterItem.Companion.parseEmojisResult(m.getMsg(), smiles);
                zmi.setMsgId(m.getMsgId());
                if (hasSmile) {
                    zmi.setHasSmile(1);
                } else {
                    zmi.setHasSmile(0);
                }
                zmi.setHasLink(-1);
                zmi.setlWidth((float) -1.0);
                zmi.setWidth((float) -1.0);
                getStorageService().saveMessageInfo(zmi);
                m.setZangiMessageInfo(zmi);

                // Storing fails only for a message with no id; processing continues after the log.
                if (prepareMessage(m, CryptType.NEED_TO_DECRYPT) == null) {
                    Logger.error(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                }

                // Runs after storing, because group handling rewrites the stored text through
                // updateMessage.
                handleGroupChatMessage(m);

                MsgNotification s = new MsgNotification();
                String displayName;
                // A fixed sender name maps to a fixed display name, NOTIFICATION messages use the
                // first name, and everything else uses the display number.
                if (m.getFrom().equalsIgnoreCase("atom call")) {
                    displayName = "Acme Chat";
                } else if (m.getMsgInfo().equals("NOTIFICATION")) {
                    displayName = m.getFirstName();
                } else {
                    displayName = PhoneUtils.getDisplayNumber(m.getFrom());
                }

                ZangiContact contact = null;
                if (getContactService() != null) {
                    contact = getContactService().getContactByNumber(displayName);
                    if (contact == null) {
                        contact = getContactService().getContactByEmail(m.getEmail());
                    }
                }
                // Group notices use the stored conversation's name, jid and number, or empty
                // strings when it is missing.
                if (m.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                    Conversation con = getStorageService().getConversation(m.getChat());
                    s.setGroup(true);
                    if (con != null) {
                        s.setDisplayName(con.getDisplayName());
                        s.setJid(con.getConversationJid());
                        s.setDisplayNumber(con.getDisplayNumber());
                    } else {
                        s.setDisplayName("");
                        s.setJid("");
                        s.setDisplayNumber("");
                    }
                } else {
                    s.setGroup(false);
                    s.setJid(m.getFrom());
                    // A display name that does not parse as a number (-1) is kept. A numeric one
                    // is replaced by the contact name, then the email, then the number.
                    long dd = StringUtils.parseLong(displayName, -1L);
                    if (dd == -1L) {
                        s.setDisplayName(displayName);
                    } else {
                        s.setDisplayName(contact != null && !TextUtils.isEmpty(contact.getName()) ? contact.getName() : !TextUtils.isEmpty(m.getEmail()) ? m.getEmail() : displayName);
                        s.setDisplayEmail(m.getEmail());
                    }
                    s.setDisplayNumber(displayName);
                }
                // Email and number are set again here for both cases, after the branch above.
                s.setDisplayEmail(m.getEmail());
                s.setDisplayNumber(displayName);
                s.setMessage(m.getMsg());
                // For media ordinals the notice text is a fixed localized string, and gifs are
                // told apart from images.
                switch (m.getMsgTypeOrdinal()) {
                    case 1:
                    case 19:
                        if (m.isGif()) {
                            s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_gif_message));
                        } else {
                            s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_image_message));
                        }
                        break;
                    case 20:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_video_message));
                        break;
                    case 2:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_video_message));
                        break;
                    case 3:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_location_message));
                        break;
                    case 4:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_audio_message));
                        break;
                    case 5:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_sticker));
                        break;
                    case 6:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.send_file_message));
                        break;
                    case 25:
                        s.setMessage(MainApplication.Companion.getContext().getString(R.string.contact_message));
                        break;
                }

                // Ordinal 3 downloads its location image on an executor and announces the message
                // only after that.
                if (m.getMsgTypeOrdinal() == 3) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ChatMessageService.this.getStorageService().downloadLocationImage(m);
                            notifyConversationChanged(m);
                        }
                    };
                    MainApplication.Companion.getExecutor().execute(r);
                } else if (m.isThumbnailMessage()) {
                    // A thumbnail whose full message is already stored is deleted at once.
                    // Otherwise its preview is built from the Base64 msgInfo or from the byte
                    // data.
                    ZangiMessage ziMessageRel = getStorageService().getMessageById(m.getRel());
                    if (ziMessageRel != null) {
                        getStorageService().deleteMessage(m.getMsgId());
                        return;
                    } else {
                        if (!StringUtils.isNullOrEmpty(m.getMsgInfo())) {
                            m.createThumbnailFromBase64(m.getMsgInfo(), m);
                        } else {
                            m.createThumbnailFromByteData(m.getByteData(), m);
                        }
                        notifyConversationChanged(m);
                    }
                } else if (m.isFileMessage()) {
                    // A fresh copy with status -3 is stored in place of the parsed message; the
                    // remote path is copied only when an extension is present.
                    ZangiMessage message = new ZangiMessage();
                    message.setFrom(m.getFrom());
                    message.setTo(m.getTo());
                    message.setEmail(m.getEmail());
                    message.setMsgId(m.getMsgId());
                    message.setRel(m.getRel());
                    message.setChat(m.getChat());
                    message.setIncoming(m.isIncoming());
                    message.setTime(m.getTime());
                    message.setMsg(m.getMsg());
                    message.setByteData(m.getByteData());

                    message.setMsgTypeByInt(m.getMsgTypeOrdinal());
                    message.setMsgInfo(m.getMsgInfo());
                    message.setFileSize(m.getFileSize());
                    message.setStatus(-3);
                    message.setUnread(m.isUnread());
                    message.setExtra(m.getExtra());
                    message.setReplyMessage(m.getReplyMessage());
                    message.setIsExistKey(m.getIsExistKey());
                    if (m.getExt() != null) {
                        message.setExt(m.getExt());
                        message.setFileRemotePath(m.getFileRemotePath());
                    }
                    message.setLiveDuration(m.getLiveDuration());
                    message.setZangiMessageInfo(m.getZangiMessageInfo());
                    Boolean isExistsThumbnail = false;
                    // An earlier thumbnail for this file is deleted, and the handler then sees an
                    // id change instead of a new message.
                    ZangiMessage thumbnail = findThumbnailMessage(message);
                    if (thumbnail != null) {
                        isExistsThumbnail = true;
                        getStorageService().deleteMessage(thumbnail.getMsgId());
                    }
                    switch (message.getMsgType()) {
                        case IMAGE:
                        case VIDEO:
                            // Images and videos with no earlier thumbnail build one here, from the
                            // Base64 msgInfo or the byte data.
                            if (!isExistsThumbnail) {
                                if (!StringUtils.isNullOrEmpty(m.getMsgInfo())) {
                                    message.createThumbnailFromBase64(m.getMsgInfo(), m);
                                    message.setAspectRatio(m.getAspectRatio());
                                } else {
                                    message.createThumbnailFromByteData(m.getByteData(), m);
                                    message.setAspectRatio(m.getAspectRatio());
                                }
                            }
                            break;
                    }
                    getStorageService().updateMessage(message);

                    if (!isExistsThumbnail) {
                        notifyConversationChanged(message);
                    } else {
                        notifyMessageReplaced(thumbnail, message);
                    }
                    Logger.info(TAG, "!!!!!Network type" + ZangiEngine.getInstance().getNetworkService().getConnectionType());
                    // Same choice as the retry path: blocked by low data usage except voice,
                    // refused when storage is short, otherwise downloaded.
                    if (ZangiEngine.isLowDataUsageEnabled() && !message.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                        markFileLoadFailed(message);
                        Logger.error(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                    } else {
                        if (!canDownload(MainApplication.Companion.getContext(), m)) {
                            if (getPresenter() != null) {
                                getPresenter().onDownloadNotAllowed();
                            }
                            markFileLoadError(m);
                        } else {
                            startDownloading(message);
                        }
                    }
                } else {
                    notifyConversationChanged(m);
                }
                // Every incoming message that gets this far is passed to audio routing and the
                // status listener's notification.
                AudioRouter.INSTANCE.onMessageReceived();
                callback.onNotification(s, m);
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                // Delivery of one of this account's ENCRYPT_INFO reports deletes it locally and
                // ends its native processing.
                if (m.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                    String uId = m.getMsgId();
                    getStorageService().deleteMessage(uId);
                    ZangiWrapper.messageProcessEnd(m.getMsgId());
                    break;
                }

                ziMessage = getStorageService().findMessage(m.getMsgId(), true);
                if (ziMessage != null) {
                    if (ziMessage.isThumbnailMessage()) {
                        return;
                    }
                    if (ziMessage.isGroup()) {
                        // Group delivery reports come from "member/..." senders. Reports from this
                        // account are skipped, and each other member's status is set to 3 unless
                        // it is already 3 or 4.
                        if (m.getFrom() != null && m.getFrom().contains("/")) {
                            String email = m.getFrom().substring(0, m.getFrom().indexOf("/"));
                            if (!email.equals(getIdentityUsername())) {
                                MessageStatusInfo messageStatusInfo = getStorageService().getMessageStatusInfo(ziMessage.getMsgId(), email);
                                if (messageStatusInfo != null) {
                                    boolean canUpdate = true;
                                    if (messageStatusInfo.getMsgStatus() == 3 || messageStatusInfo.getMsgStatus() == 4) {
                                        canUpdate = false;
                                    }
                                    if (canUpdate) {
                                        getStorageService().updateMessageStatusInfo(new MessageStatusInfo(ziMessage.getMsgId(), ziMessage.getChat(), email, 3, System.currentTimeMillis()));
                                    }
                                } else {
                                    getStorageService().insertMessageStatusInfo(new MessageStatusInfo(ziMessage.getMsgId(), ziMessage.getChat(), email, 3, System.currentTimeMillis()));
                                }
                                notifyGroupMsgStatusChanged(ziMessage.getMsgId());

                                // The message becomes delivered. Outgoing messages move to status
                                // 3 and announce it; incoming ones only refresh the chat.
                                ziMessage.setUnread(false);
                                ziMessage.setDelivered(true);
                                if (!ziMessage.isIncoming()) {
                                    ziMessage.setStatus(3);
                                    notifyMessageStatusChanged(ziMessage);
                                } else {
                                    notifyChatUpdated(ziMessage);
                                }
                                getStorageService().updateMessage(ziMessage);
                            }
                        }
                    } else {
                        String displayNumbers = PhoneUtils.getNumberFromJid(ziMessage.getTo());
                        // One-to-one delivery also records whether the peer supports end-to-end
                        // encryption.
                        if (m.getIsE2ESupport() == 1) {
                            CryptManager.INSTANCE.setCryptSubscription(displayNumbers, CryptSubscriptionStatus.ON);
                        } else {
                            CryptManager.INSTANCE.setCryptSubscription(displayNumbers, CryptSubscriptionStatus.OFF);
                        }
                        ziMessage.setStatus(3);
                        notifyMessageStatusChanged(ziMessage);
                        ziMessage.setUnread(false);
                        ziMessage.setDelivered(true);
                        getStorageService().updateMessage(ziMessage);
                    }
                }

                // Native processing of this id ends after every delivery report, whether or not
                // the message was found.
                ZangiWrapper.messageProcessEnd(m.getMsgId());
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                /* this message received after message was sent from sender device to server (not to receiver). Lets change it status */
                ziMessage = getStorageService().findMessage(m.getMsgId(), true);
                // The server stored this account's message. ENCRYPT_INFO, edit and delete notices
                // are deleted locally at this point, because they are not shown.
                if (ziMessage != null) {
                    if (m.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                        String uId = ziMessage.getMsgId();
                        getStorageService().deleteMessage(uId);
                        break;
                    }
                    ZangiMessage z2 = getStorageService().findMessage(ziMessage.getMsgId(), true);
                    if (z2 != null) {
                        if (z2.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || z2.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG) || z2.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)) {
                            getStorageService().deleteMessage(ziMessage.getMsgId());
                            return;
                        }
                    }
                    if (ziMessage.isThumbnailMessage()) {
                        return;
                    }

                    // Status only rises to 2, never drops: a message already at 3 is left as it
                    // is.
                    if (ziMessage.getMsgStatus() <= 2) {
                        ziMessage.setStatus(2);
                        ziMessage.setDelivered(true);
                        notifyMessageStatusChanged(ziMessage);
                        getStorageService().updateMessage(ziMessage);

                        String chatName = ziMessage.getChat();
                        // The first server acknowledgement in a chat listed in pendingChatIds
                        // removes the entry and tells the contact service the chat started.
                        if (pendingChatIds.containsKey(chatName)) {
                            pendingChatIds.remove(chatName);
                            if (ziMessage.isGroup())
                                ZangiEngine.getInstance().getContactService().onGroupChatStarted(ziMessage.getChat());
                            else
                                ZangiEngine.getInstance().getContactService().onChatStarted(chatName, ziMessage.getEmail());
                        }

                        notifyChatUpdated(ziMessage);
                    }
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                ziMessage = getStorageService().findMessage(m.getMsgId(), true);
                // Reports about incoming messages are ignored. Outgoing one-to-one messages become
                // delivered with status 3 without a UI notice.
                boolean isIncoming = ziMessage != null && ziMessage.isIncoming();
                if (isIncoming) return;

                ZangiWrapper.messageProcessEnd(m.getMsgId());

                if (ziMessage != null && !ziMessage.isGroup()) {
                    ziMessage.setUnread(false);
                    ziMessage.setDelivered(true);
                    ziMessage.setStatus(3);
                    getStorageService().updateMessage(ziMessage);
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_RECIEVED:

                ziMessage = getStorageService().findMessage(m.getMsgId(), true);
                if (ziMessage != null) {
                    ZangiMessage z2 = getStorageService().findMessage(ziMessage.getMsgId(), true);
                    if (z2 != null && (z2.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || z2.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                        getStorageService().deleteMessage(ziMessage.getMsgId());
                        return;
                    }
                    if (ziMessage.isThumbnailMessage()) {
                        return;
                    }
                    // Status rises to 1 only from 1 or lower.
                    if (ziMessage.getMsgStatus() <= 1) {
                        ziMessage.setStatus(1);
                        notifyMessageStatusChanged(ziMessage);
                        getStorageService().updateMessage(ziMessage);
                    }
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                ziMessage = getStorageService().findMessage(m.getMsgId(), true);
                if (ziMessage == null) {
                    break;
                }
                int msgStatus = m.getMsgStatus();
                Logger.info(TAG, "!!!!!Status from server " + msgStatus);
                // Server status 1 raises a lower local status to 2, except for ENCRYPT_INFO, which
                // is deleted instead.
                if (msgStatus == 1) {
                    if (ziMessage.getMsgStatus() < 2) {
                        ziMessage.setStatus(2);
                        ziMessage.setDelivered(true);
                        if (m.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                            getStorageService().deleteMessage(ziMessage.getMsgId());
                            break;
                        }
                        getStorageService().updateMessage(ziMessage);
                        notifyChatUpdated(ziMessage);
                    }
                    break;
                }
                // go on only for status 0, except file messages with a status below -1
                if (msgStatus == 0 && ziMessage.isFileMessage() && ziMessage.getMsgStatus() < -1 || msgStatus != 0) {
                    break;
                }
                if (ziMessage.isFileMessage()) {
                    // A file resent here gets its remote path rebuilt as "from/msgId".
                    ziMessage.setFileRemotePath(ziMessage.getFrom() + "/" + ziMessage.getMsgId());
                }
                if (getSignallingService().isConnected()) {
                    sendMessagePacket(ziMessage);
                }
                break;
        }

    }

    @Override
    public void requestOnlineStatus(String jid) {
        // A null jid is ignored, and a non-empty jid is not requested while offline.
        if (jid == null) return;
        if (!TextUtils.isEmpty(jid) && !getSignallingService().isConnected()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty jid gets past the connection check above and is dropped here. A
                // jid containing "gid" is never requested.
                if (jid.length() == 0 || jid.contains("gid")) return;
                String identity = PhoneUtils.getNumberFromJid(getCurrentConversationJid());
                List<String> identities = new ArrayList<>();
                identities.add(identity);
                try {
                    // Sends one status request for the given jid.
                    ZangiWrapper.requestUserStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatus(jid)));
                    Logger.info(TAG, "requestOnlineStatus -> " + jid);
                } catch (Exception ex) {
                    Logger.error(TAG, ex.getMessage(), ex);
                }
            }
        };
        MainApplication.Companion.getExecutor().execute(task);
    }
    @Override
    public int sendMessagePacket(ZangiMessage zangiMessage) {
        // Nothing is sent without a recipient. The return value is -1 on every path.
        if (zangiMessage.getTo() == null || zangiMessage.getTo().length()==0) {
            return -1;
        }
        Logger.info(TAG, "!!!!!Sending sendMessagePacket MSG ID" + zangiMessage.getMsgId());
        // One-to-one, non-file messages go through encryption when it is enabled. The rest are
        // sent now if online, and the resender retries any that stay undelivered.
        if (AppConstants.ENCRYPTION_ENABLED && CryptManager.INSTANCE.isStoragePermission() && !zangiMessage.isGroup() && !zangiMessage.isFileMessage()) {
            sendAfterEncrypt(zangiMessage, null);
        } else {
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
     * The cached thumbnail for the jid is dropped first, so the next draw loads the new avatar.
     */
    private void notifyGroupAvatarChanged(Conversation groupConversation) {
        if (ThumbnailCache.INSTANCE != null) {
            ThumbnailCache.INSTANCE.removeBitmap(groupConversation.getConversationJid());
        }
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID", groupConversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.atomcall.atom.c_jid", groupConversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.GROUP_AVATAR_CHANGED, intent);
    }

    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage message) {
        // Local incoming text announcing an invite bonus. prepareMessage adds the time offset to
        // it, since its type is not GROUP_CREATE.
        ZangiMessage inviteMessage = new ZangiMessage();
        inviteMessage.setTo(message.getChat());
        inviteMessage.setChat(message.getChat());
        inviteMessage.setFrom(message.getFrom());
        inviteMessage.setPersonal(false);
        inviteMessage.setMsg(String.format(MainApplication.Companion.getContext().getResources().getString(R.string.invite_result_text), message.getSystemMessageInfo().getBonus()));
        inviteMessage.setIncoming(true);
        inviteMessage.setGroup(false);
        inviteMessage.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        inviteMessage.setTime(time);
        inviteMessage.setMsgId("msgId" + String.valueOf(time));
        prepareMessage(inviteMessage, CryptType.DO_NOT_DECRYPT);
        onMessageUpdated(inviteMessage);
        Logger.debug("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", inviteMessage.toString());
    }

    /**
     * GroupCheckThread sends this again while a conversation keeps NAME_CHANGED.
     */
    private void sendChangeGroupName(Conversation conv) {
        ZangiGroupChatJson model = new ZangiGroupChatJson();
        model.setRoomUid(conv.getZangiGroup().getFiledUid());
        model.setTitle(conv.getZangiGroup().getFiledName());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(model));
    }

    @Override
    public void generateAndStoreContactJoinMessage(String contact, String contactName) {
        // Ordinal-26 notice for a contact who joined; it is not passed to storage here, only to
        // notifyConversationChanged.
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
        notifyConversationChanged(joinedGroupMessage);
        Logger.debug("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", joinedGroupMessage.toString());
    }

    /**
     * Ordinal-2 outgoing message whose id comes from the current time, so two made in the same
     * millisecond share an id.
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
        // A missing or empty file (length 0) shows a toast on the main thread and sends nothing.
        File file = new File(zangiMessage.getFilePath());
        long size = file.length();
        if (size == 0) {
            Handler uiHandler = MainApplication.Companion.getMainHandler();
            uiHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MainApplication.Companion.getContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // isFileTooLarge returns true when more than 10 MB stays free after the file, and only
        // then does sending go on.
        if (isFileTooLarge(MainApplication.Companion.getContext(), zangiMessage)) {
            zangiMessage.setFrom(getIdentityUsername());
            try {
                String path = zangiMessage.getFilePath();
                zangiMessage.setFileSize(size);
                zangiMessage.setExtra(path);
                zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
                zangiMessage.setPersonal(zangiMessage.getFrom().equals(zangiMessage.getTo()));
                if (replay_message != null) {
                    ZangiMessage replay_message_copy = copyForResend(replay_message);
                    getStorageService().saveMessage(replay_message_copy);
                    zangiMessage.setRepId(replay_message_copy.getMsgId());
                    zangiMessage.setReplyMessage(replay_message_copy);
                }
                // Ordinal 28, made by createInfoMessage, is neither stored nor shown here.
                if (zangiMessage.getMsgType().ordinal() != 28) {
                    ZangiMessage inDB = getStorageService().getMessageById(zangiMessage.getMsgId());
                    // A new message is stamped now and stored through encryptMessage; a stored one
                    // is only updated.
                    if (inDB == null) {
                        zangiMessage.setTime(System.currentTimeMillis());
                        encryptMessage(zangiMessage, CryptType.NEED_TO_ENCRYPT);
                    } else {
                        getStorageService().updateMessage(zangiMessage);
                    }
                    onMessageUpdated(zangiMessage);
                }
                // A message to oneself is not uploaded. Others get status -2 and go to
                // pendingMessages.
                if (!zangiMessage.isPersonal()) {
                    zangiMessage.setStatus(-2);
                    uploadMessage(zangiMessage);
                }
            } catch (Exception ex) {
                markFileLoadError(zangiMessage);
                Logger.error(TAG, "!!!!!Fail to send file" + ex.getMessage());
            }
        } else
            {getPresenter().onFileSizeExceeded();}
    }

    /**
     * Ordinal-13 kick message. msgInfo is "number" or "number|email", the form the receiving kick
     * branch splits.
     */
    private void sendKickMember(Conversation conversation, ChatMember chatMember) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getZangiGroup().getFiledUid());
        zangiMessage.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getIdentityEmail())) {
            zangiMessage.setFrom(getIdentityUsername());
        } else {
            zangiMessage.setFrom(getIdentityEmail());
        }
        String jid = PhoneUtils.getNumberFromJid(chatMember.getMemberJid());
        zangiMessage.setMsgInfo(!TextUtils.isEmpty(chatMember.getMemberEmail()) ? jid + "|" + chatMember.getMemberEmail() : jid);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(13);
        long t = System.currentTimeMillis();
        zangiMessage.setTime(t);
        String msgId = "msgId" + String.valueOf(t);
        zangiMessage.setMsgId(msgId);
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(zangiMessage);
        onMessageUpdated(zangiMessage);
        Logger.debug("GROUP_SENDING ", "sendKickMember, msg ", zangiMessage.toString());
    }

    @Override
    public void sendMediaMessage(ZangiMessage zangiMessage, ZangiMessage mergedMessage) {
        // Returns early when isFileTooLarge finds 10 MB or less free after the file.
        if (!isFileTooLarge(MainApplication.Companion.getContext(), zangiMessage)) {
            if (getPresenter() != null) {
                getPresenter().onFileSizeExceeded();
            }
            return;
        }
        zangiMessage.setFrom(getIdentityUsername());
        try {
            String path = zangiMessage.getFilePath();
            // Ordinal 1 is compressed and saved under the key msgId + fileName before thumbnails
            // are made; ordinal 2 only gets thumbnails.
            if (zangiMessage.getMsgTypeOrdinal() == 1) {
                String key = zangiMessage.getMsgId() + zangiMessage.getFileName();
                MediaUtils.compressAndSaveMessageImage(MainApplication.Companion.getContext(), zangiMessage, key);
                zangiMessage.createThumbnails(MainApplication.Companion.getContext());
            }
            if (zangiMessage.getMsgTypeOrdinal() == 2) {
                zangiMessage.createThumbnails(MainApplication.Companion.getContext());
            }
            // Size comes from the temporary file, or from the original when the temporary one is
            // missing or empty.
            File file = new File(zangiMessage.getTmpFilePath());
            long l = file.length();
            l = l == 0 ? new File(path).length() : l;
            zangiMessage.setFileSize(l);
            zangiMessage.setExtra(path);
            zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
            String base64 = MediaUtils.getBase64Thumbnail(zangiMessage);
            // No thumbnail means no send: the exception leads to markFileLoadError.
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
                getStorageService().saveMessage(replay_message_copy);
                zangiMessage.setRepId(replay_message_copy.getMsgId());
                zangiMessage.setReplyMessage(replay_message_copy);
            }
            // A message to oneself is stored and shown but never uploaded.
            if (zangiMessage.isPersonal()) {
                zangiMessage.setTime(System.currentTimeMillis());
                encryptMessage(zangiMessage, CryptType.NEED_TO_ENCRYPT);
                onMessageUpdated(zangiMessage);
                return;
            }
            // Status -4 while the upload is pending; a start() after an interruption moves
            // leftover -4 messages to -5.
            zangiMessage.setStatus(-4);
            switch (zangiMessage.getMsgType()) {
                case VIDEO:
                case IMAGE:
                    zangiMessage.setLiveDuration(createLiveDuration(zangiMessage.getMsgId()));
                    break;
            }
            ZangiMessage inDB = getStorageService().getMessageById(zangiMessage.getMsgId());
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
            // GROUP_CREATED stays set until the server's CREATE result clears it in
            // handleGroupEvent. Until then, GroupCheckThread resends the create JSON.
            inserted.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            conversationManager.saveGroup(inserted);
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
        // Needs a handler with an open conversation, since only that conversation's last message
        // is compared below.
        if(listener == null) return;
        Conversation c = listener.getCurrentConversation();
        if (c == null) {
            return;
        }
        ZangiMessage lastMessage = getStorageService().getLastMessage(c.getConversationJid());
        for (ZangiMessage zangiMessage : messages) {
            // A file still being sent is included only when its transfer can be cancelled.
            if (zangiMessage.isFileMessage() && zangiMessage.isInSendingProcess()) {
                if (!resetFileTransferId(zangiMessage)) continue;
            }
            // Each message gets an ordinal-23 packet whose rel names it. The local copy then
            // becomes ordinal 24 with empty text, the form an incoming delete produces, and the
            // handler drops it.
            ZangiMessage receiptMessage = new ZangiMessage();
            receiptMessage.setTo(zangiMessage.getChat());
            receiptMessage.setChat(zangiMessage.getChat());
            receiptMessage.setFrom(zangiMessage.getFrom());
            receiptMessage.setIncoming(false);
            receiptMessage.setGroup(zangiMessage.isGroup());
            receiptMessage.setMsgTypeByInt(23);
            receiptMessage.setMsgInfo(getIdentityUsername());
            receiptMessage.setMsg("");
            receiptMessage.setRel(zangiMessage.getMsgId());
            receiptMessage.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
            // The packet keeps the original message's time and conversation id.
            receiptMessage.setTime(zangiMessage.getTime());
            receiptMessage.setConvId(zangiMessage.getConvId());
            encryptMessage(receiptMessage, CryptType.DO_NOT_ENCRYPT);
            sendMessagePacket(receiptMessage);
            zangiMessage.setMsgTypeByInt(24);
            zangiMessage.setMsgInfo(getIdentityUsername());
            zangiMessage.setMsg("");
            getInstance().getStorageService().updateMessageByMsgId(zangiMessage);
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
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * This account is removed as a member and the group is set LEAVED and saved. With fake the
     * leave is sent and the conversation deleted; otherwise the leave broadcast goes out first,
     * then the leave message.
     */
    @Override
    public void leaveGroup(Conversation conversation, boolean fake) {
        if (conversation == null) return;
        ZangiGroup inserted = conversation.getZangiGroup();
        if (inserted != null) {
            ChatMember chatMember = new ChatMember(getIdentityUsername(), MemberRole.MEMBER);
            inserted.removeMember(chatMember);
            conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            conversationManager.updateGroup(inserted);
            if (fake) {
                sendLeaveGroup(conversation);
                getStorageService().deleteConversation(conversation);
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
        // Reloads the conversation by its stored id, adds the member, saves, notifies the UI and
        // sends an ordinal-8 add message.
        Conversation inserted = conversationManager.getConversationById(conversation.getConversationFildId());
        ZangiGroup zangiGroup = inserted.getZangiGroup();
        zangiGroup.addMember(chatMember);
        conversationManager.updateGroup(zangiGroup);
        if (listener != null) {
            listener.onGroupEvent(conversation, "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM");
        }
        sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM");
        sendAddMemberMessage(conversation, chatMember);
    }

    /**
     * GroupCheckThread sends this again while a conversation keeps MEMBER_ADDED.
     */
    private void sendInviteMembers(ZangiGroup group) {
        String roomJson = ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(group));
        ZangiWrapper.sendInviteMembersToJoinGroup(roomJson);
    }

	/**
	 * Server results clear the pending group state that GroupCheckThread keeps replaying: CREATE
	 * clears GROUP_CREATED, INVITE and JOIN clear MEMBER_ADDED, LEAVE clears MEMBER_REMOVED,
	 * CHANGENAME clears NAME_CHANGED, and the avatar result clears the avatar state.
	 */
	private void handleGroupEvent(MessageEvent messageEvent) throws IOException {
		com.zalrebex.zangi.core.utils.Logger.debug("GROUP ", "getInstMessageType ",
				messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()",
				messageEvent.getMessage());
		switch (messageEvent.getInstMessageType()) {
			case ZLChatGroup_CREATE:
				ZangiGroupChatJson zangiGroupChatJson1 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});

				Conversation conversation1 = conversationManager.getConversation(zangiGroupChatJson1.getRoomUid());
				ZangiGroup zangiGroup = conversation1.getZangiGroup();

				if (zangiGroup != null) {
					zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
					conversationManager.updateGroup(zangiGroup);
				}
				break;
			case ZLChatGroup_INVITE:
				ZangiGroupChatJson zangiGroupChatJson2 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation2 = conversationManager.getConversation(zangiGroupChatJson2.getRoomUid());
				ZangiGroup zangiGroup2 = conversation2.getZangiGroup();

				if (zangiGroup2 != null) {
					zangiGroup2.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
					conversationManager.updateGroup(zangiGroup2);
				}
				break;
			case ZLChatGroup_JOIN:
				ZangiGroupChatJson zangiGroupChatJson3 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation3 = conversationManager.getConversation(zangiGroupChatJson3.getRoomUid());
				ZangiGroup zangiGroup3 = conversation3.getZangiGroup();

				if (zangiGroup3 != null) {
					zangiGroup3.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
					conversationManager.updateGroup(zangiGroup3);
				}
				break;

			case ZLChatGroup_LEAVE: {
				ZangiGroupChatJson zangiGroupChatJson4 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation4 = conversationManager.getConversation(zangiGroupChatJson4.getRoomUid());
				ZangiGroup zangiGroup4 = conversation4.getZangiGroup();

				if (zangiGroup4 != null) {
					zangiGroup4.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
					conversationManager.updateGroup(zangiGroup4);
				}
				break;
			}

			case ZLChatGroup_CHANGE_GROUP_AVATAR: {
				ZangiGroupChatJson changeGroupAvatar = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversationGroupAvatar = conversationManager.getConversation(changeGroupAvatar.getRoomUid());
				ZangiGroup zangiGroupChangeAvatar = conversationGroupAvatar.getZangiGroup();
				if (zangiGroupChangeAvatar != null) {
					zangiGroupChangeAvatar.removeChangeGroupAvatarState();
					conversationManager.updateGroup(zangiGroupChangeAvatar);
				}
				break;
			}

			case ZLChatGroup_CHANGENAME:
				ZangiGroupChatJson zangiGroupChatJson5 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation5 = conversationManager.getConversation(zangiGroupChatJson5.getRoomUid());
				ZangiGroup zangiGroup5 = conversation5.getZangiGroup();

				if (zangiGroup5 != null) {
					zangiGroup5.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
					conversationManager.updateGroup(zangiGroup5);
				}
				break;
			case ZLChatGroup_KICK: {
				ZangiGroupChatJson zangiGroupChatJson6 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation6 = conversationManager.getConversation(zangiGroupChatJson6.getRoomUid());
				ZangiGroup zangiGroup6 = conversation6.getZangiGroup();

				// A kick result removes from storage every member of the group marked DELETED.
				for (ChatMember chatMember : zangiGroup6.getAllMembers()) {
					if (chatMember.getMemberType() == MemberRole.DELETED) {
						conversationManager.removeMember(chatMember);
					}
				}
				break;
			}
			case ZLChatGroup_CHANGE_ROLE:
				// A role change result only posts its event.
				NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, null);
				break;
			default:
				break;
		}

	}

	/**
	 * Sends an Android broadcast with the room uid and chat jid through the application context.
	 */
	private void sendGroupBroadcast(Conversation conversation, String type) {
		Intent intent = new Intent(type);
		intent.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID",
				conversation.getZangiGroup().getFiledUid());
		intent.putExtra("com.atomcall.atom.c_jid", conversation.getConversationJid());
		MainApplication.Companion.getContext().sendBroadcast(intent);
	}

	/**
	 * Reads an instant message as group JSON by its room uid; any failure, such as a payload that
	 * is not group JSON, is logged and ignored.
	 */
	private void processGroupInstMessage(MessageEvent messageEvent) throws IOException {

		try {

			ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(),
					new TypeReference<ZangiGroupChatJson>() {
					});
			Conversation conversation = conversationManager.getConversation(zangiGroupChatJson.getRoomUid());
			com.zalrebex.zangi.core.utils.Logger.debug("GROUP ", "processGroupInst, getInstMessageType ",
					messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()",
					messageEvent.getMessage());
			//  Group Info
			if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE_INFO)) {
				// The group is saved before getOrCreateConversation so the new conversation is
				// created with it. The info is then applied and the images are fetched.
				if (conversation == null) {
					// Stored first, so the new conversation is created with its group.
					conversationManager.saveGroup(new ZangiGroup(zangiGroupChatJson));
					conversation = getStorageService().getOrCreateConversation(zangiGroupChatJson.getRoomUid());
					updateGroupInfo(zangiGroupChatJson, conversation, false);
					fetchConversationImages(conversation);
				} else {

					ZangiGroup zangiGroup = conversation.getZangiGroup();
					if (zangiGroup != null) {
						// For a known group this clears GROUP_CREATED and saves the conversation
						// and group.
						zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
						Logger.info(TAG, "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name="
								+ zangiGroup.getFiledName());
						conversation.setZangiGroup(zangiGroup);
						conversationManager.updateConversation(conversation);
						conversationManager.saveGroup(zangiGroup);
					}
				}
				// Both cases add a local group-created notice from the owner and post
				// GROUP_CHANGED.
				createGroupCreateMessage(zangiGroupChatJson.getRoomUid(),
						conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
				NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversation);
				return;
			}

			// Unknown rooms are ignored, and so are kicked conversations except for CREATE.
			if (conversation == null) {

				return;
			} else if (conversation.isKicked()
					&& !messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE)) {
				return;
			}

			if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE)) {
				// receive message
				ZangiGroup zangiGroup = conversation.getZangiGroup();
				if (zangiGroup != null) {
					zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
					Logger.info(TAG, "Group CREATE RECEIVED needed gr_name="
							+ zangiGroup.getFiledName());
					conversation.setZangiGroup(zangiGroup);
					// The group is saved only when the conversation update succeeds.
					boolean insert = conversationManager.updateConversation(conversation);
					if (insert == true) {
						conversationManager.updateGroup(zangiGroup);
					}
				}
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {

				// Only this branch applies info with notify, so only it can post GROUP_CHANGED and
				// avatar notices from updateGroupInfo.
				updateGroupInfo(zangiGroupChatJson, conversation, true);
				RoomManager.INSTANCE.infoChanged(conversation);
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CHANGE_ROLE_ALL)) {

				updateGroupInfo(zangiGroupChatJson, conversation, false);
				RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE_ALL,
						zangiGroupChatJson.getRequestId());
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CHANGE_ROLE_LEAVE)) {

				// Leaving after a role change sets LEAVED, saves, adds a local leave notice with
				// this account's number and email, and answers the request as CHANGE_ROLE_ALL.
				conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
				conversationManager.saveGroup(conversation.getZangiGroup());
				createLeaveRoomMessage(zangiGroupChatJson.getRoomUid(),
						UserSettings.NetworkStateHolder.getNumber(), UserSettings.NetworkStateHolder.getEmail());
				RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE_ALL,
						zangiGroupChatJson.getRequestId());
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CHANGE_ROLE)) {

				updateGroupInfo(zangiGroupChatJson, conversation, false);
				RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE,
						zangiGroupChatJson.getRequestId());
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_MEMBER_ADD_MEMBER)) {

				updateGroupInfo(zangiGroupChatJson, conversation, false);
				RoomManager.INSTANCE.response(conversation, GroupCommand.MEMBER_ADD,
						zangiGroupChatJson.getRequestId());

			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_MEMBER_EDIT_AVATAR)) {

				updateGroupInfo(zangiGroupChatJson, conversation, false);
				RoomManager.INSTANCE.response(conversation, GroupCommand.MEMBER_EDIT_AVATAR,
						zangiGroupChatJson.getRequestId());
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_MEMBER_EDIT_NAME)) {

				updateGroupInfo(zangiGroupChatJson, conversation, false);
				RoomManager.INSTANCE.response(conversation, GroupCommand.MEMBER_EDIT_NAME,
						zangiGroupChatJson.getRequestId());
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_DELETE_ROOM)) {

				zangiGroupChatJson.setOwners(new ArrayList<>());
				// A deleted room becomes DELETED and gets a local notice from the owner. The
				// RoomManager request is answered, and the UI gets the same kick event, broadcast
				// and posts as a kick.
				conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
				conversationManager.saveGroup(conversation.getZangiGroup());
				createGroupDeletedMessage(zangiGroupChatJson.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
				RoomManager.INSTANCE.response(conversation, GroupCommand.DELETE,
						zangiGroupChatJson.getRequestId());
				if (listener != null) {
					listener.onGroupEvent(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
				}
				sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
				NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_KICK, conversation);
				NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversation);
			}
		} catch (Exception ex) {
			Logger.error("GROUP ", "ERROR - > processGroupInst, getInstMessageType " + messageEvent.getMessage());
			Logger.error("GROUP ", "ERROR - > error message " + ex.getMessage());
		}

	}

	/**
	 * Ordinal-8 message. msgInfo is the member number, with "|email" when the member has one;
	 * handleGroupChatMessage splits it the same way.
	 */
	private void sendAddMemberMessage(Conversation c, ChatMember member) {

		ZangiMessage message = new ZangiMessage();
		message.setTo(c.getZangiGroup().getFiledUid());
		message.setChat(c.getZangiGroup().getFiledUid());
		if (TextUtils.isEmpty(getIdentityEmail())) {
			message.setFrom(getIdentityUsername());
		} else {
			message.setFrom(getIdentityEmail());
		}

		String to = PhoneUtils.getNumberFromJid(member.getMemberJid());
		String msgInfo = to;
		if (!TextUtils.isEmpty(member.getMemberEmail())) {
			msgInfo = msgInfo + "|" + member.getMemberEmail();
		}
		message.setMsgInfo(msgInfo);
		message.setIncoming(false);
		message.setGroup(true);
		message.setMsgTypeByInt(8);
		long time = System.currentTimeMillis();
		message.setTime(time);
		message.setMsgId("msgId" + String.valueOf(time));

		encryptMessage(message, CryptType.DO_NOT_ENCRYPT);

		sendMessagePacket(message);
		onMessageUpdated(message);

		com.zalrebex.zangi.core.utils.Logger.debug("GROUP_SENDING ", "sendAddMember, msg ",
				message.toString());
	}

	/**
	 * Ordinal-11 message with this account's number in msgInfo, sent after a group avatar upload
	 * completes.
	 */
	private void sendChangeGroupAvatar(Conversation c, ZangiGroup zangiGroup) {

		ZangiMessage message = new ZangiMessage();
		message.setTo(c.getZangiGroup().getFiledUid());
		message.setChat(c.getZangiGroup().getFiledUid());

		if (TextUtils.isEmpty(getIdentityEmail())) {
			message.setFrom(getIdentityUsername());
		} else {
			message.setFrom(getIdentityEmail());
		}

		String msgInfo = PhoneUtils.getNumberFromJid(getIdentityUsername());

		message.setMsgInfo(msgInfo);
		message.setIncoming(false);
		message.setGroup(true);
		message.setMsgTypeByInt(11);
		long time = System.currentTimeMillis();
		message.setTime(time);
		message.setMsgId("msgId" + String.valueOf(time));

		encryptMessage(message, CryptType.DO_NOT_ENCRYPT);

		sendMessagePacket(message);
		onMessageUpdated(message);

		com.zalrebex.zangi.core.utils.Logger.debug("GROUP_SENDING ", "sendChangeGroupAvatar, msg ",
				message.toString());
	}

	@Override
	public void saveGif(GifItem gif) {
		com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.downloadGif(gif);
	}

	/**
	 * Takes a gif off the saved gifs: its row goes, and its files when no message shows it.
	 */
	public void deleteGif(GifItem gif) {
		com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.saveGiphy(gif);
	}

	/**
	 * Handles a seen report from a peer. While SHOW_SEEN is off, a stored message is only
	 * confirmed as delivered.
	 */
	private void markMessageSeen(InstantMessage msg) {
		ZangiMessage message = getStorageService().getMessageById(msg.getMsgId());
		if (message != null && !getStorageService().getBoolean("SHOW_SEEN", true)) {
			this.sendDeliveredReply(message);
			return;
		}
		ZangiWrapper.messageSeenAck(msg.getMsgId());
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The posted map gets msgId and seen only when the sender is not this account; otherwise
		// an empty map is posted.
		if (UserSettings.NetworkStateHolder.getNumber() != null && !msg.getFrom().contains(UserSettings.NetworkStateHolder.getNumber())) {
			params.put("msgId", msg.getMsgId());
			params.put("seen", true);
		}
		NotificationCenter.EventBus.post(NotificationCenter.EventType.MESSAGE_STATUS_CHANGED, params);

		NotificationCenter.EventBus.post(NotificationCenter.EventType.MESSAGE_STATUS_CHANGED_LIST, params);

		String from = "";
		if (msg.getFrom() != null) {
			// The sender part before "/" is used, for example "12345/g1" gives 12345.
			from = msg.getFrom().split("/")[0];
		}

		if (message != null) {
			if (!TextUtils.isEmpty(from) && !getIdentityUsername().equals(from)) {
				// A seen from someone else implies delivery, so a status below 3 is raised to 3.
				if (message.getMsgStatus() < 3) {
					message.setStatus(3);
					message.setDelivered(true);
					getStorageService().updateMessage(message);
				}
			}
			if (message != null && getStorageService().getBoolean("SHOW_SEEN", true)) {
				if (message.isGroup() && msg.getFrom() != null && !TextUtils.isEmpty(from)) {
					// own seen reports are not tracked
					if (getIdentityUsername().equals(from)) {
						return;
					}
					// Group messages track each member separately: status 4 is stored unless that
					// member is already at 4, and open info screens are told.
					MessageStatusInfo statusInfo = getStorageService().getMessageStatusInfo(message.getMsgId(), from);
					if (statusInfo != null) {
						boolean needInsert = statusInfo.getMsgStatus() != 4;
						if (needInsert) {
							MessageStatusInfo statusStatusInfo = new MessageStatusInfo(message.getMsgId(),
									message.getChat(), from, 4, System.currentTimeMillis());
							getStorageService().updateMessageStatusInfo(statusStatusInfo);
						}
					} else {
						MessageStatusInfo statusInfo2 = new MessageStatusInfo(message.getMsgId(),
								message.getChat(), from, 4, System.currentTimeMillis());
						getStorageService().insertMessageStatusInfo(statusInfo2);
					}
					notifyGroupMsgStatusChanged(message.getMsgId());
				}

				// A message already marked seen stops here, so the crypt state and the handler are
				// not updated again.
				if (message.isSeen()) {
					return;
				}

				// One-to-one seen reports also record whether the peer supports end-to-end
				// encryption.
				if (!message.isGroup()) {
					String to = PhoneUtils.getNumberFromJid(message.getTo());
					if (msg.getIsE2ESupport() == 1) {
						CryptManager.INSTANCE.setCryptSubscription(to, CryptSubscriptionStatus.ON);
					} else {
						CryptManager.INSTANCE.setCryptSubscription(to, CryptSubscriptionStatus.OFF);
					}
				}
				getStorageService().setMessageSeen(message.getFrom(), message.getMsgId());
				message.setSeen(true);
				if (listener != null) {
					Logger.info(TAG, "notifyMessageStatusChanged with id -> " + message.getMsgId());
					listener.onMessageStatusChanged(message);
				}
			}
		}
	}

	/** Tells an open group message info screen that a member's status of the message changed. */
	private void notifyGroupMsgStatusChanged(String msgId) {
		Intent intent = new Intent("com.atomcall.atom.GROUP_MSG_STATUS_CHANGE");
		intent.putExtra("com.atomcall.atom.msg_id", msgId);
		MainApplication.Companion.getContext().sendBroadcast(intent);
	}

	@Override
	public ZangiMessage sendTextToCurrentConversation(String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
		// Returns null when no handler or no open conversation with a jid is available.
		ChatEventHandler handler = listener;
		if (handler == null) {
			return null;
		}
		Conversation conversation = handler.getCurrentConversation();
		if (conversation != null && conversation.getConversationJid() != null) {
			return sendTextMessage(conversation.getConversationJid(), msgInfo, isGroup, text, replyMessage);
		}
		return null;
	}

	@Override
	public ZangiMessage sendTextMessage(String to, String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
		ZangiMessage textMessage = new ZangiMessage();
		textMessage.setTo(to);
		textMessage.setChat(to);
		textMessage.setFrom(getIdentityUsername());
		textMessage.setPersonal(to.equals(getIdentityUsername()));
		textMessage.setIncoming(false);
		textMessage.setGroup(isGroup);
		textMessage.setMsg(text);
		textMessage.setMsgInfo(msgInfo);
		// Ordinal 3 with aspect ratio 1 and msgInfo from the caller.
		textMessage.setMsgTypeByInt(3);
		long time = System.currentTimeMillis();
		textMessage.setTime(time);
		textMessage.setMsgId("msgId" + String.valueOf(time));
		textMessage.setAspectRatio(1);
		if (replyMessage != null) {
			// The reply target is stored as a copy, and the new message links to that copy's
			// id.
			ZangiMessage replyCopy = copyForResend(replyMessage);
			getStorageService().saveMessage(replyCopy);
			textMessage.setRepId(replyCopy.getMsgId());
			textMessage.setReplyMessage(replyCopy);
		}
		encryptMessage(textMessage, CryptType.NEED_TO_ENCRYPT);
		// messages to oneself are kept locally and not sent
		if (!textMessage.isPersonal()) {
			sendMessagePacket(textMessage);
		}
		// The returned message may not be stored yet: saving when absent and the refresh run later
		// on the executor.
		Runnable storeTask = new Runnable() {
			@Override
			public void run() {
				if (ChatMessageService.this.getStorageService().getMessageById(textMessage.getMsgId()) == null) {
					ChatMessageService.this.getStorageService().saveMessage(textMessage);
				}
				ChatMessageService.this.onMessageUpdated(textMessage);
			}
		};
		MainApplication.Companion.getExecutor().execute(storeTask);
		return textMessage;
	}

    @Override
    public Bitmap blurBitmap(Bitmap original, int degree) {
        // The native call blurs the bitmap's pixels in place, and the same bitmap is returned.
        ZangiWrapper.blurBitmap(original, degree, 1, original.getWidth(), original.getHeight(), original.getRowBytes());
        Logger.debug(TAG, "ejrgkhegij");
        return original;
    }

    @Override
    public void encryptMessage(ZangiMessage msg, CryptType cryptType) {
        // Hands the message and crypt type to MessagingService.saveOutgoing. Callers in this class
        // use it where a message is not stored yet, and updateMessage where it is.
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.saveOutgoing(msg, cryptType);
    }

    @Override
    public void sendTypingState(final boolean typing, final String jid, final int applicationCode) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A stop-typing request goes out only after a typing request was sent.
                if (!typing && !initialized) {
                    return;
                }
                if (!getSignallingService().isConnected()) {
                    Logger.debug(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }

                Logger.debug(TAG, "Send typing to " + jid + typing);
                // With SHOW_TYPING off or no jid nothing is sent, and the remembered state stays
                // unchanged.
                if (jid != null && getStorageService().getBoolean("SHOW_TYPING", true)) {
                    initialized = typing;
                    ZangiWrapper.sendTyping(new InstMessageRequestTyping(jid, applicationCode, NetworkStateHolder.INSTANCE.getUserNumber()).toJsonString(), typing);
                }
            }
        };
        MainApplication.Companion.getExecutor().execute(r);
    }

    /**
     * Ordinal-6 message for the given chat, with email and msgInfo set.
     */
    public static ZangiMessage createFileMessage(String filePath, String text, String from, String email, boolean isGroup, String msgInfo) {
        ZangiMessage msg = new ZangiMessage();
        long time = System.currentTimeMillis();
        msg.setTo(from);
        msg.setChat(from);
        msg.setEmail(email);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(time);
        msg.setMsg(text);
        msg.setMsgInfo(msgInfo);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgTypeByInt(6);
        return msg;
    }

    /**
     * Ordinal-28 message; sendFile2 skips storing and showing this ordinal.
     */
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

    /**
     * Ordinal-1 message with a file description.
     */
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

    private void sendAfterEncrypt(ZangiMessage msg, final SendCallback callback) {
        if (msg == null) return;
        byte[] mediaData = msg.getByteData();
        // Gifs pass their gif thumbnail as the media bytes to encrypt.
        if (msg.isGif()) {
            mediaData = msg.getGifThumb();
        }
        // Messages marked not to be encrypted are sent at once. The rest are sent from the
        // encryption callback, and sendMessageBytes is called without the connection check
        // sendMessagePacket makes.
        if (msg.getCryptInfo() == CryptType.DO_NOT_ENCRYPT || msg.getCryptInfo() == CryptType.DO_NOT_DECRYPT) {
            sendMessageBytes(msg);
            startMessageResender();
        } else {
            com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.encryptMessage(msg, null, msg.getMsg(), msg.getMsgInfo(), msg.getFileRemotePath(), mediaData, result -> {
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
        msg.setPersonal(to.equals(getIdentityUsername()));
        msg.setMsg(text);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        // With flags given, a ZangiMessageInfo is stored: hasSmile and hasLink default to 1 when
        // missing, and widths start at -1.
        if (flags != null) {
            ZangiMessageInfo msgInfo = new ZangiMessageInfo();
            msgInfo.setMsgId(msg.getMsgId());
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
            getStorageService().saveMessageInfo(msgInfo);
            msg.setZangiMessageInfo(msgInfo);
        }
        if (replied != null) {
            ZangiMessage savedMsg = copyForResend(replied);
            getStorageService().saveMessage(savedMsg);
            msg.setRepId(savedMsg.getMsgId());
            msg.setReplyMessage(savedMsg);
        }
        encryptMessage(msg, CryptType.NEED_TO_ENCRYPT);
        // A message to oneself is stored but not sent; the handler is refreshed either way.
        if (!msg.isPersonal()) {
            sendMessagePacket(msg);
        }
        onMessageUpdated(msg);
        return msg;

    }

    /**
     * Ordinal 5 with the quoted text in msgInfo instead of msg, plus a stored copy of the replied
     * message.
     */
    @Override
    public ZangiMessage createQuotedMessage(String to, String text, boolean isGroup, ZangiMessage replied) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(to);
        msg.setChat(to);
        msg.setFrom(getIdentityUsername());
        msg.setPersonal(to.equals(getIdentityUsername()));
        msg.setMsgInfo(text);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(5);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        if (replied != null) {
            ZangiMessage savedMsg = copyForResend(replied);
            getStorageService().saveMessage(savedMsg);
            msg.setRepId(savedMsg.getMsgId());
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
        return com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.createContactMessage(to, con, list, msgInfo, isGroup, repMsg);
    }

    @Override
    public void resendMessage(String msg, final boolean isGroup, final ZangiMessage msgRemove) {
        // Quotes msgRemove into the open conversation; does nothing without a handler or an open
        // conversation with a jid.
        if (listener == null) return;
        final Conversation conversation = listener.getCurrentConversation();
        if (conversation == null || conversation.getConversationJid() == null) return;
        createQuotedMessage(conversation.getConversationJid(), msg, isGroup, msgRemove);
    }

    @Override
    public void sendFile(final ZangiMessage msg, ZangiMessage repMsg) {
        msg.setFrom(getIdentityUsername());
        try {
            String path = msg.getFilePath();
            // Ordinal 4 gets a LiveDuration and is marked live under the key msgId + fileName.
            boolean isLive = msg.getMsgTypeOrdinal() == 4;
            final ZangiMessage finalDBMsh;
            if (isLive) {
                msg.setLiveDuration(this.createLiveDuration(msg.getMsgId()));
                MediaUtils.markLiveFile(msg.getMsgId() + msg.getFileName(), true);
            }

            // Unlike sendFile2, no storage-space check is made before sending.
            msg.setFileSize(new File(path).length());
            msg.setExtra(path);
            msg.setFileRemotePath(msg.getFrom() + "/" + msg.getMsgId());
            msg.setPersonal(msg.getTo().equals(msg.getFrom()));

            if (repMsg != null) {
                ZangiMessage savedMsg = copyForResend(repMsg);
                getStorageService().saveMessage(savedMsg);
                msg.setRepId(savedMsg.getMsgId());
                msg.setReplyMessage(savedMsg);
            }
            // A message not yet stored is stamped now and stored through encryptMessage; a stored
            // one is updated.
            finalDBMsh = getStorageService().findMessage(msg.getMsgId(), true);
            if (finalDBMsh == null) {
                long ts = System.currentTimeMillis();
                msg.setTime(ts);
                encryptMessage(msg, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(msg);
            }

            onMessageUpdated(msg);
            if (!msg.isPersonal()) {
                msg.setStatus(-2);
                uploadMessage(msg);
            }
        } catch (Exception e) {
            markFileLoadError(msg);
            Logger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * True when more than 10 485 760 bytes (10 MB) stay free after the file: 50 MB free with a 30
     * MB file leaves 20 MB, so true; 20 MB free with a 15 MB file leaves 5 MB, so false.
     */
    private boolean isFileTooLarge(Context context, ZangiMessage msg) {
        long msgSize = new File(msg.getFilePath()).length();
        long availMemory = MediaUtils.getAvailableStorage();
        return availMemory - msgSize > 10 * 1024 * 1024; // 10mb threashold
    }

    /**
     * A file is downloaded only when it fits in the free storage with 10 MB to spare, as
     * isFileTooLarge asks of a file to send.
     */
    private boolean canDownload(Context context, ZangiMessage msg) {
        return MediaUtils.getAvailableStorage() - msg.getFileSize() > 10 * 1024 * 1024;
    }

    @Override
    public void onFileProgress(TransferState state, int percent, String msgId) {
        // The compress event is posted only when a handler is attached.
        if (listener != null) {
            listener.onStatusChanged(state, percent, msgId);
            Intent intent = new Intent();
            intent.putExtra("progress", percent);
            intent.putExtra("msgId", msgId);
            NotificationCenter.EventBus.post(NotificationCenter.EventType.MEDIA_FILE_COMPRESS, intent);
        }
    }

    @Override
    public void onRegistrationEvent(RegistrationEventArgs reps) {
        if (listener != null) {
            listener.onRegistrationEvent(reps);
        }
    }

    /**
     * Called by fileTransferManager when a gif download finishes; the message travels as
     * customNotify.
     */
    @Override
    public void onFileDownloaded(String folder, Object customNotify) {
        ZangiMessage msg = (ZangiMessage) customNotify;

        ZangiMessage dbMsg = getStorageService().getMessageById(msg.getMsgId());
        // If the stored row was marked with -5 in the meantime, the downloaded gif files are
        // deleted and nothing is updated.
        if (dbMsg != null && dbMsg.getMsgStatus() == -5) {
            com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.deleteGifFiles(dbMsg.getExtra(), false);
            return;
        }

        msg.setFilePath(folder);


        try {
            synchronized (downloadLock) {

                // The thumbnail is decoded under downloadLock, its orientation code is kept as
                // aspect ratio unless it is -1, and a copy is saved in the temp directory.
                Bitmap bm = MediaUtils.decodeBitmapWithExif(msg.getThumbPath(), MediaUtils.getThumbSize());
                int orientation = MediaUtils.getOrientationCode(bm);
                if (orientation != -1) {
                    msg.setAspectRatio(orientation);
                }
                getStorageService().updateAspectRatio(msg);
                MediaUtils.saveBitmap(CoreServiceImpl.tempDir + msg.getFileName(), bm);
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException = " + e.toString());
        }
        msg.setFileDuration(0);
        if (callback != null) {
            callback.onRemoved(msg.getMsgId());
        }

        ConversationSize.recalculate(msg, true);
        // The file's validity sets the result: status -5, or status 3 with transfer id 0.
        if (!msg.isValidFile()) {
            Logger.error(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
            msg.setStatus(-5);
        } else {
            msg.setStatus(3);
            msg.setFileTransferId(0);
        }
        getStorageService().updateMessage(msg);


        notifyChatUpdated(msg);
    }


    @Override
    public void addFileTransferListener(ZangiMessage msg, DownloadProgressListener listener) {
        // Attaches the listener to the message's current transfer id in pendingMessages.
        pendingMessages.addListener(msg.getFileTransferId(), listener);
    }

    /**
     * Only the three compress states are forwarded; others, such as UPLOADING from UploadCallback,
     * stop here.
     */
    public void onCompressionState(int progress, TransferState state, String msgid, int err) {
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
        // The member is removed and the kick message sent only when both member and group exist;
        // the UI kick notice and broadcast go out in both cases.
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
        // The name is saved and GROUP_CHANGED posted locally before the ordinal-12 message goes
        // out.
        if (conversation != null) {
            ZangiGroup ugroup = conversation.getZangiGroup();
            if (ugroup != null) {
                ugroup.setFiledName(grname);
                Logger.debug(TAG, "Group CHANGE_ROOM grid=" + ugroup.getFiledUid());
                conversationManager.updateGroup(ugroup);
                NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversation);
                sendGroupChangeMessage(conversation, ugroup);
            }
        }
    }

    @Override
    public void uploadGroupAvatar(Conversation conversation, boolean fromSetting) {
        ZangiGroup group = conversation.getZangiGroup();
        // The avatar-change state is stored first, so GroupCheckThread retries the upload until it
        // completes.
        group.addChangeGroupAvatarState();
        conversationManager.updateGroup(group);
        Logger.debug(TAG, "uploading group avatars");
        avatarQueue.upload(conversation, new DownloadProgressListener() {

            @Override
            public void onProgress(int id, long progress) {

            }

            @Override
            public void onComplete(int id, String pathFileOrUrl) {
                Logger.debug("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + pathFileOrUrl);
                // Only an avatar file completes the flow. From settings it only sets avatar size
                // 100; otherwise the state is cleared, the group saved and an ordinal-11 message
                // sent.
                if (pathFileOrUrl.endsWith("avatar.png") || pathFileOrUrl.endsWith("avatar")) {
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

            @Override
            public void onFailed(int id) {

            }

            @Override
            public void onStart(int id) {

            }

            @Override
            public void onCanceled() {

            }
        }, 0);

    }

    /**
     * Builds a local incoming group message of the given type from another message's sender,
     * email, msgInfo and time; the id is "msgId" + that time, for example time 5000 gives
     * msgId5000.
     */
    private void createGroupNotification(ZangiMessage msg, String gr_id, int type) {
        ZangiMessage gmsg = new ZangiMessage();
        gmsg.setTo(getIdentityUsername());
        gmsg.setChat(gr_id);
        gmsg.setFrom(msg.getFrom());
        gmsg.setEmail(msg.getEmail());
        gmsg.setMsgInfo(msg.getMsgInfo());
        gmsg.setIncoming(true);
        gmsg.setGroup(true);

        long gtime = msg.getTime();
        gmsg.setMsgTypeByInt(type);
        gmsg.setTime(gtime);
        gmsg.setMsgId("msgId" + gmsg.getTime());

        // Stored through prepareMessage, which sets the recipient to this account and adjusts the
        // time.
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

        // Owners of the group get no notification for these notices.
        if (conversation.getMemberType(NetworkStateHolder.INSTANCE.getUserJid()) != MemberRole.OWNER) {
            callback.onNotification(notification, gmsg);
        }
    }

    /**
     * Rebuilds the group from server JSON while keeping the stored sync profile, state set and
     * group id. The member configuration is loaded or created, then updated from the JSON flags.
     */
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

        // A group without this account in it becomes DELETED when it has no name, otherwise
        // LEAVED.
        if (group.getMe() == null) {
            if (group.getFiledName() == null || group.getFiledName().equals("")) {
                conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
            } else {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            conversationManager.updateGroup(conversation.getZangiGroup());
        } else {
            // The new group is attached only when saving succeeds. With notify, GROUP_CHANGED is
            // posted, and the avatar notice follows when there is no avatar and the name changed.
            if (conversationManager.updateGroup(group)) {
                conversation.setZangiGroup(group);
                if (notify) {
                    NotificationCenter.EventBus.post(NotificationCenter.EventType.GROUP_CHANGED, conversation);
                    if (!conversation.isGroupAvatarExist() && !conversation.getConversationGroupName().equals(oldGr)) {
                        notifyGroupAvatarChanged(conversation);
                    }
                }
            }
        }
    }

    /**
     * Ordinal-12 message with the new name in msgInfo, sent from the email when set, otherwise the
     * username.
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
        cm.setMsgId("msgId" + String.valueOf(time));
        encryptMessage(cm, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(cm);

        onMessageUpdated(cm);
        Logger.info("GROUP_SENDING ", "sendChangeGroup, msg ", cm.toString());
    }

    @Override
    public void deleteConversation(String uid) {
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
    public void sendToServer(GifItem gifItem, String jid, Boolean isGroup, Boolean isRepeatSend, ZangiMessage replyMessage) {
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.sendGif(gifItem, jid, isGroup, isRepeatSend, replyMessage);
    }

    @Override
    public void downloadGif(GifItem gifItem) {
        com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.downloadGif(gifItem);
    }

    /**
     * One pass over all conversations that replays every pending group request. It is skipped when
     * not registered or without network.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {

            if (!getSignallingService().isRegistered() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Logger.warn(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            Logger.info(TAG, "GroupCheckThread check start");
            // Holding lock keeps passes from overlapping when several are started.
            synchronized (lock) {
                Logger.info(TAG, "GroupCheckThread locked state");
                List<Conversation> conves = conversationManager.getConversationList();
                if (conves != null) {
                    for (Conversation conv : conves) {
                        // Kicked conversations are skipped.
                        if (conv.isKicked()) {
                            continue;
                        }
                        // Each pending state waits 200 ms before its request, so a group with
                        // INFO_NEEDED and NAME_CHANGED takes about 400 ms. States stay set until
                        // server results clear them, so later passes send them again.
                        for (ZangiGroup.GroupState state : conv.getZangiGroup().getStateSet()) {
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
                                    sendLeaveGroupJson(conv);
                                    break;
                                case NAME_CHANGED:
                                    Logger.info(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + conv.getZangiGroup().getFiledName());
                                    sendChangeGroupName(conv);
                                    break;
                                case AVATAR_CHANGED:
                                    Logger.info(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conv.getZangiGroup().getFiledName());
                                    uploadGroupAvatar(conv, false);
                                    break;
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
     * Connects to the media scanner on construction, scans the file once connected, and
     * disconnects after the scan completes.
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

    /**
     * Completes one file download: checks the file, decrypts it for one-to-one chats, builds
     * previews and sizes, and stores the final status.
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
            // A file that fails validation is marked with status -5 and stops here.
            if (!message.isValidFile()) {
                Logger.error(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(-5);
                getStorageService().updateMessage(message);
                notifyChatUpdated(message);
                return;
            }
            byte[] end_to_end_byts = null;
            boolean decrypt_result = true;
            int fileDuration = 0;
            // One-to-one files are decrypted whole. Status 3 is stored before the attempt.
            if (AppConstants.ENCRYPTION_ENABLED && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()) {
                String identityNumber = PhoneUtils.normalizeNumber(message.getFrom());
                end_to_end_byts = FileBytesReader.readBytes(message.getFilePath());
                TreeMap<MessageField, Object> value = new TreeMap<MessageField, Object>();
                value.put(MessageField.E_FILE, end_to_end_byts);
                message.setStatus(3);
                getStorageService().updateMessage(message);
                try {
                        value = CryptManager.INSTANCE.decrypt(message.getMsgId(),
                                identityNumber,
                            value,
                            message.getIsExistKey(),
                            message.isReset());
                } catch (Exception ex) {
                    Logger.error(TAG, ex.toString());
                    value = null;
                }
                // A failed decryption clears the sender's reset flag, so the check below always
                // sends a BAD report and stops.
                if (value == null) {
                    decrypt_result = false;
                    CryptManager.INSTANCE.setReset(false, identityNumber);
                }

                boolean userKeyGenerated = CryptManager.INSTANCE.getResset(identityNumber);

                // Report a failed decryption back to the sender; stop here unless the keys were reset
                if (decrypt_result == false || userKeyGenerated == true) {
                    // BAD_FILE_DECRYPT is what lets onMessageEvent download this duplicate again.
                    // The BAD report carries this message id in its text, like the text-message
                    // path.
                    message.setCryptInfo(CryptType.BAD_FILE_DECRYPT);
                    getStorageService().updateMessage(message);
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
                // The decrypted bytes overwrite the file at the old path before the path is
                // switched to arrivedPath.
                FileBytesReader.writeBytes(message.getFilePath(), allEnd_to_end_byts);
            }
            message.setFilePath(arrivedPath);


            // Images: the bitmap is decoded under downloadLock, the orientation code is kept
            // unless it is -1, and a copy is saved in the temp directory.
            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    Bitmap destImage = null;
                    synchronized (downloadLock) {
                        destImage = MediaUtils.decodeBitmapWithExif(message.getFilePath(), MediaUtils.getThumbSize());
                        int orientation = MediaUtils.getOrientationCode(destImage);
                        if (orientation != -1) {
                                message.setAspectRatio(orientation);
                        }

                        getStorageService().updateMessage(message);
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
                try {
                    String thumbPath = message.getThumbPath();
                    // Videos: a thumbnail is made from a full-screen frame, its orientation
                    // stored, and it is saved at the thumb path.
                    Bitmap curThumb = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    Bitmap dstBmp1 = MediaUtils.createThumbnail(curThumb, MediaUtils.getThumbSize(), MainApplication.Companion.getContext());
                    int orientation = MediaUtils.getOrientationCode(dstBmp1);
                    if (orientation != -1) {
                        message.setAspectRatio(orientation);
                    }
                    getStorageService().updateMessage(message);
                    MediaUtils.saveBitmap(thumbPath, dstBmp1);

                    // On API levels above 20 the call files directory is scanned, and
                    // UPDATE_GALLERY is posted when the scan completes.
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
                // Duration in ms from MediaPlayer, or 0 when it cannot open the file; the player
                // is released right away.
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
                    listener.onMessageReceived(message);
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
                fileDuration = 0;
                message.setFileDuration(fileDuration);
                // Files and voice messages with no recorded size take the downloaded file's
                // length.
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
            // Status 3 is stored, the chat refreshed, the file passed to the media scanner and
            // FILE_DOWNLOAD_COMPLETE posted.
            message.setStatus(3);
            getStorageService().updateMessage(message);
            notifyChatUpdated(message);
            File file = new File(message.getFilePath());
            new MediaScanHelper(MainApplication.Companion.getContext(), file);
            NotificationCenter.post(EventType.FILE_DOWNLOAD_COMPLETE, message);
        }

        @Override
        public void onStart(int fileTransId) {
            // The transfer id is stored, so resetFileTransferId and addFileTransferListener can
            // find the transfer.
            conversationManager.updateFileTransferId(message.getMsgId(), fileTransId);
            message.setFileTransferId(fileTransId);
            notifyChatUpdated(message);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onFailed(int fileTransId) {
            markFileLoadError(message);
        }

        @Override
        public void onCanceled() {
            // Cancelling stores -5 without refreshing the chat.
            message.setStatus(-5);
            getStorageService().updateMessage(message);
        }
    }

    /**
     * Completes one upload: cleans up temporary files and sends the message packet, or has
     * resendAsFullMedia send a thumbnail upload as full media.
     */
    private class UploadCallback implements DownloadProgressListener {
        ZangiMessage message;

        UploadCallback(ZangiMessage message) {
            this.message = message;
        }

        @Override
        public void onProgress(int fileTransferId, long totalPercent) {
            // UPLOADING is dropped by onCompressionState, so progress reaches the UI only through
            // MEDIA_FILE_UPLOADING_PROGRESS.
            onCompressionState((int) totalPercent, TransferState.UPLOADING, message.getMsgId(), message.getMsgTypeOrdinal());
            Intent intent = new Intent();
            intent.putExtra("progress", totalPercent);
            intent.putExtra("msgId", message.getMsgId());
            NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_PROGRESS, intent);
        }

        @Override
        public void onStart(int fileTransferId) {
            conversationManager.updateFileTransferId(message.getMsgId(), fileTransferId);
            message.setFileTransferId(fileTransferId);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onComplete(int fileTransferId, String arrivedPath) {
            ZangiMessage.MessageType msgType = message.getMsgType();
            // The file under the key MessagingService builds from the message id is deleted when
            // present.
            File file = new File(com.zalrebex.zangi.core.services.impl.MessagingService.INSTANCE.buildKey(message.getMsgId()));
            if (file.exists()) {
                file.delete();
            }

            // Images and videos also delete their temporary compressed file. Thumbnail types go on
            // to resendAsFullMedia and stop here, and the log type sends a log-upload broadcast.
            switch (msgType) {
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
                case THUMB_IMAGE:
                case THUMB_VIDEO:
                resendAsFullMedia(message);
                return;
                case MSG_TYPE_AMAZON_LOG: {
                Intent intent = new Intent("log_upload_intent_filter");
                MainApplication.Companion.getContext().sendBroadcast(intent);
                break;
                }
                default:
                break;
            }

            // The stored copy is reloaded; if it is gone, nothing more is done.
            ZangiMessage zangiMsg = ZangiEngine.getInstance().getStorageService().getMessageById(message.getMsgId());
            if (zangiMsg == null) {
            } else {
                try {
                    Bitmap destImage = null;
                    if (callback != null) {
                        callback.onRemoved(zangiMsg.getMsgId());
                    }
                    synchronized (downloadLock) {
                        // Ordinal 1 rebuilds the thumbnail from the file and ordinal 2 from a
                        // video frame, under downloadLock.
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
                // Status -1 and the "from/msgId" remote path are stored before the packet goes
                // out, as in resendAsFullMedia.
                zangiMsg.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
                zangiMsg.setStatus(-1);
                getStorageService().updateMessage(zangiMsg);
                notifyChatUpdated(zangiMsg);
                sendMessagePacket(zangiMsg);
                Intent intent = new Intent();
                intent.putExtra("msgId", message.getMsgId());
                NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_COMPLETED, intent);
            }
        }

        @Override
        public void onFailed(int fileTransferId) {
            // Failure and cancelling both store -5 and post the upload-failed event.
            markFileLoadError(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }

        @Override
        public void onCanceled() {
            markFileLoadError(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            NotificationCenter.post(EventType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }
    }
}
