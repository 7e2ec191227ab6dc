package com.zalrebex.zangi.core.media;

/**
 * Whether the proximity sensor may blank the screen during a call. The video call turns it off
 * while its chat panel is open and on again when the panel closes; the call screens
 * (ProximityBaseScreen) follow it.
 */
public class ProximitySensor {

    private volatile boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
