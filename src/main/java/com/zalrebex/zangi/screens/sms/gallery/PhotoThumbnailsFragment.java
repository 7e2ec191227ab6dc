/*
 * Draws a grid of one album's photos, with the list and the GalleryScreenManager handed in through
 * the setters. The manager owns the selection and decides where a pick goes. The fragment
 * registers a listener only while resumed, and each reported change redraws the whole grid so the
 * selection marks follow picks made here or on other screens. Without a manager, taps do nothing
 * and no cell is marked.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.ThumbnailRequest;
import com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the photos of one album as a grid. A tap toggles a photo's selection; in the profile-photo
 * mode it hands the photo back instead.
 */
public class PhotoThumbnailsFragment extends BaseScreenFragment {

    private GridView gridView;
    private ArrayList<PhotoEntry> photos = new ArrayList<>();
    private PhotoAdapter adapter;
    private GalleryScreenManager screenManager;

    /**
     * Ignores which item changed. Any change triggers a full redraw, because each cell reads its
     * mark from the manager in getView.
     */
    private final SelectionChangeListener selectionListener = new SelectionChangeListener() {
        @Override
        public void onSelectionChange(Object item, boolean newState) {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_albums_layout, null);
        gridView = (GridView) v.findViewById(R.id.video_items_tumbnails_grid);
        // A new adapter, and with it a new thumbnail loader, is made each time the view is
        // created.
        gridView.setAdapter(adapter = new PhotoAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is read before the manager check, so a tap always needs a valid
                // position in the current list.
                PhotoEntry entry = photos.get(position);
                if (screenManager == null) {
                    return;
                }
                // A photo with no path, or whose file is gone, only shows a toast. It is neither
                // selected nor handed back.
                if (entry.path == null || !new File(entry.path).exists()) {
                    Toast.makeText(getActivity(), getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
                } else if (screenManager.getDestinationType() == DestinationType.SELECT_IMAGE_FOR_PROFILE) {
                    HashMap<GalleryDataKey, Object> data = new HashMap<>();
                    data.put(GalleryDataKey.IMAGE_PATH, entry.path);
                    screenManager.show(GalleryScreen.SET_RESULT_FOR_PROFILE, data);
                } else if (screenManager.getSelectedImages().contains(entry)) {
                    screenManager.removeSelectedImage(entry);
                } else {
                    screenManager.addSelectedImage(entry);
                }
            }
        });
        // The title is set only if the manager was supplied before the view was created.
        if (screenManager != null) {
            screenManager.setActionBarTitle(R.string.gallery_activity_title);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause. Otherwise the manager would keep a
        // listener that refers to this fragment and would redraw a grid that is not showing.
        if (screenManager != null) {
            screenManager.registerUpdateEvent(selectionListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (screenManager != null) {
            screenManager.unregisterUpdateEvent(selectionListener);
        }
    }

    /**
     * Replaces the reference without copying it and without notifying the adapter, so a list set
     * after the grid is drawn shows on the next redraw.
     */
    public void setPhotos(ArrayList<PhotoEntry> photos) {
        this.photos = photos;
    }

    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    private class PhotoAdapter extends BaseAdapter {
        private final Context context;
        private final ImageThumbnailLoader loader;

        PhotoAdapter(Context context) {
            this.context = context;
            this.loader = new ImageThumbnailLoader(context, MediaUtils.getThumbSize());
        }

        @Override
        public int getCount() {
            // The adapter reads the fragment's current list on each call, not a copy.
            return photos.size();
        }

        @Override
        public PhotoEntry getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view only when it is already a thumbnail cell; otherwise it
            // makes a new one.
            GalleryImageAndVideoThumnalsAdapterUi cell = convertView instanceof GalleryImageAndVideoThumnalsAdapterUi
                    ? (GalleryImageAndVideoThumnalsAdapterUi) convertView : new GalleryImageAndVideoThumnalsAdapterUi(context);
            PhotoEntry entry = getItem(position);
            // Requests a square at twice the thumb size: a thumb size of 100 asks for 200 by 200.
            int size = MediaUtils.getThumbSize() * 2;
            loader.loadImage(new ThumbnailRequest(entry.path, size, size), cell.getThumbImages(), R.drawable.def_imade_tumb);
            // The overlay and the icon are shown or hidden together.
            boolean selected = screenManager != null && screenManager.getSelectedImages().contains(entry);
            cell.getSelectedView().setVisibility(selected ? View.VISIBLE : View.GONE);
            cell.getSelectedIcon().setVisibility(selected ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
