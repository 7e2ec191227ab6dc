/*
 * Saves call-history entries and groups them into conversation rows for the recents screen.
 * addRecent stores a call unless storage already holds one with the same comment. For a missed
 * call it also raises a per-number missed count kept through PhoneUtils and the overall counter in
 * AudioRouter, and it may ask the signalling manager for a missed-call push. getRecents(boolean)
 * walks the stored calls in storage order and opens a new RecentConversation whenever the number,
 * the calendar day or the missed/non-missed kind changes. clearRecents zeroes the counter,
 * broadcasts a badge intent and deletes every stored recent.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.RecentsManager;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentConversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.utils.FastDateTimeUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecentServiceImpl extends ZangiServiceBase implements RecentsManager {

    private static class RecentServiceHolder {
        private static final RecentServiceImpl INSTANCE = new RecentServiceImpl();
    }

    public static RecentServiceImpl getInstance() {
        return RecentServiceHolder.INSTANCE;
    }

    public List<RecentCall> getRecents() {
        return getStorageService().getAllRecents();
    }

    @Override
    public void clearRecents() {
        AudioRouter.INSTANCE.setMissedCallsCount(0);
        Intent _intent = new Intent("com.atomcall.atom.ScreenRecent.badge");
        MainApplication.Companion.getMainContext().sendBroadcast(_intent);
        getStorageService().deleteAllRecents();
    }

    @Override
    public boolean addRecent(RecentCall recent, boolean saveMissedMessage, String callId) {
        // A null call, or one whose comment storage already contains, is rejected with false and
        // nothing is saved.
        if (recent == null || getStorageService().containsRecent(recent.getComment()))
            return false;

        // The number field is overwritten with the normalized note, so getRecents later compares
        // normalized values.
        recent.setNumber(PhoneUtils.normalizeNumber(recent.getNote(), PhoneUtils.getCountryCode(), true));
        Boolean rv = getStorageService().addRecent(recent);
        if (recent.getType() == CallType.MISSED && rv) {
            Map<String, Integer> map = PhoneUtils.getMissedCallCounts(MainApplication.Companion.getMainContext());
            int numOfMissed;
            Map<String, Integer> sortedMap = new HashMap<>();
            boolean isExsists = false;
            // Matches the raw note exactly. Example: counts {A=2} with note A become {A=3}, and
            // with note B become {A=2, B=1}.
            if (map.keySet().size() > 0) {
                for (String _phoneNumber : map.keySet()) {
                    if (_phoneNumber.equals(recent.getNote())) {
                        isExsists = true;
                        sortedMap.putAll(map);
                        numOfMissed = map.get(_phoneNumber);
                        sortedMap.put(_phoneNumber, ++numOfMissed);
                    }
                }
                if (!isExsists) {
                    sortedMap.putAll(map);
                    sortedMap.put(recent.getNote(), 1);
                }
                PhoneUtils.saveMissedCallCounts(sortedMap, MainApplication.Companion.getMainContext());
            } else {
                map.put(recent.getNote(), 1);
                PhoneUtils.saveMissedCallCounts(map, MainApplication.Companion.getMainContext());
            }
            // The overall counter rises by one per saved missed call, independent of the
            // per-number map.
            int old_count = AudioRouter.INSTANCE.getMissedCallsCount();
            int new_count = old_count + 1;
            AudioRouter.INSTANCE.setMissedCallsCount(new_count);

            if (saveMissedMessage) {
                // Drops the first character of the note and title, for example "+123" becomes
                // "123".
                String number = recent.getNote().substring(1, recent.getNote().length());
                String senderName = recent.getTitle() != null ? recent.getTitle().substring(1, recent.getTitle().length()) : "";
                AvSession session = AvSession.findSession(callId);
                // The push is requested unless a session for callId exists and has
                // suppressMissedNotify set.
                if (session == null || !session.suppressMissedNotify) {
                    ZangiEngine.getInstance().getSignallingService().getSignalingManager().missedPushNotify(number,
                            senderName, recent.getMessage());
                }
            }
        }

        return rv;
    }

    @Override
    public List<RecentConversation> getRecents(boolean missedOnly) {
        List<RecentConversation> rv = new ArrayList<RecentConversation>();
        List<RecentCall> recents;

        if (missedOnly) {
            recents = getStorageService().getMissedRecents();
        } else {
            recents = getRecents();
        }

        // Walk state: item is the current row, destinationNum is its normalized title, lastTime is
        // the time of the row's first call, and lastCallType is the previous call's type.
        RecentConversation item = null;
        String localNumber = PhoneUtils.getCountryCode();
        String destinationNum = null;
        Date lastTime = null;
        CallType lastCallType = null;
        for (Iterator<RecentCall> it = recents.iterator(); it.hasNext(); ) {
            RecentCall recent = it.next();
            String number = recent.getNumber();
            // index is taken before any add, so in the else branch below rv.get(index - 1) is the
            // last row, the same object as item.
            int index = rv.size();


            if (item == null) {
                item = createRecentViewItem(number, recent);
                rv.add(item);
                lastTime = new Date(recent.getTimestamp());
            } else {
                // Computed here only for the first row. Later rows set it when they are created.
                if (destinationNum == null) {
                    destinationNum = PhoneUtils.normalizeNumber(item.getTitle(), localNumber, true);
                }
                boolean isSameDay = false;
                if (lastTime != null) {
                    // Date's year, month and date fields use the default time zone, so day
                    // boundaries follow local time.
                    Date calDate = new Date(recent.getTimestamp());
                    // Compares year, month and day of month, so only calls on the same calendar
                    // date count as the same day.
                    if (calDate.getYear() == lastTime.getYear() && calDate.getMonth() == lastTime.getMonth()
                            && calDate.getDate() == lastTime.getDate()) isSameDay = true;
                }
                boolean isSameGroup = false;
                // A null number never matches, so it always starts a new row.
                if (number != null && number.equals(destinationNum)) isSameGroup = true;

                boolean shouldLeaveCurrent = !isSameGroup || !isSameDay;

                // Example for one number on one day: non-missed, missed, missed, non-missed gives
                // three rows. The first missed call opens a row, the second joins it, and the
                // final non-missed call opens another.
                boolean shouldCreateMissed = isSameGroup && isSameDay && recent.getType() != null &&
                        recent.getType().equals(CallType.MISSED) && lastCallType != null && !lastCallType.equals(CallType.MISSED);
                boolean shouldCreateSA = isSameGroup && isSameDay && recent.getType() != null &&
                        !recent.getType().equals(CallType.MISSED) && lastCallType != null && lastCallType.equals(CallType.MISSED);

                if (shouldLeaveCurrent || shouldCreateMissed || shouldCreateSA) {
                    item = createRecentViewItem(number, recent);
                    rv.add(item);
                    lastTime = new Date(recent.getTimestamp());
                    destinationNum = PhoneUtils.normalizeNumber(item.getTitle(), localNumber, true);
                } else {
                    item = rv.get(index - 1);
                }
            }
            lastCallType = recent.getType();
            // The call is added to whichever row is current, whether new or continued.
            item.addCall(recent);
        }
        return rv;
    }

    @Override
    public void removeRecent(String number) {
        getStorageService().deleteRecent(number);
    }

    /**
     * Copies call fields onto the row as they are, and sets the name to the row date formatted
     * relative to now.
     */
    private RecentConversation createRecentViewItem(String localNumber, RecentCall recent) {
        RecentConversation rv = new RecentConversation();
        rv.setTitle(recent.getNote());
        rv.setLastMessage(recent.getMessage());
        rv.setType(recent.getType());
        rv.setDate(recent.getTimestamp());
        rv.setUnreadCount(recent.getSortOrder());
        rv.setAvatarUrl(recent.getAvatarUrl());
        rv.setNetworkId(recent.getSequence());
        rv.setName(FastDateTimeUtils.INSTANCE.formatRelativeDate(rv.getDate()));
        rv.setPinned(recent.isRead());
        return rv;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
