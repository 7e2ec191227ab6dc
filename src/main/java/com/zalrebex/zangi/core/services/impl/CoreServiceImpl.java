/*
 * Data-access layer that implements DataManager by forwarding most calls to one of a set of DAOs.
 * Each DAO is built once in the constructor on the main application context and held by the shared
 * instance that getInstance returns. A few methods combine several DAOs: saving a message also
 * updates its conversation's last-message preview and stores the URLs found in its text. Deleting
 * a message or a conversation removes its links, statuses and size records before the preview is
 * recomputed or a deletion event is posted. It also serves a string key-value store, downloads
 * static map images for location messages, and on start and stop resets sync flags and closes the
 * shared database.
 */
package com.zalrebex.zangi.core.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.style.URLSpan;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.dataaccess.dao.ChatDao;
import com.zalrebex.zangi.core.dataaccess.dao.ChatMemberDao;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.dataaccess.dao.End2EndSubscriptionDao;
import com.zalrebex.zangi.core.dataaccess.dao.EventDao;
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MemberLiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao;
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
import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.DisplayUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class CoreServiceImpl extends ZangiServiceBase implements DataManager {
    /**
     * Storage paths, fixed when the class loads, all derived from the external storage directory.
     * Every subfolder constant ends in a slash so callers append a file name directly, as
     * downloadLocationImage does with tempDir plus the message id plus .png.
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
    /**
     * These nested folders spell out their full path from rootDir. customBackgroundsDir instead
     * extends thumbsDir, so it sits under .images/.backgrounds/.thumbs/.custom/.
     */
    public static final String backgroundsDir = rootDir + "/.images/.backgrounds/";
    public static final String imageStickersDir = rootDir + "/.images/.stickers/";
    public static final String thumbsDir = rootDir + "/.images/.backgrounds/.thumbs/";
    public static final String customBackgroundsDir = thumbsDir + ".custom/";
    private static final String TAG = CoreServiceImpl.class.getCanonicalName();
    private ContactDao contactDao;
    private ProfileDao profileDao;
    private MessageLinkDao messageLinkDao;
    private MessageStatusDao messageStatusDao;
    private MessageDao messageDao;
    private ConversationDao conversationDao;
    private RecentDao recentDao;
    private RecentContactDao recentContactDao;
    /**
     * Despite its type, this DAO serves as the string key-value store behind getString, getLong,
     * getBoolean, putString and removeValue.
     */
    private LiveDurationDao keyValueDao;
    private ChatMemberDao chatMemberDao;
    /**
     * This EventDao backs the mute calls: getConversationMute, getAllMutes, saveMute and deleteMute.
     */
    private EventDao muteDao;
    private MessageInfoDao zangiMessageInfoDao;
    private ConversationSizeDao conversationSizeDao;
    /**
     * This MemberLiveDurationDao backs saveLiveDuration.
     */
    private MemberLiveDurationDao liveDurationDao;
    /**
     * This ChatDao holds the Giphy records read and written by getGiphy, getGiphies, saveGiphy,
     * updateGiphy and deleteGiphy.
     */
    private ChatDao giphyDao;
    private SecurityKeyDAO securityKeyDao;
    private End2EndSubscriptionDao subscriptionDao;
    private VirtualNetworkDao virtualNetworkDao;

    /**
     * Builds every DAO against the main application context, then has MediaUtils check storage and
     * create its folders. Because the shared instance is created lazily, this work first runs on
     * the first getInstance call, so the application context must be available by then.
     */
    public CoreServiceImpl() {
        final String filesRootFolder = MainApplication.Companion.getMainContext().getFilesDir().getParent();

        contactDao = new ContactDao(MainApplication.Companion.getMainContext());
        profileDao = new ProfileDao(MainApplication.Companion.getMainContext());
        messageLinkDao = new MessageLinkDao(MainApplication.Companion.getMainContext());
        messageStatusDao = new MessageStatusDao(MainApplication.Companion.getMainContext());
        messageDao = new MessageDao(MainApplication.Companion.getMainContext());
        conversationDao = new ConversationDao(MainApplication.Companion.getMainContext());
        recentDao = new RecentDao(MainApplication.Companion.getMainContext());
        recentContactDao = new RecentContactDao(MainApplication.Companion.getMainContext());
        keyValueDao = new LiveDurationDao(MainApplication.Companion.getMainContext());
        chatMemberDao = new ChatMemberDao(MainApplication.Companion.getMainContext());
        muteDao = new EventDao(MainApplication.Companion.getMainContext());
        zangiMessageInfoDao = new MessageInfoDao(MainApplication.Companion.getMainContext());
        conversationSizeDao = new ConversationSizeDao(MainApplication.Companion.getMainContext());
        liveDurationDao = new MemberLiveDurationDao(MainApplication.Companion.getMainContext());
        giphyDao = new ChatDao(MainApplication.Companion.getMainContext());
        securityKeyDao = new SecurityKeyDAO(MainApplication.Companion.getMainContext());
        subscriptionDao = new End2EndSubscriptionDao(MainApplication.Companion.getMainContext());
        virtualNetworkDao = new VirtualNetworkDao(MainApplication.Companion.getMainContext());
        // Runs after all DAOs exist, so a failure here still leaves the DAO fields set.
        MediaUtils.checkStorageAndCreateDirs();
    }

    /**
     * Returns the holder's instance. The holder class is only initialised on the first call, and
     * JVM class initialisation guarantees that the creation happens once, even with concurrent
     * callers.
     */
    public static CoreServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        return contactDao.getAllContacts();
    }

    @Override
    public int getUnreadCount() {
        // Counts unread incoming messages across all chats; the overload that takes a base address
        // narrows the count to one chat.
        return messageDao.getUnreadIncomingCount();
    }

    @Override
    public ZangiMessage getLastMessage(String jid) {
        return messageDao.getLastMessage(jid);
    }

    @Override
    public List<ZangiContact> getFavoriteContacts() {
        return contactDao.getFavoriteContacts();
    }

    @Override
    public List<Profile> getProfiles(String email) {
        // The email argument is passed as the search term of a by-number profile search.
        return profileDao.searchProfileByNumber(email);
    }

    @Override
    public void resetContacts() {
        contactDao.resetContacts();
    }

    @Override
    public ZangiNumber getZangiNumber(String number) {
        return contactDao.getZangiNumber(number);
    }

    @Override
    public List<ZangiMessage> getPendingMessages() {
        // Pending here means the messages stored with a negative status value, as selected by the
        // DAO.
        return messageDao.getMessagesWithNegativeStatus();
    }

    @Override
    public List<ZangiMessage> getUnsentMessages() {
        return messageDao.getFailedMessages();
    }

    @Override
    public List<ZangiMessage> getUndeliveredMessages() {
        return messageDao.getUndeliveredIncomingMessages();
    }

    @Override
    public Giphy getGiphy(String msgId) {
        return giphyDao.getGiphy(msgId);
    }

    @Override
    public Conversation getConversation(String baseAddress) {
        return conversationDao.loadConversationByJid(baseAddress);
    }

    /**
     * Removes a message together with the message it replies to, clearing link and status rows for
     * both, and keeps the conversation preview consistent. If the id matches no stored message,
     * nothing happens.
     */
    @Override
    public void deleteMessage(String id) {
        ZangiMessage msg = getMessageById(id);
        if (msg != null) {
            // The replied-to message is deleted outright with its links and statuses. It gets no
            // size recalculation and no check against the conversation's last message.
            if (msg.getReplyMessage() != null) {
                String replyMsgId = msg.getReplyMessage().getMsgId();
                deleteLinks(replyMsgId);
                deleteStatuses(replyMsgId);
                messageDao.deleteMessage(replyMsgId);
            }
            deleteLinks(id);
            deleteStatuses(id);
            // Only the image, video, file and voice types adjust the stored conversation size,
            // using the message object read before deletion with false as the flag. All other
            // types leave the size as it was.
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
            // When the deleted message was the conversation's last one, the chat's latest
            // remaining message becomes the preview. If getLastMessage yields null,
            // updateConversationLastMessage resets the preview to id 0 with no text.
            Conversation conversation = getConversationById(msg.getConvId());
            if (conversation != null) {
                if (msg.getId() == conversation.getLastMessageId()) {
                    ZangiMessage lastMessage = getLastMessage(conversation.getConversationJid());
                    updateConversationLastMessage(conversation, lastMessage, null);
                }
            }
        }
    }

    @Override
    public List<ZangiMessage> getSeenPendingMessages(String baseAddress) {
        // The DAO returns this chat's delivered messages that are not yet marked seen.
        return messageDao.getUnseenDeliveredMessages(baseAddress);
    }

    @Override
    public ZangiMessage getMessageByExtra(String id) {
        return messageDao.getMessageByExtra(id);
    }

    @Override
    public List<ZangiMessage> searchMessages(String msid) {
        return messageDao.searchMessages(msid);
    }

    @Override
    public List<Object> getConversationItems() {
        // The conversations come back with their unread data as plain Objects, so callers must
        // cast each item.
        return conversationDao.loadConversationsWithUnread();
    }

    @Override
    public List<ZangiMessage> getMediaMessages() {
        return messageDao.getMediaMessages();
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
    public ArrayList<Giphy> getGiphies() {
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

    @Override
    public ZangiContact getContactById(Long cursor) {
        // Unboxes the id, so a null argument throws NullPointerException before the DAO is
        // reached.
        return contactDao.getContactById(cursor.longValue());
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
    public List<RecentCall> getMissedRecents() {
        return recentContactDao.getMissedRecents();
    }

    @Override
    public ZangiContact getContactByNumber(String id) {
        return contactDao.getContactByNumber(id);
    }

    @Override
    public int getMediaCount(String jid) {
        return messageDao.getMediaCount(jid);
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
    public void updateTitle(ZangiMessage msg) {
        messageDao.updateTitle(msg);
    }

    @Override
    public void markChatAsRead(String chatId) {
        // The chat's messages are marked read first. Then AudioRouter is refreshed and told to
        // clear this chat id, in that order.
        messageDao.markChatAsRead(chatId);
        AudioRouter.INSTANCE.refresh();
        AudioRouter.INSTANCE.clearChat(chatId);
    }

    @Override
    public void setMessageSeen(String chat, String msgId) {
        messageDao.markSeen(chat, msgId);
    }

    @Override
    public boolean updateConversation(Conversation conversation) {
        return conversationDao.saveConversation(conversation);
    }

    @Override
    public int deleteProfile(String key) {
        return profileDao.deleteProfile(key);
    }

    @Override
    public List<ZangiMessage> getFileMessages(String chat, boolean isGroup) {
        // Delegates to the DAO's general chat-message query, passing the group flag through
        // unchanged.
        return messageDao.getChatMessages(chat, isGroup);
    }

    @Override
    public ConversationSize getConversationSize(String chat) {
        return conversationSizeDao.getConversationSize(chat);
    }

    @Override
    public int getUnreadCount(String baseAddress) {
        return messageDao.getUnreadCountForChat(baseAddress);
    }

    @Override
    public RecentCall getRecentByNumber(String recent) {
        return recentContactDao.getRecentByNumber(recent);
    }

    /**
     * Fetches a static map image for a location message and saves it as the message id plus .png
     * in tempDir. Returns false without any network call when that file already exists, and false
     * after logging when the request or the write fails. Returns true only once the whole image is
     * written.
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
                    + URLEncoder.encode(msg.getMsgInfo().substring(msg.getMsgInfo().lastIndexOf("*") + 1), "UTF-8") + "&zoom=19&size=" + PhoneUtils.getMapSize(MainApplication.Companion.getMainContext()) + "&sensor=false&key=" + MainApplication.Companion.getMainContext().getString(R.string.map_key));

            // The marker is built from the text before and after the last '*' in msgInfo, each
            // part URL-encoded and joined by a literal comma. For example, 40.18*44.51 becomes
            // markers=40.18,44.51. The request also uses zoom 19, a size from
            // PhoneUtils.getMapSize and the key from the map_key string resource.
            URLConnection conn = url.openConnection();

            // The whole response is buffered in memory, 16 KB per read, before any file is
            // created, so a failed download leaves no file on disk. Try-with-resources closes the
            // input stream even when a read throws.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int nread;
            try (InputStream inputStream = conn.getInputStream()) {
                while ((nread = inputStream.read(buf, 0, buf.length)) != -1) {
                    baos.write(buf, 0, nread);
                }
            }
            baos.flush();
            // The boolean result of createNewFile is ignored; the FileOutputStream below creates
            // or truncates the file either way.
            f.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(pathSave);
            try {
                outputStream.write(baos.toByteArray());

                outputStream.close();
            } catch (IOException e) {
                // On a write failure the stream is closed and the partial file deleted, so the
                // exists check at the top will not mistake a broken image for a finished one on
                // the next call. The exception is then rethrown to the outer handler, which logs
                // it and returns false.
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                f.delete();
                throw e;
            }
            // Reached only after every byte has been written and the stream closed.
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

    /**
     * Public so callers can drop only the message cache; releaseCaches calls it as its last step.
     */
    public void releaseMessageCache() {
        messageDao.releaseCache();
    }

    /**
     * A stored empty string is returned as is. Only a missing key, which the DAO reports as null,
     * yields defaultValue.
     */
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
        // Each URL found in the message text gets a link row whose image name is the message id
        // with the URL's index appended. For example, message abc with two URLs yields abc0 and
        // abc1, the names getLinkByImageName looks up. A null array from extractUrls saves
        // nothing.
        URLSpan[] urls = DisplayUtils.extractUrls(msg.getMsg());
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                MessageLink messageLink = new MessageLink(msg.getMsgId(), urls[i].getURL());
                messageLink.setImageName(msg.getMsgId() + i);
                saveLink(messageLink);
            }
        }
    }

    @Override
    public void updateCannonicalUrl(ZangiMessage msg) {
        messageDao.updateCannonicalUrl(msg);
    }

    @Override
    public void deleteGroup(String groupId) {
        recentDao.deleteGroup(groupId);
    }

    @Override
    public void updateDescription(ZangiMessage msg) {
        messageDao.updateDescription(msg);
    }

    @Override
    public void updateVideoUrlFlag(ZangiMessage msg) {
        messageDao.updateVideoUrlFlag(msg);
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
        String identity = PhoneUtils.getUsername("");
        String lastIdentity = getConfigurationService().getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        if (!identity.equals(lastIdentity)) {
            AudioRouter.INSTANCE.setMissedCallsCount(0);
            getConfigurationService().putBoolean(AppConstants.syncDoneKey, false, true);
            getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
            getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", identity, true);
        } else {
            getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
        }
        Logger.debug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(TAG, "stopping...");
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
    public ConversationMute getConversationMute(String conversationId) {
        return muteDao.getMute(conversationId);
    }

    @Override
    public ArrayList<Conversation> getConversations() {
        return conversationDao.getConversations();
    }

    @Override
    public boolean hasCreatedGroupMessage(String confirmedBy) {
        Logger.info(TAG, "!!!!!hasCreatedGroupMessage jid = " + confirmedBy);
        // A created group is detected by whether an encrypt-info message exists for the given jid.
        return messageDao.hasEncryptInfoMessage(confirmedBy);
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
        // Returns only the chat's unread incoming messages, not its full history.
        return messageDao.getUnreadIncomingMessages(chat);
    }

    @Override
    public List<RecentCall> getAllRecents() {
        return recentContactDao.getAllRecents();
    }

    @Override
    public Boolean containsRecent(String id) {
        return recentContactDao.containsRecent(id);
    }

    @Override
    public List<Conversation> getConversationList() {
        return conversationDao.getAllConversations();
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
    public void markSeenDelivered(String chat, String email) {
        messageDao.markSeenDelivered(chat, email);
    }

    @Override
    public void updateMessageByMsgId(ZangiMessage msg) {
        messageDao.updateMessageByMsgId(msg);
    }

    @Override
    public Profile getProfile(String profileId) {
        return profileDao.findProfileById(profileId);
    }

    @Override
    public void updateImageUrl(ZangiMessage msg) {
        messageDao.updateImageUrl(msg);
    }

    @Override
    public List<ConversationMute> getAllMutes() {
        return muteDao.getMutes();
    }

    @Override
    public void updateAspectRatio(ZangiMessage msg) {
        messageDao.updateAspectRatio(msg);
    }

    @Override
    public MessageStatusInfo getMessageStatusInfo(String messageId, String email) {
        return messageStatusDao.getStatusInfo(messageId, email);
    }

    @Override
    public List<String> getMessageIdsByType(int maxSizePerDev) {
        return messageDao.getMessageIdsByType(maxSizePerDev);
    }

    @Override
    public List<String> getUnreadMessages(String chat) {
        // Returns the DAO's preview strings for the chat's unread messages, not their ids.
        return messageDao.getUnreadPreviews(chat);
    }

    /**
     * Releases the in-memory caches of links, conversations, sizes, groups and messages; contacts,
     * profiles and key-value data get no cache release here.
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

    @Override
    public ZangiContact getContactByExtId(Long cursor) {
        return contactDao.getContactByExtId(cursor.longValue());
    }

    @Override
    public void saveMessageInfo(ZangiMessageInfo msg) {
        zangiMessageInfoDao.insertMessageInfo(msg);
    }

    /**
     * A missing key makes parseLong receive null and throw, and any parse failure returns
     * defaultValue. Zero and negative values return defaultValue too. For example, a stored 42
     * gives 42, while 0, -5 or abc give the default.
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
    public List<String> getMessageIdsByChatAndType(String baseAddres, int count) {
        return messageDao.getMessageIdsByChatAndType(baseAddres, count);
    }

    @Override
    public Map<Long, Profile> searchProfiles(String query, boolean extIdIncluded) {
        return profileDao.searchProfiles(query, extIdIncluded);
    }

    @Override
    public void removeValue(String key) {
        keyValueDao.deleteValue(key);
    }

    @Override
    public Conversation getOrCreateConversation(String baseAddress) {
        // Looks up or creates a conversation with no email, the group flag set and the
        // notification flag cleared, whatever kind of address is passed.
        return conversationDao.findOrCreateConversation(baseAddress, null, true, false);
    }

    /**
     * Stores a message under its conversation, creating the conversation if needed, and returns
     * it. When no conversation can be found or created, it returns null and stores nothing, not
     * even the links.
     */
    @Override
    public Conversation saveConversationMessage(ZangiMessage msg) {
        boolean isGroup = msg.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT;
        String baseAddress = msg.getChat();
        Conversation conversation = null;
        // A message counts as a notification only when msgInfo equals NOTIFICATION exactly; a null
        // msgInfo counts as false.
        boolean isNotification = msg.getMsgInfo() != null ? msg.getMsgInfo().equals("NOTIFICATION") : false;

        conversation = conversationDao.findOrCreateConversation(baseAddress, msg.getEmail(), isGroup, isNotification);
        if (conversation != null) {
            conversation.setOutgoingSMS(msg.isOutgoingSMS());

            // The message is saved before the preview update, which reads msg.getId() as the
            // conversation's last message id. convId is then set from the conversation, which
            // getConversationById in deleteMessage relies on.
            messageDao.saveMessage(conversation, msg);
            msg.setConvId(conversation.getConversationFildId());

            // Delete, encrypt-info and edit messages are stored but never become the
            // conversation's last-message preview.
            if (!(msg.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG) || msg.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)
                    || msg.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG))) {
                updateConversationLastMessage(conversation, msg, null);
            }
            // URLs are stored for every message saved here, including the three types excluded
            // from the preview.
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
    public boolean updatePinned(Conversation conversation, boolean isGroup) {
        return conversationDao.updatePinned(conversation, isGroup);
    }

    @Override
    public List<ChatMember> getMembers(Long conversationId) {
        return chatMemberDao.getGroupMembers(conversationId);
    }

    @Override
    public Conversation getConversationById(Long convId) {
        return conversationDao.getConversationById(convId);
    }

    @Override
    public ZangiMessage findMessage(String email, boolean isGroup) {
        // The email argument is passed to a lookup by message id, together with the group flag.
        return messageDao.findMessageByMsgId(email, isGroup);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean isHasProfile) {
        contactDao.updateContact(contact, isHasProfile);
    }

    @Override
    public int getFileCount(String baseAddress) {
        return messageDao.getFileCount(baseAddress);
    }

    @Override
    public ZangiMessage getMessageById(String id) {
        return messageDao.getMessageByMsgId(id);
    }

    @Override
    public void saveConversation(Conversation conversation) {
        conversationDao.saveConversation(conversation);
    }

    @Override
    public void saveNumber(ZangiNumber number) {
        contactDao.saveNumber(number);
    }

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
        // Unlike saveConversationMessage, this adds the message without looking up a conversation
        // or touching its preview, then stores its URLs.
        messageDao.addMessage(msg);
        saveMessageLinks(msg);
    }

    @Override
    public void updateContactFavorite(ZangiContact contact, int isRegisteredVideoCall) {
        contactDao.updateContactFavorite(contact, isRegisteredVideoCall);
    }

    @Override
    public void saveContact(ZangiContact contact) {
        contactDao.saveContact(contact);
    }

    @Override
    public void updateMessageInfo(ZangiMessageInfo msg) {
        zangiMessageInfoDao.updateMessageInfo(msg, false);
    }

    @Override
    public void updateProfile(Profile profid, String updateAt) {
        profileDao.updateProfile(profid, updateAt);
    }

    @Override
    public void saveLiveDuration(LiveDuration liveDuration) {
        liveDurationDao.saveLiveDuration(liveDuration);
    }

    /**
     * Works on the caller's database handle. The conversation must already exist in that database;
     * when it does not, the message is not stored. The preview is then updated for every message
     * type, without the type filter used in saveConversationMessage.
     */
    @Override
    public void saveConversationMessageInDb(ZangiMessage msg, SQLiteDatabase db) {
        boolean isGroup = msg.isGroup();
        String baseAddress = msg.getChat();
        Conversation conversation = conversationDao.findConversationInDb(baseAddress, isGroup, db);
        if (conversation != null) {
            messageDao.insertMessageWithDatabase(conversation, msg, db);

            updateConversationLastMessage(conversation, msg, db);
        }
    }

    /**
     * Loads a page of the chat's messages bounded by maxId and msgCount; the overload with an
     * offset asks the DAO for messages before that offset instead.
     */
    @Override
    public List<ZangiMessage> getMessages(String chat, int maxId, int msgCount) {
        Logger.info(TAG, "!!!!!getMessages jid = " + chat);
        return messageDao.getChatMessagesPage(chat, maxId, msgCount);
    }

    @Override
    public List<ZangiMessage> getMessages(String chat, int maxId, int msgCount, long offset) {
        Logger.info(TAG, "!!!!!getMessages jid = " + chat + " msgId = " + offset);
        return messageDao.getMessagesBefore(chat, maxId, msgCount, offset);
    }

    @Override
    public List<ZangiMessage> getMessagesByKind(String searchWord, String jid, MessageKind kind) {
        return messageDao.searchMessagesByType(searchWord, jid, kind);
    }

    @Override
    public boolean updateGroup(ZangiGroup group) {
        // A null group is rejected with false before the DAO is reached.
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
    public boolean addRecent(RecentCall recent) {
        return recentContactDao.addRecent(recent);
    }

    @Override
    public boolean deleteMute(ConversationMute conversationMute) {
        return muteDao.deleteMute(conversationMute);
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
    public void insertMessageStatusInfo(MessageStatusInfo msg) {
        messageStatusDao.saveStatusInfo(msg);

    }

    @Override
    public void updateFileTransferId(String email, int status) {
        messageDao.updateFileTransferId(email, status);
    }

    @Override
    public void updateGiphy(Giphy giphy) {
        giphyDao.updateGiphy(giphy);
    }

    /**
     * Boolean.parseBoolean yields true only for the word true in any letter case, so other stored
     * text such as 1 or yes reads as false. Only a missing key returns defaultValue, which may
     * itself be null.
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
        return conversationDao.loadConversationsFromDb(db);
    }

    /**
     * Deletes the way deleteMessage does, but does nothing for GIF messages or unknown ids, and
     * leaves any replied-to message in place.
     */
    @Override
    public void deleteNonGifMessage(String id, boolean isSingleMessage) {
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
                    ZangiMessage lastMessage = getLastMessage(conversation.getConversationJid());
                    updateConversationLastMessage(conversation, lastMessage, null);
                }
            }
        }
    }

    @Override
    public void saveUserProfileValues(Profile profid, String updateAt) {
        Logger.debug(TAG, "PROF_ILE saveUserProfileValues = " + updateAt);
        profileDao.insertProfile(profid, updateAt);
    }

    @Override
    public void saveProfiles(Collection<Profile> profileCollection) {
        profileDao.insertProfiles(profileCollection);
    }

    /**
     * Clears the contact DAO's sync-profile state; markProfileSynced below clears the group DAO's
     * state instead.
     */
    @Override
    public void markProfileSaved() {
        contactDao.clearSyncProfile();
    }

    @Override
    public void markProfileSynced() {
        recentDao.clearSyncProfile();
    }

    /**
     * Rewrites the conversation's last-message id, text and update time, then persists the
     * conversation. A null db falls back to the shared writable database. A null msg clears the
     * preview to id 0 and null text, while the last update date keeps its old value.
     */
    @Override
    public void updateConversationLastMessage(Conversation conversation, ZangiMessage msg, SQLiteDatabase db) {
        if (db == null) {
            db = DatabaseManager.getWritableDatabase(getContext());
        }
        // A message whose type ordinal is 16 returns here and leaves the conversation untouched.
        if (msg != null && msg.getMsgType().ordinal() == 16) {
            return;
        }
        String lastMessageText = null;
        long lastMessageId = 0;
        if (msg != null) {
            StringBuilder msgText = new StringBuilder();
            // The stored preview text is the message text after emoji parsing into the builder,
            // not the raw value of msg.getMsg().
            SmileGetterItem.Companion.parseEmojisResult(msg.getMsg(), msgText);
            lastMessageText = msgText.toString();
            lastMessageId = msg.getId();
            conversation.setLastUpdateDate(msg.getTime());
        }
        conversation.setLastMessageId(lastMessageId);
        conversation.setLastMessage(lastMessageText);
        conversationDao.updateConversation(conversation, db);
    }

    @Override
    public void saveVirtualNetworks(Collection<VirtualNetwork> networkList) {
        virtualNetworkDao.saveVirtualNetworks(networkList);
    }

    /**
     * Reads the full chat history through the caller's database handle instead of the shared one.
     */
    @Override
    public List<ZangiMessage> getAllMessages(SQLiteDatabase db) {
        return messageDao.getChatHistory(db);
    }

    @Override
    public boolean saveGroup(ZangiGroup group) {
        return recentDao.saveGroup(group);
    }

    @Override
    public boolean updateIncompleteText(long conversationId, String incompleteText, String jid) {
        return conversationDao.updateIncompleteText(conversationId, incompleteText, jid);
    }

    @Override
    public void saveMember(ChatMember member) {
        chatMemberDao.saveMember(member);
    }

    @Override
    public void removeMember(ChatMember member) {
        chatMemberDao.deleteMember(member);
    }

    /**
     * For groups, the members and the group record are removed by group id first. Then messages,
     * the conversation row, its size record, links and statuses are removed by jid.
     * CONVERSATION_DELETED is posted with that jid only after all of these, so listeners find the
     * data already gone.
     */
    @Override
    public void deleteConversation(Conversation conversation) {
        if (conversation.isGroup()) {
            chatMemberDao.deleteMembers(conversation.getGroupId());
            recentDao.deleteGroupById(conversation.getGroupId());
        }
        deleteChatMessages(conversation.getConversationJid());
        conversationDao.deleteConversation(conversation.getConversationJid());
        // The size record is loaded first, and that loaded object is what the delete call
        // receives.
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
        return muteDao.saveMute(conversationMute);
    }

    @Override
    public void updateMessageStatusInfo(MessageStatusInfo message) {
        messageStatusDao.updateStatusInfo(message);
    }

    @Override
    public void saveGiphy(Giphy giphy) {
        giphyDao.saveGiphy(giphy, false);
    }

    @Override
    public void saveConversationInDb(Conversation conversation, SQLiteDatabase db) {
        conversationDao.saveConversationToDb(conversation, db);
    }

    @Override
    public List<ZangiMessage> getConversationMessagesFromDb(long convId, SQLiteDatabase db) {
        return messageDao.getConversationMessages(convId, db);
    }

    /**
     * Through the caller's database, updates only the contact-related fields of the stored
     * message, not its content.
     */
    @Override
    public void updateMessageInDb(ZangiMessage messageInfo, SQLiteDatabase db) {
        messageDao.updateContactFields(messageInfo, db);
    }

    @Override
    public List<Long> getConversationIds(String jid, SQLiteDatabase db) {
        return conversationDao.getConversationIds(jid, db);
    }

    @Override
    public void setSecurityKey(SecurityKey securityKey) {
        securityKeyDao.setSecurityKey(securityKey);
    }

    /**
     * Returns whatever crypt status the DAO reports for the saved subscription.
     */
    @Override
    public CryptStatusInfo setUserSubscription(UserSubscription subscription) {
        return subscriptionDao.setUserSubscription(subscription);
    }

    @Override
    public void saveVirtualNetwork(VirtualNetwork network) {
        virtualNetworkDao.saveVirtualNetwork(network);
    }

    /**
     * Adds a number record only when none exists for that number, using the number for both the
     * short and full number fields. An existing record is left unchanged, even if its email
     * differs.
     */
    @Override
    public void updateSyncNumber(String number, String email) {
        if (contactDao.getZangiNumber(number) == null) {
            ZangiNumber zangiNumber = new ZangiNumber();
            zangiNumber.setNumber(number);
            zangiNumber.setFullNumber(number);
            zangiNumber.setEmail(email);
            contactDao.saveNumber(zangiNumber);
        }
    }

    /**
     * Holder for lazy creation: the instance is built when this nested class is first initialised,
     * which happens inside getInstance.
     */
    private static class InstanceHolder {
        private static final CoreServiceImpl instance = new CoreServiceImpl();
    }
}
