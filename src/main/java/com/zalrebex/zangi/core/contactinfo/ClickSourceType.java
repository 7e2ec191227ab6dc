package com.zalrebex.zangi.core.contactinfo;

/**
 * Where contact info was opened from: a contact card bubble in a chat.
 */
public enum ClickSourceType {
    BUBLE_CLICK
}
