/*
 * GLSurfaceView that acts as its own renderer and passes each GL lifecycle step to
 * GLRendererWrapper. Rendering is on demand: drawFrame only requests a render, and the GL thread
 * then calls onDrawFrame, which asks the wrapper to draw.
 */
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.GLRendererWrapper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeGL20RendererYUV extends GLSurfaceView implements GLSurfaceView.Renderer {
	
	private static final String TAG = NativeGL20RendererYUV.class.getCanonicalName();

	public NativeGL20RendererYUV(Context context) {
		super(context);
		// setEGLContextClientVersion must run before setRenderer, and both constructors keep that
		// order.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void clearFrame() {
		GLRendererWrapper.clearFrame();
	}

	/**
	 * The argument is not used; the call only schedules a redraw on the GL thread.
	 */
	public void drawFrame(Object obj) {
		requestRender();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLRendererWrapper.onDrawFrame();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Resize and destroy lock the same monitor, so the wrapper never runs both at once.
		synchronized (this) {
			GLRendererWrapper.onSurfaceChanged(width, height);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Logger.debug(TAG, "onSurfaceCreated");
		GLRendererWrapper.initOpenGl();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The base class handles the surface loss first, and only then does the wrapper release
		// its resources.
		super.surfaceDestroyed(holder);
		synchronized (this) {
			Logger.debug(TAG, "Destroy Preview");
			GLRendererWrapper.destroy();
		}
	}
	
}
