package com.zalrebex.zangi.screens.sms.gallery.interfaces;

/**
 * Told when a photo or video entry is added to (newState true) or removed from the selection.
 */
public interface SelectionChangeListener {
    void onSelectionChange(Object item, boolean newState);
}
