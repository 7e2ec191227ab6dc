package com.zalrebex.zangi.media.impl;

import android.content.Context;
import android.media.MediaRecorder;

import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.media.MediaPlayerController;

import java.io.File;
import java.io.IOException;

/**
 * The voice recorder. A recording goes into a new file under the audio record folder; a stopped
 * recording keeps its file, a cancelled one deletes it.
 */
public class MediaPlaybackState implements MediaPlayerController {

    private static final String TAG = MediaPlaybackState.class.getCanonicalName();

    public enum MediaPlayState {
        READY, RECORDING, STOP_RECORDING, IN_PLAY, PAUSED
    }

    private final Context context;
    private MediaRecorder recorder;
    private String currentFilePath;
    private volatile MediaPlayState state = MediaPlayState.READY;

    public MediaPlaybackState(Context context) {
        this.context = context;
    }

    @Override
    public MediaPlayState getState() {
        return state;
    }

    @Override
    public synchronized void startRecording() {
        if (state == MediaPlayState.RECORDING) {
            return;
        }
        File dir = new File(CoreServiceImpl.audioRecordDir);
        dir.mkdirs();
        currentFilePath = new File(dir, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(currentFilePath);
            recorder.prepare();
            recorder.start();
            state = MediaPlayState.RECORDING;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "startRecording " + e);
            releaseRecorder();
            state = MediaPlayState.READY;
        }
    }

    @Override
    public synchronized void stopRecording() {
        if (state != MediaPlayState.RECORDING) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.error(TAG, "stopRecording " + e);
        }
        releaseRecorder();
        state = MediaPlayState.STOP_RECORDING;
    }

    @Override
    public synchronized void cancelRecording(String filePath) {
        stopRecording();
        if (filePath != null) {
            new File(filePath).delete();
        }
        currentFilePath = null;
        state = MediaPlayState.READY;
    }

    @Override
    public String getCurrentFilePath() {
        return currentFilePath;
    }

    @Override
    public MediaRecorder getRecorder() {
        return recorder;
    }

    @Override
    public void update() {
        if (state == MediaPlayState.RECORDING && AvSession.hasActiveSession()) {
            stopRecording();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
