package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.storage.mute.MuteInfo;

/**
 * Mute state can be read by jid or by Conversation. The overloads differ only in that argument
 * type.
 */
public interface MuteManager extends ServiceCallback {

    void reloadMutes();

    void clearMutes();

    MuteInfo.State getMuteState(String jid);

    /**
     * Returns a boolean, whereas unmute returns nothing.
     */
    boolean setMuteState(Conversation conversation, MuteInfo.State state);

    void unmute(Conversation conversation);

    MuteInfo.State getMuteState(Conversation conversation);

    boolean isMuted(Conversation conversation);

    MuteInfo getMuteInfo(Conversation conversation);

    MuteInfo getMuteInfo(String jid);
}
