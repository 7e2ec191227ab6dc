package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.media.headset.BluetoothController;
import com.zalrebex.zangi.core.media.headset.HeadsetEventSource;
import com.zalrebex.zangi.core.media.headset.HeadsetState;
import com.zalrebex.zangi.core.services.impl.AudioRoute;

/**
 * isHeadsetConnected is the only query here that returns a boxed Boolean; the others are
 * primitive.
 */
public interface CallMediaController extends ServiceCallback {

    void setSpeakerphone(boolean on);

    void stopCall();

    void startCall();

    void enableMicro();

    void disableMicro();

    boolean isMuted();

    boolean isSpeakerOn();

    void resetAudio();

    /**
     * Takes a plain int, and the interface fixes no range for it.
     */
    void setVolume(int videoIndex);

    boolean isNoiseSuppressed();

    boolean isAgcEnabled();

    void setMicGain(int micLevel);

    void startBluetooth();

    void stopBluetooth();

    void setRingerMode(int mode);

    void startRingtone();

    boolean isBluetoothOn();

    void endCall();

    void startRingback();

    void resetCall();

    /**
     * Boxed return, so unboxing a null result into a boolean throws NullPointerException.
     */
    Boolean isHeadsetConnected();

    boolean isReleased();

    void startActiveCall();

    HeadsetState getHeadsetState();

    HeadsetEventSource getHeadsetEventSource();

    BluetoothController getBluetoothController();

    AudioRoute getAudioRoute();

    void releaseAudio();
}
