/*
 * Contract for the recent-calls list: adding entries with a success flag, reading them, optionally
 * missed only, and removing by number or all.
 */
package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentConversation;

import java.util.List;

public interface RecentsManager extends ZangiService {

    boolean addRecent(RecentCall recent, boolean saveMissedMessage, String callId);

    List<RecentConversation> getRecents(boolean missedOnly);

    void clearRecents();

    void removeRecent(String number);
}
