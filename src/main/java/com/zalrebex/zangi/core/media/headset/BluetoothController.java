/*
 * Read-only view of the Bluetooth audio-link state, plus listener registration for changes to it.
 */
package com.zalrebex.zangi.core.media.headset;

public interface BluetoothController {

    boolean isAudioConnected();

    void addListener(BluetoothStateListener listener);

    void removeListener(BluetoothStateListener listener);

}
