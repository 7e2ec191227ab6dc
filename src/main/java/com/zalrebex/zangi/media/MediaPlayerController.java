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

    /**
     * Called when a recording stops by itself (a call took the microphone).
     */
    void setOnStopListener(Runnable listener);

    /**
     * Length of the audio file in ms; a recording still running into it is stopped first.
     */
    int getDuration(String filePath);

    /**
     * The loudness of the last recording in points steps, each 0..127.
     */
    byte[] getWaveform(int points);

    // The player of voice and audio messages, one message at a time.

    /**
     * Plays the message's file, or pauses it when it is the one playing (a paused one goes on).
     * The view (a wave or a seek bar) follows the progress.
     */
    void play(String filePath, String msgId, android.view.View progressView) throws java.io.IOException;

    /**
     * Plays from percent of the file.
     */
    void play(String filePath, String msgId, android.view.View progressView, int percent);

    void seekTo(String filePath, String msgId, android.view.View progressView, int percent);

    void stop();

    boolean isPlaying();

    boolean isPaused();

    MediaPlaybackState.MediaPlayState getPlayState();

    String getCurrentMessageId();

    void setCurrentMessage(String msgId);

    /**
     * The percent played of the message, or -1 when it is not the current one.
     */
    int getPlaybackPosition(String msgId);

    /**
     * Time played of the current message, as m:ss.
     */
    String getTimeText();

    /**
     * The view follows the playback: with progress a wave or seek bar, otherwise a label of the
     * time played.
     */
    void attachView(android.view.View view, boolean progress);

    void attachView(android.view.View view);
}
