/*
 * Contract for the local store of contacts, profiles, messages, conversations, groups and members,
 * recent calls, mutes, GIFs, message links, virtual networks and security data, plus a
 * String-keyed value store. Most methods read or write one entity type by a key such as a jid,
 * number or message id. A group of methods takes an SQLiteDatabase argument from the caller, and a
 * ConversationSizeDao is exposed directly.
 */
package com.zalrebex.zangi.core.call;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.enums.MediaFilterType;
import com.zalrebex.zangi.core.enums.MessageKind;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.mute.model.ConversationMute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public interface DataManager extends ZangiService {

	List<ZangiContact> getAllContacts();

	/**
	 * Takes no argument, while the overload getUnreadCount(String jid) takes a chat jid; both
	 * return a plain int.
	 */
	int getUnreadCount();

	ZangiMessage getLastMessage(String jid);

	List<ZangiContact> getFavoriteContacts();

	List<Profile> getProfiles(String key);

	void resetContacts();

	ZangiNumber getZangiNumber(String number);

	List<ZangiMessage> getPendingMessages();

	List<ZangiMessage> getUnsentMessages();

	List<ZangiMessage> getUndeliveredMessages();

	Giphy getGiphy(String gId);

	Conversation getConversation(String jid);

	void deleteMessage(String msgId);

	List<ZangiMessage> getSeenPendingMessages(String jid);

	ZangiMessage getMessageByExtra(String extra);

	List<ZangiMessage> searchMessages(String text);

	/**
	 * Elements are typed only as Object, so callers test each with instanceof and cast; a wrong
	 * cast throws ClassCastException.
	 */
	List<Object> getConversationItems();

	List<ZangiMessage> getMediaMessages();

	int getContactCount();

	void deleteAllGroups();

	void deleteAllRecents();

	List<String> getConversationJids();

	void clearContacts();

	ArrayList<Giphy> getGiphies();

	MessageLink getLinkByImageName(String imageName);

	/**
	 * Paging is by a result limit here, while getMessages takes start/limit and offset values.
	 */
	List<ZangiContact> searchContacts(String letter, int maxListSize, boolean isSortedByEmail);

	List<Profile> getAllProfiles();

	ZangiContact getContactById(Long id);

	void deleteContactByPhone(String phone);

	void updateContactValue(String key, String value);

	List<RecentCall> getMissedRecents();

	ZangiContact getContactByNumber(String number);

	int getMediaCount(String jid);

	void deleteSecurityKey(String secondNumber);

	void deleteRecent(String number);

	void updateTitle(ZangiMessage message);

	void markChatAsRead(String chatId);

	void setMessageSeen(String chat, String msgId);

	boolean updateConversation(Conversation conversation);

	/**
	 * Returns an int, and deleteMute a boolean; every other delete method in this interface
	 * returns void.
	 */
	int deleteProfile(String key);

	List<ZangiMessage> getFileMessages(String chat, boolean sharing);

	ConversationSize getConversationSize(String jid);

	int getUnreadCount(String jid);

	RecentCall getRecentByNumber(String number);

	boolean downloadLocationImage(ZangiMessage message);

	void clearVirtualNetworks();

	/**
	 * One of the String-keyed value accessors with getLong, getBoolean, putString and removeValue;
	 * each getter takes a default value of its own type.
	 */
	String getString(String key, String defaultValue);

	/**
	 * Returns a TreeSet, so iteration is in sorted order and two contacts that compare as equal
	 * are kept only once.
	 */
	TreeSet<ZangiContact> getContactSet(int maxSize);

	void saveMessageLinks(ZangiMessage message);

	void updateCannonicalUrl(ZangiMessage message);

	void deleteGroup(String groupId);

	void updateDescription(ZangiMessage message);

	void updateVideoUrlFlag(ZangiMessage message);

	void clearConversations();

	/**
	 * Hands out the DAO itself, so a caller can reach conversation-size storage without going
	 * through this interface.
	 */
	ConversationSizeDao getConversationSizeDao();

	ConversationMute getConversationMute(String number);

	ArrayList<Conversation> getConversations();

	boolean hasCreatedGroupMessage(String jid);

	void deleteLinks(String messageId);

	List<VirtualNetwork> getVirtualNetworks();

	SecurityKey getSecurityKey(String secondNumber);

	List<ZangiMessage> getMessagesForChat(String chat);

	List<RecentCall> getAllRecents();

	/**
	 * Returns a boxed Boolean; a caller that uses it directly in a condition unboxes it, and a
	 * null result then throws NullPointerException.
	 */
	Boolean containsRecent(String id);

	List<Conversation> getConversationList();

	UserSubscription getUserSubscription(String userId);

	void deleteGiphy(String id);

	void updateNumber(ZangiNumber number);

	void deleteContact(Long id);

	void markSeenDelivered(String chat, String msgId);

	void updateMessageByMsgId(ZangiMessage message);

	Profile getProfile(String key);

	void updateImageUrl(ZangiMessage message);

	List<ConversationMute> getAllMutes();

	void updateAspectRatio(ZangiMessage message);

	/**
	 * Returns one record for a message and an email, while getStatusInfos returns a list for a
	 * message filtered by an int status.
	 */
	MessageStatusInfo getMessageStatusInfo(String messageId, String email);

	List<String> getMessageIdsByType(int messageType);

	List<String> getUnreadMessages(String jid);

	void releaseCaches();

	ZangiContact getContactByExtId(Long extId);

	void saveMessageInfo(ZangiMessageInfo messageInfo);

	long getLong(String key, long defaultValue);

	List<String> getMessageIdsByChatAndType(String jid, int messageType);

	Map<Long, Profile> searchProfiles(String query, boolean extIdIncluded);

	void removeValue(String key);

	/**
	 * Always hands back a Conversation for the jid, where getConversation takes the same key but
	 * carries no create step in its name.
	 */
	Conversation getOrCreateConversation(String jid);

	/**
	 * Returns a Conversation from saving a message, so the caller gets the conversation record
	 * tied to that message.
	 */
	Conversation saveConversationMessage(ZangiMessage message);

	void saveContacts(Collection<ZangiContact> contacts, boolean purge);

	void updateMessageStatus(ZangiMessage message);

	boolean updatePinned(Conversation conversation, boolean pinned);

	List<ChatMember> getMembers(Long groupId);

	Conversation getConversationById(Long conversationId);

	ZangiMessage findMessage(String msgId, boolean sharing);

	void updateContact(ZangiContact contact, boolean isHasProfile);

	int getFileCount(String jid);

	ZangiMessage getMessageById(String msgId);

	void saveConversation(Conversation conversation);

	void saveNumber(ZangiNumber number);

	void putString(String key, String value);

	void saveMessage(ZangiMessage message);

	void updateContactFavorite(ZangiContact contact, int favorite);

	void saveContact(ZangiContact contact);

	void updateMessageInfo(ZangiMessageInfo messageInfo);

	void updateProfile(Profile profile, String key);

	void saveLiveDuration(LiveDuration liveDuration);

	/**
	 * First of the methods that take an SQLiteDatabase; the caller picks the database handle, so
	 * these calls can share it with other work the caller runs on that handle, such as an open
	 * transaction.
	 */
	void saveConversationMessageInDb(ZangiMessage message, SQLiteDatabase db);

	/**
	 * Same jid and two int paging values as the four-argument overload, without its long from
	 * argument.
	 */
	List<ZangiMessage> getMessages(String jid, int pageSize, int pageIndex);

	/**
	 * Combines a limit, an offset and a message id cutoff in one call.
	 */
	List<ZangiMessage> getMessages(String jid, int pageSize, int pageIndex, long from);

	List<ZangiMessage> getMessagesByKind(String searchWord, String jid, MessageKind kind);

	boolean updateGroup(ZangiGroup group);

	List<ZangiMessage> getMessagesByMediaType(String jid, String fileName, MediaFilterType type);

	boolean addRecent(RecentCall recent);

	boolean deleteMute(ConversationMute mute);

	List<MessageStatusInfo> getStatusInfos(String messageId, int status);

	void updateMessage(ZangiMessage message);

	void insertMessageStatusInfo(MessageStatusInfo statusInfo);

	void updateFileTransferId(String msgId, int fileTransferId);

	void updateGiphy(Giphy giphy);

	/**
	 * Also boxed, with the same unboxing hazard as containsRecent.
	 */
	Boolean getBoolean(String key, Boolean defaultValue);

	List<Conversation> getConversationsFromDb(SQLiteDatabase db);

	void deleteNonGifMessage(String msgId, boolean isSingleMessage);

	void saveUserProfileValues(Profile profile, String key);

	void saveProfiles(Collection<Profile> list);

	/**
	 * The own profile changed on the server: the next message to each number carries it again.
	 */
	void markProfileSaved();

	/**
	 * The same for each group.
	 */
	void markProfileSynced();

	void updateConversationLastMessage(Conversation conversation, ZangiMessage message, SQLiteDatabase db);

	void saveVirtualNetworks(Collection<VirtualNetwork> networks);

	List<ZangiMessage> getAllMessages(SQLiteDatabase db);

	boolean saveGroup(ZangiGroup group);

	/**
	 * Takes both a numeric conversation id and a jid and returns a boolean, unlike
	 * updateConversation, which takes the whole Conversation.
	 */
	boolean updateIncompleteText(long conversationId, String incompleteText, String jid);

	void saveMember(ChatMember member);

	void removeMember(ChatMember member);

	void deleteConversation(Conversation conversation);

	void updateLink(MessageLink link);

	boolean saveMute(ConversationMute mute);

	void updateMessageStatusInfo(MessageStatusInfo statusInfo);

	void saveGiphy(Giphy gif);

	void saveConversationInDb(Conversation conversation, SQLiteDatabase db);

	List<ZangiMessage> getConversationMessagesFromDb(long conversationId, SQLiteDatabase db);

	void updateMessageInDb(ZangiMessage message, SQLiteDatabase db);

	List<Long> getConversationIds(String jid, SQLiteDatabase db);

	void setSecurityKey(SecurityKey securityKey);

	/**
	 * Unlike setSecurityKey, which returns void, storing a subscription returns a CryptStatusInfo
	 * to the caller.
	 */
	CryptStatusInfo setUserSubscription(UserSubscription subscription);

	void saveVirtualNetwork(VirtualNetwork network);

	/**
	 * Keeps the number of a call, so a later call from it is known; a stored number is left as it is.
	 */
	void updateSyncNumber(String number, String email);

}
