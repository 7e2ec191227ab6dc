/*
 * Looks up the two header buttons once, when the holder is built, and keeps them so binding code
 * can set them up without searching the row again. The views with ids chats_button and
 * contacts_button must be TextViews, or the casts throw. If an id is absent, its getter returns
 * null.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.atomcall.atom.R;

/**
 * The chat list's header row: the chats and contacts buttons.
 */
public class ChatHeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView chatsButton;
    private final TextView contactsButton;

    public ChatHeaderViewHolder(View itemView) {
        super(itemView);
        chatsButton = (TextView) itemView.findViewById(R.id.chats_button);
        contactsButton = (TextView) itemView.findViewById(R.id.contacts_button);
    }

    public TextView getChatsButton() {
        return chatsButton;
    }

    public TextView getContactsButton() {
        return contactsButton;
    }
}
