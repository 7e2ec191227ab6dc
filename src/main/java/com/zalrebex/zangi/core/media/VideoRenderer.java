package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.wrapper.VideoRendererWrapper;

/**
 * Shows the remote video of a call on a GL renderer view. It runs from attach until stop.
 */
public class VideoRenderer {

    private final VideoRendererWrapper wrapper;
    private NativeGL20RendererYUV renderer;
    private boolean running;

    public VideoRenderer(VideoRendererWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init() {
        wrapper.init();
    }

    public void attach(Context context, NativeGL20RendererYUV renderer) {
        this.renderer = renderer;
        wrapper.start();
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Clears the frame shown, keeping the renderer attached.
     */
    public void reset() {
        if (renderer != null) {
            renderer.clearFrame();
        }
    }

    public void stop() {
        running = false;
        renderer = null;
        wrapper.stop();
    }
}
