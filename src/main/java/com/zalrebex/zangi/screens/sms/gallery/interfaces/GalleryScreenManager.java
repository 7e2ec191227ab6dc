/*
 * Contract between the gallery screens and their host. It covers moving between screens, the
 * action bar, the photo and video selection the screens share, and where the chosen media go
 * (destination number, type and group flag). Selection changes reach screens through
 * SelectionChangeListener callbacks.
 */
package com.zalrebex.zangi.screens.sms.gallery.interfaces;

import com.zalrebex.zangi.screens.sms.gallery.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.GalleryDataKey;
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.HashMap;
import java.util.List;

/**
 * Drives the gallery screens: shows the next one, keeps the photo and video selection they share
 * and tells the registered listeners when it changes.
 */
public interface GalleryScreenManager {

    /**
     * The data map carries the next screen's arguments keyed by GalleryDataKey. Its values are
     * plain Objects, so the receiving screen casts each one to the type it expects.
     */
    void show(GalleryScreen screen, HashMap<GalleryDataKey, Object> data);

    void back();

    void goBackFirstScreen();

    void setActionBarTitle(int titleResId);

    void setActionBarTitle(CharSequence title);

    void setBottomSelectionViewVisibility(boolean show);

    /**
     * Photos and videos are selected through separate calls, each kind with its own add, remove,
     * list, count and clear.
     */
    boolean addSelectedImage(PhotoEntry entry);

    void removeSelectedImage(PhotoEntry entry);

    boolean addSelectedVideo(VideoEntry entry);

    void removeSelectedVideo(VideoEntry entry);

    List<PhotoEntry> getSelectedImages();

    List<VideoEntry> getSelectedVideos();

    int getSelectedImagesCount();

    int getSelectedVideosCount();

    int getAllSelectedItemsCount();

    int getMaxSelectionCount();

    void clearAllSelectedItems();

    void clearSelectedImages();

    void clearSelectedVideos();

    /**
     * Pair each registration with an unregisterUpdateEvent call on the same listener instance.
     */
    void registerUpdateEvent(SelectionChangeListener listener);

    void unregisterUpdateEvent(SelectionChangeListener listener);

    /**
     * The destination number, type and group flag are separate setters, so a caller changing the
     * target sets each one it needs.
     */
    String getDestinationNumber();

    void setDestinationNumber(String destinationNumber);

    DestinationType getDestinationType();

    void setDestinationType(DestinationType type);

    boolean isForGroup();

    void setForGroup(boolean isGroup);
}
