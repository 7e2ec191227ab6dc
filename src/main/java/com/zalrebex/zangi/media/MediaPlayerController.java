package com.zalrebex.zangi.media;

import android.media.MediaRecorder;

import com.zalrebex.zangi.media.impl.MediaPlaybackState;

/**
 * The voice recorder: records a voice message into a file, reports its state, and stops when a
 * call needs the microphone.
 */
public interface MediaPlayerController {

    MediaPlaybackState.MediaPlayState getState();

    void startRecording();

    void stopRecording();

    void cancelRecording(String filePath);

    String getCurrentFilePath();

    MediaRecorder getRecorder();

    /**
     * Brings the recorder in line with the calls: a recording stops once a call is active.
     */
    void update();
}
