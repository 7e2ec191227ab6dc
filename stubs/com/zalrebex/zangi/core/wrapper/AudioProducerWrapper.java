/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): a
 * call's microphone stream. Sound is a device stream not carried here: the stand-in only keeps the
 * stream's state.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioProducerWrapper {
    private String sessionId;
    private boolean started, paused, mute;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void prepare() {
        started = false;
    }

    public void start() {
        started = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void release() {
        started = false;
    }
}
