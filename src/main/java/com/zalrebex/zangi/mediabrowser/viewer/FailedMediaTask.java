/*
 * Runnable run on the UI thread when a transfer fails: if the listener's message still matches its
 * holder, it switches that page to the retry prompt through
 * FullscreenMediaAdapter.showFailedMedia.
 */
package com.zalrebex.zangi.mediabrowser.viewer;

import com.zalrebex.zangi.core.utils.Logger;

class FailedMediaTask implements Runnable {
    final MediaTransferListener listener;

    FailedMediaTask(MediaTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.message.getMsgId().equalsIgnoreCase(listener.holder.getMessageId())) {
            Logger.log("NEW_ANIM","failedMedia TR");
            FullscreenMediaAdapter.showFailedMedia(listener.message, listener.holder);
        }
    }
}
