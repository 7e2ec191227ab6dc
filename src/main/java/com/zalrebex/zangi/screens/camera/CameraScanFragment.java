/*
 * Shows the live picture of the first back-facing camera in a full-size TextureView, with a hint
 * at the bottom. The camera opens only once the surface exists and the fragment is resumed:
 * onResume starts it if the surface is already there, and onSurfaceTextureAvailable starts it if
 * the fragment is already resumed, so whichever comes second does the start. onPause and the
 * surface's destruction both release it, and the camera field keeps a second start or stop from
 * acting twice.
 */
package com.zalrebex.zangi.screens.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * The web desk's code scanner (CaptureCameraActivity): the back camera's picture, to aim at the
 * code the web desk shows. The camera runs while the screen is in front.
 */
public class CameraScanFragment extends Fragment implements TextureView.SurfaceTextureListener {
    private static final String TAG = CameraScanFragment.class.getCanonicalName();

    private TextureView preview;
    private Camera camera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        preview = new TextureView(inflater.getContext());
        preview.setSurfaceTextureListener(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(inflater.getContext());
        hint.setText(R.string.web_desk_scan_title);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (preview.isAvailable()) {
            startCamera(preview.getSurfaceTexture());
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    private void startCamera(SurfaceTexture surface) {
        // The camera is already held by this fragment, so opening it again would fail.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera, and the preview
            // then stays blank.
            if (camera != null) {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            }
        } catch (Exception e) {
            Logger.error(TAG, "camera: " + e.getMessage());
            // Releases a camera that opened before the failing step, so it is not left held.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so that the next start opens the camera again and a repeated stop does
            // nothing.
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (isResumed()) {
            startCamera(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopCamera();
        // The camera was stopped above, so true lets the TextureView release the surface itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
