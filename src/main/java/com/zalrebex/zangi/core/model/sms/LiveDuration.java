package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.MemberLiveDurationDao;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * When a message's media arrived (seconds), one row of message_live_duration. Media older than the
 * "keep media" setting (LIVE_DURATION_SETTINGS) is removed by checkLiveDurationTimes.
 */
public class LiveDuration implements Serializable {

    public enum KeepMediaEnums {
        THREE_DAY(TimeUnit.DAYS.toSeconds(3)),
        ONE_WEEK(TimeUnit.DAYS.toSeconds(7)),
        ONE_MONTH(TimeUnit.DAYS.toSeconds(30)),
        FOREVER(-1);

        private final long value;

        KeepMediaEnums(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    private long id;
    private long time;
    private String msgId;

    public LiveDuration(long time, String msgId) {
        this.time = time;
        this.msgId = msgId;
    }

    public LiveDuration(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("message_live_duration_id"));
        msgId = cursor.getString(cursor.getColumnIndex("message_live_duration_msg_id"));
        time = cursor.getLong(cursor.getColumnIndex("message_live_duration_time"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Deletes the local media file of every message whose media is older than the keep setting,
     * together with its live-duration row. With FOREVER nothing is removed.
     */
    public static void checkLiveDurationTimes() {
        long keep = ZangiEngine.getInstance().getConfigurationService().getLong("LIVE_DURATION_SETTINGS", KeepMediaEnums.FOREVER.getValue());
        if (keep < 0) {
            return;
        }
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        MemberLiveDurationDao dao = new MemberLiveDurationDao(MainApplication.Companion.getContext());
        for (LiveDuration duration : dao.getExpired(now - keep)) {
            ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessageById(duration.getMsgId());
            if (message != null && message.getFilePath() != null) {
                new File(message.getFilePath()).delete();
            }
            dao.delete(duration);
        }
    }
}
