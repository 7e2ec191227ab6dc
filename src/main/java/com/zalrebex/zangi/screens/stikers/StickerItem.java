/*
 * Plain holder for one sticker cell, with a title and four ints filled in by setters and read by
 * getters. The fields are package-private, so other classes in this package can also reach them
 * directly.
 */
package com.zalrebex.zangi.screens.stikers;

public class StickerItem {
    /**
     * StickerDetailFragment puts the cell's yCount here.
     */
    int stickerId;
    String title;
    int pageCount;
    /**
     * StickerDetailFragment puts the cell's startX here.
     */
    int price;
    int version;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public String getTitle() {
        return title;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPrice() {
        return price;
    }

    public int getStickerId() {
        return stickerId;
    }
}
