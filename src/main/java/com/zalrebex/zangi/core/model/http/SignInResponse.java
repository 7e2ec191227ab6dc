/*
 * Carries the fields of a successful sign-in as plain properties with no checks, so any field the
 * server leaves out stays null.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * The body of a successful sign-in: the access token, the user's number and virtual networks.
 */
public class SignInResponse {

    private String accessToken;
    private String number;
    /**
     * The setter stores the caller's list itself and the getter returns that same object, so a
     * change made through either side shows in both.
     */
    private List<VirtualNetwork> virtualNetworkList;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<VirtualNetwork> getVirtualNetworkList() {
        return virtualNetworkList;
    }

    public void setVirtualNetworkList(List<VirtualNetwork> virtualNetworkList) {
        this.virtualNetworkList = virtualNetworkList;
    }
}
