/*
 * Fills the video album grid with GalleryImagesAndVideoFoldersUI cells, each showing an album's
 * name, its video count in brackets and a cover thumbnail. The cover is loaded by a
 * VideoFilesThumbnailsAdapter.ThumbnailLoader that the adapter creates once. Album covers
 * therefore use the same lookup as the per-video grid: the media store thumbnail first, then one
 * made from the file.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.ui.GalleryImagesAndVideoFoldersUI;

import java.util.ArrayList;

/**
 * The video albums as a grid: each cell shows the album's cover video, name and number of videos.
 */
public class VideoFilesFoldersAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<VideoFilesFoldersFragment.AlbumEntry> albums;
    private final VideoFilesThumbnailsAdapter.ThumbnailLoader loader;

    public VideoFilesFoldersAdapter(Context context, ArrayList<VideoFilesFoldersFragment.AlbumEntry> albums) {
        this.context = context;
        // A null list becomes an empty one, so the grid opens without cells.
        this.albums = albums != null ? albums : new ArrayList<VideoFilesFoldersFragment.AlbumEntry>();
        this.loader = new VideoFilesThumbnailsAdapter.ThumbnailLoader(context);
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public VideoFilesFoldersFragment.AlbumEntry getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryImagesAndVideoFoldersUI cell = convertView instanceof GalleryImagesAndVideoFoldersUI
                ? (GalleryImagesAndVideoFoldersUI) convertView : new GalleryImagesAndVideoFoldersUI(context);
        VideoFilesFoldersFragment.AlbumEntry album = getItem(position);
        cell.getAlbumName().setText(album.name);
        // For example, an album of 5 videos shows "(5)".
        cell.getAlbumCount().setText("(" + album.videos.size() + ")");
        // The whole coverVideo entry goes to the loader, whose processBitmap reads both its
        // videoId and its path.
        loader.loadImage(album.coverVideo, cell.getPhotoImageView(), R.drawable.def_imade_tumb);
        return cell;
    }
}
