/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * video renderer's GL calls. Video is a device stream not carried here: there are no frames, so
 * clearing the surface is all there is to draw.
 */
package com.zalrebex.zangi.core.wrapper;

import android.opengl.GLES20;

public class GLRendererWrapper {

    public static void initOpenGl() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    public static void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    public static void onDrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void clearFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void destroy() {
    }
}
