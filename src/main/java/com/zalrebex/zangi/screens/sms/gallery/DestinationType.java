package com.zalrebex.zangi.screens.sms.gallery;

/**
 * What the gallery was opened for: the first screen it shows and what Done or a tap hands back.
 */
public enum DestinationType {
    SELECT_IMAGE_AND_VIDEO, SELECT_IMAGE, SELECT_VIDEO, SELECT_DOCUMENT, SELECT_MEDIA_FILE, SELECT_IMAGE_FOR_PROFILE,
    ADD_DESCRIPTION_TO_IMAGE, ADD_DESCRIPTION_TO_VIDEO
}
