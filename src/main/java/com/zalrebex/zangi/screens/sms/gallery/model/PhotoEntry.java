package com.zalrebex.zangi.screens.sms.gallery.model;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.MediaEntry;

/**
 * A photo of the device's media store: its id there, its file, its EXIF rotation in degrees, and
 * what the image edit screen adds to it (caption, whether the file still exists).
 */
public class PhotoEntry implements MediaEntry {
    public int imageId;
    public int bucketId;
    public String path;
    public int orientation;
    public long dateTaken;
    private String description;
    private boolean fileExist = true;

    public PhotoEntry() {
    }

    public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
    }

    @Override
    public MediaType getType() {
        return MediaType.PHOTO_ENTRY;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFileExist() {
        return fileExist;
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
    }
}
