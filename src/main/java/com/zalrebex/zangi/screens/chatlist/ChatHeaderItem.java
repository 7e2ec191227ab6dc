/*
 * Carries the two click handlers of the chat list's header row as one list entry. The constructor
 * stores both listeners as given, without null checks, and the getters hand back those same
 * objects. getType answers CHAT_HEADER for every instance.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.view.View;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.MediaEntry;

/**
 * The header row of the chat list: a chats button and a contacts button with their actions.
 */
public class ChatHeaderItem implements MediaEntry {

    private final View.OnClickListener chatsClickListener;
    private final View.OnClickListener contactsClickListener;

    public ChatHeaderItem(View.OnClickListener chatsClickListener, View.OnClickListener contactsClickListener) {
        this.chatsClickListener = chatsClickListener;
        this.contactsClickListener = contactsClickListener;
    }

    public View.OnClickListener getChatsClickListener() {
        return chatsClickListener;
    }

    public View.OnClickListener getContactsClickListener() {
        return contactsClickListener;
    }

    @Override
    public MediaType getType() {
        return MediaType.CHAT_HEADER;
    }
}
