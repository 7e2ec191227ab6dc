package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The typing packet: whom it is for, the application code and the sender's number.
 */
public class InstMessageRequestTyping {

    private String to;
    private int appCode;
    private String from;

    public InstMessageRequestTyping(String to, int appCode, String from) {
        this.to = to;
        this.appCode = appCode;
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public int getAppCode() {
        return appCode;
    }

    public String getFrom() {
        return from;
    }

    /**
     * A failed serialization is logged and gives null.
     */
    public String toJsonString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            Logger.error(InstMessageRequestTyping.class.getSimpleName(), e.getMessage());
            return null;
        }
    }
}
