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

/**
 * Most send operations return void, so delivery outcomes are not reported by their return values.
 * Only sendMessagePacket, resetFileTransferId and sendSeen return a result.
 */
public interface MessagingService extends ZangiService {

    void onFileProgress(ChatMessageService.TransferState state, int progress, String fileName);

    void onRegistrationEvent(RegistrationEventArgs eventArgs);

    MessageEventListener getView();

    void changeGroupName(Conversation groupJid, String newSubject);

    void changeRoles(String jid);

    void sendRoleChangeAndLeave(String adminJid);

    void kickMember(Conversation groupJid, ChatMember member);

    boolean resetFileTransferId(ZangiMessage message);

    void requestOnlineStatus(String jid);

    void sendOnlineStatus();

    void sendGroupInfoByJid(String groupJid);

    void uploadGroupAvatar(Conversation contact, boolean removeOld);

    /**
     * Unlike sendMessage, this returns an int.
     */
    int sendMessagePacket(ZangiMessage message);

    Bitmap blurBitmap(Bitmap image, int radius);

    void sendSeenReceipts(String jid, boolean check);

    void onMessageUpdated(ZangiMessage message);

    void sendMessage(ZangiMessage message);

    void saveGif(GifItem gif);

    void resendMessage(String messageFilePath, boolean isImage, ZangiMessage message);

    void sendTypingState(boolean isTyping, String jid, int duration);

    void notifyMessageUpdate(boolean save, ZangiMessage message);

    void notifyStatus(String status);

    void sendChatMessage(String body, String jid, String thumb);

    void joinGroup(Conversation groupJid, ChatMember caller);

    void createGroup(Conversation conversation);

    void setPaused(boolean value);

    void leaveGroup(Conversation groupJid, boolean exit);

    void resumeResenders();

    void encryptMessage(ZangiMessage message, CryptType type);

    void addFileTransferListener(ZangiMessage message, DownloadProgressListener progressListener);

    ZangiMessage sendTextToCurrentConversation(String fileId, boolean asChat, String body, ZangiMessage userObject);

    void uploadMessage(ZangiMessage message);

    Conversation getCurrentConversation();

    void deleteSupperGroup(String groupJid);

    void setStatusListener(MessageEventListener statusListener);

    void generateAndStoreInviteResultMessage(ZangiMessage message);

    void discardMessage(GifItem message);

    void sendMediaMessage(ZangiMessage zangiMessage, ZangiMessage userObject);

    void setIdListener(ChatEventHandler handler);

    ChatEventHandler getPresenter();

    void generateAndStoreContactJoinMessage(String number, String message);

	void sendReadReceipts(List<ZangiMessage> messages);

	/**
	 * Returns a boolean, whereas sendSeenReceipts and sendReadReceipts return nothing.
	 */
	boolean sendSeen(String jid, String messageId);

	void sendFile(ZangiMessage conversation, ZangiMessage userObject);

	/**
	 * Has the same signature as sendFile but is a distinct method, so callers choose between them
	 * explicitly.
	 */
	void sendFile2(ZangiMessage conversation, ZangiMessage userObject);

	/**
	 * encrypted and isEncryptable are boxed Booleans and may be null.
	 */
	void sendToServer(GifItem message, String address, Boolean encrypted,
			Boolean isEncryptable, ZangiMessage conversation);

	ZangiMessage sendTextMessage(String address, String text, boolean isImage, String filePath, ZangiMessage userObject);

	ZangiMessage createContactsMessage(String mimeType, ZangiMessage origMessage, List<ContactMessageInfo> infos, String currentAddress, boolean encrypted, ZangiMessage conversation);

    /**
     * groupChat is a boxed Boolean and may be null, while isChat is primitive.
     */
    ZangiMessage createOutgoingMessage(String ifile, String string,
                                              String text, boolean isChat, Map<String, Integer> map, ZangiMessage message, Boolean groupChat);

    ZangiMessage createQuotedMessage(String mimeType, String callerId, boolean encrypted, ZangiMessage userObject);
}
