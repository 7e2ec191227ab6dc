/*
 * Holds one gallery video and carries it between components as a Parcelable. The public fields
 * come either from a media-store row through the five-argument constructor or from a bare path
 * through the one-argument one. The caption and the file-exists flag are set afterwards.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.MediaEntry;

/**
 * A video of the device's media store: its id there, its file and its length in milliseconds, and
 * the caption the image edit screen adds.
 */
public class VideoEntry implements MediaEntry, Parcelable {
    public int videoId;
    public int bucketId;
    public String path;
    public long duration;
    public long dateTaken;
    private String description;
    /**
     * Starts true. It is not written to the parcel, so an entry read back from a parcel always has
     * it true again.
     */
    private boolean fileExist = true;

    /**
     * Only the path is set; the ids, bucket, date and duration stay 0.
     */
    public VideoEntry(String path) {
        this.path = path;
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path, long duration) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.duration = duration;
    }

    @Override
    public MediaType getType() {
        return MediaType.VIDEO_ENTRY;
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

    @Override
    public int describeContents() {
        // 0, since the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format. The Parcel constructor reads the same six values in the
        // same order. A field added or moved here must change there too, or later values land in
        // the wrong fields.
        dest.writeInt(videoId);
        dest.writeInt(bucketId);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeLong(dateTaken);
        dest.writeString(description);
    }

    /**
     * Reads back what writeToParcel wrote, in its order. A null description comes back null, since
     * writeString and readString both keep null.
     */
    protected VideoEntry(Parcel in) {
        videoId = in.readInt();
        bucketId = in.readInt();
        path = in.readString();
        duration = in.readLong();
        dateTaken = in.readLong();
        description = in.readString();
    }

    /**
     * Used by the platform to rebuild entries from a parcel, such as an Intent or Bundle extra.
     */
    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel source) {
            return new VideoEntry(source);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };
}
