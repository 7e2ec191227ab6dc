package com.zalrebex.zangi.core.services.impl;
import android.content.Intent;
import android.text.TextUtils;

import app.resources.R;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.filetransfer.listener.TransferListener;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.VirtualNetworkErrorMSG;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.SystemMessageProfileModul;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.MessageEventListener;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Engine;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ZangiServiceBase implements MessagingService, MessageEventListener {
    private static final String TAG;
    ConversationListener listener;
    ChatCallback callback;
    HashMap<String, byte[]> byteDataCache = new HashMap<>();
    HashMap<String, String> pendingChatIds = new HashMap<>();
    private int timeoutMillis = 60000;
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread workerThread = null;
    private boolean flag = false;
    private final Object lock = new Object();
    private final Object auxLock = new Object();
    private DataManager conversationManager;
    private ObjectMapper jsonMapper;
    private TransferListener<ZangiMessage, String> transferListener;

    private interface Listener {}

    public enum FileTransferState {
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

    private static class InstanceHolder {
        private static final ChatMessageService instance = new ChatMessageService();
    }

    public void onMessageEvent(final MessageEvent messageEvent) {
        if (messageEvent == null || messageEvent.getEventType() == null || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER) || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }

        RtmpEventType messageType = messageEvent.getEventType();
        Logger.info(TAG, "MSG -> " + "!!!!!Message type = " + messageType);
        Logger.info(TAG, "MSG -> " + System.currentTimeMillis() + " !!!!!MessageEvent from server " + messageEvent.getMessage());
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
                        listener.updateConversation(instantMessage);
                    }
                    Intent intent = new Intent("com.atomcall.atom.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.atomcall.atom.INST_MESSAGE_OBJECT", instantMessage);
                    MainApplication.Companion.getContext().sendBroadcast(intent);
                } else {
                    processGroupInstMessage(messageEvent);
                    InstantMessage instantMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    if (instantMessage != null && messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_COMPOSING)) {
                        HashMap<String, Object> map = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<HashMap<String, Object>>() {
                        });
                        String displayNumbers = (String) map.get("from");
                        boolean isGroup = false;
                        if (map.get("is_group") != null) {
                            isGroup = (Integer) map.get("is_group") == 1;
                            displayNumbers = (String) map.get("groupId");
                        }
                        String from = (String) map.get("from");
                        if (from == null || from.equals(UserSettings.networkState.getCurrentUser())) {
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
            mtmp = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
            });
            from = mtmp.getFrom();
            // for system message
            if (messageType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                mtmp = SystemMessageProfileModul.INSTANCE.getMessage(mtmp);
                from = mtmp.getFrom();
                mtmp.setTo(getIdentityUsername());
                switch (mtmp.getBaseType()) {
                    case SINGLE_CHAT_SYNC:
                        ZangiEngine.getInstance().getChatStore().updateProfile(mtmp.getFirstName(), mtmp.getLastName(), mtmp.getAvatarHash(), mtmp.getFrom());
                        mtmp.setChat(mtmp.getFrom());
                        mtmp.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                        break;
                    case GROUP_CHAT_SYNC:
                        if (mtmp.getFrom() != null && mtmp.getFrom().contains("/")) {
                            String f = mtmp.getFrom().split("/")[0];
                            ZangiEngine.getInstance().getChatStore().updateProfile(mtmp.getFirstName(), mtmp.getLastName(), mtmp.getAvatarHash(), f);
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
                    default:
                        return;

                }
            }

        } catch (Exception ex) {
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

        if (messageEvent.getByteData() != null) {
            m.setByteData(messageEvent.getByteData());
        }

        switch (messageType) {
            case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                if (AppConstants.E2E_ENABLED && CryptManager.INSTANCE.isStoragePermission()) {
                    if (!CryptManager.INSTANCE.isUploadedToServer()) return;
                }

                final ZangiMessage z = new ZangiMessage();
                z.setMsgId(m.getMsgId());
                z.setEmail(m.getEmail());
                z.setFrom(from);


                /* logic for delivery reports*/

                if (callback.isHandled(m.getChat())) {
                    String tmp = m.getFrom();
                    if (m.isGroup() && !tmp.contains("/")) {
                        tmp += "/" + m.getChat();
                    }
                    if (tmp.equals(getIdentityUsername())) {
                        // sent from this account: only confirm delivery
                        sendDeliveredReply(z);
                    } else {
                        boolean check = getStorage().getBooleanSetting("SHOW_SEEN", true);
                        if (!check) {
                            sendDeliveredReply(z);
                        } else {
                            sendSeen(tmp, m.getMsgId());
                        }
                    }
                } else {
                    sendDeliveredReply(z);
                }
                if (m.getMsgType() == null) {
                    m.setMsgInfo("");
                    m.setMsgType(ZangiMessage.MessageType.TXT.toString());
                    m.setMsg("This message not supported :(");
                } else if (m.getMsgType() == ZangiMessage.MessageType.OLD_CONTACT) {
                    m.setMsgType(ZangiMessage.MessageType.TXT.toString());
                }
                if (m.getMsgType() == ZangiMessage.MessageType.ADD_SERVICE || m.getMsgType() == ZangiMessage.MessageType.REMOVE_SERVICE) {
                    return;

                } else if (m.getMsgType() == ZangiMessage.MessageType.NETWORK_JOIN || m.getMsgType() == ZangiMessage.MessageType.NETWORK_UPDATE) {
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
                        getStorage().saveVirtualNetwork(virtualNetwork);
                    }
                    UserSettings.networkState.getLiveData().postValue(virtualNetwork);
                    if (virtualNetwork != null) {
                        VirtualNetworkManager.getInstance().clearVirtualNetworks(virtualNetwork.getNetworkId(), virtualNetwork.getCallName());
                    }
                    return;
                } else if (m.getMsgType() == ZangiMessage.MessageType.NETWORK_LEAVE) {
                    getStorage().deleteVirtualNetwork();
                    UserSettings.networkState.getLiveData().postValue(null);
                    return;
                } else if ((m.getMsgType() == ZangiMessage.MessageType.NETWORK_KICK) || (z.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE) || (m.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE)) {
                    getStorage().deleteVirtualNetwork();
                    UserSettings.networkState.getLiveData().postValue(null);
                    callback.onReset();
                    return;
                } else if (m.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    z.setMsgType("FAKE");
                }

                if (m.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    return;
                } else if (m.getMsgType().equals(ZangiMessage.MessageType.MSG_TYPE_BALANCE)) {
                    String number = m.getFrom();
                    if (!number.contains("+")) {
                        number = "+" + number;
                    }
                    String msgInfo = m.getMsgInfo();
                    m.setMsg(String.format(MainApplication.Companion.getContext().getString(R.string.received), msgInfo, number));
                } else if (m.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)) {
                    ZangiMessage dbMessage = getStorage().findMessage(m.getMsgId(), true);
                    if (dbMessage != null) {
                        sendDeliveredReply(z);
                        return;
                    }
                    Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=false");
                    m.setIncoming(true);

                    prepareMessage(m, CryptType.DO_NOT_DECRYPT);

                    ZangiMessage dbMessageMid = getStorage().findMessage(m.getMsg(), true);
                    if (dbMessageMid != null) {
                        Logger.error(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ENCRYPT_INFO  MSG_ID = " + m.getMsgId() + " MESSAGE = " + m.getMsg() + " CRYPTINFO = " + dbMessageMid.getCryptInfo());

                        if (m.getMsgInfo() != null) {
                            switch (m.getMsgInfo()) {
                                case "BAD":
                                    Logger.error(TAG, "BAD_MESSAGE " + m.getMsg());
                                    check: {
                                        if (dbMessageMid.getResendCount() >= 10) {
                                            break check;
                                        }
                                        dbMessageMid.setResendCount(dbMessageMid.getResendCount() + 1);
                                        String peer = PhoneUtils.getNumberFromJid(dbMessageMid.getTo());
                                        CryptManager.INSTANCE.deleteSecurityKey(peer);
                                        if (m.isReset()) {
                                            CryptManager.INSTANCE.setReset(true, peer);
                                        } else {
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

                boolean isGroup = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(m.getBaseType());
                String displayNumber = PhoneUtils.getNumberFromJid(m.getFrom());

                ZangiMessage ziMessage = getStorage().findMessage(m.getMsgId(), true);

                if (ziMessage != null) {
                    if (!ziMessage.isFileMessage()) {
                        return;
                    } else if (ziMessage.getCryptInfo() != CryptType.BAD_FILE_DECRYPT) {
                        return;
                    }
                }

                boolean isNotification = (!SystemServiceManager.INSTANCE.isDeviceScreenOn() || ZangiEngine.getInstance().isInBackground() || flag || AvSession.hasActiveSession());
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

                if (AppConstants.E2E_ENABLED && CryptManager.INSTANCE.isStoragePermission()) {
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

                    if (map == null && !isGroup) {
                        CryptManager.INSTANCE.setReset(false, displayNumber);
                        thisResentMessage = true;
                    }

                    boolean reset = CryptManager.INSTANCE.getResset(displayNumber);

                    if (thisResentMessage || reset) {
                        ZangiMessage encryptInfoMessage = new ZangiMessage();
                        encryptInfoMessage.setTo(displayNumber);
                        encryptInfoMessage.setChat(displayNumber);
                        encryptInfoMessage.setFrom(getIdentityUsername());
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

                    if (!isGroup) {
                        m.setMsg((String) map.get(MessageField.A_MSG_TEXT));
                        m.setMsgInfo((String) map.get(MessageField.C_MSG_INFO));
                        if (m.isFileMessage()) {
                            m.setFileRemotePath((String) map.get(MessageField.D_FILE_MSG_REMOTE_PATH));
                        }
                        m.setByteData((byte[]) map.get(MessageField.B_MSG_THUMB));
                    }
                }

                if (ziMessage != null) {
                    if (ziMessage.isFileMessage()) {
                        if (Engine.isLowDataUsageEnabled() && !ziMessage.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                            markFileLoadFailed(ziMessage);
                            Logger.error(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                        } else {
                            if (!canDownload(MainApplication.Companion.getContext(), m)) {
                                getPresenter().onDownloadNotAllowed();
                                markFileLoadError(m);
                            } else {
                                startDownload(ziMessage);
                            }
                        }
                    }
                    return;
                }

                String fNumber = PhoneUtils.getNumberFromJid(m.getFrom());

                if (m.isFileMessage()) {
                    if (m.isGif()) {
                        m.setExtra(m.getFileRemotePath());
                    } else {
                        m.setExtra(fNumber + "/" + m.getMsgId());
                    }
                }
                Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + m.getMsgId());

                m.setUnread(true);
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

                if (m.getRepId() != null && !m.getRepId().isEmpty()) {
                    ZangiMessage replyMessage = getStorage().findMessageById(m.getRepId());
                    if (replyMessage != null) {
                        replyMessage = copyForResend(replyMessage);
                        getStorage().updateMessage(replyMessage);
                        m.setReplyMessage(replyMessage);
                        m.setRepId(replyMessage.getMsgId());
                    }
                }

                if (m.getRel() != null && (m.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || m.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                    ZangiMessage editMessage = getStorage().findMessageById(m.getRel());
                    if (editMessage == null) {
                        return;
                    } else {
                        Conversation c = getStorage().getConversation(editMessage.getChat());
                        if (c == null) {
                            return;
                        }
                        if (m.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                            editMessage.setEdited(true);
                            editMessage.setMsg(m.getMsg());
                            editMessage.setExtra(null);
                            editMessage.setTitle(null);
                            editMessage.setDescription(null);
                            editMessage.setCannonicalUrl(null);
                            editMessage.setImageUrl(null);
                            getStorage().removeMessageByRel(m.getRel());
                            if (editMessage.getZangiMessageInfo() != null) {
                                editMessage.getZangiMessageInfo().setWidth(-1f);
                                editMessage.getZangiMessageInfo().setlWidth(-1f);
                                editMessage.getZangiMessageInfo().setHasLink(-1);
                                editMessage.getZangiMessageInfo().setHasSmile(-1);
                                getStorage().updateMessageInfo(editMessage.getZangiMessageInfo());
                            }
                            getStorage().updateMessageContent(editMessage);
                            if (listener != null) {
                                listener.updateMessage(editMessage);
                            }
                            getStorage().notifyEdited(editMessage);
                        } else {
                            if (ZangiMessage.MessageType.DELETED_MSG.equals(editMessage.getMsgType())) {
                                return;
                            }
                            editMessage.setMsgTypeByInt(24);
                            editMessage.setMsgInfo(m.getMsgInfo());
                            editMessage.setMsg("");
                            getStorage().updateMessageContent(editMessage);
                            if (listener != null) {
                                listener.deleteMessage(editMessage.getMsgId());
                            }
                        }

                        ZangiMessage l = getStorage().getLastMessage(c.getConversationJid());
                        if (l != null && l.getMsgId().equals(m.getRel())) {
                            notifyChatUpdated(l);
                            getStorage().updateConversationLastMessage(c, l, null);
                        }

                        return;
                    }
                }

                switch (m.getMsgType()) {
                    case IMAGE:
                    case VIDEO:
                        m.setLiveDuration(createLiveDuration(m.getMsgId()));
                        break;
                    case VOICE:
                        if (m.getMsgInfo().getBytes().length < 2) {
                            m.setByteData(PhoneUtils.createEmptyThumbnail());
                        } else {
                            m.setByteData(PhoneUtils.decodeBase64(m.getMsgInfo()));
                        }
                        m.setLiveDuration(createLiveDuration(m.getMsgId()));
                        break;
                    case CONTACT:
                        if (m.getContactMessageInfo() != null && m.getContactMessageInfo().size() > 0) {
                            String f = "";
                            for (int i = 0; i < m.getContactMessageInfo().size(); ++i) {
                                if (((ContactMessageInfo) m.getContactMessageInfo().get(i)).getZangi()) {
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
                            String email = m.getMsg();
                            if (f != null && email.contains(f)) {
                                email = null;
                            }
                            ZangiContact c = ZangiEngine.getInstance().getContactManager().findContact(f);
                            if (c == null && f != null && email != null && !email.equals("")) {
                                ZangiEngine.getInstance().getChatStore().saveContactName(f, email);
                                ZangiEngine.getInstance().getChatStore().requestProfile(f);
                            }
                        }
                        break;
                    case FILE:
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
                getStorage().saveMessageInfo(zmi);
                m.setZangiMessageInfo(zmi);

                if (prepareMessage(m, CryptType.NEED_TO_DECRYPT) == null) {
                    Logger.error(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                }

                handleGroupChatMessage(m);

                MsgNotification s = new MsgNotification();
                String displayName;
                if (m.getFrom().equalsIgnoreCase("atom call")) {
                    displayName = "Acme Chat";
                } else if (m.getMsgInfo().equals("NOTIFICATION")) {
                    displayName = m.getFirstName();
                } else {
                    displayName = PhoneUtils.getDisplayNumber(m.getFrom());
                }

                ZangiContact contact = null;
                if (getContactService() != null) {
                    contact = getContactService().findContactByNumber(displayName);
                    if (contact == null) {
                        contact = getContactService().findContactByEmail(m.getEmail());
                    }
                }
                if (m.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                    Conversation con = getStorage().getConversation(m.getChat());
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
                    long dd = StringUtils.parseLong(displayName, -1L);
                    if (dd == -1L) {
                        s.setDisplayName(displayName);
                    } else {
                        s.setDisplayName(contact != null && !TextUtils.isEmpty(contact.getName()) ? contact.getName() : !TextUtils.isEmpty(m.getEmail()) ? m.getEmail() : displayName);
                        s.setDisplayEmail(m.getEmail());
                    }
                    s.setDisplayNumber(displayName);
                }
                s.setDisplayEmail(m.getEmail());
                s.setDisplayNumber(displayName);
                s.setMessage(m.getMsg());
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

                if (m.getMsgTypeOrdinal() == 3) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ChatMessageService.this.getStorage().updateMessageRecord(m);
                            notifyConversationChanged(m);
                        }
                    };
                    MainApplication.Companion.getExecutor().execute(r);
                } else if (m.isThumbnailMessage()) {
                    ZangiMessage ziMessageRel = getStorage().findMessageById(m.getRel());
                    if (ziMessageRel != null) {
                        getStorage().deleteMessageById(m.getMsgId());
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
                    ZangiMessage thumbnail = findThumbnailMessage(message);
                    if (thumbnail != null) {
                        isExistsThumbnail = true;
                        getStorage().deleteMessageById(thumbnail.getMsgId());
                    }
                    switch (message.getMsgType()) {
                        case IMAGE:
                        case VIDEO:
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
                    getStorage().saveMessage(message);

                    if (!isExistsThumbnail) {
                        notifyConversationChanged(message);
                    } else {
                        notifyMessageReplaced(thumbnail, message);
                    }
                    Logger.info(TAG, "!!!!!Network type" + ZangiEngine.getInstance().getNetworkManager().getNetworkType());
                    if (Engine.isLowDataUsageEnabled() && !message.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                        markFileLoadFailed(message);
                        Logger.error(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                    } else {
                        if (!canDownload(MainApplication.Companion.getContext(), m)) {
                            getPresenter().onDownloadNotAllowed();
                            markFileLoadError(m);
                        } else {
                            startDownload(message);
                        }
                    }
                } else {
                    notifyConversationChanged(m);
                }
                AudioRouter.instance.onMessageReceived();
                callback.notifyStatus(s, m);
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                if (m.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                    String uId = m.getMsgId();
                    getStorage().deleteMessageById(uId);
                    ZangiWrapper.messageProcessEnd(m.getMsgId());
                    break;
                }

                ziMessage = getStorage().findMessage(m.getMsgId(), true);
                if (ziMessage != null) {
                    if (ziMessage.isThumbnailMessage()) {
                        return;
                    }
                    if (ziMessage.isGroup()) {
                        if (m.getFrom() != null && m.getFrom().contains("/")) {
                            String email = m.getFrom().substring(0, m.getFrom().indexOf("/"));
                            if (!email.equals(getIdentityUsername())) {
                                MessageStatusInfo messageStatusInfo = getStorage().getMessageStatus(ziMessage.getMsgId(), email);
                                if (messageStatusInfo != null) {
                                    boolean canUpdate = true;
                                    if (messageStatusInfo.getMsgStatus() == 3 || messageStatusInfo.getMsgStatus() == 4) {
                                        canUpdate = false;
                                    }
                                    if (canUpdate) {
                                        getStorage().updateMessageStatusInfo(new MessageStatusInfo(ziMessage.getMsgId(), ziMessage.getChat(), email, 3, System.currentTimeMillis()));
                                    }
                                } else {
                                    getStorage().insertMessageStatusInfo(new MessageStatusInfo(ziMessage.getMsgId(), ziMessage.getChat(), email, 3, System.currentTimeMillis()));
                                }

                                ziMessage.setUnread(false);
                                ziMessage.setDelivered(true);
                                if (!ziMessage.isIncoming()) {
                                    ziMessage.setStatus(3);
                                    notifyMessageStatusChanged(ziMessage);
                                } else {
                                    notifyChatUpdated(ziMessage);
                                }
                                getStorage().saveMessage(ziMessage);
                            }
                        }
                    } else {
                        String displayNumbers = PhoneUtils.getNumberFromJid(ziMessage.getTo());
                        if (m.getIsE2ESupport() == 1) {
                            CryptManager.INSTANCE.setCryptSubscription(displayNumbers, CryptSubscriptionStatus.ON);
                        } else {
                            CryptManager.INSTANCE.setCryptSubscription(displayNumbers, CryptSubscriptionStatus.OFF);
                        }
                        ziMessage.setStatus(3);
                        notifyMessageStatusChanged(ziMessage);
                        ziMessage.setUnread(false);
                        ziMessage.setDelivered(true);
                        getStorage().saveMessage(ziMessage);
                    }
                }

                ZangiWrapper.messageProcessEnd(m.getMsgId());
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                /* this message received after message was sent from sender device to server (not to receiver). Lets change it status */
                ziMessage = getStorage().findMessage(m.getMsgId(), true);
                if (ziMessage != null) {
                    if (m.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                        String uId = ziMessage.getMsgId();
                        getStorage().deleteMessageById(uId);
                        break;
                    }
                    ZangiMessage z2 = getStorage().findMessage(ziMessage.getMsgId(), true);
                    if (z2 != null) {
                        if (z2.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || z2.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG) || z2.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)) {
                            getStorage().deleteMessageById(ziMessage.getMsgId());
                            return;
                        }
                    }
                    if (ziMessage.isThumbnailMessage()) {
                        return;
                    }

                    if (ziMessage.getMsgStatus() <= 2) {
                        ziMessage.setStatus(2);
                        ziMessage.setDelivered(true);
                        notifyMessageStatusChanged(ziMessage);
                        getStorage().saveMessage(ziMessage);

                        String chatName = ziMessage.getChat();
                        if (pendingChatIds.containsKey(chatName)) {
                            pendingChatIds.remove(chatName);
                            if (ziMessage.isGroup())
                                ZangiEngine.getInstance().getContactManager().onGroupChatStarted(ziMessage.getChat());
                            else
                                ZangiEngine.getInstance().getContactManager().onChatStarted(chatName, ziMessage.getEmail());
                        }

                        notifyChatUpdated(ziMessage);
                    }
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                ziMessage = getStorage().findMessage(m.getMsgId(), true);
                boolean isIncoming = ziMessage != null && ziMessage.isIncoming();
                if (isIncoming) return;

                ZangiWrapper.messageProcessEnd(m.getMsgId());

                if (ziMessage != null && !ziMessage.isGroup()) {
                    ziMessage.setUnread(false);
                    ziMessage.setDelivered(true);
                    ziMessage.setStatus(3);
                    getStorage().saveMessage(ziMessage);
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_RECIEVED:

                ziMessage = getStorage().findMessage(m.getMsgId(), true);
                if (ziMessage != null) {
                    ZangiMessage z2 = getStorage().findMessage(ziMessage.getMsgId(), true);
                    if (z2 != null && (z2.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || z2.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                        getStorage().deleteMessageById(ziMessage.getMsgId());
                        return;
                    }
                    if (ziMessage.isThumbnailMessage()) {
                        return;
                    }
                    if (ziMessage.getMsgStatus() <= 1) {
                        ziMessage.setStatus(1);
                        notifyMessageStatusChanged(ziMessage);
                        getStorage().saveMessage(ziMessage);
                    }
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                ziMessage = getStorage().findMessage(m.getMsgId(), true);
                if (ziMessage == null) {
                    break;
                }
                int msgStatus = m.getMsgStatus();
                Logger.info(TAG, "!!!!!Status from server " + msgStatus);
                if (msgStatus == 1) {
                    if (ziMessage.getMsgStatus() < 2) {
                        ziMessage.setStatus(2);
                        ziMessage.setDelivered(true);
                        if (m.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                            getStorage().deleteMessageById(ziMessage.getMsgId());
                            break;
                        }
                        getStorage().saveMessage(ziMessage);
                        notifyChatUpdated(ziMessage);
                    }
                    break;
                }
                // go on only for status 0, except file messages with a status below -1
                if (msgStatus == 0 && ziMessage.isFileMessage() && ziMessage.getMsgStatus() < -1 || msgStatus != 0) {
                    break;
                }
                if (ziMessage.isFileMessage()) {
                    ziMessage.setFileRemotePath(ziMessage.getFrom() + "/" + ziMessage.getMsgId());
                }
                if (getSignalingService().isConnected()) {
                    resendMessage(ziMessage);
                }
                break;
        }

    }
}
