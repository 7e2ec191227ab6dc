package com.zalrebex.zangi.core.media.headset;

/**
 * The wired headset's plug state, and the listeners told when it changes.
 */
public interface HeadsetState {

    boolean isPlugged();

    void addListener(HeadsetPlugListener listener);

    void removeListener(HeadsetPlugListener listener);
}
