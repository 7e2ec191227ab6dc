package com.zalrebex.zangi.core.media.headset;

/**
 * Receives calls from HeadsetEventDispatcher: notifyRoutedToSpeakerPhone, notifyRoutedToHeadset and
 * notifyRoutedToBluetooth tell that audio now goes to the speaker, the headset and Bluetooth.
 */
public interface HeadsetEventListener {

    void audioRoutedToSpeakerPhone();

    void audioRoutedToHeadset();

    void audioRoutedToBluetooth();

}
