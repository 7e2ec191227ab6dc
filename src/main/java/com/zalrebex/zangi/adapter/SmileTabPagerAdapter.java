/*
 * Pages an emoji panel's tabs and builds a fragment for each tab by its type: emoji grid, GIF
 * library, recent stickers or sticker bucket. The adapter itself listens to the emoji grid and
 * gives the other fragments small callbacks. All of these forward to one SmileActionListener,
 * which is checked for null when an event fires, so it can be set or cleared after the pages
 * exist. Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged makes the pager
 * rebuild every page.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;

import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.screens.gifs.GifLibraryFragment;
import com.zalrebex.zangi.screens.sms.SmileGridFragment;
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabModels.EmojiPanelItem;
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabVariants.BucketSmileItem;
import com.zalrebex.zangi.screens.stikers.RecentStickersFragment;
import com.zalrebex.zangi.screens.stikers.StickerDetailFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SmileTabPagerAdapter extends FragmentStatePagerAdapter implements SmileGridFragment.SmileClickListener {

    private final Context context;
    private List<EmojiPanelItem> tabs = new ArrayList<>();
    /**
     * Public and read at event time, so assigning it takes effect for pages that already exist.
     */
    public SmileActionListener listener;

    /**
     * Appends the tab and notifies at once, which also recreates the existing pages.
     */
    public void addTab(EmojiPanelItem tab) {
        tabs.add(tab);
        notifyDataSetChanged();
    }

    public SmileTabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't reach the tabs. Neither
     * this nor addTabs notifies, so notifyDataSetChanged must follow before the pager sees the new
     * tabs.
     */
    public void setTabs(List<EmojiPanelItem> tabItems) {
        tabs = new ArrayList<EmojiPanelItem>(tabItems);
    }


    public Context getContext() {
        return context;
    }

    public List<EmojiPanelItem> getTabs() {
        // Returns the live list, so changes made through it are also not notified.
        return tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        EmojiPanelItem tab = tabs.get(position);
        // A null tab entry yields no fragment.
        if (tab == null) {
            return null;
        }

        switch (tab.getType()) {
            case EMOJI:
                // The grid's listener is the adapter itself, and onSmileItemClick relays each tap.
                SmileGridFragment emojiFragment = (SmileGridFragment) Fragment.instantiate(getContext(),
                        SmileGridFragment.class.getName());
                emojiFragment.listener = this;
                return emojiFragment;

            case GIF:
                Fragment f = Fragment.instantiate(getContext(), GifLibraryFragment.class.getName());
                final GifLibraryFragment gifListFragment = (GifLibraryFragment) f;
                WeakReference<GifLibraryFragment> fragmentWekReference = new WeakReference<GifLibraryFragment>(gifListFragment);
                gifListFragment.setLongPressListener(new GifLibraryFragment.GifLongPressListener() {
                    @Override
                    public void onGifLongPress(GifItem gifItem) {
                        if (SmileTabPagerAdapter.this.listener != null) {
                            SmileTabPagerAdapter.this.listener.onGifLongPress(gifItem);
                        }
                    }
                });
                return f;
            case RECENT:
                // Recent sticker taps are relayed as their text.
                RecentStickersFragment rsFragment = (RecentStickersFragment) Fragment.instantiate(getContext(), RecentStickersFragment.class.getName());
                rsFragment.stickerSelectListener = new RecentStickersFragment.StickerSelectListener() {
                    @Override
                    public void onStickerCilck(String text) {
                        if (SmileTabPagerAdapter.this.listener != null) {
                            SmileTabPagerAdapter.this.listener.onStickerCilck(text);
                        }
                    }
                };
                return rsFragment;
            case BUCKET:
                StickerBucket bucket = ((BucketSmileItem) tab).getBucket();
                // The bucket's long id is narrowed to int for newInstance, and the bucket itself
                // is passed along with it.
                StickerDetailFragment stickerDetailFragment = StickerDetailFragment.newInstance((int) (long) bucket.getId(), bucket);
                stickerDetailFragment.listener = new StickerDetailFragment.OnStickerClickListener() {
                    @Override
                    public void onStickerCilck(String text) {
                        if (SmileTabPagerAdapter.this.listener != null) {
                            SmileTabPagerAdapter.this.listener.onStickerCilck(text);
                        }
                    }
                };
                return stickerDetailFragment;
        }
        return null;
    }

    @Override
    public void onSmileItemClick(SpannableStringBuilder smile) {
        if (listener != null) {
            listener.onSmileItemClick(smile);
        }
    }

    public void addTabs(List<EmojiPanelItem> otherTabs) {
        // Appends without notifying, unlike addTab.
        tabs.addAll(otherTabs);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so the pager asks getItem again instead of reusing
        // pages at their old positions.
        return POSITION_NONE;
    }

    public interface SmileActionListener {
        void onSmileItemClick(SpannableStringBuilder builder);

        void onGifLongPress(GifItem gif);

        void onStickerCilck(String text);
    }

}
