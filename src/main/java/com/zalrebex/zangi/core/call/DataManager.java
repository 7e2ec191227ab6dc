package com.zalrebex.zangi.core.call;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.enums.MessageFilter;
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
import com.zalrebex.zangi.core.storage.mute.MuteInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Methods that take an SQLiteDatabase let the caller supply the handle instead of leaving the
 * choice to the implementation.
 */
public interface DataManager extends ServiceCallback {
	
	void clearAll();
	
	boolean updateField(long id, String message, String string);

	void clearMessages();

	void clearContacts();

	void clearGiphy();

	ArrayList<Giphy> getGiphyList();

	Giphy getGiphy(String gId);

	void saveGiphy(Giphy gif);

	/**
	 * The result is a TreeSet, so entries that compare equal under its ordering appear only once.
	 */
	TreeSet<ZangiContact> getSortedContacts(int sort);

	List<String> getNumbersLimit(int limit);

	List<ZangiContact> getFavoriteContacts();

	void updateGiphy(Giphy g);

	void removeGiphy(String id);

	void deleteMessagesOf(String jid);

	/**
	 * Paging is by page number here, while getMessagesPage and getLastMessages take start/limit
	 * and offset values.
	 */
	List<ZangiContact> getContactsPage(String jid, int page, boolean filterNumbers);

	List<VirtualNetwork> getVirtualNetworks();

	List<ZangiMessage> getSentMessages();

	void deleteContactById(Long id);

	ZangiContact getContactById(Long id);

	List<ZangiContact> getAllContacts();

	void deleteVirtualNetwork(String address);

	void deleteContact(String address);

	int getAllContactsCount();

	int getUnreadCount();

	Profile findProfile(String address);

	void updateName(String from, String newSubject);

	/**
	 * Map keys are unique, so at most one Profile is returned per Long key.
	 */
	Map<Long, Profile> getProfilesMap(String query, boolean setToNull);

	void updateFavorite(ZangiContact contact, boolean contact2);

	List<ChatMember> getChatMembers(Long id);

	UserSubscription getSubscription(String secondNumber);

	SecurityKey getSecurityKey(String secondNumber);

	void deleteSecurityKey(String secondNumber);

	void updateMessage(ZangiMessage message);

	void  saveNumber(ZangiNumber contactNumber);

	void saveSecurityKey(SecurityKey securityKey);

	Conversation getConversationByJid(String callerId);

	ZangiNumber getZangiNumber(String secondNumber);

	ZangiMessage getLastMessage(String conversationId);

	void saveMessageLink(MessageLink _link);

	MessageLink getMessageLink(String id);

	CryptStatusInfo getCryptStatus(UserSubscription subscription);

	void saveProfile(Profile profile, String inn);

	List<Profile> getProfiles(String key);

	void updateSubtitle(String callerId, String number);

	void removeProfile(String id);

	void updateFlag(String from, boolean saveImage);

	void updateVirtualNetworks(Collection<VirtualNetwork> networks);

	void saveProfiles(Collection<Profile> list);

	/**
	 * Returns untyped objects, so callers must cast each element.
	 */
	List<Object> getAllObjects();

	ZangiMessage getMessage(String messageId);

	List<Profile> getAllProfiles();

	List<ZangiMessage> getAllMessages(SQLiteDatabase db);

	List<ZangiMessage> getMessagesSince(long date, SQLiteDatabase db);

	List<ZangiMessage> getMessagesFrom(String chatJid);

	List<ZangiMessage> getUnreadMessages();

	List<ZangiMessage> getFailedMessages();

	List<ZangiMessage> getPendingMessages();

	List<ZangiMessage> getMessagesByRead(String jid, boolean isSeen);

	List<Conversation> getAllConversations();

	List<ZangiMessage> getAllMessagesOf(String jid);

	int getUnreadCountOf(String senderNumber);

	int getMessageCount(String jid);

	/**
	 * Writes through the supplied database handle rather than one chosen by the implementation.
	 */
	void saveConversationLastMessage(Conversation conversation, ZangiMessage message, SQLiteDatabase database);

	Conversation getConversationByName(String address);

	boolean saveRecentCall(RecentCall call);

	RecentCall getRecentCall(String number);

	List<RecentCall> getRecentConversations();

	Conversation getConversationOf(ZangiMessage message);

	void markSeen(ZangiMessage message);

	void markRead(ZangiMessage message);

	void saveContact(ZangiContact local);

	void markDelivered(ZangiMessage message);

