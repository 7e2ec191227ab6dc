package com.zalrebex.zangi.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A conversation row of the chat list: the row view (a ConversationListItem) binds itself.
 */
public class ConversationViewHolder extends RecyclerView.ViewHolder {

    public ConversationViewHolder(View itemView) {
        super(itemView);
    }
}
