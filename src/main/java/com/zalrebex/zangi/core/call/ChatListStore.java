package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.cache.SessionInfo;
import com.zalrebex.zangi.core.model.data.CountryRecord;

import java.util.List;

/**
 * Reads return CountryRecord objects, while session metadata travels separately as SessionInfo.
 */
public interface ChatListStore extends ZangiService {

    List<CountryRecord> getAllChats();

    /**
     * size bounds how many chats are returned.
     */
    List<CountryRecord> getChatsLimit(int size);

    List<CountryRecord> getChatsByJid(String jid);

    SessionInfo getSessionInfo(String chatJid);

    void saveSessionInfo(SessionInfo cache);

    CountryRecord getChat(String jid);

    CountryRecord findChat(String mConversationId);
}
