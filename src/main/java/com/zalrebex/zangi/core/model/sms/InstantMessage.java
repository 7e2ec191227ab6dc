/*
 * Jackson maps incoming instant packets onto this class. The class annotation skips JSON
 * properties it does not know, so new server fields do not break parsing. lastActivitiDate is
 * excluded from JSON in both directions, so only code can fill it, for example with a formatted
 * form of lastActivity.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An instant packet from the server: a seen receipt (from, msgId) or a user's online status
 * (from, status, lastActivity in seconds ago).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstantMessage implements Serializable {

    private String from;
    private String msgId;
    private int status;
    private long lastActivity;
    private int isE2ESupport;
    @JsonIgnore
    private String lastActivitiDate;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public int getIsE2ESupport() {
        return isE2ESupport;
    }

    public void setIsE2ESupport(int isE2ESupport) {
        this.isE2ESupport = isE2ESupport;
    }

    @JsonIgnore
    public String getLastActivitiDate() {
        return lastActivitiDate;
    }

    @JsonIgnore
    public void setLastActivitiDate(String lastActivitiDate) {
        this.lastActivitiDate = lastActivitiDate;
    }

    /**
     * Leaves out isE2ESupport and the formatted date, showing only the four packet fields.
     */
    @Override
    public String toString() {
        return "{from=" + from + ", msgId=" + msgId + ", status=" + status + ", lastActivity=" + lastActivity + "}";
    }
}
