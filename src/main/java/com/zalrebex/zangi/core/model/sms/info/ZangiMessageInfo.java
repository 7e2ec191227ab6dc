/*
 * Caches layout facts for one message's text (a link flag, a smile flag and two widths) so they
 * are measured once and then read back from a message_info row. Each field starts at -1, which
 * marks it as not computed. reset returns an instance to that state for reuse with another message
 * id, and the Cursor constructor restores saved values.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Layout facts computed once for a message's text (whether it has links or smiles, its widths),
 * one row of message_info. -1 means not computed yet.
 */
public class ZangiMessageInfo implements Serializable {

    /**
     * An id of -1 means no database row yet. The cursor constructor keeps -1 when the query lacks
     * the messageInfo_id column.
     */
    private long id = -1;
    private String msgId;
    private int hasLink = -1;
    private int hasSmile = -1;
    private float width = -1;
    private float lWidth = -1;

    public ZangiMessageInfo() {
    }

    public ZangiMessageInfo(Cursor c) {
        int idIndex = c.getColumnIndex("messageInfo_id");
        // Only the id column is checked for presence; the other five columns are read without a
        // check, so the query has to include them.
        if (idIndex > -1) id = c.getLong(idIndex);
        msgId = c.getString(c.getColumnIndex("zangiMessage_id"));
        hasLink = c.getInt(c.getColumnIndex("zangiMessageInfo_hasLink"));
        hasSmile = c.getInt(c.getColumnIndex("zangiMessageInfo_hasSmile"));
        // Both widths are read as int from the cursor and widened into the float fields.
        width = c.getInt(c.getColumnIndex("zangiMessageInfo_width"));
        lWidth = c.getInt(c.getColumnIndex("zangimessageInfo_lWidth"));
    }

    /**
     * Back to "not computed" for the given message.
     */
    public void reset(String msgId) {
        // id is left unchanged, so a reused instance keeps the same row id while its message id
        // and computed values are replaced.
        this.msgId = msgId;
        hasLink = -1;
        hasSmile = -1;
        width = -1;
        lWidth = -1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getHasLink() {
        return hasLink;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    public void setHasSmile(int hasSmile) {
        this.hasSmile = hasSmile;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getlWidth() {
        return lWidth;
    }

    public void setlWidth(float lWidth) {
        this.lWidth = lWidth;
    }
}
