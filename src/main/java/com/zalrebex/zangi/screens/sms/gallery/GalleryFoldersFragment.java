/*
 * Shows the device's image albums in a grid and passes the tapped album's photos on to the screen
 * manager. onStart calls loadAlbums, which queries the gallery service off the main thread. Back
 * on the UI thread it swaps in the new list, builds the adapter over it, and replaces the progress
 * layout with the grid. A tap indexes that same list by grid position. The screen manager must be
 * set before the view is created for navigation and the bottom selection view to work.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.GalleryFoldersAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.IZangiGalleryService;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.GalleryDataKey;
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * A screen to show the image albums on the device
 *
 */
public class GalleryFoldersFragment extends BaseScreenFragment {


    /**
     * Assigned in onCreateView. loadAlbums runs from onStart, which comes after onCreateView, so
     * the grid exists by the time the UI-thread step uses it.
     */
    private GridView gridView;

    private RelativeLayout progressLayout;
    private GalleryFoldersAdapter foldersAdapter;
    /**
     * Starts empty and is replaced as a whole on each load. The click handler indexes it by grid
     * position.
     */
    private ArrayList<AlbumEntry> albums = new ArrayList<>();
    private GalleryScreenManager screenManager;

    /**
     * Returns the manager that drives the gallery screens
     */
    public GalleryScreenManager getScreenManager() {
        return screenManager;
    }

    /**
     * Loads the image albums on a background thread and shows them in the grid
     */
    public void loadAlbums() {
        // Each onStart starts a new plain thread for the album query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IZangiGalleryService zangiGalleryService = GalleryServiceHolder.getInstance();
                final ArrayList<AlbumEntry> loadedAlbums = zangiGalleryService.getAllImagesAlbums();
                // Checked after the query, because the fragment may have been detached while it
                // ran. With no activity there is no UI thread to post to, so the loaded albums are
                // dropped.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Assigned on the UI thread, the same thread the click listener runs on,
                        // so clicks always index the list the new adapter shows.
                        albums = loadedAlbums;
                        gridView.setAdapter(foldersAdapter = new GalleryFoldersAdapter(getActivity(), albums));
                        progressLayout.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);

                    }
                });
            }
        }).start();


    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the container argument is not used.
        View v = inflater.inflate(R.layout.gallery_folders_fragment_layout, null);
        final RelativeLayout selectionInfo = (RelativeLayout) v.findViewById(R.id.selection_info);
        gridView = (GridView) v.findViewById(R.id.media_grid);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progress_bar_rel);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no screen manager set, taps do nothing.
                if (getScreenManager() != null) {
                    ArrayList<PhotoEntry> images = albums.get(position).photos;
                    HashMap<GalleryDataKey, Object> data = new HashMap<>();
                    data.put(GalleryDataKey.PHOTOS, images);
                    getScreenManager().show(GalleryScreen.IMAGE_THUMBNAILS, data);
                }
            }
        });


        // The bottom selection view is shown only if a manager was set before the view was
        // created.
        if (getScreenManager() != null) {
            getScreenManager().setBottomSelectionViewVisibility(true);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadAlbums();
    }

    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }

}
