/*
 * Keeps per-conversation mute settings in storage and clears timed mutes once they run out.
 * setMuteState and unmute save or delete a stored ConversationMute, then post a MUTE_CHANGED event
 * with the conversation id, option and till-when value. setMuteState also makes sure a shared
 * two-second repeating timer is running. Each tick loads every stored mute and passes it through
 * expireMute, which deletes and announces as unmuted each record that is NOT_MUTED, past its start
 * plus duration, or has an unlisted option. Lookups by jid go through the number taken from the
 * jid, and start and stop only start and stop the timer.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.core.call.MuteManager;
import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.mute.model.ConversationMute.MuteOption;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MuteServiceImpl extends ZangiServiceBase implements MuteManager {

    private final String TAG = MuteServiceImpl.class.getCanonicalName();

    /**
     * The single timer shared by startMuteTimer, startMuteTimerFor and stopMuteTimer, where null
     * means no timer is running. In this class it is only read or replaced inside synchronized
     * methods.
     */
    Timer muteTimer = null;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, under its
     * class-initialisation lock.
     */
    private static class MuteServiceHolder {
        private static final MuteServiceImpl INSTANCE = new MuteServiceImpl();
    }

    public static MuteServiceImpl getInstance() {
        return MuteServiceHolder.INSTANCE;
    }

    @Override
    public synchronized void stopMuteTimer() {
        // The null check lets stop be called repeatedly, or before any start, without effect.
        if (muteTimer != null) {
            Logger.info(TAG, "mute timer destroy");
            muteTimer.cancel();
            // A cancelled java.util.Timer cannot schedule again, so clearing the field lets the
            // next start create a fresh one.
            muteTimer = null;
        }
    }

    @Override
    public synchronized void startMuteTimer() {
        // Creates a timer only when none exists, so repeated starts never stack several ticking
        // timers.
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(TAG, "mute timer create");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(TAG, "mute timer tick");
                    List<ConversationMute> mutes = getStorageService().getAllMutes();
                    for (ConversationMute next : mutes) {
                        if (next != null) {
                            expireMute(next);
                        }
                    }
                    // The size is of the list loaded before expiring. A tick that deletes the last
                    // mute therefore leaves the timer running, and the next tick, which finds
                    // storage empty, stops it.
                    if (mutes.size() <= 0) {
                        MuteServiceImpl.this.stopMuteTimer();
                    }
                }
            };

            // The first run comes after 2000 ms and later runs every 2000 ms, so a timed mute can
            // outlast its end by up to about two seconds.
            muteTimer.schedule(timerTask, 2000, 2000);
        }
    }

    @Override
    public MuteOption getMuteState(String jid) {
        if (StringUtils.isEmpty(jid)) {
            return null;
        }
        // Storage is keyed by the number extracted from the jid, not by the jid itself.
        String number = PhoneUtils.getNumberFromJid(jid);
        ConversationMute op = getStorageService().getConversationMute(number);
        if (op == null) {
            return null;
        }
        // Returns the stored option without checking expiry, so an expired timed mute still reads
        // as muted until a tick or getMuteInfo removes it.
        return op.getMuteOption();
    }

    @Override
    public synchronized void startMuteTimerFor(final Conversation conversation) {
        // If a timer is already running, it keeps its original task, which expires the mutes of
        // all conversations, including the one passed here.
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(TAG, "mute timer create");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(TAG, "mute timer tick");
                    List<ConversationMute> mutes = getStorageService().getAllMutes();
                    for (ConversationMute next : mutes) {
                        // Each tick expires the mutes of every conversation. The timer
                        // keeps running while any mute is stored.
                        if (next != null) {
                            expireMute(next);
                        }
                    }
                    if (mutes.size() <= 0) {
                        MuteServiceImpl.this.stopMuteTimer();
                    }
                }
            };

            muteTimer.schedule(timerTask, 2000, 2000);
        }
    }

    @Override
    public MuteOption getMuteState(Conversation conv) {
        if (conv == null) {
            return null;
        }
        return getMuteState(conv.getConversationJid());
    }

    @Override
    public boolean unmute(Conversation conversation) {
        // Personal conversations are rejected with false before any storage access or event.
        if (conversation.isPersonal()) {
            return false;
        }
        ConversationMute mute = ConversationMute.create(conversation, MuteOption.NOT_MUTED, currentTime());
        if (mute == null) {
            return false;
        }
        boolean rv = getStorageService().deleteMute(mute);
        // The event is posted only when storage reports that a record was deleted.
        if (rv) {
            broadcastMuteChanged(mute, conversation.getConversationFildId(), MuteOption.NOT_MUTED);
        }
        return rv;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public ConversationMute getMuteInfo(Conversation conv) {
        if (conv == null) {
            return null;
        }
        return getMuteInfo(conv.getConversationJid());
    }

    @Override
    public ConversationMute getMuteInfo(String jid) {
        if (StringUtils.isEmpty(jid)) {
            return null;
        }
        String number = PhoneUtils.getNumberFromJid(jid);
        ConversationMute op = getStorageService().getConversationMute(number);
        // Passing the record through expireMute means an expired mute is deleted here and the
        // caller gets null, the same as for no mute.
        return expireMute(op);
    }

    @Override
    public boolean setMuteState(Conversation conversation, MuteOption MuteOption) {
        if (conversation.isPersonal()) {
            return false;
        }
        ConversationMute mute = ConversationMute.create(conversation, MuteOption, currentTime());
        if (mute == null) {
            return false;
        }
        boolean rv = getStorageService().saveMute(mute);
        if (rv) {
            broadcastMuteChanged(mute, conversation.getConversationFildId(), MuteOption);
        }
        // Runs whether or not the save succeeded. It does nothing if a timer already exists.
        startMuteTimerFor(conversation);
        return rv;
    }

    private ConversationMute expireMute(ConversationMute mute) {
        if (mute == null) {
            return null;
        }
        long start = mute.getStartTime();
        long delta = mute.getDuration();
        long now = currentTime();
        switch (mute.getMuteOption()) {
            case NOT_MUTED:
                broadcastMuteChanged(mute, mute.getConversationId(), MuteOption.NOT_MUTED);
                getStorageService().deleteMute(mute);
                return null;
            // Forever mutes are returned as they are and are never expired by the timer.
            case MUTED_FOREVER:
                return mute;
            case MUTED_15_MIN:
            case MUTED_60_MIN:
            case MUTED_8_HRS:
            case MUTED_24_HRS:
                // Example: start 1,000,000 and duration 900,000 stay muted while now is below
                // 1,900,000. At now = 1,900,000 the record is announced as unmuted and deleted.
                if (start + delta > now) {
                    return mute;
                }
                broadcastMuteChanged(mute, mute.getConversationId(), MuteOption.NOT_MUTED);
                getStorageService().deleteMute(mute);
                return null;
            // Any other option is handled like an expired mute: announced as unmuted and deleted.
            default:
                broadcastMuteChanged(mute, mute.getConversationId(), MuteOption.NOT_MUTED);
                getStorageService().deleteMute(mute);
                return null;
        }
    }

    private void broadcastMuteChanged(ConversationMute mute, Long conversationId, MuteOption muteOption) {
        Intent intent = new Intent("com.atomcall.atom.MUTE_CHANGED");
        intent.putExtra("com.atomcall.atom.MUTE_CHANGED_TYPE", muteOption);
        intent.putExtra("com.atomcall.atom.MUTE_CHANGED_CONVID", conversationId);
        // A null mute gives 0 as the till-when extra.
        intent.putExtra("com.atomcall.atom.MUTE_CHANGED_TILL_WHEN", mute != null ? mute.getTillWhen() : 0L);
        // The intent only carries the extras through the app's event bus. It is not sent as an
        // Android broadcast.
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.MUTE_CHANGED, intent);
    }

    @Override
    public boolean start() {
        // Starts ticking even with no stored mutes. The first tick that finds storage empty then
        // stops the timer.
        startMuteTimer();
        return true;
    }

    @Override
    public boolean stop() {
        stopMuteTimer();
        return true;
    }
}
