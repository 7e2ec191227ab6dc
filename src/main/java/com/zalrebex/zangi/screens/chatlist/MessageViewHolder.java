/*
 * Finds the name, text, date and divider views of a search-result row once, in the constructor,
 * and exposes them as public final fields for the binding code to fill. The three text ids must
 * point to TextViews; the divider may be any View.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.atomcall.atom.R;

/**
 * A message found by the chat search: the chat's name, the message and its date.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;
    public final TextView messageView;
    public final TextView dateView;
    public final View dividerView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.searched_message_name);
        messageView = (TextView) itemView.findViewById(R.id.searched_message_text);
        dateView = (TextView) itemView.findViewById(R.id.searched_message_date);
        dividerView = itemView.findViewById(R.id.searched_message_divider);
    }
}
