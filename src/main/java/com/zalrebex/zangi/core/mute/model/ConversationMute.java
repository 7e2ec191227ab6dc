/*
 * Models a conversation's mute as a value that is either read from a database cursor or built by
 * create, with the end time derived from the start plus the duration. The stored mute_type is the
 * ordinal of MuteOption, so fromValue and the order of the constants must agree with rows already
 * saved. create copies the option's fixed duration into the object, while the cursor constructor
 * takes mute_delta as stored, and getTillWhen uses that copied or stored duration, never the
 * option's own.
 */
package com.zalrebex.zangi.core.mute.model;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.Serializable;

/**
 * One row of mute_items: the mute of a conversation, keyed by the number of its jid, with its
 * option, start time and duration in milliseconds.
 */
public class ConversationMute implements Serializable {

    /**
     * Durations are in milliseconds: 15 minutes is 900000, 60 minutes is 3600000, 8 hours is
     * 28800000 and 24 hours is 86400000. NOT_MUTED and MUTED_FOREVER both carry 0, so getTillWhen
     * tells them apart from timed mutes by the option and not by the duration.
     */
    public enum MuteOption {
        NOT_MUTED(0),
        MUTED_15_MIN(15 * 60 * 1000L),
        MUTED_60_MIN(60 * 60 * 1000L),
        MUTED_8_HRS(8 * 60 * 60 * 1000L),
        MUTED_24_HRS(24 * 60 * 60 * 1000L),
        MUTED_FOREVER(0);

        private final long duration;

        MuteOption(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

        /**
         * Maps a stored ordinal back to a constant. For example 4 gives MUTED_24_HRS, while -1 or
         * 6 fall outside the six constants and give NOT_MUTED, so reordering or inserting
         * constants would change how existing rows read.
         */
        public static MuteOption fromValue(int value) {
            MuteOption[] options = values();
            return value >= 0 && value < options.length ? options[value] : NOT_MUTED;
        }
    }

    private long id;
    private String jidNumber;
    /**
     * A Long rather than a long, so null can mean no conversation instead of being confused with
     * id 0.
     */
    private Long conversationId;
    private long numberId;
    /**
     * Defaults to NOT_MUTED, so both a cursor without mute_type and a bare constructed object
     * count as not muted.
     */
    private MuteOption muteOption = MuteOption.NOT_MUTED;
    private long startTime;
    private long duration;

    public ConversationMute() {
    }

    /**
     * Reads the mute_items columns of a row (also of a LEFT JOIN, where they may be NULL).
     */
    public ConversationMute(Cursor cursor) {
        // getColumnIndex gives -1 for a column the query did not select, and each read below is
        // skipped in that case, leaving the field at its default.
        int idIndex = cursor.getColumnIndex("mute_id");
        int jidIndex = cursor.getColumnIndex("mute_item_strid");
        int convIndex = cursor.getColumnIndex("mute_item_convid");
        int numIndex = cursor.getColumnIndex("mute_item_znumid");
        int typeIndex = cursor.getColumnIndex("mute_type");
        int timeIndex = cursor.getColumnIndex("mute_time");
        int deltaIndex = cursor.getColumnIndex("mute_delta");
        if (idIndex > -1) id = cursor.getLong(idIndex);
        if (jidIndex > -1) jidNumber = cursor.getString(jidIndex);
        // The only column checked for NULL, so a LEFT JOIN row with no mute keeps conversationId
        // null.
        if (convIndex > -1 && !cursor.isNull(convIndex)) conversationId = cursor.getLong(convIndex);
        if (numIndex > -1) numberId = cursor.getLong(numIndex);
        if (typeIndex > -1) muteOption = MuteOption.fromValue(cursor.getInt(typeIndex));
        if (timeIndex > -1) startTime = cursor.getLong(timeIndex);
        if (deltaIndex > -1) duration = cursor.getLong(deltaIndex);
    }

    /**
     * Builds the mute of a conversation starting at the given time; null without a conversation
     * or jid.
     */
    public static ConversationMute create(Conversation conversation, MuteOption option, long startTime) {
        if (conversation == null || conversation.getConversationJid() == null || option == null) {
            return null;
        }
        ConversationMute mute = new ConversationMute();
        // id and numberId are not set here and stay 0 until the row is stored and read back.
        mute.jidNumber = PhoneUtils.getNumberFromJid(conversation.getConversationJid());
        mute.conversationId = conversation.getConversationFildId();
        mute.muteOption = option;
        mute.startTime = startTime;
        mute.duration = option.getDuration();
        return mute;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJidNumber() {
        return jidNumber;
    }

    public void setJidNumber(String jidNumber) {
        this.jidNumber = jidNumber;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public long getNumberId() {
        return numberId;
    }

    public MuteOption getMuteOption() {
        return muteOption;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The end of the mute in milliseconds; 0 for a mute without end.
     */
    public long getTillWhen() {
        // For example, a start of 1000000 with MUTED_15_MIN and the copied duration of 900000 ends
        // at 1900000.
        return muteOption == MuteOption.MUTED_FOREVER || muteOption == MuteOption.NOT_MUTED ? 0 : startTime + duration;
    }
}
