package com.zalrebex.zangi.core.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.style.URLSpan;

import app.res.Strings;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.chat.mute.ConversationMute;
import com.zalrebex.zangi.core.dataaccess.dao.ChatDao;
import com.zalrebex.zangi.core.dataaccess.dao.ChatMemberDao;
import com.zalrebex.zangi.core.dataaccess.dao.ChatMemberRequestDao;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.dataaccess.dao.End2EndSubscriptionDao;
import com.zalrebex.zangi.core.dataaccess.dao.EventDao;
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao2;
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageLinkDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageStatusDao;
import com.zalrebex.zangi.core.dataaccess.dao.ProfileDao;
import com.zalrebex.zangi.core.dataaccess.dao.RecentContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.RecentDao;
import com.zalrebex.zangi.core.dataaccess.dao.SecurityKeyDAO;
import com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao;
import com.zalrebex.zangi.core.database.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.enums.ContactFilterType;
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
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.DisplayUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Data-access facade. Each DataManager call is forwarded to one of the DAOs below, and a few calls
 * combine several DAOs so that related rows change together. A single instance is created lazily
 * through InstanceHolder.
 */
public class CoreServiceImpl extends ZangiServiceBase implements DataManager {
    /**
     * Resolved once, when the class loads, from the external storage root. All directories below
     * are fixed paths under it.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory() + "/nova talk";
    public static final String tempDir = rootDir + "/.temp/";
    public static final String cacheDir = rootDir + "/.cache/";
    public static final String callFilesDir = rootDir + "/Nova Talk Files/";
    public static final String hiddenCallFilesDir = rootDir + "/.Nova Talk Files/";
    public static final String stickersDir = rootDir + "/.stickers/";
    public static final String animationsDir = rootDir + "/.animations/";
    public static final String audioRecordDir = rootDir + "/.audiorecord/";
    public static final String linkThumbDir = rootDir + "/.linktumb/";
    public static final String profilePictureDir = rootDir + "/.profilepicture/";
    public static final String groupChatDir = rootDir + "/.groupchat/";
    public static final String imagesDir = rootDir + "/.images/";
    public static final String backgroundsDir = rootDir + "/.images/.backgrounds/";
    public static final String imageStickersDir = rootDir + "/.images/.stickers/";
    public static final String thumbsDir = rootDir + "/.images/.backgrounds/.thumbs/";
    /**
     * Custom backgrounds live inside the thumbs folder, so they sit three levels below .images.
     */
    public static final String customBackgroundsDir = thumbsDir + ".custom/";
    private static final String TAG = CoreServiceImpl.class.getCanonicalName();
    private ContactDao contactDao;
    private ProfileDao profileDao;
    private MessageLinkDao messageLinkDao;
    private MessageStatusDao messageStatusDao;
    private MessageDao2 messageDao;
    private ConversationDao conversationDao;
    private RecentDao recentDao;
    private RecentContactDao recentContactDao;
    /**
     * This LiveDurationDao backs the key-value calls: getString, putString, getLong, getBoolean
     * and removeValue.
     */
    private LiveDurationDao keyValueDao;
    private ChatMemberDao chatMemberDao;
    /**
     * This EventDao backs the mute calls: getMute, getMutes, saveMute and updateMute.
     */
    private EventDao chatMemberRequestDao;
    private MessageInfoDao zangiMessageInfoDao;
    private ConversationSizeDao conversationSizeDao;
    /**
     * This ChatMemberRequestDao backs saveLiveDuration.
     */
    private ChatMemberRequestDao liveDurationDao;
    /**
     * This ChatDao backs the Giphy calls.
     */
    private ChatDao giphyDao;
    private SecurityKeyDAO securityKeyDao;
    private End2EndSubscriptionDao subscriptionDao;
    private VirtualNetworkDao virtualNetworkDao;

