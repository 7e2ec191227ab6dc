/*
 * Holds one link found in a message text together with its preview: the status of the URI, a
 * title, a description and an image name. A new link starts from only the message id and URI, and
 * the other fields are filled through setters. A stored link is rebuilt from a table_links cursor
 * row. msgId and uri have no setters, so they stay fixed once set.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A link found in a message text with its preview, one row of table_links.
 */
public class MessageLink implements Serializable {

    private String msgId;
    private String convJid;
    private String uri;
    /**
     * uriStatus is 0 until it is set or read from a row, because int fields default to 0.
     */
    private int uriStatus;
    private String title;
    private String description;
    private String imageName;

    /**
     * convJid, title, description and imageName stay null until their setters run.
     */
    public MessageLink(String msgId, String uri) {
        this.msgId = msgId;
        this.uri = uri;
    }

    public MessageLink(Cursor c) {
        // The cursor has to select all seven table_links_* columns read below.
        msgId = c.getString(c.getColumnIndex("table_links_msg_id"));
        convJid = c.getString(c.getColumnIndex("table_links_conv_jid"));
        uri = c.getString(c.getColumnIndex("table_links_uri"));
        uriStatus = c.getInt(c.getColumnIndex("table_links_uri_status"));
        title = c.getString(c.getColumnIndex("table_links_title"));
        description = c.getString(c.getColumnIndex("table_links_description"));
        imageName = c.getString(c.getColumnIndex("table_links_image_name"));
    }

    public String getMsgId() {
        return msgId;
    }

    public String getConvJid() {
        return convJid;
    }

    public void setConvJid(String convJid) {
        this.convJid = convJid;
    }

    public String getUri() {
        return uri;
    }

    public int getUriStatus() {
        return uriStatus;
    }

    public void setUriStatus(int uriStatus) {
        this.uriStatus = uriStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
