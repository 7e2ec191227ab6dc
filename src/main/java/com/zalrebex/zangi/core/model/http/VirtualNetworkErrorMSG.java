package com.zalrebex.zangi.core.model.http;

/**
 * An error the server reports about a virtual network: its code and message.
 */
public class VirtualNetworkErrorMSG {

    private boolean error;
    private String errorMessage;

    public boolean getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
