package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view of a video call that holds the local camera preview. prevAvail, when set, runs once
 * the preview's surface is there, so the screen can lay the preview out.
 */
public class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {

    public Runnable prevAvail;

    public MyProxyVideoProducerPreview(Context context) {
        this(context, null);
    }

    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Runnable r = prevAvail;
        if (r != null) {
            r.run();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        requestLayout();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
