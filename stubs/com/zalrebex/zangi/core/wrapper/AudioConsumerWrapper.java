/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): a
 * call's speaker stream. Sound is a device stream not carried here: the stand-in only keeps the
 * stream's state.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioConsumerWrapper {
    private String sessionId;
    private int routingType;
    private boolean started, paused, mute, speakerOn;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void prepare(int routingType) {
        this.routingType = routingType;
    }

    public void start() {
        started = true;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setRoutingType(int routingType) {
        this.routingType = routingType;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public void release() {
        started = false;
    }
}
