/*
 * Records voice messages with MediaRecorder and plays voice and audio messages with MediaPlayer,
 * both paced by a main-thread handler. While recording, a sampler saves the peak amplitude every
 * 100 ms, and getWaveform scales those samples into a waveform. Playback keeps one player for one
 * message ID; a 100 ms updater pushes the percent played to a weakly held wave view or seek bar,
 * and the time played to a label. The single state field covers recording and playback. Starting a
 * recording stops any playback first, and update stops a recording once a call session is active.
 */
package com.zalrebex.zangi.media.impl;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.media.MediaPlayerController;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The voice recorder. A recording goes into a new file under the audio record folder; a stopped
 * recording keeps its file, a cancelled one deletes it. It also plays voice and audio messages,
 * one at a time, and keeps the views of the message playing up to date.
 */
public class MediaPlaybackState implements MediaPlayerController {

    private static final String TAG = MediaPlaybackState.class.getCanonicalName();

    public enum MediaPlayState {
        READY, RECORDING, STOP_RECORDING, IN_PLAY, PAUSED
    }

    private final Context context;
    private MediaRecorder recorder;
    private String currentFilePath;
    /**
     * Volatile because the sampler reads it on the main thread while other threads start and stop
     * recording.
     */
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
        // A second start during a recording is ignored, and the current file is kept.
        if (state == MediaPlayState.RECORDING) {
            return;
        }
        stop();
        // Clearing the samples makes the next waveform describe only this recording.
        amplitudes.clear();
        File dir = new File(CoreServiceImpl.audioRecordDir);
        dir.mkdirs();
        currentFilePath = new File(dir, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        // MediaRecorder needs its calls in this order: source, output format, encoder, output
        // file, prepare, start. Changing the order makes it throw IllegalStateException.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(currentFilePath);
            recorder.prepare();
            recorder.start();
            state = MediaPlayState.RECORDING;
            // The sampler is posted only after state is RECORDING, because it stops itself at once
            // in any other state.
            handler.post(amplitudeSampler);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "startRecording " + e);
            // On failure the recorder is released, and state goes back to READY so a later start
            // can try again.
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
            // MediaRecorder.stop throws a RuntimeException when no valid audio has been recorded,
            // for example after a very short press. That is only logged, and the recorder is still
            // released.
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.error(TAG, "stopRecording " + e);
        }
        releaseRecorder();
        // currentFilePath is kept, so the caller can still read the duration or send the stopped
        // file.
        state = MediaPlayState.STOP_RECORDING;
    }

    @Override
    public synchronized void cancelRecording(String filePath) {
        stopRecording();
        if (filePath != null) {
            // The path given is deleted, not currentFilePath; a null path deletes nothing, but the
            // recording is still dropped.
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
        // The listener runs only for a recording stopped here by a call, not for one stopped
        // through stopRecording.
        if (state == MediaPlayState.RECORDING && AvSession.hasActiveSession()) {
            stopRecording();
            Runnable listener = onStopListener;
            if (listener != null) {
                listener.run();
            }
        }
    }

    /**
     * Sampling, progress updates and view changes all run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> amplitudes = new ArrayList<>();
    private Runnable onStopListener;
    private MediaPlayer player;
    private String currentMessageId;
    private String playingPath;
    private boolean paused;
    /**
     * Weak references let an attached view be collected once its screen is gone; get() then
     * returns null and nothing is drawn.
     */
    private WeakReference<View> progressView = new WeakReference<>(null);
    private WeakReference<View> timeView = new WeakReference<>(null);

    private final Runnable amplitudeSampler = new Runnable() {
        @Override
        public void run() {
            // The recorder is read into a local once, so the null check and the sample use the
            // same object.
            MediaRecorder r = recorder;
            if (state != MediaPlayState.RECORDING || r == null) {
                return;
            }
            try {
                // getMaxAmplitude returns the peak since the previous call. At one call every 100
                // ms, a 3 s recording gives about 30 samples.
                amplitudes.add(r.getMaxAmplitude());
            } catch (RuntimeException ignore) {
                // The recorder was stopped meanwhile.
            }
            // The sampler reposts itself even after a failed sample, and stops only through the
            // state check above.
            handler.postDelayed(this, 100);
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // The updater stops reposting once playback is paused or stopped; resuming posts it
            // again.
            if (isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    public void setOnStopListener(Runnable listener) {
        onStopListener = listener;
    }

    @Override
    public int getDuration(String filePath) {
        if (filePath == null) {
            return 0;
        }
        // The recording is stopped only when it is the file being asked about, so the duration
        // covers the finished file.
        if (state == MediaPlayState.RECORDING && filePath.equals(currentFilePath)) {
            stopRecording();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration comes back as text in ms; a file with no duration, or one that cannot
            // be opened, gives 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignore) {
                // Nothing was opened.
            }
        }
    }

    @Override
    public byte[] getWaveform(int points) {
        byte[] result = new byte[points];
        List<Integer> samples = new ArrayList<>(amplitudes);
        if (samples.isEmpty()) {
            return result;
        }
        // max starts at 1, so a silent recording with all-zero samples does not divide by zero.
        int max = 1;
        for (int a : samples) {
            max = Math.max(max, a);
        }
        for (int i = 0; i < points; i++) {
            // The index i * size / points spreads the points evenly over the samples. For 30
            // samples and 10 points, the samples used are 0, 3, …, 27. A sample of 16383 with a
            // max of 32767 becomes 16383 * 127 / 32767 = 63.
            result[i] = (byte) (samples.get(i * samples.size() / points) * 127 / max);
        }
        return result;
    }

    @Override
    public void play(String filePath, String msgId, View view) throws IOException {
        // The same message with a live player toggles between pause and resume. The state field is
        // left as it is; getPlayState and isPaused read the paused flag instead.
        if (msgId != null && msgId.equals(currentMessageId) && player != null) {
            if (player.isPlaying()) {
                player.pause();
                paused = true;
            } else {
                player.start();
                paused = false;
                handler.post(progressUpdater);
            }
            attachView(view, true);
            return;
        }
        // A different message, or none playing, starts from the beginning.
        start(filePath, msgId, view, 0);
    }

    @Override
    public void play(String filePath, String msgId, View view, int percent) {
        try {
            start(filePath, msgId, view, percent);
        } catch (IOException e) {
            // For this overload a missing or unplayable file is only logged.
            Logger.error(TAG, "play " + e);
        }
    }

    private void start(String filePath, String msgId, View view, int percent) throws IOException {
        // Any current message is stopped first, so by the time a failure below is thrown, earlier
        // playback has already ended.
        stop();
        if (filePath == null || !new File(filePath).exists()) {
            throw new IOException("no file " + filePath);
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filePath);
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            // A player that fails to prepare is released before the error is passed on.
            mp.release();
            throw e;
        }
        // Only percents from 1 to 99 seek; anything else starts from 0. For example, a 60000 ms
        // file at 25 percent seeks to 15000 ms.
        if (percent > 0 && percent < 100) {
            mp.seekTo(mp.getDuration() * percent / 100);
        }
        mp.setOnCompletionListener(p -> onPlaybackCompleted());
        mp.start();
        // The fields are set only once start has succeeded, so a failure leaves player null from
        // the stop above.
        player = mp;
        playingPath = filePath;
        currentMessageId = msgId;
        paused = false;
        state = MediaPlayState.IN_PLAY;
        attachView(view, true);
        handler.post(progressUpdater);
    }

    private void onPlaybackCompleted() {
        // The ID and view are read before stop() clears them, so the finished message's view is
        // reset to 0 and its ID is posted.
        String msgId = currentMessageId;
        View view = progressView.get();
        stop();
        setProgress(view, 0);
        NotificationCenter.post(NotificationCenter.EventType.UPDATE_VOICE_ITEM_ICON, msgId);
    }

    @Override
    public void seekTo(String filePath, String msgId, View view, int percent) {
        if (msgId != null && msgId.equals(currentMessageId) && player != null) {
            // The same message seeks in place. For example, a 40000 ms file at 50 percent goes to
            // 20000 ms. Here percent is not range-checked.
            player.seekTo(player.getDuration() * percent / 100);
            attachView(view, true);
            showProgress();
        } else {
            // Any other message starts playing at that percent, subject to start's 1 to 99 rule.
            play(filePath, msgId, view, percent);
        }
    }

    @Override
    public synchronized void stop() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            try {
                // A player that never started throws IllegalStateException on stop. That is
                // ignored, and release still runs.
                player.stop();
            } catch (IllegalStateException ignore) {
                // Not started.
            }
            player.release();
            player = null;
        }
        paused = false;
        playingPath = null;
        currentMessageId = null;
        // Only playback states reset to READY; a RECORDING or STOP_RECORDING state is left for the
        // recorder.
        if (state == MediaPlayState.IN_PLAY || state == MediaPlayState.PAUSED) {
            state = MediaPlayState.READY;
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && !paused;
    }

    @Override
    public boolean isPaused() {
        return player != null && paused;
    }

    @Override
    public MediaPlayState getPlayState() {
        if (player == null) {
            return MediaPlayState.READY;
        }
        return paused ? MediaPlayState.PAUSED : MediaPlayState.IN_PLAY;
    }

    @Override
    public String getCurrentMessageId() {
        return currentMessageId;
    }

    @Override
    public void setCurrentMessage(String msgId) {
        // With no player, the ID is not set, so getPlaybackPosition cannot report progress for a
        // message that is not playing.
        if (player != null) {
            currentMessageId = msgId;
        }
    }

    @Override
    public int getPlaybackPosition(String msgId) {
        if (player == null || msgId == null || !msgId.equals(currentMessageId)) {
            return -1;
        }
        int duration = player.getDuration();
        // A percent of the duration, for example 12500 of 50000 ms gives 25. An unknown duration
        // (0 or less) gives 0.
        return duration <= 0 ? 0 : player.getCurrentPosition() * 100 / duration;
    }

    @Override
    public String getTimeText() {
        // With no player the text is 0:00. A position of 75400 ms gives 75 s, shown as 1:15.
        int seconds = player == null ? 0 : player.getCurrentPosition() / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void attachView(View view, boolean progress) {
        // A null view is ignored, and the view attached earlier stays.
        if (view == null) {
            return;
        }
        if (progress) {
            progressView = new WeakReference<>(view);
        } else {
            timeView = new WeakReference<>(view);
        }
    }

    @Override
    public void attachView(View view) {
        attachView(view, true);
    }

    private void showProgress() {
        if (player == null) {
            return;
        }
        setProgress(progressView.get(), getPlaybackPosition(currentMessageId));
        View label = timeView.get();
        if (label instanceof TextView) {
            ((TextView) label).setText(getTimeText());
        }
    }

    private static void setProgress(View view, int percent) {
        // Views other than a wave view or a seek bar get no progress.
        if (view instanceof AudioWaveView) {
            ((AudioWaveView) view).setProgress((float) percent);
        } else if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(percent);
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            // Nulling the recorder makes getRecorder return null after a stop or a failed start.
            recorder = null;
        }
    }
}
