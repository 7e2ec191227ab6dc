/*
 * Wraps the sticker list in a holder whose list starts empty, so reading it before any set gives
 * an empty list, not null.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The featured sticker buckets the server offers.
 */
public class StickersServiceResultItem {

    private List<StickerListItem> stickers = new ArrayList<>();

    public List<StickerListItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }
}
