/*
 * Runs the UI-thread step that follows loading in VideoFilesFoldersFragment. It builds the folder
 * adapter over the fragment's albums, stores that adapter back on the fragment, and swaps the
 * progress container for the grid. It reads the fragment's fields directly, so it must run on the
 * UI thread after both the views and the albums are set.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.view.View;

import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;

class VideoFoldersUpdater implements Runnable {

    final VideoFilesFoldersFragment fragment;

    VideoFoldersUpdater(VideoFilesFoldersFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void run() {
        fragment.videoGrid.setAdapter(fragment.videoAdapter =
                new VideoFilesFoldersAdapter(fragment.getActivity(), fragment.albums));
        fragment.progressBarContainer.setVisibility(View.GONE);
        fragment.videoGrid.setVisibility(View.VISIBLE);
    }
}
