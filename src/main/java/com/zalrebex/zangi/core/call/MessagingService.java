/*
 * Contract for chat messaging: building outgoing text, quoted, contact and media messages, sending
 * messages and read, seen, typing and online signals, running groups and their members, encrypting
 * messages, and moving files and GIFs. Several create and send methods return the ZangiMessage
 * they build, while the rest return nothing. Inbound events enter through onFileProgress,
 * onRegistrationEvent and onMessageUpdated. A MessageEventListener and a ChatEventHandler can be
 * registered, matching the types getView and getPresenter return.
 */
package com.zalrebex.zangi.core.call;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.ChatEventHandler;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.MessageEventListener;

import java.util.List;
import java.util.Map;

public interface MessagingService extends ZangiService {

    void onFileProgress(ChatMessageService.TransferState state, int progress, String msgId);

    void onRegistrationEvent(RegistrationEventArgs eventArgs);

    MessageEventListener getView();

    void changeGroupName(Conversation conversation, String newSubject);

    void changeRoles(String jid);

    void sendRoleChangeAndLeave(String adminJid);

    void kickMember(Conversation conversation, ChatMember member);

    /**
     * Returns a boolean; DataManager.updateFileTransferId is the member that writes an int
     * transfer id by message id.
     */
    boolean resetFileTransferId(ZangiMessage message);

    void requestOnlineStatus(String jid);

    void sendOnlineStatus();

    void sendGroupInfoByJid(String groupJid);

    void uploadGroupAvatar(Conversation conversation, boolean fromSetting);

    /**
     * Returns an int, whereas sendMessage takes the same ZangiMessage and returns nothing.
     */
    int sendMessagePacket(ZangiMessage message);

    Bitmap blurBitmap(Bitmap image, int radius);

    void sendSeenReceipts(String jid, boolean onlyLast);

    void onMessageUpdated(ZangiMessage message);

    void sendMessage(ZangiMessage message);

    void saveGif(GifItem gif);

    void resendMessage(String text, boolean isGroup, ZangiMessage replyMessage);

    void sendTypingState(boolean isTyping, String jid, int applicationCode);

    void notifyMessageUpdate(boolean success, ZangiMessage message);

    void deleteConversation(String jid);

    void sendChatMessage(String jid, String text, String email);

    void joinGroup(Conversation conversation, ChatMember member);

    void createGroup(Conversation conversation);

    void setPaused(boolean value);

    void leaveGroup(Conversation conversation, boolean fake);

    void resumeResenders();

    void encryptMessage(ZangiMessage message, CryptType type);

    void addFileTransferListener(ZangiMessage message, DownloadProgressListener progressListener);

    /**
     * Takes no recipient argument, unlike sendTextMessage, whose first parameter names one; both
     * return the ZangiMessage.
     */
    ZangiMessage sendTextToCurrentConversation(String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage);

    void uploadMessage(ZangiMessage message);

    Conversation getCurrentConversation();

    void deleteSupperGroup(String groupJid);

    /**
     * Stores a MessageEventListener, the type getView returns.
     */
    void setStatusListener(MessageEventListener statusListener);

    void generateAndStoreInviteResultMessage(ZangiMessage message);

    void downloadGif(GifItem gifItem);

    void sendMediaMessage(ZangiMessage zangiMessage, ZangiMessage replyMessage);

    /**
     * Stores a ChatEventHandler, the type getPresenter returns.
     */
    void setIdListener(ChatEventHandler handler);

    ChatEventHandler getPresenter();

    void generateAndStoreContactJoinMessage(String number, String contactName);

	void sendReadReceipts(List<ZangiMessage> messages);

	/**
	 * Returns a boolean for one message id, while sendSeenReceipts takes a chat jid with an
	 * onlyLast flag and returns void.
	 */
	boolean sendSeen(String jid, String messageId);

	void sendFile(ZangiMessage message, ZangiMessage replyMessage);

	/**
	 * Same parameters and return type as sendFile, so the compiler cannot catch a call to the
	 * wrong one.
	 */
	void sendFile2(ZangiMessage message, ZangiMessage replyMessage);

	/**
	 * isGroup and isRepeatSend are boxed Booleans and may be null.
	 */
	void sendToServer(GifItem gifItem, String jid, Boolean isGroup,
			Boolean isRepeatSend, ZangiMessage replyMessage);

	ZangiMessage sendTextMessage(String to, String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage);

	ZangiMessage createContactsMessage(String to, ZangiMessage message, List<ContactMessageInfo> infos, String msgInfo, boolean isGroup, ZangiMessage replyMessage);

    /**
     * isOutgoingSMS is a boxed Boolean and may be null, while isGroup is primitive.
     */
    ZangiMessage createOutgoingMessage(String to, String text,
                                              String email, boolean isGroup, Map<String, Integer> flags, ZangiMessage replyMessage, Boolean isOutgoingSMS);

    ZangiMessage createQuotedMessage(String to, String text, boolean isGroup, ZangiMessage replyMessage);
}
