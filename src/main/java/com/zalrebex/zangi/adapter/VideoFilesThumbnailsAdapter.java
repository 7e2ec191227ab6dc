/*
 * Shows one album's videos as a grid of GalleryImageAndVideoThumnalsAdapterUi cells. Each
 * thumbnail is loaded through the nested ThumbnailLoader, and a cell is marked when its video is
 * among the GalleryScreenManager's selected videos. The selection is held by the screen manager,
 * and the adapter only reads it while drawing. updateItem uses the GridView passed to the
 * constructor to redraw only the visible cells of one video, in place.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;

import java.util.ArrayList;

/**
 * The videos of one album as a grid; a selected video shows the check mark. updateItem redraws the
 * one visible cell of a video whose selection changed.
 */
public class VideoFilesThumbnailsAdapter extends BaseAdapter {

    /**
     * Video thumbnails: the media store's, or one made from the file. The cache key is the entry's
     * text, which the gallery uses to find a video's cover again.
     */
    public static class ThumbnailLoader extends BaseImageLoader {
        public ThumbnailLoader(Context context) {
            super(context, false);
        }

        @Override
        protected Bitmap processBitmap(Object data) {
            VideoEntry entry = (VideoEntry) data;
            // The loader holds its context through a reference whose get can return null. In that
            // case the media store lookup is skipped.
            Context context = getContextRef().get();
            Bitmap bitmap = null;
            // The media store is asked only for a positive videoId. An entry without one, or a
            // lookup that returns null, falls back to taking a frame from the file path. If both
            // fail, the method returns null.
            if (context != null && entry.videoId > 0) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), entry.videoId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
            if (bitmap == null && entry.path != null) {
                bitmap = ThumbnailUtils.createVideoThumbnail(entry.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            return bitmap;
        }
    }

    private final Context context;
    private final ArrayList<VideoEntry> videos;
    private final GalleryScreenManager screenManager;
    private final GridView gridView;
    private final ThumbnailLoader loader;

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoEntry> videos, GalleryScreenManager screenManager, GridView gridView) {
        this.context = context;
        this.videos = videos != null ? videos : new ArrayList<VideoEntry>();
        this.screenManager = screenManager;
        this.gridView = gridView;
        this.loader = new ThumbnailLoader(context);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoEntry getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches by videoId rather than by object identity, so an equal entry held elsewhere still
     * counts as selected. A null screenManager means nothing is selected. Every drawn cell scans
     * the whole selected list.
     */
    private boolean isSelected(VideoEntry entry) {
        if (screenManager == null) return false;
        for (VideoEntry selected : screenManager.getSelectedVideos()) {
            if (selected.videoId == entry.videoId) return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryImageAndVideoThumnalsAdapterUi cell = convertView instanceof GalleryImageAndVideoThumnalsAdapterUi
                ? (GalleryImageAndVideoThumnalsAdapterUi) convertView : new GalleryImageAndVideoThumnalsAdapterUi(context);
        VideoEntry entry = getItem(position);
        loader.loadImage(entry, cell.getThumbImages(), R.drawable.def_imade_tumb);
        // The overlay and the icon follow the same flag on every call, so a recycled cell loses a
        // check mark left from another video.
        boolean selected = isSelected(entry);
        cell.getSelectedView().setVisibility(selected ? View.VISIBLE : View.GONE);
        cell.getSelectedIcon().setVisibility(selected ? View.VISIBLE : View.GONE);
        return cell;
    }

    /**
     * Walks only the on-screen positions, also stopping at the end of the list, and redraws in
     * place each cell whose video has the same videoId. GridView children are indexed from the
     * first visible position, which is why it is subtracted. Example: with position 20 first on
     * screen, position 23 is child 3. A video that is off screen is skipped and shows its new
     * state when it is next drawn.
     */
    public void updateItem(VideoEntry entry) {
        for (int i = gridView.getFirstVisiblePosition(); i <= gridView.getLastVisiblePosition() && i < videos.size(); i++) {
            if (videos.get(i).videoId == entry.videoId) {
                View cell = gridView.getChildAt(i - gridView.getFirstVisiblePosition());
                if (cell != null) getView(i, cell, gridView);
            }
        }
    }
}
