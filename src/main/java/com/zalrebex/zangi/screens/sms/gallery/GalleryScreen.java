package com.zalrebex.zangi.screens.sms.gallery;

/**
 * The screens of the gallery; the name is also the fragment tag and back-stack name.
 */
public enum GalleryScreen {
    IMAGE_FOLDERS, VIDEO_FOLDERS, IMAGE_THUMBNAILS, VIDEO_THUMBNAILS, VIDEO_PREVIEW, IMAGE_AND_VIDEO_TABS,
    FILES_DOCUMENTS, FILES_MEDIA, SET_RESULT_FOR_PROFILE, SEND_FILE
}
