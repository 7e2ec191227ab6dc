package com.zalrebex.zangi.core.services.impl;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.gif.GifHandler;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.interfaces.MessagingService;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles outgoing chat messages, incoming group events and seen reports, and saves gifs for
 * GifHandler.
 */
public class ChatMessageService extends ZangiServiceBase implements MessagingService, GifHandler {

	private static final String TAG = ChatMessageService.class.getCanonicalName();

	HashMap<String, byte[]> dataCache = new HashMap<String, byte[]>();
	private DataManager conversationManager;
	private ObjectMapper jsonMapper;

	ChatEventHandler listener;

	/**
	 * 60 * 1000 = 60000 ms, one minute.
	 */
	private int timeoutMs = 60 * 1000;
	private AtomicBoolean running = new AtomicBoolean(false);

	private Thread worker = null;

	private boolean isStopped = false;

	/**
	 * Lazy holder idiom: the JVM creates INSTANCE the first time InstanceHolder is touched, and
	 * class initialisation makes that creation thread-safe without explicit locking.
	 */
	private static class InstanceHolder {
		private static final ChatMessageService INSTANCE = new ChatMessageService();
	}

	/**
	 * Each case parses the event JSON, finds the group conversation by room uid and clears the
	 * matching pending flag before persisting it. A malformed payload makes readValue throw
	 * IOException, which is not caught here and propagates to the caller.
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

				Conversation conversation1 = conversationManager.getGroupConversation(zangiGroupChatJson1.getRoomUid());
				ZangiGroup zangiGroup = conversation1.getZangiGroup();

				if (zangiGroup != null) {
					zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
					conversationManager.saveGroupState(zangiGroup);
				}
				break;
			case ZLChatGroup_INVITE:
				ZangiGroupChatJson zangiGroupChatJson2 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation2 = conversationManager.getGroupConversation(zangiGroupChatJson2.getRoomUid());
				ZangiGroup zangiGroup2 = conversation2.getZangiGroup();

				if (zangiGroup2 != null) {
					zangiGroup2.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
					conversationManager.saveGroupState(zangiGroup2);
				}
				break;
			case ZLChatGroup_JOIN:
				ZangiGroupChatJson zangiGroupChatJson3 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation3 = conversationManager.getGroupConversation(zangiGroupChatJson3.getRoomUid());
				ZangiGroup zangiGroup3 = conversation3.getZangiGroup();

				if (zangiGroup3 != null) {
					zangiGroup3.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
					conversationManager.saveGroupState(zangiGroup3);
				}
				break;

			case ZLChatGroup_LEAVE: {
				ZangiGroupChatJson zangiGroupChatJson4 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation4 = conversationManager.getGroupConversation(zangiGroupChatJson4.getRoomUid());
				ZangiGroup zangiGroup4 = conversation4.getZangiGroup();

				if (zangiGroup4 != null) {
					zangiGroup4.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
					conversationManager.saveGroupState(zangiGroup4);
				}
				break;
			}

			case ZLChatGroup_CHANGE_GROUP_AVATAR: {
				ZangiGroupChatJson changeGroupAvatar = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversationGroupAvatar = conversationManager.getGroupConversation(changeGroupAvatar.getRoomUid());
				ZangiGroup zangiGroupChangeAvatar = conversationGroupAvatar.getZangiGroup();
				if (zangiGroupChangeAvatar != null) {
					zangiGroupChangeAvatar.removeChangeGroupAvatarState();
					conversationManager.saveGroupState(zangiGroupChangeAvatar);
				}
				break;
			}

			case ZLChatGroup_CHANGENAME:
				ZangiGroupChatJson zangiGroupChatJson5 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation5 = conversationManager.getGroupConversation(zangiGroupChatJson5.getRoomUid());
				ZangiGroup zangiGroup5 = conversation5.getZangiGroup();

				if (zangiGroup5 != null) {
					zangiGroup5.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
					conversationManager.saveGroupState(zangiGroup5);
				}
				break;
			case ZLChatGroup_KICK: {
				ZangiGroupChatJson zangiGroupChatJson6 = jsonMapper.readValue(messageEvent.getMessage(),
						new TypeReference<ZangiGroupChatJson>() {
						});
				Conversation conversation6 = conversationManager.getGroupConversation(zangiGroupChatJson6.getRoomUid());
				ZangiGroup zangiGroup6 = conversation6.getZangiGroup();

				// Removes every member whose role is already DELETED, whatever the kicked member
				// was.
				for (ChatMember chatMember : zangiGroup6.getAllMembers()) {
					if (chatMember.getMemberType() == MemberRole.DELETED) {
						conversationManager.removeMember(chatMember);
					}
				}
				break;
			}
			case ZLChatGroup_CHANGE_ROLE:
				// Posted with a null payload, so subscribers must not read data from this event.
				EventBus.INSTANCE.post(EventBus.EventType.GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, null);
				break;
			default:
				break;
		}

	}

	/**
	 * Both extras are read from the conversation, so it must have a group attached.
	 */
	private void sendGroupBroadcast(Conversation conversation, String type) {
		Intent intent = new Intent(type);
		intent.putExtra("com.atomcall.atom.GROUP_CHAT_ROOMID",
				conversation.getZangiGroup().getFiledUid());
		intent.putExtra("com.atomcall.atom.c_jid", conversation.getConversationJid());
		MainApplication.Companion.getContext().sendBroadcast(intent);
	}

