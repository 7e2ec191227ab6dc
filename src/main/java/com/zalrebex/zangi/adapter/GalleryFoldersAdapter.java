/*
 * Fills a grid with one GalleryImagesAndVideoFoldersUI cell per AlbumEntry. The album's name and
 * photo count are set directly, and the cover is handed to an ImageThumbnailLoader that the
 * adapter creates once and uses for every cell. A null album list is replaced by an empty one, so
 * the grid shows nothing instead of failing.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.sms.gallery.ImageThumbnailLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.ThumbnailRequest;
import com.zalrebex.zangi.screens.ui.GalleryImagesAndVideoFoldersUI;

import java.util.ArrayList;

/**
 * The photo albums as a grid: each cell shows the album's cover, name and number of photos.
 */
public class GalleryFoldersAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<AlbumEntry> albums;
    private final ImageThumbnailLoader loader;

    public GalleryFoldersAdapter(Context context, ArrayList<AlbumEntry> albums) {
        this.context = context;
        this.albums = albums != null ? albums : new ArrayList<AlbumEntry>();
        // One loader serves the whole adapter, sized by MediaUtils.getThumbSize, so every cell's
        // cover request goes through the same instance.
        this.loader = new ImageThumbnailLoader(context, MediaUtils.getThumbSize());
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public AlbumEntry getItem(int position) {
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
        AlbumEntry album = getItem(position);
        cell.getAlbumName().setText(album.bucketName);
        // The count is wrapped in brackets. For example, an album of 12 photos shows "(12)".
        cell.getAlbumCount().setText("(" + album.photos.size() + ")");
        int size = cell.getIMAGE_SIZE();
        // The cell's IMAGE_SIZE is passed as both the width and the height, so the cover is
        // requested as a square from coverPhoto's path. This means coverPhoto must be set on every
        // album.
        loader.loadImage(new ThumbnailRequest(album.coverPhoto.path, size, size), cell.getPhotoImageView(), R.drawable.def_imade_tumb);
        return cell;
    }
}
