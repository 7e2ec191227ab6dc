/*
 * Maps a call's route flags to one route and its int value. resolve checks Bluetooth, then
 * speaker, then headset, and gives ROUTING_UNKNOWN (-1) when none is set.
 */
package com.zalrebex.zangi.core.services.impl;

public enum AudioRoute {

    ROUTING_UNKNOWN(-1),
    ROUTING_BLUETOOTH(1),
    ROUTING_SPEAKER(0),
    ROUTING_HEADSET(3),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2);


    private int routeValue;

    AudioRoute(int value) {
        this.routeValue = value;
    }

    public int getValue() {
        return routeValue;
    }

    /**
     * Order settles overlaps: with Bluetooth and speaker both true the result is
     * ROUTING_BLUETOOTH. The wired flag counts only when the headset flag is the first one true.
     */
    public static AudioRoute resolve(boolean isBluetoothOn, boolean isSpeakerOn, boolean isHeadsetOn, boolean isWiredHeadsetConnected) {
        if (isBluetoothOn) {
            return ROUTING_BLUETOOTH;
        }
        if (isSpeakerOn) {
            return ROUTING_SPEAKER;
        }
        if (isHeadsetOn) {
            return pickHeadset(isWiredHeadsetConnected);
        }
        return ROUTING_UNKNOWN;
    }
    private static AudioRoute pickHeadset(boolean isWiredHeadsetConnected) {
        return isWiredHeadsetConnected ? ROUTING_HEADSET_HARDWARE_CONNECTED : ROUTING_HEADSET;
    }
}
