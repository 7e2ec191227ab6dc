/*
 * Holds one recently used sticker as a Jackson-mapped entry. It records which file and package the
 * sticker comes from, how many grid cells it spans across and down, a use count, and when it was
 * last used. Because unknown JSON keys are skipped, entries whose JSON carries extra fields still
 * load.
 */
package com.zalrebex.zangi.core.model.sticker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A recently sent sticker: its file, bucket, size on the grid, how often and when it was last used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentStickersItem implements Serializable {

    private String fileName;
    private String name;
    private int stickerPackageId;
    /**
     * The span defaults to one cell each way, so an entry read from JSON without these keys takes
     * a 1 by 1 spot.
     */
    private int xCount = 1;
    private int yCount = 1;
    /**
     * count and lastUsedTime start at 0 and change only through their setters.
     */
    private int count;
    private long lastUsedTime;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public int getxCount() {
        return xCount;
    }

    public void setxCount(int xCount) {
        this.xCount = xCount;
    }

    public int getyCount() {
        return yCount;
    }

    public void setyCount(int yCount) {
        this.yCount = yCount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }
}
