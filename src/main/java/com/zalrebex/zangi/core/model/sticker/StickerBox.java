/*
 * Describes one page of a sticker bucket as a grid with a row count, a column count and the cells
 * placed on it. The cell list starts empty rather than null, so a new box can be iterated or
 * appended to before setCells runs. setCells replaces the list reference with whatever the caller
 * passes.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of a sticker bucket: its stickers laid out on a grid.
 */
public class StickerBox implements Serializable {

    private long id;
    /**
     * An int, the same type as StickerBucket's id, which ties the page to its bucket.
     */
    private int bucketId;
    private int rowCount;
    private int columnCount;
    private List<StickerCell> cells = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<StickerCell> getCells() {
        // Returns the stored list itself, so additions made through it change this box.
        return cells;
    }

    public void setCells(List<StickerCell> cells) {
        this.cells = cells;
    }
}
