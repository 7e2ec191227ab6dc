package com.zalrebex.zangi.core.enums;

import com.zalrebex.zangi.core.utils.MediaEntry;

/**
 * What an item in a gallery or a search list is, so the list picks its row: the value is the row's
 * view type. A section title of the chat search is the type itself.
 */
public enum MediaType implements MediaEntry {
    PHOTO_ENTRY(8), VIDEO_ENTRY(9), ADD_NEW_ITEM(10), CHAT_CONTACTS(1), ZANGI_CONTACT(4), ZANGI_NUMBER(3), ZANGI_MESSAGE(6),
    TITLE_CHAT_CONTACTS(0), TITLE_OTHER_CONTACTS(2), TITLE_MESSAGES(5), CHAT_HEADER(7);

    private final int value;

    MediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public MediaType getType() {
        return this;
    }
}
