package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

/**
 * A virtual network the user belongs to: its id, the user's nickname in it, its label and the name
 * shown on its calls.
 */
public class VirtualNetwork implements Serializable {

    private Long networkId;
    private String nickname;
    private String label;
    private String callName;

    public VirtualNetwork() {
    }

    public VirtualNetwork(Long networkId, String nickname, String label, String callName) {
        this.networkId = networkId;
        this.nickname = nickname;
        this.label = label;
        this.callName = callName;
    }

    public Long getNetworkId() {
        return networkId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLabel() {
        return label;
    }

    public String getCallName() {
        return callName;
    }
}
