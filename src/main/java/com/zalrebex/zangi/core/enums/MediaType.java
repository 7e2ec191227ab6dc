package com.zalrebex.zangi.core.enums;

/**
 * What an item in a gallery or a search list is, so the list picks its row.
 */
public enum MediaType {
    PHOTO_ENTRY, VIDEO_ENTRY, ADD_NEW_ITEM, CHAT_CONTACTS, ZANGI_CONTACT, ZANGI_NUMBER, ZANGI_MESSAGE,
    TITLE_CHAT_CONTACTS, TITLE_OTHER_CONTACTS, TITLE_MESSAGES
}
