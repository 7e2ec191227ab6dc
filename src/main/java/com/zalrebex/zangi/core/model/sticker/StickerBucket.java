/*
 * Keeps the state of one sticker package. It stores names, flags for downloaded, featured,
 * favorite, visible, seen, needs-update, free, purchased and deleted, a sort position, and the
 * picture list and page list that hold its content. Most accessors are plain, but several flags
 * are read under other names: isHidden negates visible, isViewed returns seen and isOutdated
 * returns needsUpdate. isAvailable and isDefault derive their answers from other fields. Images
 * and boxes start as empty lists, so a new bucket can be filled without null checks.
 */
package com.zalrebex.zangi.core.model.sticker;

import com.zalrebex.zangi.core.utils.AppConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker package (one row of bucket): its name and folder, whether it is downloaded, featured,
 * shown, favorite or seen, its order, and its pictures and pages.
 */
public class StickerBucket implements Serializable {

    private int id;
    private String name;
    private String folderName;
    private boolean downloaded;
    private boolean featured;
    private boolean favorite;
    /**
     * Three flags start true, so a new bucket counts as visible, seen and free until told
     * otherwise; every other boolean flag starts false.
     */
    private boolean visible = true;
    private boolean seen = true;
    private boolean needsUpdate;
    private boolean free = true;
    private boolean purchased;
    private boolean deleted;
    private long sortOrder;
    private boolean error;
    private List<StickerImage> images = new ArrayList<>();
    private List<StickerBox> boxes = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * There is no separate hidden field, so setVisible(false) makes this return true.
     */
    public boolean isHidden() {
        return !visible;
    }

    /**
     * Reads the seen field; setSeen is the matching setter, since there is no setViewed.
     */
    public boolean isViewed() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * Reads the needsUpdate field, which is set through setNeedsUpdate.
     */
    public boolean isOutdated() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Shown (not hidden by the user) and not deleted, so its tab can be offered.
     */
    public boolean isAvailable() {
        // Both conditions have to hold. visible true with deleted true gives false, and a bucket
        // with visible false gives false whatever deleted holds.
        return visible && !deleted;
    }

    /**
     * The bundled package.
     */
    public boolean isDefault() {
        // Depends only on the numeric id matching AppConstants.defaultStickerBucketId, not on
        // downloaded, free or any other flag.
        return id == AppConstants.defaultStickerBucketId;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Both list getters return the stored list itself, so changes made through them change this
     * bucket.
     */
    public List<StickerImage> getImages() {
        return images;
    }

    public void setImages(List<StickerImage> images) {
        this.images = images;
    }

    public List<StickerBox> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<StickerBox> boxes) {
        this.boxes = boxes;
    }
}
