/*
 * Contract for call audio: choosing a speaker, headset or Bluetooth route, reacting to incoming,
 * outgoing and terminated call transitions, and playing ringtone, hold, busy and end tones. The
 * ringtone, hold and end sounds are set by int resource id through separate setters, apart from
 * the calls that start, stop or play them. Route state is read back through boolean queries and
 * through the headset, Bluetooth and route objects the getters expose.
 */
package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.media.headset.BluetoothController;
import com.zalrebex.zangi.core.media.headset.HeadsetEventSource;
import com.zalrebex.zangi.core.media.headset.HeadsetState;
import com.zalrebex.zangi.core.services.impl.AudioRoute;

/**
 * tryBluetoothRoute is the only query here that returns a boxed Boolean; the others are
 * primitive.
 */
public interface CallMediaController extends ZangiService {

    void setSpeakerPhoneOn();

    void onRouteTerminated();

    void onRouteOutgoing();

    void onRouteIncoming();

    void setHeadsetOn();

    boolean isInGsmCall();

    boolean isSpeakerRouteOn();

    void setInGsmCall(boolean inGsmCall);

    void setRingtone(int resourceId);

    boolean isRinging();

    boolean isHeadsetRouteActive();

    void setEndTone(int resourceId);

    void setBluetoothOn();

    void playEndTone();

    void setHoldTone(int resourceId);

    void startRingtone();

    boolean isBluetoothRouteOn();

    void stopRingtone();

    void startHoldTone();

    void stopHoldTone();

    Boolean tryBluetoothRoute();

    boolean isOnCall();

    void playBusyTone();

    HeadsetState getHeadsetManager();

    HeadsetEventSource getAudioRouteNotifier();

    BluetoothController getBluetoothController();

    AudioRoute getAudioRoute();

    void stopBusyTone();
}
