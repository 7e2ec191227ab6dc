package com.zalrebex.zangi.screens.sms.gallery.model;

/**
 * An image file to decode as a thumbnail of at most width by height. Its text is the image
 * loader's cache key, so one file at one size is decoded once.
 */
public class ThumbnailRequest {
    private final String path;
    private final int width;
    private final int height;

    public ThumbnailRequest(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return path + "_" + width + "x" + height;
    }
}
