/*
 * Carries whether the internet connection came up or failed, and keeps ACTION_NETWORK_CHANGED as
 * the action string for that event.
 */
package com.zalrebex.zangi.core.events;

public class ZangiNetworkChangeEventArgs extends EventArgs {
    public static final String ACTION_NETWORK_CHANGED = "com.atomcall.atom.ACTION_NETWORK_CHANGED";

    private final NetworkEvent eventType;

    public ZangiNetworkChangeEventArgs(NetworkEvent eventType) {
        this.eventType = eventType;
    }

    public NetworkEvent getEventType() {
        return eventType;
    }
}
