package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.filetransfer.manager.DownloadProgressListener;
import com.zalrebex.zangi.core.call.filetransfer.manager.TransferListener;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.listeners.ServiceListener;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles chat messages: sends and receives them, records them through getInstance(), and passes
 * status and id changes to the registered listeners.
 */
public class ChatMessageService extends ZangiServiceBase implements MessagingService, ServiceListener {

	private static final String TAG;

	ChatEventHandler listener;
	MessageEventListener callback;
	HashMap<String, byte[]> dataCache = new HashMap<String, byte[]>();

    private DataManager conversationManager;
	private TransferListener<ZangiMessage, String> pendingMessages;
	private TransferListener<Conversation, Long> avatarQueue;

	/**
	 * One minute, in milliseconds.
	 */
	private int timeoutMs = 1 * 60000;
    
	private AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker = null;
    private boolean flag = false;
    private final Object lock = new Object();
    private final Object downloadLock = new Object();
	
	public void markFileLoadFailed(ZangiMessage msg){
		Logger.error(TAG, "File loading fail " + msg.getMsgId());
		// Persists the status and then notifies, so listeners read the stored state.
		// markFileLoadError differs only in the status value.
		msg.setStatus(-6);
		getInstance().updateMessage(msg);
		notifyChatUpdated(msg);
	}

	public void markFileLoadError(ZangiMessage msg){
		Logger.error(TAG, "File loading fail " + msg.getMsgId());
		msg.setStatus(-5);
		getInstance().updateMessage(msg);
		notifyChatUpdated(msg);
	}

	public void sendDeliveredReply(ZangiMessage msg) {
		try {
			Logger.info(TAG, "!!!!!DeliveredReply" + msg.toConfirmJson());
			ZangiWrapper.sendDeliveryMessage(msg.toConfirmJson());
		} catch (Exception e) {
			Logger.exception(TAG, e.getMessage(), e);
		}
	}
	
	
	/**
	 * Resends a thumbnail message as full media. The record swaps ids: the new id is the old rel,
	 * and the rel points at the id being replaced.
	 */
	public void resendAsFullMedia(ZangiMessage msg) {
		String tmpPath = msg.getTmpFilePath();
		File file = new File(tmpPath);
		// The temporary file is deleted before the deleted-message check, so it goes even when
		// nothing is resent.
		if (file.exists()) file.delete();
		
		String oldId = msg.getRel();
		String msgId = msg.getMsgId();
		
		ZangiMessage oldMessage = getInstance().getMessage(msgId);
		ZangiMessage.MessageType messageType = oldMessage.getMsgType();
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
		oldMessage.setStatus(-1);
		// a thumbnail is replaced by its full image or video
		int next = messageType == ZangiMessage.MessageType.THUMB_IMAGE ? ZangiMessage.MessageType.IMAGE.ordinal() : ZangiMessage.MessageType.VIDEO.ordinal();
		oldMessage.setMsgTypeByInt(next);
		
		encryptMessage(oldMessage, CryptType.NEED_TO_ENCRYPT);
		sendMessagePacket(oldMessage);

		if (listener != null) {
			// Listeners learn the id change before the record under the previous id is removed, so
			// they can still map it.
			listener.onMessageIdChanged(oldMessage.getChat(), msgId, oldId);
		}
		
		// The record under the previous id is dropped only after the replacement was handed to
		// sendMessagePacket.
		getInstance().removeMessage(msgId);
	}
	
