package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * Told about an outgoing message once it is stored: the message itself, and for a group or
 * channel chat also the change of its conversation.
 */
public interface MessageListener {

    void onMessageAdded(ZangiMessage message);

    void onConversationChanged(ZangiMessage message);
}
