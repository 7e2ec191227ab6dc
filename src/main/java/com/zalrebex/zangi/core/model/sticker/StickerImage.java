package com.zalrebex.zangi.core.model.sticker;

import java.io.Serializable;

/**
 * One sticker picture of a bucket: its file and the box it belongs to.
 */
public class StickerImage implements Serializable {

    private long id;
    private String path;
    private int groupId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