	void markSent(ZangiMessage message);

	void markFailed(ZangiMessage message);

	void markMessageDeleted(ZangiMessage message);

	void deleteMessage(ZangiMessage message);

	void saveConversation(Conversation conversation);

	boolean updateConversation(Conversation conversation, boolean save);

	boolean existsConversation(Conversation conversation);

	void deleteConversation(String jid);

	void saveMessage(ZangiMessage message);

	void saveChatMember(ChatMember member);

	void removeMessage(ZangiMessage message);

	void removeConversation(Conversation conversation);

	void resetDatabase();

	ArrayList<Conversation> getConversationsList();

	void resetCache();

	ConversationSize getConversationSize(String jid);

	ConversationSizeDao getConversationSizeDao();

	ZangiMessage getMessageByPacket(String packet);

	/**
	 * Combines a limit, an offset and a date cutoff in one call.
	 */
	List<ZangiMessage> getLastMessages(String jid, int limit, int offset, long date);

	void updateNumber(ZangiNumber number);

	void updateProfile(Profile profile, String number);

	/**
	 * External id and getContactById are separate lookups, even though both take a Long.
	 */
	ZangiContact getContactByExtId(Long csrcModID);

	void saveConversationWith(Conversation conversation, SQLiteDatabase database);

	List<Conversation> getConversationsWith(SQLiteDatabase database);

	void saveMessageWith(ZangiMessage message, SQLiteDatabase database);

	void saveVirtualNetwork(VirtualNetwork network);

	void updateMessageWith(ZangiMessage message, SQLiteDatabase database);

	void setPath(String neAvatarDest, String senderNum);

	List<ZangiMessage> getMessagesByChatId(String mChatId);

	int getIntValue(String tag);

	int getCountBy(String ZANGI_BASE_SUBSCRIBED_SUBSCRIBED);

	MessageStatusInfo getMessageStatus(String jid, String messageId);

	void saveMessageStatus(MessageStatusInfo message);

	void updateMessageStatus(MessageStatusInfo message);

	List<MessageStatusInfo> getMessageStatuses(String jid, int state);

	void deleteKey(String tag);

	void clearMessageStatuses();

	long getLongValue(String key, long defaultValue);

	void saveMessageInfo(ZangiMessageInfo messageInfo);

	void updateMessageInfo(ZangiMessageInfo messageInfo);

	String getStringValue(String key, String defaultValue);

	Conversation getConversationById(Long conversationId);

	List<ZangiMessage> getMessagesPage(String jid, int start, int offset);

	boolean saveMute(MuteInfo mute);

	boolean deleteMute(MuteInfo mute);

	List<MuteInfo> getAllMutes();

	MuteInfo getMute(String address);

	boolean saveGroup(ZangiGroup group);

	boolean deleteGroup(ZangiGroup group);

	void updateGiphy(String original, String url);

	void updateMessageStatusRow(ZangiMessage message);

	ZangiMessage getMessageWithFlag(String destPacketID, boolean isGroupChat);

	void removeGroup(String from);

	List<String> getNumbersPage(String mChatId, int offset);

	/**
	 * Overloads updateFlag(String, boolean). The type of the second argument alone decides which
	 * method runs.
	 */
	void updateFlag(String senderNum, int ret);

	ZangiContact getContactByNumber(String senderNum);

	List<String> getAllNumbers();

	List<String> getNumbersFor(String senderNumber);

	List<Long> getNumbersOf(String g, SQLiteDatabase database);
	
    /**
     * The purge flag is passed with each batch, so one call both saves and chooses whether to
     * purge.
     */
    public void saveContacts(Collection<ZangiContact> contacts, boolean purge);

    public boolean hasKey(String tag);

	List<ZangiMessage> getMessagesByKind(String chatId, String message, MessageKind uid);

	List<ZangiMessage> getMessagesByFilter(String chatId, String filter, MessageFilter inc);

	void saveContactWithFlag(ZangiContact zcontact, int mode);

	List<RecentCall> getAllRecentCalls();

	void saveLiveDuration(LiveDuration liveDuration);

	/**
	 * Returns a boxed Boolean. Assigning a null result to a primitive boolean throws
	 * NullPointerException.
	 */
	Boolean getBooleanValue(String string, Boolean var);

	boolean isMessageRead(ZangiMessage message);

	/**
	 * Also boxed, with the same unboxing hazard as getBooleanValue.
	 */
	Boolean getFlag(String key);

}
