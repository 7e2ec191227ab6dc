/*
 * Lists video albums as a grid and opens the tapped album's video thumbnails through a screen
 * manager. Albums are fetched on a background thread each time the view is created, and the result
 * is posted back to the UI thread through an updater that receives this fragment. The screen
 * manager is injected from outside and may be absent, so every use checks it first. A selection
 * listener is registered on resume and unregistered on pause, and album entries can be passed
 * through a Parcel.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.GalleryDataKey;
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoFilesFoldersFragment extends BaseScreenFragment {

    /**
     * Stays null until setScreenManager is called; clicks and the listener registration do nothing
     * while it is null.
     */
    private GalleryScreenManager screenManager;
    /**
     * Replaced as a whole by the loading thread. Clicks index it by grid position, so it must
     * match what the grid adapter shows.
     */
    ArrayList<AlbumEntry> albums = new ArrayList<AlbumEntry>();
    GridView videoGrid;
    VideoFilesFoldersAdapter videoAdapter;
    RelativeLayout progressBarContainer;

    /**
     * Has an empty body; it only gives the register/unregister pair in onResume and onPause an
     * object to work with.
     */
    private SelectionChangeListener selectionListener = new SelectionChangeListener() {
        @Override
        public void onSelectionChange(Object key, boolean value) {
        }
    };


    public GalleryScreenManager getScreenManager(){
        return screenManager;
    }

    public void loadAlbums() {
        // The albums field is assigned off the UI thread even when the activity is already gone.
        // In that case the UI update is simply skipped.
        new Thread(() -> {
            albums = GalleryServiceHolder.getInstance().getAllVideosAlbums();
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new VideoFoldersUpdater(this));
            }
        }).start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against a container.
        View rootView = inflater.inflate(R.layout.video_files_folders_fragment, null);
        videoGrid = (GridView) rootView.findViewById(R.id.video_grid);
        progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.progress_bar_rel);
        RelativeLayout selectedContainer = (RelativeLayout) rootView.findViewById(R.id.selection_info_text_container);

        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (getScreenManager() == null) {
                    return;
                }

                // The click position i is used directly as the album index.
                ArrayList<VideoEntry> videoArrayList = albums.get(i).videos;
                HashMap<GalleryDataKey, Object> data = new HashMap<GalleryDataKey, Object>();
                data.put(GalleryDataKey.VIDEOS, videoArrayList);
                getScreenManager().show(GalleryScreen.VIDEO_THUMBNAILS, data);

            }
        });
        // Runs on every view creation, so recreating the view reloads the albums.
        loadAlbums();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without a screen manager (e.g. after the system recreated the fragment) nothing is
        // registered, so nothing is unregistered either.
        if (getScreenManager() != null) {
            getScreenManager().unregisterUpdateEvent(selectionListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener is attached only while the
        // fragment is resumed.
        if (getScreenManager() != null) {
            getScreenManager().registerUpdateEvent(selectionListener);
        }
    }

    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    /**
     * Groups the videos of one storage bucket, with a cover video. The video list starts empty and
     * grows through addVideo.
     */
    public static class AlbumEntry implements Parcelable {
        public int bucketId;
        public String name;
        public VideoEntry coverVideo;
        public ArrayList<VideoEntry> videos = new ArrayList<>();


        public AlbumEntry(int bucketId, String name, VideoEntry coverVideo) {
            this.bucketId = bucketId;
            this.name = name;
            this.coverVideo = coverVideo;
        }

        public void addVideo(VideoEntry entry) {
            videos.add(entry);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (int, string, parcelable, typed list) must match the read order in
            // the Parcel constructor, or the fields are read from the wrong offsets.
            dest.writeInt(this.bucketId);
            dest.writeString(this.name);
            dest.writeParcelable(this.coverVideo, flags);
            dest.writeTypedList(this.videos);
        }

        protected AlbumEntry(Parcel in) {
            this.bucketId = in.readInt();
            this.name = in.readString();
            this.coverVideo = in.readParcelable(VideoEntry.class.getClassLoader());
            // Replaces the list created by the field initializer with the one rebuilt from the
            // parcel.
            this.videos = in.createTypedArrayList(VideoEntry.CREATOR);
        }

        /**
         * The Parcelable contract looks this field up by name to rebuild entries from a Parcel.
         */
        public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
            @Override
            public AlbumEntry createFromParcel(Parcel source) {
                return new AlbumEntry(source);
            }

            @Override
            public AlbumEntry[] newArray(int size) {
                return new AlbumEntry[size];
            }
        };
    }
}
