package com.zalrebex.zangi.core.model.http;

/**
 * The body of a login or registration check: whether the account is a dummy that still needs
 * verification.
 */
public class LoginResultItem {

    private boolean dummy;

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
