/*
 * Passes each microphone step of a call's audio straight to the native producer wrapper it is
 * built with. It keeps no state of its own, so muting, pausing and release do exactly what the
 * wrapper does.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioProducerWrapper;

/**
 * The microphone side of a call's audio, driven through the native producer.
 */
public class AudioProducer {

    private final AudioProducerWrapper wrapper;

    public AudioProducer(AudioProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setSessionId(String sessionId) {
        wrapper.setSessionId(sessionId);
    }

    public void prepare() {
        wrapper.prepare();
    }

    public void start() {
        wrapper.start();
    }

    public void pause() {
        wrapper.pause();
    }

    public void resume() {
        wrapper.resume();
    }

    public void setMute(boolean mute) {
        wrapper.setMute(mute);
    }

    public void release() {
        wrapper.release();
    }
}
