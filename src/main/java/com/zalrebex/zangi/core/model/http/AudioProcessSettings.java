package com.zalrebex.zangi.core.model.http;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The audio processing a device needs: echo cancellation, noise suppression, gain control and
 * voice detection modes, and whether the headset route is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {

    public int aecMode;
    public int nsMode;
    public int agcMode;
    public int vadMode;
    public boolean headsetOff;
    public int[] tuning;

    public AudioProcessSettings() {
    }

    public AudioProcessSettings(int aecMode, int nsMode, int agcMode, int vadMode) {
        this.aecMode = aecMode;
        this.nsMode = nsMode;
        this.agcMode = agcMode;
        this.vadMode = vadMode;
    }

    public AudioProcessSettings(boolean headsetOff, int aecMode, int nsMode) {
        this.headsetOff = headsetOff;
        this.aecMode = aecMode;
        this.nsMode = nsMode;
    }

    /**
     * A device entry with further tuning values after the four modes; they are kept as given.
     */
    public AudioProcessSettings(int aecMode, int nsMode, int agcMode, int vadMode, int... tuning) {
        this(aecMode, nsMode, agcMode, vadMode);
        this.tuning = tuning;
    }

    /**
     * Reads settings stored as JSON; unreadable text gives the defaults.
     */
    public static AudioProcessSettings deserialize(String json) {
        try {
            return new ObjectMapper().readValue(json, AudioProcessSettings.class);
        } catch (IOException e) {
            Logger.error(AudioProcessSettings.class.getSimpleName(), e.getMessage());
            return new AudioProcessSettings();
        }
    }
}
