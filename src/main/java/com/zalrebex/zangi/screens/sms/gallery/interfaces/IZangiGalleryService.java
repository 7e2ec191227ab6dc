package com.zalrebex.zangi.screens.sms.gallery.interfaces;

import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;

import java.util.ArrayList;

/**
 * The device's photo and video albums. The calls block on the media store, so callers run them
 * off the main thread.
 */
public interface IZangiGalleryService {

    ArrayList<AlbumEntry> getAllImagesAlbums();

    ArrayList<VideoFilesFoldersFragment.AlbumEntry> getAllVideosAlbums();
}
