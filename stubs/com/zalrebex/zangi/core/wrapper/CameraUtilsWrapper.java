/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * camera of a video call. The camera is a device not carried here: the stand-in keeps the
 * producer's state and has no frames, so its size is 0 x 0.
 */
package com.zalrebex.zangi.core.wrapper;

public class CameraUtilsWrapper {
    private Object preview;
    private boolean started, paused, autoFocus;

    public void startPreview(Object preview) {
        this.preview = preview;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getOrientation(boolean current) {
        return 0;
    }
}
