/*
 * Shows one folder's videos as a thumbnail grid, and each tap toggles that video in the screen
 * manager's selection. setVideos and setScreenManager are called before the view is created, and
 * onCreateView builds the adapter over that list. While the screen is resumed, a selection
 * listener stays registered with the manager. Each add or remove, from this grid or elsewhere,
 * then makes the adapter refresh that one item. A tap on a file that no longer exists shows a
 * toast instead.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.GalleryDataKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoThumbnailsFragment extends BaseScreenFragment {

    private static final String TAG = VideoThumbnailsFragment.class.getCanonicalName();

    private GridView gridView;

    private ArrayList<VideoEntry> videos;
    private VideoFilesThumbnailsAdapter thumbnailsAdapter;
    private GalleryScreenManager screenManager;

    /**
     * Sets the screen name and reports it under TAG at construction, before any view exists.
     */
    public VideoThumbnailsFragment() {
        setCurrentScreen(BaseScreenFragment.ScreenName.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        onRegistrationChanged(TAG);
    }

    /**
     *
     * Get the current gallery screen manager
     */
    public GalleryScreenManager getScreenManager() {
        return screenManager;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_albums_layout, null);
        gridView = (GridView) v.findViewById(R.id.video_items_tumbnails_grid);
        // Uses the application context; the adapter also receives the screen manager and the grid
        // itself.
        thumbnailsAdapter = new VideoFilesThumbnailsAdapter(MainApplication.Companion.getMainContext(), videos, getScreenManager(), gridView);
        gridView.setAdapter(thumbnailsAdapter);

        thumbnailsAdapter.notifyDataSetChanged();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry comes from the videos list at the tapped position, the same list the
                // adapter was built on.
                File file = new File(videos.get(position).path);
                // A file deleted since the list was built, or a missing screen manager, leads to
                // the toast branch.
                if (getScreenManager() != null && file.exists()) {
                    VideoEntry item = thumbnailsAdapter.getItem(position);
                    if (getScreenManager() != null) {
                        HashMap<GalleryDataKey, Object> data = new HashMap<>();
                        data.put(GalleryDataKey.VIDEO_ITEM, videos.get(position));

                        // Selection is looked up in the JSON form of the selected videos
                        String selectedJson = new com.google.gson.Gson().toJson(getScreenManager().getSelectedVideos());
                        // Example: videoId 42 gives the key "videoId":42. Requiring a comma or
                        // closing brace right after it keeps it from matching an id such as 421.
                        // No match adds the video and a match removes it, so each tap toggles the
                        // selection.
                        String videoIdKey = "\"videoId\":" + String.valueOf(item.videoId);
                        if (!selectedJson.contains(videoIdKey + ",") && !selectedJson.contains(videoIdKey + "}")) {
                            getScreenManager().addSelectedVideo(item);
                        } else {
                            getScreenManager().removeSelectedVideo(item);
                        }
                    }
                } else {
                    Context context = VideoThumbnailsFragment.this.getContext();
                    if (context != null)
                        Toast.makeText(context, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.gallery_activity_title);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so updates arrive only while the screen is
        // visible. Both are skipped without a screen manager.
        if (getScreenManager() != null) {
            getScreenManager().unregisterUpdateEvent(selectionListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getScreenManager() != null) {
            getScreenManager().registerUpdateEvent(selectionListener);
        }
    }



    /**
     * Created at construction, so the same listener instance is passed to both register and
     * unregister.
     */
    private SelectionChangeListener selectionListener = new SelectionChangeListener() {

        @Override
        public void onSelectionChange(Object o, boolean isAdd) {
            // Objects delivered here must be VideoEntry, or the cast throws.
            VideoEntry videoEntry = (VideoEntry) o;
            thumbnailsAdapter.updateItem(videoEntry);

        }


    };


    /**
     * Must be called before onCreateView; the list is stored as given and passed to the adapter.
     */
    public void setVideos(ArrayList<VideoEntry> videos) {
        this.videos = videos;
    }


    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }

}
