/*
 * Runnable run on the UI thread when a transfer completes: if the message still matches its
 * holder, it plays the progress bar's completion animation, then calls notifyDataSetChanged, which
 * rebuilds every page.
 */
package com.zalrebex.zangi.mediabrowser.viewer;

import com.zalrebex.zangi.core.utils.Logger;

class FinishProgressTask implements Runnable {
    final MediaTransferListener listener;

    FinishProgressTask(MediaTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.message.getMsgId().equalsIgnoreCase(listener.holder.getMessageId())) {
            Logger.log("NEW_ANIM","finishMediaProgress TR");
            FullscreenMediaAdapter.finishProgressAnimation(listener.holder, listener.adapter);
            listener.adapter.notifyDataSetChanged();
        }
    }
}
