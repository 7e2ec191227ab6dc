package com.zalrebex.zangi.core.model.sms;

/**
 * Asks the server for the online status of one user.
 */
public class InstMessageRequestStatus {

    private String to;

    public InstMessageRequestStatus(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }
}
