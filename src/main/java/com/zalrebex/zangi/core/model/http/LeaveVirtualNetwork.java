package com.zalrebex.zangi.core.model.http;

/**
 * The answer to leaving a virtual network: the network that was left.
 */
public class LeaveVirtualNetwork {

    private Long networkId;

    public Long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }
}