	private void processGroupInstMessage(MessageEvent messageEvent) throws IOException {

		try {

			ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(),
					new TypeReference<ZangiGroupChatJson>() {
					});
			Conversation conversation = conversationManager.getGroupConversation(zangiGroupChatJson.getRoomUid());
			com.zalrebex.zangi.core.utils.Logger.debug("GROUP ", "processGroupInst, getInstMessageType ",
					messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()",
					messageEvent.getMessage());
			//  Group Info
			if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE_INFO)) {
				if (conversation == null) {
					conversation = getStorageService().createGroupConversation(zangiGroupChatJson.getRoomUid());
					updateGroupInfo(zangiGroupChatJson, conversation, false);
					fetchConversationImages(conversation);
				} else {

					ZangiGroup zangiGroup = conversation.getZangiGroup();
					if (zangiGroup != null) {
						zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
						Logger.info(TAG, "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name="
								+ zangiGroup.getFiledName());
						conversation.setZangiGroup(zangiGroup);
						conversationManager.updateConversation(conversation);
						conversationManager.saveGroup(zangiGroup);
					}
				}
				createGroupCreateMessage(zangiGroupChatJson.getRoomUid(),
						conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
				EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
				return;
			}

			// Other types are dropped for rooms with no local conversation, and a kicked
			// conversation still accepts only ZLChatGroup_CREATE.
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
					boolean insert = conversationManager.updateConversation(conversation);
					// The group state is saved only when updateConversation reports success.
					if (insert == true) {
						conversationManager.saveGroupState(zangiGroup);
					}
				}
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {

				updateGroupInfo(zangiGroupChatJson, conversation, true);
				RoomManager.INSTANCE.infoChanged(conversation);
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CHANGE_ROLE_ALL)) {

				updateGroupInfo(zangiGroupChatJson, conversation, false);
				RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE_ALL,
						zangiGroupChatJson.getRequestId());
			} else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CHANGE_ROLE_LEAVE)) {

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
				conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
				conversationManager.saveGroup(conversation.getZangiGroup());
				createGroupDeletedMessage(zangiGroupChatJson.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
				RoomManager.INSTANCE.response(conversation, GroupCommand.DELETE,
						zangiGroupChatJson.getRequestId());
				// A deleted room is reported to the listener and the broadcast with the same kick
				// action a kicked user gets, so receivers treat both alike.
				if (listener != null) {
					listener.onGroupAction(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
				}
				sendGroupBroadcast(conversation, "com.atomcall.atom.GROUP_CHAT_KICK_USER");
				EventBus.INSTANCE.post(EventBus.EventType.GROUP_KICK, conversation);
				EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
			}
		} catch (Exception ex) {
			Logger.error("GROUP ", "ERROR - > processGroupInst, getInstMessageType " + messageEvent.getMessage());
			Logger.error("GROUP ", "ERROR - > error message " + ex.getMessage());
		}

	}

	/**
	 * Sends a group control message announcing an added member. The sender is the identity email
	 * when set, else the username. Control messages are sent unencrypted.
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
		// msgInfo is the member's number, followed by "|" and the email only when the member has
		// one.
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
	 * Announces a group avatar change. msgInfo carries the user's own number, and the message is
	 * sent unencrypted.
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
		GiphyService.INSTANCE.saveGiphy(gif);
	}

	/**
	 * When the SHOW_SEEN setting is off and the message is stored, only a delivered reply is sent
	 * and none of the seen handling below runs. The setting defaults to on.
	 */
	private void markMessageSeen(InstantMessage msg) {
		ZangiMessage message = getStorageService().getMessageById(msg.getMsgId(), true);
		if (message != null && !getStorageService().getBooleanSetting("SHOW_SEEN", true)) {
			this.sendDeliveredReply(message);
			return;
		}
		ZangiWrapper.messageSeenAck(msg.getMsgId());
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The map is filled only when the sender is not the user's own number; otherwise an empty
		// map is posted to both events.
		if (UserSettings.NetworkStateHolder.getNumber() != null && !msg.getFrom().contains(UserSettings.NetworkStateHolder.getNumber())) {
			params.put("msgId", msg.getMsgId());
			params.put("seen", true);
		}
		EventBus.INSTANCE.post(EventBus.EventType.MESSAGE_STATUS_CHANGED, params);

		EventBus.INSTANCE.post(EventBus.EventType.MESSAGE_STATUS_CHANGED_LIST, params);

		String from = "";
		if (msg.getFrom() != null) {
			// The resource part after "/" is dropped, so "123@srv/phone" becomes "123@srv".
			from = msg.getFrom().split("/")[0];
		}

		if (message != null) {
			if (!TextUtils.isEmpty(from) && !getIdentityUsername().equals(from)) {
				// The status is only raised to 3 here and never lowered.
				if (message.getMsgStatus() < 3) {
					message.setStatus(3);
					message.setDelivered(true);
					getStorageService().updateMessage(message);
				}
			}
			if (message != null && getStorageService().getBooleanSetting("SHOW_SEEN", true)) {
				if (message.isGroup() && msg.getFrom() != null && !TextUtils.isEmpty(from)) {
					// own seen reports are not tracked
					if (getIdentityUsername().equals(from)) {
						return;
					}
					MessageStatusInfo statusInfo = getStorageService().getMessageStatusInfo(message.getMsgId(), from);
					if (statusInfo != null) {
						// A per-member status of 4 is written once; an existing row is rewritten
						// only when it holds another status.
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
				}

				// An already seen message stops here, so the subscription update and listener call
				// happen once per message.
				if (message.isSeen()) {
					return;
				}

				if (!message.isGroup()) {
					String to = PhoneUtils.getNumberFromJid(message.getTo());
					// Only one-to-one chats update the peer's end-to-end subscription, using the
					// support flag carried by the seen report.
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

	@Override
	public ZangiMessage sendTextToCurrentConversation(String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
		// The listener is read once into a local so the null check and the later call use the same
		// handler even if the field is reassigned meanwhile.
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
		// A message is personal when it is addressed to the user's own username.
		textMessage.setPersonal(to.equals(getIdentityUsername()));
		textMessage.setIncoming(false);
		textMessage.setGroup(isGroup);
		textMessage.setMsg(text);
		textMessage.setMsgInfo(msgInfo);
		textMessage.setMsgTypeByInt(3);
		long time = System.currentTimeMillis();
		textMessage.setTime(time);
		// The id is the send time in milliseconds, for example "msgId1700000000000".
		textMessage.setMsgId("msgId" + String.valueOf(time));
		textMessage.setAspectRatio(1);
		if (replyMessage != null) {
			// The reply target is stored as a copy, and the new message links to that copy's
			// repId.
			ZangiMessage replyCopy = copyForResend(replyMessage);
			getStorageService().insertMessage(replyCopy);
			textMessage.setRepId(replyCopy.getRepId());
			textMessage.setReplyMessage(replyCopy);
		}
		encryptMessage(textMessage, CryptType.NEED_TO_ENCRYPT);
		// messages to oneself are kept locally and not sent
		if (!textMessage.isPersonal()) {
			sendMessagePacket(textMessage);
		}
		// Storing and the update notification run on the shared executor, so the returned message
		// may not be stored yet when this method returns.
		Runnable storeTask = new Runnable() {
			@Override
			public void run() {
				if (ChatMessageService.this.getAppSettings().shouldSaveMessages()) {
					ChatMessageService.this.getStorageService().addMessage(textMessage);
				}
				ChatMessageService.this.onMessageUpdated(textMessage);
			}
		};
		MainApplication.Companion.getExecutor().execute(storeTask);
		return textMessage;
	}
}
