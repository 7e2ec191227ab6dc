package com.zalrebex.zangi.items.conversationAdapterItems;

import android.view.View;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.ReplyedView;

/**
 * What a chat row hands to the list: taps and long presses on the bubble, its media, avatar and
 * reply preview, and changes of the message it shows.
 */
public interface ConversationItemDelegate {

    void onReplyViewClick(ReplyedView replyedView);

    void updateLinkItem(ZangiMessage message, int position);

    void itemsOnClickFunctionality(int position, ConversationItemView itemView);

    void bubbleClick(int position, ConversationItemView convItem, ZangiMessage msg);

    void itemsOnLongClickFunctionality(int position, ConversationItemView convItem);

    void mediaImageClick(int position, ConversationItemView convItem, ZangiMessage msg, View v);

    void onAvatarTaped(ZangiMessage msg);

    void forwardMessage(ZangiMessage msg);

    void onMessageChangedItem(ZangiMessage m);
}
