package com.zalrebex.zangi.screens.sms.gallery;

/**
 * Keys of the data map that GalleryScreenManager.show hands to the next gallery screen.
 */
public enum GalleryDataKey {
    PHOTOS, VIDEOS, VIDEO_ITEM, IMAGE_PATH
}
