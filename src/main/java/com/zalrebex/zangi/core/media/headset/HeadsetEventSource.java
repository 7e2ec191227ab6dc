/*
 * Registration side of the audio-route events, giving subscribers no access to the notify methods.
 */
package com.zalrebex.zangi.core.media.headset;

public interface HeadsetEventSource {

    void addListener(HeadsetEventListener listener);

    void removeListener(HeadsetEventListener listener);

}
