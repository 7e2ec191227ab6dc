/*
 * Records one member's delivery status for one group message, identified by message id,
 * conversation jid and user id, together with the time that status was set. Instances are built
 * from explicit values or from a database cursor row. Afterwards only the status and its time can
 * change, because those are the only fields with setters.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import java.io.Serializable;

/**
 * The delivery status of a group message for one member, one row of t_msg_status.
 */
public class MessageStatusInfo implements Serializable {

    private String msgId;
    private String jid;
    private String userId;
    private int msgStatus;
    private long statusTime;

    public MessageStatusInfo(String msgId, String jid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.jid = jid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public MessageStatusInfo(Cursor c) {
        // Chains to the value constructor, so both paths fill the same five fields. The cursor has
        // to include all five t_msg_status_* columns.
        this(c.getString(c.getColumnIndex("t_msg_status_msg_id")), c.getString(c.getColumnIndex("t_msg_status_conv_jid")),
                c.getString(c.getColumnIndex("t_msg_status_user_id")), c.getInt(c.getColumnIndex("t_msg_status_msg_status")),
                c.getLong(c.getColumnIndex("t_msg_status_time")));
    }

    public String getMsgId() {
        return msgId;
    }

    public String getJid() {
        return jid;
    }

    public String getUserId() {
        return userId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }
}
