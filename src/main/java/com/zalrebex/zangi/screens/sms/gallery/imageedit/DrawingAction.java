package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Path;

/**
 * One stroke drawn on a photo: its colour and width and the width of the page it was drawn on, so
 * it can be replayed at another size.
 */
public class DrawingAction {
    public final int color;
    public final float strokeWidth;
    public final int originalWidth;
    private final Path path = new Path();

    public DrawingAction(int color, float strokeWidth, int originalWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.originalWidth = originalWidth;
    }

    public Path getPath() {
        return path;
    }
}
