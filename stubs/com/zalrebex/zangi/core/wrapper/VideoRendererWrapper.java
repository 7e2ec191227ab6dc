/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * remote video of a call. Video is a device stream not carried here: the stand-in only keeps the
 * renderer's state.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoRendererWrapper {
    private boolean started;

    public void init() {
        started = false;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
