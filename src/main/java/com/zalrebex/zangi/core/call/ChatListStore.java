package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.cache.SessionInfo;
import com.zalrebex.zangi.core.model.data.ChatRecord;

import java.util.List;

/**
 * Reads return ChatRecord objects, while session metadata travels separately as SessionInfo.
 */
public interface ChatListStore extends ZangiService {

    List<ChatRecord> getAllChats();

    /**
     * size bounds how many chats are returned.
     */
    List<ChatRecord> getChatsLimit(int size);

    List<ChatRecord> getChatsByJid(String jid);

    SessionInfo getSessionInfo(String chatJid);

    void saveSessionInfo(SessionInfo cache);

    ChatRecord getChat(String jid);

    ChatRecord findChat(String mConversationId);
}
