/*
 * Receives transfer callbacks for one message and passes them to the UI thread, where the holder's
 * views are updated through FullscreenMediaAdapter's static helpers. Progress goes to
 * updateProgress, completion to FinishProgressTask and failure to FailedMediaTask, while start
 * only logs and cancellation does nothing.
 */
package com.zalrebex.zangi.mediabrowser.viewer;

import android.app.Activity;

import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;

final class MediaTransferListener implements DownloadProgressListener {

        final ZangiMessage message;
        final FullscreenMediaAdapter adapter;
        final FullscreenMediaAdapter.MediaHolder holder;
        final Activity activity;

        MediaTransferListener(Activity activity, ZangiMessage message, FullscreenMediaAdapter.MediaHolder holder,
                                     FullscreenMediaAdapter adapter) {

            this.activity = activity;
            this.message = message;
            this.adapter = adapter;
            this.holder = holder;

        }

        @Override
        public void onProgress(final int transferId, final long progress) {
            // Progress is posted to the UI thread because the views must be changed there; the id
            // check skips the update when the holder is not tied to this message.
            activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            Logger.log("NEW_ANIM","setMediaProgress TR");
                            FullscreenMediaAdapter.updateProgress(holder, progress);
                        }
                    }
                });
        }

        @Override
        public void onStart(int timeElapsed) {
            Logger.log("NEW_ANIM","prepareMediaAnimation TR");
        }

        @Override
        public void onComplete(int timeElapsed, String fileName) {
            // Completion and failure are also posted to the UI thread, through runnables that
            // repeat the same id check.
            activity.runOnUiThread(new FinishProgressTask(MediaTransferListener.this));
        }

        @Override
        public void onFailed(int timeElapsed) {
            activity.runOnUiThread(new FailedMediaTask(MediaTransferListener.this));
        }

        @Override
        public void onCanceled() {}
    }
