/*
 * Readies videos for sending in four steps: start records the path and marks the request new or
 * ready, prepare numbers it and makes it active, and enqueue hands it to a single worker thread.
 * On that thread, process copies the file into tmpFilePath when needed, then reports through the
 * request's listener. currentState is written both by callers (enqueue, cancelRequest) and by the
 * worker, which reads it before and after copying. That way a cancel at either point ends as a
 * failure.
 */
package com.zalrebex.zangi.core.utils.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prepares videos for sending, one at a time: a video whose file holds tracks besides one video
 * and one audio track is copied into an MP4 with just those two, which is what the receivers
 * play. The request being prepared is the active one; cancelling fails it.
 */
public final class MediaRequestManager {
    private static final String TAG = MediaRequestManager.class.getSimpleName();
    private static final MediaRequestManager instance = new MediaRequestManager();

    /**
     * A single thread, so queued requests are prepared one after another in enqueue order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * incrementAndGet makes the first handle 1.
     */
    private final AtomicInteger handles = new AtomicInteger();
    /**
     * Volatile because caller threads and the worker thread both set and clear it.
     */
    private volatile FileTransferInfo activeRequest;

    private MediaRequestManager() {
    }

    public static MediaRequestManager getInstance() {
        return instance;
    }

    /**
     * Looks at the video at path: a plain one-video, one-audio file is ready to send at once.
     */
    public void start(FileTransferInfo info, String path) {
        info.filePath = path;
        // needsPreparing also answers false for a file without a video track or one that can't be
        // read, so such a path is marked READY here.
        info.currentState = needsPreparing(path) ? FileTransferInfo.STATE_NEW : FileTransferInfo.STATE_READY;
    }

    /**
     * Makes the request the active one and gives it its handle.
     */
    public int prepare(FileTransferInfo info) {
        info.handle = handles.incrementAndGet();
        activeRequest = info;
        return info.handle;
    }

    public void setActiveRequest(FileTransferInfo info) {
        activeRequest = info;
    }

    /**
     * Fails the given request, or the active one when none is given.
     */
    public void cancelRequest(FileTransferInfo info) {
        FileTransferInfo request = info != null ? info : activeRequest;
        // A READY request keeps its state; any other becomes FAILED, which process checks both
        // before and after copying.
        if (request != null && request.currentState != FileTransferInfo.STATE_READY) {
            request.currentState = FileTransferInfo.STATE_FAILED;
        }
        if (request == activeRequest) {
            activeRequest = null;
        }
    }

    public void enqueue(final FileTransferInfo info) {
        // Set before the task is queued, so a cancel that comes before the worker runs it is seen
        // as FAILED there.
        info.currentState = FileTransferInfo.STATE_QUEUED;
        worker.execute(() -> process(info));
    }

    private void process(FileTransferInfo info) {
        FileTransferInfo.Listener listener = info.getListener();
        if (info.currentState == FileTransferInfo.STATE_FAILED) {
            if (listener != null) {
                listener.onResult(true);
            }
            return;
        }
        // Checked again on the worker; a file that needs no copy is reported through onReady, not
        // onResult.
        if (!needsPreparing(info.filePath)) {
            info.currentState = FileTransferInfo.STATE_READY;
            if (listener != null) {
                listener.onReady();
            }
            return;
        }
        boolean ok = remux(info.filePath, info.tmpFilePath);
        // A cancel that lands while copying still fails the request even when the copy succeeded;
        // filePath then keeps the source path.
        boolean failed = !ok || info.currentState == FileTransferInfo.STATE_FAILED;
        if (!failed) {
            info.filePath = info.tmpFilePath;
            info.currentState = FileTransferInfo.STATE_READY;
        } else {
            info.currentState = FileTransferInfo.STATE_FAILED;
        }
        // Cleared only if no other request has been made active meanwhile.
        if (activeRequest == info) {
            activeRequest = null;
        }
        // The listener is called on the worker thread.
        if (listener != null) {
            listener.onResult(failed);
        }
    }

    /**
     * True for a video file with tracks besides its first video and first audio track.
     */
    private static boolean needsPreparing(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int[] tracks = selectTracks(extractor);
            // E.g. video, audio and subtitle tracks give tracks {0, 1}, kept 2 and 3 tracks, so
            // true; an audio-only file has no video track and gives false.
            int kept = (tracks[0] >= 0 ? 1 : 0) + (tracks[1] >= 0 ? 1 : 0);
            return tracks[0] >= 0 && extractor.getTrackCount() > kept;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            extractor.release();
        }
    }

    /** The first video and the first audio track, -1 where there is none. */
    private static int[] selectTracks(MediaExtractor extractor) {
        int video = -1;
        int audio = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            // The else keeps one track from filling both slots; later tracks of the same kind are
            // skipped.
            if (video < 0 && mime.startsWith("video/")) {
                video = i;
            } else if (audio < 0 && mime.startsWith("audio/")) {
                audio = i;
            }
        }
        return new int[]{video, audio};
    }

    private static boolean remux(String source, String target) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source);
            int[] tracks = selectTracks(extractor);
            if (tracks[0] < 0) {
                return false;
            }
            new File(target).getParentFile().mkdirs();
            muxer = new MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps a source track index to its muxer track; only the two selected tracks get
            // entries, and only their samples are read.
            int[] outTracks = new int[extractor.getTrackCount()];
            for (int track : tracks) {
                if (track >= 0) {
                    // Every track is added before muxer.start, as MediaMuxer requires.
                    extractor.selectTrack(track);
                    outTracks[track] = muxer.addTrack(extractor.getTrackFormat(track));
                }
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                bufferInfo.offset = 0;
                // A negative size means no samples remain in the selected tracks.
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) {
                    break;
                }
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                // The extractor's sync flag becomes the muxer's key-frame flag so key frames stay
                // marked in the copy.
                bufferInfo.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(outTracks[extractor.getSampleTrackIndex()], buffer, bufferInfo);
                extractor.advance();
            }
            // Stopping finishes the file; a failure here is caught below and gives false.
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "remux " + source + ": " + e);
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    // A release failure is ignored so it does not replace the result already
                    // returned.
                    muxer.release();
                } catch (RuntimeException ignore) {
                }
            }
        }
    }
}
