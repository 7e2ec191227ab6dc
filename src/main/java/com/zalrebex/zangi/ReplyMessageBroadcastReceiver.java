/*
 * Takes the text from the RemoteInput results under the reply key, and the chat's jid, display
 * email and group flag from the MsgNotification extra. It hands them to the messaging service
 * before the storage service marks the same jid read.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.AppConstants;

/**
 * The reply typed into a message notification: it is sent to that chat, which is then read, so
 * its notification goes.
 */
public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        MsgNotification notification = intent.getParcelableExtra(AppConstants.MESSAGE_NOTIFICATION_DATA);
        // Without either, there is no reply or no chat to send it to, so nothing happens.
        if (results == null || notification == null) {
            return;
        }
        CharSequence text = results.getCharSequence("com.atomcall.atom.REPLY_MESSAGE_TEXT");
        // An empty reply sends nothing and leaves the chat unread.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ZangiEngine engine = ZangiEngine.getInstance();
        engine.getMessagingService().createOutgoingMessage(notification.getJid(), text.toString(), notification.getDisplayEmail(),
                notification.isGroup(), null, null, false);
        engine.getStorageService().markChatAsRead(notification.getJid());
    }
}
