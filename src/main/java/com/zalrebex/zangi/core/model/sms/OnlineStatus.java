package com.zalrebex.zangi.core.model.sms;

/**
 * The user's own online-status packet: whether others may see that the user is online.
 */
public class OnlineStatus {

    private int status;

    public OnlineStatus(boolean visible) {
        this.status = visible ? 1 : 0;
    }

    public int getStatus() {
        return status;
    }
}