    /**
     * Every DAO is built on the application context from MainApplication. The storage directories
     * are created last, after all DAOs exist.
     */
    public CoreServiceImpl() {
        final String filesRootFolder = MainApplication.Companion.getMainContext().getFilesDir().getParent();

        contactDao = new ContactDao(MainApplication.Companion.getMainContext());
        profileDao = new ProfileDao(MainApplication.Companion.getMainContext());
        messageLinkDao = new MessageLinkDao(MainApplication.Companion.getMainContext());
        messageStatusDao = new MessageStatusDao(MainApplication.Companion.getMainContext());
        messageDao = new MessageDao2(MainApplication.Companion.getMainContext());
        conversationDao = new ConversationDao(MainApplication.Companion.getMainContext());
        recentDao = new RecentDao(MainApplication.Companion.getMainContext());
        recentContactDao = new RecentContactDao(MainApplication.Companion.getMainContext());
        keyValueDao = new LiveDurationDao(MainApplication.Companion.getMainContext());
        chatMemberDao = new ChatMemberDao(MainApplication.Companion.getMainContext());
        chatMemberRequestDao = new EventDao(MainApplication.Companion.getMainContext());
        zangiMessageInfoDao = new MessageInfoDao(MainApplication.Companion.getMainContext());
        conversationSizeDao = new ConversationSizeDao(MainApplication.Companion.getMainContext());
        liveDurationDao = new ChatMemberRequestDao(MainApplication.Companion.getMainContext());
        giphyDao = new ChatDao(MainApplication.Companion.getMainContext());
        securityKeyDao = new SecurityKeyDAO(MainApplication.Companion.getMainContext());
        subscriptionDao = new End2EndSubscriptionDao(MainApplication.Companion.getMainContext());
        virtualNetworkDao = new VirtualNetworkDao(MainApplication.Companion.getMainContext());
        StorageUtils.checkStorageAndCreateDirs();
    }

