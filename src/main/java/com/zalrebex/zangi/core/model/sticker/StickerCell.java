/*
 * Places one sticker on a box grid. It records the sticker name and picture, the start position on
 * each axis, and the span across and down. The setters do no checks, so nothing here keeps a cell
 * inside its box's rowCount and columnCount.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.io.Serializable;

/**
 * A sticker's place in a box: its grid position and how many cells it spans.
 */
public class StickerCell implements Serializable {

    private String name;
    private StickerImage image;
    private int startX;
    private int startY;
    /**
     * xCount and yCount default to 0, unlike RecentStickersItem, where they default to 1. A cell
     * built without setting them therefore has a zero span.
     */
    private int xCount;
    private int yCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StickerImage getImage() {
        return image;
    }

    public void setImage(StickerImage image) {
        this.image = image;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    /**
     * The getter is named getXCount with an uppercase X, unlike RecentStickersItem's getxCount.
     */
    public int getXCount() {
        return xCount;
    }

    public void setXCount(int xCount) {
        this.xCount = xCount;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int yCount) {
        this.yCount = yCount;
    }
}
