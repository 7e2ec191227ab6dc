package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.cache.SessionInfo;
import com.zalrebex.zangi.core.storage.chat.ChatItem;

import java.util.List;

/**
 * Reads return ChatItem objects, while session metadata travels separately as SessionInfo.
 */
public interface ChatListStore extends ServiceCallback {

    List<ChatItem> getAllChats();

    /**
     * size bounds how many chats are returned.
     */
    List<ChatItem> getChatsLimit(int size);

    List<ChatItem> getChatsByJid(String jid);

    SessionInfo getSessionInfo(String chatJid);

    void saveSessionInfo(SessionInfo cache);

    ChatItem getChat(String jid);

    ChatItem findChat(String mConversationId);
}