    /**
     * The first call triggers InstanceHolder's class initialization. The JVM runs that
     * initialization once, so every caller gets the same instance.
     */
    public static CoreServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        return contactDao.getAllContacts();
    }

    @Override
    public int getMessageCount() {
        return messageDao.getMessageCount();
    }

    @Override
    public ZangiMessage getMessage(String msgId) {
        return messageDao.getMessage(msgId);
    }

    @Override
    public List<ZangiContact> getContactList() {
        return contactDao.getContactList();
    }

    @Override
    public List<Profile> getProfiles(String email) {
        return profileDao.getProfiles(email);
    }

    @Override
    public void resetContacts() {
        contactDao.resetContacts();
    }

    @Override
    public ZangiNumber getNumber(String jid) {
        return contactDao.getNumber(jid);
    }

    @Override
    public List<ZangiMessage> getPendingMessages() {
        return messageDao.getPendingMessages();
    }

    @Override
    public List<ZangiMessage> getUnsentMessages() {
        return messageDao.getUnsentMessages();
    }

    @Override
    public List<ZangiMessage> getUndeliveredMessages() {
        return messageDao.getUndeliveredMessages();
    }

    @Override
    public Giphy getGiphy(String msgId) {
        return giphyDao.getGiphy(msgId);
    }

    @Override
    public Conversation getConversation(String baseAddress) {
        return conversationDao.getConversation(baseAddress);
    }

    @Override
    public void deleteMessage(String id) {
        ZangiMessage msg = getMessageById(id);
        if (msg != null) {
            // The replied-to message is deleted along with its links and statuses before the
            // message itself, so a reply never outlives the message that quotes it.
            if (msg.getReplyMessage() != null) {
                String replyMsgId = msg.getReplyMessage().getMsgId();
                deleteLinks(replyMsgId);
                deleteStatuses(replyMsgId);
                messageDao.deleteMessage(replyMsgId);
            }
            deleteLinks(id);
            deleteStatuses(id);
            // Media sizes are recalculated while the row still exists and msg is still loaded.
            // Other types do not count toward the conversation size and fall through without a
            // change.
            switch (msg.getMsgType()) {
                case IMAGE:
                case VIDEO:
                case FILE:
                case VOICE: {
                    ConversationSize.recalculate(msg, false);
                    break;
                }
            }

            // The row is removed only after its links, statuses and size entry are handled, and
            // before the conversation's last message is recomputed, so the deleted row cannot be
            // picked as the new last message.
            messageDao.deleteMessage(id);
            Conversation conversation = getConversationById(msg.getConvId());
            if (conversation != null) {
                // Only deleting the conversation's current last message triggers a refresh. The
                // replacement is looked up by the conversation jid, and a null result clears the
                // last message, as described in updateConversationLastMessage.
                if (msg.getId() == conversation.getLastMessageId()) {
                    ZangiMessage lastMessage = getMessage(conversation.getConversationJid());
                    updateConversationLastMessage(conversation, lastMessage, null);
                }
            }
        }
    }

    @Override
    public List<ZangiMessage> getMessagesByAddress(String baseAddress) {
        return messageDao.getMessagesByAddress(baseAddress);
    }

    @Override
    public ZangiMessage findMessage(String id) {
        return messageDao.findMessage(id);
    }

    @Override
    public List<ZangiMessage> getMessagesByMsid(String msid) {
        return messageDao.getMessagesByMsid(msid);
    }

    @Override
    public List<Object> getConversationItems() {
        return conversationDao.getConversationItems();
    }

    @Override
    public List<ZangiMessage> getUnreadMessages() {
        return messageDao.getUnreadMessages();
    }

    @Override
    public int getContactCount() {
        return contactDao.getContactCount();
    }

    @Override
    public void deleteAllGroups() {
        recentDao.deleteAllGroups();
    }

    @Override
    public void deleteAllRecents() {
        recentContactDao.deleteAllRecents();
    }

    @Override
    public List<String> getConversationJids() {
        return conversationDao.getConversationJids();
    }

    @Override
    public void clearContacts() {
        contactDao.clearContacts();
    }

    @Override
    public ArrayList<Giphy> getAllGiphies() {
        return giphyDao.getAllGiphies();
    }

    @Override
    public MessageLink getLinkByImageName(String imageName) {
        return messageLinkDao.getLinkByImageName(imageName);
    }

    @Override
    public List<ZangiContact> searchContacts(String letter, int maxListSize, boolean isSortedByEmail) {
        return contactDao.searchContacts(letter, maxListSize, isSortedByEmail);
    }

    @Override
    public List<Profile> getAllProfiles() {
        return profileDao.getAllProfiles();
    }

    /**
     * cursor must not be null. Unboxing it with longValue() throws NullPointerException.
     */
    @Override
    public ZangiContact findContact(Long cursor) {
        return contactDao.findContact(cursor.longValue());
    }

    @Override
    public void deleteContactByPhone(String phone) {
        contactDao.deleteContactByPhone(phone);
    }

    @Override
    public void updateContactValue(String key, String value) {
        contactDao.updateContactValue(key, value);
    }

    @Override
    public List<RecentCall> getRecentCalls() {
        return recentContactDao.getRecentCalls();
    }

    @Override
    public ZangiContact findContactById(String id) {
        return contactDao.findContactById(id);
    }

    @Override
    public int getMessageIndex(String id) {
        return messageDao.getMessageIndex(id);
    }

    @Override
    public void deleteSecurityKey(String userId) {
        Logger.debug(TAG, "END2END -> deleteSecurityKey of user " + userId);
        securityKeyDao.deleteSecurityKey(userId);
    }

    @Override
    public void deleteRecent(String recent) {
        recentContactDao.deleteRecent(recent);
    }

    @Override
    public void updateMessageText(ZangiMessage msg) {
        messageDao.updateMessageText(msg);
    }

    @Override
    public void markChatAsRead(String chatId) {
        messageDao.markChatAsRead(chatId);
        // Runs after the database marks the chat read.
        AudioRouter.INSTANCE.refresh();
        AudioRouter.INSTANCE.clearChat(chatId);
    }

    @Override
    public void updateMessageLink(String id, String link) {
        messageDao.updateMessageLink(id, link);
    }

    @Override
    public boolean updateConversation(Conversation conversation) {
        return conversationDao.updateConversation(conversation);
    }

    @Override
    public int countProfiles(String key) {
        return profileDao.countProfiles(key);
    }

    @Override
    public List<ZangiMessage> getChatMessages(String chat, boolean isGroup) {
        return messageDao.getChatMessages(chat, isGroup);
    }

    @Override
    public ConversationSize getConversationSize(String chat) {
        return conversationSizeDao.getConversationSize(chat);
    }

    @Override
    public int getUnreadCount(String baseAddress) {
        return messageDao.getUnreadCount(baseAddress);
    }

    @Override
    public RecentCall getRecent(String recent) {
        return recentContactDao.getRecent(recent);
    }

    /**
     * Returns true only when a new image was downloaded and written. It returns false if the file
     * already exists, so a location image is fetched at most once per msgId. It also returns false
     * on any I/O error.
     */
    @Override
    public boolean downloadLocationImage(ZangiMessage msg) {
        String pathSave = tempDir + msg.getMsgId() + ".png";
        File f = new File(pathSave);
        if (f.exists()) {
            return false;
        }
        try {
            // msgInfo holds the two coordinates separated by '*'
            URL url = new URL("https://maps.googleapis.com/maps/api/staticmap?markers="
                    + URLEncoder.encode(msg.getMsgInfo().substring(0, msg.getMsgInfo().lastIndexOf("*")), "UTF-8") + ","
                    + URLEncoder.encode(msg.getMsgInfo().substring(msg.getMsgInfo().lastIndexOf("*") + 1), "UTF-8") + "&zoom=19&size=" + PhoneUtils.getMapSize(MainApplication.Companion.getMainContext()) + "&sensor=false&key=" + MainApplication.Companion.getMainContext().getString(Strings.map_key));

            URLConnection conn = url.openConnection();

            // The whole response is buffered in memory in 16 KB reads before anything is written.
            // A failed download therefore never leaves a partial PNG under tempDir.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int nread;
            while ((nread = conn.getInputStream().read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, nread);
            }
            baos.flush();
            f.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(pathSave);
            outputStream.write(baos.toByteArray());

            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    @Override
    public void clearVirtualNetworks() {
        virtualNetworkDao.clearVirtualNetworks();
    }

    public void releaseMessageCache() {
        messageDao.releaseCache();
    }

    @Override
    public String getString(String key, String defaultValue) {
        String result = keyValueDao.getValue(key);
        return result == null ? defaultValue : result;
    }

    @Override
    public TreeSet<ZangiContact> getContactSet(int maxSize) {
        return contactDao.getContactSet(maxSize);
    }

    @Override
    public void saveMessageLinks(ZangiMessage msg) {
        URLSpan[] urls = DisplayUtils.FileBytesReader.extractUrls(msg.getMsg());
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                MessageLink messageLink = new MessageLink(msg.getMsgId(), urls[i].getURL());
                // Image names are the message id followed by the URL's index. For example, msgId
                // "m7" with two URLs gives "m70" and "m71". A null result from extractUrls saves
                // nothing.
                messageLink.setImageName(msg.getMsgId() + i);
                saveLink(messageLink);
            }
        }
    }

    @Override
    public void updateMessageSeen(ZangiMessage msg) {
        messageDao.updateMessageSeen(msg);
    }

    @Override
    public void deleteGroup(String groupId) {
        recentDao.deleteGroup(groupId);
    }

    @Override
    public void updateMessageEdit(ZangiMessage msg) {
        messageDao.updateMessageEdit(msg);
    }

    @Override
    public void updateMessageExtras(ZangiMessage msg) {
        messageDao.updateMessageExtras(msg);
    }

    @Override
    public void clearConversations() {
        conversationDao.clearConversations();
    }

    @Override
    public ConversationSizeDao getConversationSizeDao() {
        return conversationSizeDao;
    }

    @Override
    public boolean start() {
        // When the signed-in identity differs from the last one recorded, the counter and both
        // sync flags are reset and the new identity is stored. That makes the next start with the
        // same user take the else branch.
        String identity = PhoneUtils.getUsername("");
        String lastIdentity = getConfigurationService().getStringValue("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        if (!identity.equals(lastIdentity)) {
            AudioRouter.INSTANCE.setCount(0);
            getConfigurationService().setBoolean(AppConstants.syncDoneKey, false, true);
            getConfigurationService().setBoolean(AppConstants.syncingKey, false, true);
            getConfigurationService().setString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", identity, true);
        } else {
            // The syncing flag is cleared on every start, so a flag left set by an earlier run
            // does not persist.
            getConfigurationService().setBoolean(AppConstants.syncingKey, false, true);
        }
        Logger.debug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(TAG, "stopping...");
        // Closing the helper and then resetting DatabaseManager means the next database access
        // does not reuse the closed handle.
        if (ZangiDatabaseHelper.Companion.getInstance(getContext()) != null) {
            ZangiDatabaseHelper.Companion.getInstance(getContext()).close();
            DatabaseManager.reset();
        }
        return true;
    }

    public void deleteChatStatuses(String id) {
        messageStatusDao.deleteChatStatuses(id);
    }

    public void deleteChatMessages(String chatId) {
        messageDao.deleteChatMessages(chatId);
    }

    @Override
    public ConversationMute getMute(String conversationId) {
        return chatMemberRequestDao.getMute(conversationId);
    }

    @Override
    public ArrayList<Conversation> getConversations() {
        return conversationDao.getConversations();
    }

    @Override
    public boolean hasCreatedGroupMessage(String confirmedBy) {
        Logger.info(TAG, "!!!!!hasCreatedGroupMessage jid = " + confirmedBy);
        return messageDao.hasCreatedGroupMessage(confirmedBy);
    }

    @Override
    public void deleteLinks(String messageId) {
        messageLinkDao.deleteLinks(messageId);
    }

    @Override
    public List<VirtualNetwork> getVirtualNetworks() {
        return virtualNetworkDao.getVirtualNetworks();
    }

    @Override
    public SecurityKey getSecurityKey(String baseAddress) {
        return securityKeyDao.getSecurityKey(baseAddress);
    }

    @Override
    public List<ZangiMessage> getMessagesForChat(String chat) {
        return messageDao.getMessagesForChat(chat);
    }

    @Override
    public List<RecentCall> getAllRecents() {
        return recentContactDao.getAllRecents();
    }

    @Override
    public Boolean hasRecent(String id) {
        return recentContactDao.hasRecent(id);
    }

    @Override
    public List<Conversation> getConversationList() {
        return conversationDao.getConversationList();
    }

    @Override
    public UserSubscription getUserSubscription(String userId) {
        return subscriptionDao.getUserSubscription(userId);
    }

    @Override
    public void deleteGiphy(String msgId) {
        giphyDao.deleteGiphy(msgId);
    }

    public TreeSet<ZangiContact> getFilteredContacts(ContactFilterType filterType) {
        return contactDao.getFilteredContacts(filterType);
    }

    @Override
    public void updateNumber(ZangiNumber number) {
        contactDao.updateNumber(number);
    }

    @Override
    public void deleteContact(Long cursor) {
        contactDao.deleteContact(cursor);
    }

    @Override
    public void updateMessageEmail(String chat, String email) {
        messageDao.updateMessageEmail(chat, email);
    }

    @Override
    public void updateMessageFile(ZangiMessage msg) {
        messageDao.updateMessageFile(msg);
    }

    @Override
    public Profile getProfile(String profileId) {
        return profileDao.getProfile(profileId);
    }

    @Override
    public void updateMessageTime(ZangiMessage msg) {
        messageDao.updateMessageTime(msg);
    }

    @Override
    public List<ConversationMute> getMutes() {
        return chatMemberRequestDao.getMutes();
    }

    @Override
    public void updateMessageDelivery(ZangiMessage msg) {
        messageDao.updateMessageDelivery(msg);
    }

    @Override
    public MessageStatusInfo getStatusInfo(String messageId, String email) {
        return messageStatusDao.getStatusInfo(messageId, email);
    }

    @Override
    public List<String> getOldMessageIds(int maxSizePerDev) {
        return messageDao.getOldMessageIds(maxSizePerDev);
    }

    @Override
    public List<String> getMessageIds(String chat) {
        return messageDao.getMessageIds(chat);
    }

    /**
     * This also releases the message cache through releaseMessageCache, so all five DAO caches are
     * dropped together.
     */
    @Override
    public void releaseCaches() {
        messageLinkDao.releaseCache();
        conversationDao.releaseCache();
        conversationSizeDao.releaseCache();
        recentDao.releaseCache();
        releaseMessageCache();
    }

    public void deleteChatLinks(String messageId) {
        messageLinkDao.deleteChatLinks(messageId);
    }

    public void deleteStatuses(String messageId) {
        messageStatusDao.deleteStatuses(messageId);
    }

    /**
     * cursor must not be null. Unboxing it with longValue() throws NullPointerException.
     */
    @Override
    public ZangiContact getContact(Long cursor) {
        return contactDao.getContact(cursor.longValue());
    }

    @Override
    public void saveMessageInfo(ZangiMessageInfo msg) {
        zangiMessageInfoDao.saveMessageInfo(msg);
    }

    /**
     * Any value that is missing, unparsable or not positive returns defaultValue. For example,
     * "0", "-5" and "abc" all give the default, so 0 cannot be stored and read back through this
     * method. A missing key makes Long.parseLong(null) throw NumberFormatException, which the
     * catch turns into the default.
     */
    @Override
    public long getLong(String key, long defaultValue) {
        try {
            long result = Long.parseLong(keyValueDao.getValue(key));
            return result > 0 ? result : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public List<String> getLastMessageIds(String baseAddres, int count) {
        return messageDao.getLastMessageIds(baseAddres, count);
    }

    @Override
    public Map<Long, Profile> getProfileMap(String key, boolean arg) {
        return profileDao.getProfileMap(key, arg);
    }

    @Override
    public void removeValue(String key) {
        keyValueDao.deleteValue(key);
    }

    /**
     * Defaults are passed for this path: no email, the group flag set to true, and not a
     * notification.
     */
    @Override
    public Conversation getOrCreateConversation(String baseAddress) {
        return conversationDao.getOrCreateConversation(baseAddress, null, true, false);
    }

    @Override
    public Conversation saveConversationMessage(ZangiMessage msg) {
        boolean isGroup = msg.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT;
        String baseAddress = msg.getChat();
        Conversation conversation = null;
        // A message counts as a notification only when msgInfo is exactly "NOTIFICATION". A null
        // msgInfo means false.
        boolean isNotification = msg.getMsgInfo() != null ? msg.getMsgInfo().equals("NOTIFICATION") : false;

        // If no conversation can be found or created, nothing is stored, and the method returns
        // null.
        conversation = conversationDao.getOrCreateConversation(baseAddress, msg.getEmail(), isGroup, isNotification);
        if (conversation != null) {
            conversation.setOutgoingSMS(msg.isOutgoingSMS());

            // The message is inserted before convId is copied onto it, so convId is set only once
            // the message has a conversation row.
            messageDao.insertConversationMessage(conversation, msg);
            msg.setConvId(conversation.getConversationFildId());

            // Delete, encryption-info and edit messages are stored but never become the
            // conversation's preview, so the preview keeps showing the last real message.
            if (!(msg.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG) || msg.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)
                    || msg.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG))) {
                updateConversationLastMessage(conversation, msg, null);
            }
            // Links are saved after the insert, and only when a conversation exists.
            saveMessageLinks(msg);
        }
        return conversation;
    }

    @Override
    public void saveContacts(Collection<ZangiContact> zangiContacts, boolean isAllContacts) {
        contactDao.saveContacts(zangiContacts, isAllContacts);
    }

    @Override
    public void updateMessageStatus(ZangiMessage msg) {
        messageDao.updateMessageStatus(msg);
    }

    @Override
    public boolean updateConversationFlag(Conversation conversation, boolean isGroup) {
        return conversationDao.updateConversationFlag(conversation, isGroup);
    }

    @Override
    public List<ChatMember> getMembers(Long conversationId) {
        return chatMemberDao.getMembers(conversationId);
    }

    @Override
    public Conversation getConversationById(Long convId) {
        return conversationDao.getConversationById(convId);
    }

    @Override
    public ZangiMessage getLastChatMessage(String email, boolean isGroup) {
        return messageDao.getLastChatMessage(email, isGroup);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean isHasProfile) {
        contactDao.updateContact(contact, isHasProfile);
    }

    @Override
    public int getChatMessageCount(String baseAddress) {
        return messageDao.getChatMessageCount(baseAddress);
    }

    @Override
    public ZangiMessage getMessageById(String id) {
        return messageDao.getMessageById(id);
    }

    @Override
    public void saveConversation(Conversation conversation) {
        conversationDao.saveConversation(conversation);
    }

    @Override
    public void saveNumber(ZangiNumber number) {
        contactDao.saveNumber(number);
    }

    /**
     * The key is updated when a value is already stored and inserted otherwise. The existence
     * check and the write are two separate DAO calls.
     */
    @Override
    public void putString(String key, String value) {
        if (keyValueDao.getValue(key) != null) {
            keyValueDao.updateValue(key, value);
        } else {
            keyValueDao.insertValue(key, value);
        }
    }

    @Override
    public void saveMessage(ZangiMessage msg) {
        messageDao.insertMessage(msg);
        saveMessageLinks(msg);
    }

    @Override
    public void updateVideoCallState(ZangiContact contact, int isRegisteredVideoCall) {
        contactDao.updateVideoCallState(contact, isRegisteredVideoCall);
    }

    @Override
    public void saveContact(ZangiContact contact) {
        contactDao.saveContact(contact);
    }

    @Override
    public void insertMessageInfo(ZangiMessageInfo msg) {
        zangiMessageInfoDao.insertMessageInfo(msg, false);
    }

    @Override
    public void updateProfile(Profile profid, String updateAt) {
        profileDao.updateProfile(profid, updateAt);
    }

    @Override
    public void saveLiveDuration(LiveDuration liveDuration) {
        liveDurationDao.saveLiveDuration(liveDuration);
    }

    @Override
    public void saveConversationMessageInDb(ZangiMessage msg, SQLiteDatabase db) {
        boolean isGroup = msg.isGroup();
        String baseAddress = msg.getChat();
        // This batch variant works entirely on the given db. Unlike saveConversationMessage, it
        // applies no type filter before updating the last message, does not set convId and does
        // not save links.
        Conversation conversation = conversationDao.getOrCreateConversationInDb(baseAddress, isGroup, db);
        if (conversation != null) {
            messageDao.insertConversationMessageInDb(conversation, msg, db);

            updateConversationLastMessage(conversation, msg, db);
        }
    }

    @Override
    public List<ZangiMessage> getMessages(String chat, int maxId, int msgCount) {
        Logger.info(TAG, "!!!!!getMessages jid = " + chat);
        return messageDao.getMessages(chat, maxId, msgCount);
    }

    @Override
    public List<ZangiMessage> getMessagesWithOffset(String chat, int maxId, int msgCount, long offset) {
        Logger.info(TAG, "!!!!!getMessages jid = " + chat + " msgId = " + offset);
        return messageDao.getMessagesWithOffset(chat, maxId, msgCount, offset);
    }

    @Override
    public List<ZangiMessage> getMessagesByKind(String s, String msgId, MessageKind kind) {
        return messageDao.getMessagesByKind(s, msgId, kind);
    }

    @Override
    public boolean updateGroup(ZangiGroup group) {
        // A null group returns false without reaching the DAO.
        if (group == null) {
            return false;
        }
        return recentDao.updateGroup(group);
    }

    @Override
    public List<ZangiMessage> getMessagesByMediaType(String baseAddress, String msgId, MediaFilterType type) {
        return messageDao.getMessagesByMediaType(baseAddress, msgId, type);
    }

    public void saveLink(MessageLink messageLink) {
        messageLinkDao.saveLink(messageLink);
    }

    @Override
    public boolean saveRecent(RecentCall recent) {
        return recentContactDao.saveRecent(recent);
    }

    @Override
    public boolean updateMute(ConversationMute conversationMute) {
        return chatMemberRequestDao.updateMute(conversationMute);
    }

    public void updateRecentTime(Long timestamp, String id) {
        recentContactDao.updateRecentTime(timestamp, id);
    }

    @Override
    public List<MessageStatusInfo> getStatusInfos(String messageId, int status) {
        return messageStatusDao.getStatusInfos(messageId, status);
    }

    @Override
    public void updateMessage(ZangiMessage msg) {
        messageDao.updateMessage(msg);
    }

    @Override
    public void saveStatusInfo(MessageStatusInfo msg) {
        messageStatusDao.saveStatusInfo(msg);

    }

    @Override
    public void updateMessagesStatus(String email, int status) {
        messageDao.updateMessagesStatus(email, status);
    }

    @Override
    public void updateGiphy(Giphy giphy) {
        giphyDao.updateGiphy(giphy);
    }

    /**
     * Only a missing key gives defaultValue. Any stored text other than "true", in any letter
     * case, reads as false.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String result = keyValueDao.getValue(key);
        if (result == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(result);
    }

    @Override
    public List<Conversation> getConversationsFromDb(SQLiteDatabase db) {
        return conversationDao.getConversationsFromDb(db);
    }

    @Override
    public void deleteNonGifMessage(String id, boolean isSingleMessage) {
        // Unlike deleteMessage, this leaves GIF messages and the replied-to message in place.
        // Otherwise it follows the same order: links, statuses, size, row, then last message.
        ZangiMessage msg = getMessageById(id);
        if (msg != null && !msg.isGif()) {
            deleteLinks(id);
            deleteStatuses(id);
            switch (msg.getMsgType()) {
                case IMAGE:
                case VIDEO:
                case FILE:
                case VOICE: {
                    ConversationSize.recalculate(msg, false);
                    break;
                }
            }

            messageDao.deleteMessage(id);
            Conversation conversation = getConversationById(msg.getConvId());
            if (conversation != null) {
                if (msg.getId() == conversation.getLastMessageId()) {
                    ZangiMessage lastMessage = getMessage(conversation.getConversationJid());
                    updateConversationLastMessage(conversation, lastMessage, null);
                }
            }
        }
    }

    @Override
    public void saveUserProfileValues(Profile profid, String updateAt) {
        Logger.debug(TAG, "PROF_ILE saveUserProfileValues = " + updateAt);
        profileDao.saveUserProfileValues(profid, updateAt);
    }

    @Override
    public void saveProfiles(Collection<Profile> profileCollection) {
        profileDao.saveProfiles(profileCollection);
    }

    @Override
    public void updateConversationLastMessage(Conversation conversation, ZangiMessage msg, SQLiteDatabase db) {
        // Callers outside a batch pass null and get the shared database from DatabaseManager.
        // Callers inside a batch pass their own handle, so the write joins their work on that
        // handle.
        if (db == null) {
            db = DatabaseManager.getDatabase(getContext());
        }
        // Skips any message whose type has ordinal 16. This depends on the declaration order of
        // MessageType, so inserting or reordering constants in that enum changes which type is
        // skipped.
        if (msg != null && msg.getMsgType().ordinal() == 16) {
            return;
        }
        // A null msg clears the conversation's last message: the id becomes 0 and the text null.
        // The last update date keeps its previous value because it is set only when a message
        // exists.
        String lastMessageText = null;
        long lastMessageId = 0;
        if (msg != null) {
            StringBuilder msgText = new StringBuilder();
            // The stored preview is the message text after emoji parsing, not the raw getMsg()
            // value.
            SmileGetterItem.Companion.parseEmojisResult(msg.getMsg(), msgText);
            lastMessageText = msgText.toString();
            lastMessageId = msg.getId();
            conversation.setLastUpdateDate(msg.getTime());
        }
        conversation.setLastMessageId(lastMessageId);
        conversation.setLastMessage(lastMessageText);
        conversationDao.updateLastMessageInDb(conversation, db);
    }

    @Override
    public void saveVirtualNetworks(Collection<VirtualNetwork> networkList) {
        virtualNetworkDao.saveVirtualNetworks(networkList);
    }

    @Override
    public List<ZangiMessage> getAllMessagesFromDb(SQLiteDatabase db) {
        return messageDao.getAllMessagesFromDb(db);
    }

    @Override
    public boolean saveGroup(ZangiGroup group) {
        return recentDao.saveGroup(group);
    }

    @Override
    public boolean updateConversationAddress(long id, String baseAddress, String email) {
        return conversationDao.updateConversationAddress(id, baseAddress, email);
    }

    @Override
    public void saveMember(ChatMember member) {
        chatMemberDao.saveMember(member);
    }

    @Override
    public void deleteConversation(Conversation conversation) {
        // Group members and the group row are removed before the conversation, and all rows are
        // removed before CONVERSATION_DELETED is posted. Listeners therefore see the conversation
        // already gone.
        if (conversation.isGroup()) {
            chatMemberDao.deleteMembers(conversation.getGroupId());
            recentDao.deleteGroupById(conversation.getGroupId());
        }
        deleteChatMessages(conversation.getConversationJid());
        conversationDao.deleteConversation(conversation.getConversationJid());
        // The size entry is looked up by jid and then deleted.
        conversationSizeDao.deleteConversationSize(conversationSizeDao.getConversationSize(conversation.getConversationJid()));

        deleteChatLinks(conversation.getConversationJid());
        deleteChatStatuses(conversation.getConversationJid());
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CONVERSATION_DELETED, conversation.getConversationJid());
    }

    @Override
    public void updateLink(MessageLink messageLink) {
        messageLinkDao.updateLink(messageLink);
    }

    @Override
    public boolean saveMute(ConversationMute conversationMute) {
        return chatMemberRequestDao.saveMute(conversationMute);
    }

    @Override
    public void updateStatusInfo(MessageStatusInfo message) {
        messageStatusDao.updateStatusInfo(message);
    }

    @Override
    public void saveGiphy(Giphy giphy) {
        giphyDao.saveGiphy(giphy, false);
    }

    @Override
    public void saveConversationInDb(Conversation conversation, SQLiteDatabase db) {
        conversationDao.saveConversationInDb(conversation, db);
    }

    @Override
    public List<ZangiMessage> getConversationMessagesFromDb(long convId, SQLiteDatabase db) {
        return messageDao.getConversationMessagesFromDb(convId, db);
    }

    @Override
    public void insertMessageInDb(ZangiMessage messageInfo, SQLiteDatabase db) {
        messageDao.insertMessageInDb(messageInfo, db);
    }

    @Override
    public List<Long> getConversationIds(String name, SQLiteDatabase db) {
        return conversationDao.getConversationIds(name, db);
    }

    @Override
    public void setSecurityKey(SecurityKey securityKey) {
        securityKeyDao.setSecurityKey(securityKey);
    }

    @Override
    public CryptStatusInfo setUserSubscription(UserSubscription subscription) {
        return subscriptionDao.setUserSubscription(subscription);
    }

    @Override
    public void saveVirtualNetwork(VirtualNetwork network) {
        virtualNetworkDao.saveVirtualNetwork(network);
    }

    /**
     * Holder idiom: the instance is built on first access to getInstance, not when CoreServiceImpl
     * itself loads.
     */
    private static class InstanceHolder {
        private static final CoreServiceImpl instance = new CoreServiceImpl();
    }
}
