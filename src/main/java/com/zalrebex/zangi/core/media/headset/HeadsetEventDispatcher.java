/*
 * Passes audio-route changes (speakerphone, Bluetooth, wired headset) to every registered
 * HeadsetEventListener. The caller decides when a route has changed and calls the matching notify
 * method.
 */
package com.zalrebex.zangi.core.media.headset;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HeadsetEventDispatcher implements HeadsetEventSource {

    /**
     * Copy-on-write, so each notify loop walks a snapshot: listeners may unregister themselves
     * mid-callback, and a duplicate add keeps one entry.
     */
    private Set<HeadsetEventListener> listeners =
            new CopyOnWriteArraySet<HeadsetEventListener>();


    /**
     * Unregister a listener.
     *
     * @param listener The listener object to remove.
     */
    @Override
    public void removeListener(HeadsetEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(HeadsetEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread, in the order they were added.
     */
    public void notifyRoutedToSpeakerPhone() {
        for (HeadsetEventListener listener : listeners) {
            listener.audioRoutedToSpeakerPhone();
        }
    }

    public void notifyRoutedToBluetooth() {
        for (HeadsetEventListener listener : listeners) {
            listener.audioRoutedToBluetooth();
        }
    }

    public void notifyRoutedToHeadset() {
        for (HeadsetEventListener listener : listeners) {
            listener.audioRoutedToHeadset();
        }
    }

}
