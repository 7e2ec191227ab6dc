package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.model.ConversationMute;

/**
 * Mute state can be read by jid or by Conversation. The overloads differ only in that argument
 * type. Timed mutes expire on a timer that runs while any mute is stored.
 */
public interface MuteManager extends ZangiService {

    void startMuteTimer();

    void stopMuteTimer();

    void startMuteTimerFor(Conversation conversation);

    ConversationMute.MuteOption getMuteState(String jid);

    /**
     * Returns whether the mute was stored, as unmute returns whether it was removed.
     */
    boolean setMuteState(Conversation conversation, ConversationMute.MuteOption state);

    boolean unmute(Conversation conversation);

    ConversationMute.MuteOption getMuteState(Conversation conversation);

    ConversationMute getMuteInfo(Conversation conversation);

    ConversationMute getMuteInfo(String jid);
}
