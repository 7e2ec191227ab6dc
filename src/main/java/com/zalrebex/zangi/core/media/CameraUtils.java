package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.view.WindowManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.wrapper.CameraUtilsWrapper;

/**
 * The camera of a video call, driven through the native video producer, with its preview view.
 */
public class CameraUtils {

    private final CameraUtilsWrapper wrapper;
    private MyProxyVideoProducerPreview preview;
    private boolean paused;

    public CameraUtils(CameraUtilsWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * The display's rotation in quarter turns (Surface.ROTATION_0 .. ROTATION_270).
     */
    public static int getVisibleRotation() {
        WindowManager manager = (WindowManager) MainApplication.Companion.getContext().getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getRotation();
    }

    public void setPreview(MyProxyVideoProducerPreview preview) {
        this.preview = preview;
    }

    public void startPreview() {
        if (preview != null) {
            wrapper.startPreview(preview);
        }
    }

    public void start() {
        wrapper.start();
    }

    public void stop() {
        wrapper.stop();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        wrapper.setPaused(paused);
    }

    public void setAutoFocus(boolean autoFocus) {
        wrapper.setAutoFocus(autoFocus);
    }

    public int getWidth() {
        return wrapper.getWidth();
    }

    public int getHeight() {
        return wrapper.getHeight();
    }

    /**
     * current: the camera in use rather than the other one.
     */
    public int getOrientation(boolean current) {
        return wrapper.getOrientation(current);
    }
}
