package com.zalrebex.zangi.core.utils.media;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * A video being prepared for sending: the file, the temp file the prepared copy goes to, and the
 * state of its request with MediaRequestManager.
 */
public class FileTransferInfo {
    public static final int STATE_NEW = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FAILED = 3;

    public interface Listener {
        /** The file can be sent as it is. */
        void onReady();

        /** Preparing ended; unless it failed, filePath is the prepared copy. */
        void onResult(boolean failed);
    }

    public String tmpFilePath;
    public String filePath;
    public ZangiMessage message;
    public int currentState = STATE_NEW;
    public final int readyState = STATE_READY;
    public int handle;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    Listener getListener() {
        return listener;
    }
}