	private void broadcastGroupImageChanged(Conversation conversation) {
		Intent inet = new Intent();
		inet.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
		inet.putExtra("com.atomcall.atom.c_jid", conversation.getConversationJid());
		NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.GROUP_IMAGE_CHANGED, inet);
	}

	@Override
	public boolean resetFileTransferId(ZangiMessage msg) {
		// A null message, or a transfer that cannot be cancelled, returns false and keeps the
		// transfer id.
		if (msg != null) {
			if (pendingMessages.cancelTransfer(msg.getFileTransferId())) {
				msg.setFileTransferId(0);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only file names with an avatar or image suffix cause a notification. Failures and progress
	 * are ignored.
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
			public void onFailure() {	
			}
			
			@Override
			public void onStatusChanged(int status) {
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onTotalSize(int id, long max) {
			}
		});
	}

	@Override
	public void sendSeenReceipts(final String conversationJid, boolean onlyLast) {
		if (conversationJid != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					// Seen receipts can be turned off; with no stored value they are sent.
					if (!getInstance().getBoolean("SHOW_SEEN", true)) {
						return;
					}

					List<ZangiMessage> validMessages = getInstance().getUnseenMessages(conversationJid);
					// With onlyLast, just the final element of the unseen list gets a receipt.
					if (onlyLast) {
                        if (validMessages.size() > 0) {
                            ZangiMessage msg = validMessages.get(validMessages.size() - 1);
                            String tmpFrom = msg.getFrom();
                            // A group sender without a resource gets the chat appended, e.g.
                            // "user1" in chat "g1" becomes "user1/g1".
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
	
	private void handleSeenInstantMessage(InstantMessage msg) {
		if (!getInstance().getBoolean("SHOW_SEEN", true)) {
        	return;
        }
		// Receipts for messages that are not stored locally are dropped.
		ZangiMessage zangiMessage = getInstance().findMessage(msg.getMsgId(), true);
		if (zangiMessage == null) {
			return;
		}
		String user = msg.getFrom();
		String msgId = msg.getMsgId();
		if (user == null || msgId == null) {
			return;
		}
		getInstance().setMessageSeen(user, msgId);
		notifyMessageStatusChanged(zangiMessage);
	}
	
	private void notifyMessageReplaced(ZangiMessage oldMessage, ZangiMessage newMessage) {
		if (listener != null) {
			listener.onMessageIdChanged(oldMessage.getChat(), oldMessage.getMsgId(), newMessage.getMsgId());
		}
	}
	
	private void createGroupDeletedMessage(String conversation, String from, String admin) {
		ZangiMessage ivm = new ZangiMessage();
		long currentTimeMillis = System.currentTimeMillis();
		// Ids come from the current milliseconds, e.g. 1700000000000 gives "msgId1700000000000".
		// Two messages made within the same millisecond share an id.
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

	@Override
	public void sendChatMessage(String jid, String text, String email) {
		ZangiMessage ivm = new ZangiMessage();
		ivm.setTo(jid);
		ivm.setMsgInfo(email);
		ivm.setChat(jid);
		ivm.setFrom(getIdentityUsername());
		// A message is personal when addressed to one's own username.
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
		// This runs for personal messages too, so they are recorded although never sent.
		onMessageSent(ivm);
	}
	
	@Override
	public void sendGroupInfoByJid(String jid) {
		if (jid == null) {
			return;
		}
		Conversation conversation = getInstance().getConversation(jid);
		sendGroupInfo(conversation);
	}

	private void sendLeaveGroup(Conversation conversation) {
		ZangiMessage ivm = new ZangiMessage();
		ivm.setTo(conversation.getZangiGroup().getFiledUid());
		ivm.setChat(conversation.getZangiGroup().getFiledUid());
		// The sender is the identity email when one is set, otherwise the username.
		if (TextUtils.isEmpty(getIdentityEmail())) {
			ivm.setFrom(getIdentityUsername());
		} else {
			ivm.setFrom(getIdentityEmail());
		}
		String info = PhoneUtils.formatNumber(getIdentityUsername());
		// Info is the formatted number, followed by "|" and the email when one exists.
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
		onMessageSent(ivm);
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

	@Override
	public void uploadMessage(ZangiMessage message) {
		Logger.info(TAG, "Start uploading " + message.getMsgId());
		getInstance().updateMessage(message);
		// The message is stored first, so its state is persisted before the transfer starts.
		pendingMessages.upload(message, new UploadCallback(message), message.getFileTransferId());
	}

	private void sendGroupInfo(Conversation conversation) {
		// Nothing is sent for a missing conversation or group, or when serialization yields null.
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
	 * Returns null and saves nothing when the message has no id.
	 */
	private Conversation prepareMessage(ZangiMessage message, CryptType info) {
		if (message.getMsgId() == null) {
			return null;
		}
		// Stored messages are addressed to the local user.
		message.setTo(getIdentityUsername());
		message.setCryptInfo(info);
		if (message.getTime() != null && message.getTime() > 0) {
			// group creation times are kept as they arrive
			if (message.getMsgType() != ZangiMessage.MessageType.GROUP_CREATE) {
				// Positive times are shifted by the engine's time offset, e.g. 1000 with offset
				// 250 becomes 1250. Missing or non-positive times are replaced with now.
				message.setTime(message.getTime() + ZangiEngine.getTimeOffset());
			}
		} else {
			message.setTime(System.currentTimeMillis());
		}
		return getInstance().saveMessage(message);
	}
	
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
}
