package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;

/**
 * The playback side of a call's audio, driven through the native consumer. It remembers whether
 * the speaker was asked for.
 */
public class AudioConsumer {

    private final AudioConsumerWrapper wrapper;
    private boolean speakerOn;

    public AudioConsumer(AudioConsumerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setSessionId(String sessionId) {
        wrapper.setSessionId(sessionId);
    }

    /**
     * routingType is an AudioRoute value.
     */
    public void prepare(int routingType) {
        wrapper.prepare(routingType);
    }

    public void start() {
        wrapper.start();
    }

    public void setPaused(boolean paused) {
        wrapper.setPaused(paused);
    }

    public void setMute(boolean mute) {
        wrapper.setMute(mute);
    }

    public void setRoutingType(int routingType) {
        wrapper.setRoutingType(routingType);
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
        wrapper.setSpeakerOn(speakerOn);
    }

    public void release() {
        wrapper.release();
    }
}
