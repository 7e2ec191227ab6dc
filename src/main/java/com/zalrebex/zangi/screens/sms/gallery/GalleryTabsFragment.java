/*
 * Hosts the photo and video pickers as two swipeable tabs over a ViewPager. onCreateView inflates
 * the layout and passes its tab strip and pager to setupTabs. setupTabs gives a two-entry tab list
 * to a state pager adapter on the child fragment manager. It opens the video tab when the screen
 * manager already holds selected videos, and the photo tab otherwise. For each page the adapter
 * creates a GalleryFoldersFragment or a VideoFilesFoldersFragment and hands it this fragment's
 * screen manager, so the manager must be set before onCreateView.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;

import java.util.ArrayList;
import java.util.List;

public class GalleryTabsFragment extends Fragment {

    private final String TAG = GalleryTabsFragment.class.getCanonicalName();
    private GalleryScreenManager screenManager;

    /**
     * If either view is missing, it logs a warning and returns, leaving the pager without an
     * adapter.
     */
    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        if (viewPager == null || tabLayout == null) {
            Logger.w(TAG, "tabLayout || viewPager is NULL");
            return;
        }
        viewPager.setCurrentItem(1);

        // Each entry pairs a tab title with the page kind that getItem switches on: 0 for photo
        // albums, 1 for video folders.
        List<GalleryTab> tabs = new ArrayList<>();

        String photoTab = getString(R.string.photo_galery);
        String videoTab = getString(R.string.vieo_galery);
        tabLayout.addTab(tabLayout.newTab().setText(photoTab), 0);
        tabLayout.addTab(tabLayout.newTab().setText(videoTab), 1);
        GalleryTab videoTab1 = new GalleryTab(photoTab, 0);
        GalleryTab videoTab2 = new GalleryTab(videoTab, 1);
        tabs.add(videoTab1);
        tabs.add(videoTab2);


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        GalleryPagerAdapter galleryPagerAdapter = new GalleryPagerAdapter(getChildFragmentManager(), tabs);
        viewPager.setAdapter(galleryPagerAdapter);
        // Keeps one neighbouring page alive. With only two tabs, both page fragments stay created
        // while the user switches between them.
        viewPager.setOffscreenPageLimit(1);
        // getScreenManager is used here without a null check, so setScreenManager must run before
        // onCreateView. Example: one selected video opens the pager on index 1, the video tab; an
        // empty selection opens index 0.
        if (getScreenManager().getSelectedVideos().isEmpty()) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }

        // Runs after the adapter and current item are set, so the tab strip follows the pager and
        // highlights the chosen page.
        tabLayout.setupWithViewPager(viewPager);


    }

    public GalleryScreenManager getScreenManager() {
        return screenManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            args.getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.image_and_video_gallery, null);
        setupTabs((TabLayout) parent.findViewById(R.id.tab_layout), (ViewPager) parent.findViewById(R.id.pager));


        // The action bar title and the bottom selection view are set only when a manager is
        // present.
        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.gallery_title);
            getScreenManager().setBottomSelectionViewVisibility(true);
        }
        return parent;
    }

    /**
     * Its position holds the page kind read by getItem, kept separate from the entry's index in
     * the list.
     */
    private class GalleryTab {
        String title;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        int position;

        GalleryTab(String title, int position) {
            setTitle(title);
            setPosition(position);
        }

        public String getTitle() {
            return title;
        }

        public int getPosition() {
            return position;
        }


    }

    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    /**
     * A state adapter may destroy pages and later ask for them again. Each getItem call builds a
     * new fragment carrying the current screen manager.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        List<GalleryTab> tabs;

        GalleryPagerAdapter(FragmentManager fm, List<GalleryTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {

            // Switches on the stored page kind; any kind other than 0 or 1 yields null.
            switch (tabs.get(position).getPosition()) {
                case 0: {
                    GalleryFoldersFragment galleryFoldersFragment = new GalleryFoldersFragment();
                    galleryFoldersFragment.setScreenManager(getScreenManager());
                    return galleryFoldersFragment;
                }
                case 1: {
                    VideoFilesFoldersFragment videoFilesFoldersFragment = new VideoFilesFoldersFragment();
                    videoFilesFoldersFragment.setScreenManager(getScreenManager());
                    return videoFilesFoldersFragment;
                }


            }
            return null;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the tab list built in setupTabs.
            return tabs.get(position).getTitle();
        }
    }

}
