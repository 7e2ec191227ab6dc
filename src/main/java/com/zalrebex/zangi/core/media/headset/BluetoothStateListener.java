/*
 * Callbacks for Bluetooth headset link changes and audio-stream changes, reported separately.
 */
package com.zalrebex.zangi.core.media.headset;

public interface BluetoothStateListener {

    void onHeadsetConnected();

    void onHeadsetDisconnected();

    void onAudioConnected();

    void onAudioDisconnected();

}
