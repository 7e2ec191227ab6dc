/*
 * Builds an emoji keyboard panel with a horizontal tab row, a delete button and a ViewPager of
 * emoji, GIF, recent and sticker-bucket pages. Tab clicks and page swipes are kept in step through
 * currentTabPosition and the FIRST_ITEM_INDEX offset. onCreateView lays out the views, registers
 * three broadcast receivers and adds the fixed tabs. onActivityCreated then starts a background
 * load of sticker buckets, which some sticker broadcasts repeat; each load rebuilds both adapters
 * from the fixed tabs plus the buckets with a usable icon, and may offer a retry dialog for a
 * paid, unpurchased bucket. Page item events are forwarded to the public EmojiPanelListener.
 */
package com.zalrebex.zangi.screens.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.SmileTabPagerAdapter;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabModels.EmojiItemsListener;
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabModels.EmojiPanelItem;
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabVariants.BucketSmileItem;
import com.zalrebex.zangi.screens.sms.StickerTabsContract.StickerTabVariants.EmojiTabType;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own pager page listener and as the item listener for the panel models, so pager and
 * tab state are both handled here.
 */
public class EmojiPanelFragment extends BaseScreenFragment implements ViewPager.OnPageChangeListener, EmojiItemsListener<EmojiPanelItem> {

    private static final String TAG = EmojiPanelFragment.class.getName();
    private ViewPager viewPager;
    private SmileTabPagerAdapter pagerAdapter;

    /**
     * Pager page and tab position chosen at the end of a load when retry is true; the tab index is
     * one above the page index.
     */
    private static int RETRY_PAGE_INDEX = 3;
    private static int RETRY_TAB_INDEX = 4;

    // Offset between tab positions and pager pages
    public static int FIRST_ITEM_INDEX = AppConstants.stickerMarketEnabled ? 1 : 0;
    /**
     * Number of leading pager pages that trimToFixedTabs keeps: 3 when GIFs are enabled, otherwise
     * 2.
     */
    public static int VISIBLE_ITEM_COUNT = AppConstants.gifEnabled ? 3 : 2;

    private RecyclerView tabRecyclerView;
    private StickerTabAdapter tabAdapter;
    private ImageView deleteButton;
    /**
     * Holds the latest sticker load so that a new load or onDestroyView can cancel it before it
     * touches the adapters.
     */
    private AsyncTask loadTask;

    /**
     * Screen-density folder name appended to a bucket id to build both the local sticker directory
     * and the download key, as in stickersDir + id + storageSuffix + "/icon.png".
     */
    private String storageSuffix = MediaUtils.getDensityFolder(MainApplication.Companion.getAppContext());
    /**
     * Receives the emoji, delete, sticker and GIF events; every call site checks it for null, so
     * the panel works without one.
     */
    public EmojiPanelListener listener;

    /**
     * Created in onCreateView and unregistered in onDestroyView only when non-null.
     */
    private BroadcastReceiver refreshReceiver = null;
    private BroadcastReceiver stickerReceiver = null;
    private BroadcastReceiver downloadReceiver = null;

    /**
     * Callbacks the host uses to insert emoji text, delete a character, send a sticker by path and
     * handle a long-pressed GIF.
     */
    public interface EmojiPanelListener {
        void onSmileItemClick(SpannableStringBuilder ssb);

        void onDeleteSmileClick();

        void onStickerCilck(String path);

        void onGifLongPress(GifItem item);
    }

    /**
     * cancel(false) lets a running doInBackground finish, but AsyncTask then skips onPostExecute,
     * so a stale load cannot reset the selection.
     */
    private void cancelLoadTask() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * Built in code: a 51x40dp delete button pinned to the right, a 40dp tab row filling the space
     * left of it, and the pager below the tab row. The view ids must be set before the rules that
     * refer to them.
     */
    private View createContentView() {
        RelativeLayout contentView = new RelativeLayout(getContext());
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        deleteButton = new ImageView(getContext());
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteButton.setImageResource(R.drawable.ic_stickerpanel_delete_emoji);
        deleteButton.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        deleteButton.setPadding(ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(14), ScreenUtils.dpToPx(14));

        RelativeLayout.LayoutParams deleteLp = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(51), ScreenUtils.dpToPx(40));
        deleteLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The start and end rules exist only from API 17, so they are added on top of the left and
        // right rules for right-to-left layouts.
        if (Build.VERSION.SDK_INT >= 17) {
            deleteLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        deleteButton.setLayoutParams(deleteLp);
        deleteButton.setId(R.id.delete_keyboard_emoji);
        contentView.addView(deleteButton);
        tabRecyclerView = new RecyclerView(getContext());
        tabRecyclerView.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        LinearLayoutManager layoutManagerHorizontal
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabRecyclerView.setLayoutManager(layoutManagerHorizontal);

        RelativeLayout.LayoutParams trLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(40));
        trLP.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());

        if (Build.VERSION.SDK_INT >= 17) {
            trLP.addRule(RelativeLayout.START_OF, deleteButton.getId());
        }

        tabRecyclerView.setLayoutParams(trLP);
        tabRecyclerView.setId(R.id.recycler_tab_host_view);
        contentView.addView(tabRecyclerView);
        viewPager = new ViewPager(getContext());
        RelativeLayout.LayoutParams vpLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        vpLP.addRule(RelativeLayout.BELOW, tabRecyclerView.getId());
        viewPager.setLayoutParams(vpLP);
        viewPager.setId(R.id.view_pager_emoji);
        contentView.addView(viewPager);
        return contentView;
    }

    /**
     * Adapter position in the tab row, not a pager page; page = tab - FIRST_ITEM_INDEX.
     */
    private int currentTabPosition = FIRST_ITEM_INDEX;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // One listener serves both the delete button and every tab view, so the delete id is
            // checked first and returns before any tab handling.
            if (v == null) {
                return;
            }

            if (v.getId() == R.id.delete_keyboard_emoji) {
                ZangiEngine.getInstance().setDeleteEnabled(true);

                if (listener != null) {
                    listener.onDeleteSmileClick();
                }

                return;
            }

            // The tab row is the only other view using this listener, so the cast to TabViewHolder
            // relies on it.
            final StickerTabAdapter.TabViewHolder holder = (StickerTabAdapter.TabViewHolder) tabRecyclerView.getChildViewHolder(v);
            final int pos = tabRecyclerView.getChildLayoutPosition(v);
            // Every tab type is marked selected in the adapter first; the switch then decides the
            // page, the background highlight and the delete button.
            tabAdapter.setSelectedPosition(pos);

            switch (holder.getTabType()) {
                case SETTINGS:
                    // Settings opens the reorder screen and leaves the page and currentTabPosition
                    // unchanged.
                    Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                    getActivity().startActivity(intent);
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
                case MARKET:
                    if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                        // The sticker market starts at once when the check returns true.
                        // Otherwise it starts from the callback once permission is granted.
                        boolean hasPermission = PermissionUtils.checkPermission(getActivity(), 1007, true, (permissions, granted) -> {
                            if (granted) {
                                openStickerMarket();
                            }
                        });

                        if(hasPermission) {
                            openStickerMarket();
                        }
                    } else {
                        showToastRes(R.string.not_connected);
                    }

                    // After opening the market or showing the offline toast, the highlight and
                    // pager go back to the first emoji tab, while currentTabPosition keeps its old
                    // value.
                    updateTabSelection(currentTabPosition, FIRST_ITEM_INDEX);
                    viewPager.setCurrentItem(0);
                    deleteButton.setVisibility(View.VISIBLE);
                    break;

                case EMOJI:
                    updateTabSelection(currentTabPosition, pos);
                    // Tab positions map to pages by subtracting the offset, e.g. with the market
                    // enabled tab 2 opens page 1.
                    viewPager.setCurrentItem(pos - FIRST_ITEM_INDEX);
                    currentTabPosition = pos;
                    deleteButton.setVisibility(View.VISIBLE);
                    break;

                case BUCKET:
                    updateTabSelection(currentTabPosition, pos);
                    viewPager.setCurrentItem(pos - FIRST_ITEM_INDEX);
                    currentTabPosition = pos;
                    // The delete button only makes sense for emoji text, so bucket, recent and GIF
                    // tabs hide it.
                    deleteButton.setVisibility(View.GONE);
                    break;

                case RECENT:
                    updateTabSelection(currentTabPosition, pos);
                    viewPager.setCurrentItem(pos - FIRST_ITEM_INDEX);
                    currentTabPosition = pos;
                    deleteButton.setVisibility(View.GONE);
                    break;

                case GIF:
                    updateTabSelection(currentTabPosition, pos);
                    viewPager.setCurrentItem(pos - FIRST_ITEM_INDEX);
                    currentTabPosition = pos;
                    deleteButton.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void openStickerMarket() {
        Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Rebuilds the pager from its first VISIBLE_ITEM_COUNT tabs, e.g. the emoji, GIF and recent
     * pages when GIFs are enabled, dropping sticker bucket pages before a load adds them again.
     */
    public void trimToFixedTabs() {
        List<EmojiPanelItem> tabItems = pagerAdapter.getTabs();
        tabAdapter.trimItems();

        Logger.debug(TAG, "viewPagerAdapter setItems ");
        pagerAdapter.setTabs(tabItems.subList(0, VISIBLE_ITEM_COUNT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load fetches online only when the market is enabled and never starts in retry
        // mode.
        this.loadStickerPacks(AppConstants.stickerMarketEnabled, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createContentView();
        deleteButton.setOnClickListener(tabClickListener);
        tabAdapter = new StickerTabAdapter(getContext(), tabClickListener);
        tabRecyclerView.setAdapter(tabAdapter);
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts flagged for visible tabs reload, and then in retry mode if the
                // market is enabled, so the pager jumps to RETRY_PAGE_INDEX afterwards.
                boolean updateVisibleTabsOnly = intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false);
                if (updateVisibleTabsOnly) {
                    loadStickerPacks(false, AppConstants.stickerMarketEnabled);
                }
            }
        };
        stickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickerPacks(false, false);
            }
        };
        // Registered on the activity, so each must be unregistered in onDestroyView to match this
        // onCreateView.
        getActivity().registerReceiver(stickerReceiver, new IntentFilter(AppConstants.stickerFeaturedBucketCompleteAction));
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reload only once the download broadcast reports completion under the
                // "download_complite" extra.
                boolean completed = intent.getBooleanExtra("download_complite", false);
                if (completed) {
                    loadStickerPacks(false, false);
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        pagerAdapter = new SmileTabPagerAdapter(getActivity(), this.getFragmentManager());
        // Forwards page events to the public listener as they arrive, so a listener set after
        // onCreateView still receives them.
        pagerAdapter.listener = new SmileTabPagerAdapter.SmileActionListener() {
            @Override
            public void onSmileItemClick(SpannableStringBuilder ssb) {
                if (listener != null) {
                    listener.onSmileItemClick(ssb);
                }
            }

            @Override
            public void onStickerCilck(String data) {
                if (listener != null) {
                    listener.onStickerCilck(data);
                }
            }

            @Override
            public void onGifLongPress(GifItem gifId) {
                if (listener != null) {
                    listener.onGifLongPress(gifId);
                }
            }
        };

        // Keeps one page on each side alive while swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        // Fixed tabs are added in this order, so with GIFs enabled the GIF page is page 1, which
        // onPageScrollStateChanged relies on.
        addItem(new BucketSmileItem(EmojiTabType.EMOJI));
        if (AppConstants.gifEnabled) {
            addItem(new BucketSmileItem(EmojiTabType.GIF));
        }
        if (AppConstants.recentEnabled) {
            addItem(new BucketSmileItem(EmojiTabType.RECENT));
        }
        if (AppConstants.stickerSettingsEnabled) {
            // Settings goes only to the tab row, with no pager page, so it does not shift page
            // numbering.
            tabAdapter.addItem(new BucketSmileItem(EmojiTabType.SETTINGS));
        }
        tabRecyclerView.smoothScrollToPosition(FIRST_ITEM_INDEX);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling first stops a pending load from updating adapters of a destroyed view.
        cancelLoadTask();

        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        if (stickerReceiver != null) {
            getActivity().unregisterReceiver(stickerReceiver);
        }
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only when a swipe settles: the delete button shows on page 0 alone.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentPage = viewPager.getCurrentItem();
            if (currentPage == 0) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            // Scrolls the tab row one tab beyond a page reached going forward, e.g. offset 1, page
            // 2 and currentTabPosition 1 scroll to tab 4; otherwise it scrolls to the page number.
            if (currentTabPosition < currentPage + FIRST_ITEM_INDEX) {
                tabRecyclerView.smoothScrollToPosition(currentPage + 1 + FIRST_ITEM_INDEX);
            } else {
                tabRecyclerView.smoothScrollToPosition(currentPage);
            }
            Intent data = new Intent();
            // Tells other screens whether the settled page is the GIF page, which is page 1 only
            // when GIFs are enabled.
            data.putExtra("stateGif", ((currentPage == 1) && AppConstants.gifEnabled) ? true : false);
            NotificationCenter.INSTANCE.post(NotificationCenter.EventType.GIF_OPENED, data);
            tabAdapter.setSelectedPosition(currentPage + FIRST_ITEM_INDEX);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int i) {
        // Converts the page to a tab position, restyles the old and new tabs and stores the new
        // tab.
        updateTabSelection(currentTabPosition, i + FIRST_ITEM_INDEX);
        currentTabPosition = i + FIRST_ITEM_INDEX;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void updateTabSelection(int oldPosition, int newPosition) {
        // findViewHolderForAdapterPosition returns null for tabs that are not laid out, so only
        // the visible tabs are restyled; off-screen tabs take their look from the adapter.
        StickerTabAdapter.TabViewHolder oldHolder = (StickerTabAdapter.TabViewHolder) tabRecyclerView.findViewHolderForAdapterPosition(oldPosition);

        if (oldHolder != null) {
            oldHolder.setContainerBackground(R.drawable.conversation_tab_unselected_background);
        }

        StickerTabAdapter.TabViewHolder newHolder = (StickerTabAdapter.TabViewHolder) tabRecyclerView.findViewHolderForAdapterPosition(newPosition);

        if (newHolder != null) {
            newHolder.setContainerBackground(R.drawable.conversation_tab_selected_background);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadStickerPacks(final boolean fetchOnline, final boolean retry) {
        cancelLoadTask();
        loadTask = new AsyncTask<Void, Object, StickerBucket>() {
            @Override
            protected StickerBucket doInBackground(Void... params) {
                Logger.debug(TAG, "loadAsync doInBackground ");
                List<StickerBucket> carrierBuckets = getStickerService().getStickerBuckets();
                List<EmojiPanelItem> result = new ArrayList<>();
                for (StickerBucket bucket : carrierBuckets) {
                    // Deleted or unavailable buckets are never shown or downloaded.
                    if (bucket.isDeleted() || !bucket.isAvailable()) {
                        continue;
                    }
                    boolean okToShow = false;

                    long bucketId = bucket.getId();
                    boolean needToDownload = false;
                    boolean purchased = false;

                    // A purchased or non-free bucket is shown only if its icon already exists and
                    // decodes; otherwise the icon is requested and the bucket waits for the next
                    // load. Missing avatar and preview files are requested too.
                    if (bucket.isPurchased() || !bucket.isFree()) {
                        purchased = true;
                        File bucketIcon = new File(CoreServiceImpl.stickersDir + bucketId + storageSuffix + "/icon.png");
                        File bucketAvatar = new File(getStickerService().getAvatarPath(bucketId + ""));
                        File bucketPreview = new File(CoreServiceImpl.stickersDir + bucketId + storageSuffix + "/preview.jpg");

                        if (!bucketIcon.exists() || BitmapFactory.decodeFile(bucketIcon.getAbsolutePath()) == null) {
                            getStickerService().downloadStickerFile(bucketId + storageSuffix, "icon.png", "", null, false);
                        } else {
                            needToDownload = true;
                        }

                        if (!bucketAvatar.exists()) {
                            getStickerService().downloadStickerFile(bucketId + storageSuffix, "avatar.png", "", null, false);
                        }

                        if (!bucketPreview.exists()) {
                            getStickerService().downloadStickerFile(bucketId + storageSuffix, "preview.jpg", "", null, false);
                        }
                    } else {
                        // Free unpurchased buckets skip the file checks and go straight to the
                        // icon test below.
                        needToDownload = true;
                    }
                    if (needToDownload) {
                        Bitmap bucketIconBmp = BitmapFactory.decodeFile(CoreServiceImpl.stickersDir + bucket.getId() + storageSuffix + "/icon.png");

                        // A bucket whose id equals AppConstants.defaultStickerBucketId is shown even without
                        // a decodable icon. Any other bucket without one has its icon requested
                        // and stays hidden until a later reload.
                        if ((bucket.getId() != AppConstants.defaultStickerBucketId) && bucketIconBmp == null) {
                            getStickerService().downloadStickerFile(bucketId + storageSuffix, "icon.png", "", null, false);
                        } else {
                            okToShow = true;
                        }

                        if (okToShow) {
                            result.add(new BucketSmileItem(EmojiTabType.BUCKET, bucket, purchased));
                        }

                        // The bitmap only tested whether the icon decodes, so it is recycled at
                        // once.
                        if (bucketIconBmp != null) {
                            bucketIconBmp.recycle();
                        }
                    }
                }

                // The visible buckets reach the UI thread before the online check, so tabs appear
                // without waiting for it.
                publishProgress(result, false);

                // The first paid, unpurchased bucket is returned only when the market is enabled,
                // fetchOnline is set, the device is connected, no sticker download is queued, the
                // redownload flag is unset and the video call screen is hidden. onPostExecute
                // turns it into the retry dialog.
                if (fetchOnline && AppConstants.stickerMarketEnabled) {
                    if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                        for (final StickerBucket bucket : carrierBuckets) {
                            if (!bucket.isFree() && !bucket.isPurchased() &&
                                    getStickerService().getDownloadQueue().size() == 0 &&
                                    !getContactRepository().getBoolean(AppConstants.bucketRedownloadShownKey, getSettingsStore().getBoolean(AppConstants.bucketRedownloadShownKey, false)) &&
                                    !VideoCallFragment.isScreenVisible) {
                                return bucket;
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // A task finishing after the fragment detaches must not touch the adapters.
                if (getActivity() == null) {
                    return;
                }
                // Trimming first makes every load replace the bucket tabs instead of appending
                // duplicates.
                trimToFixedTabs();
                if (values[0] != null) {
                    addItemsToAdapters((List<EmojiPanelItem>) values[0], (Boolean) values[1]);

                    // Settings is added again after the buckets so it stays the last tab.
                    if (AppConstants.stickerSettingsEnabled) {
                        tabAdapter.addItem(new BucketSmileItem(EmojiTabType.SETTINGS));
                    }

                    tabAdapter.notifyDataSetChanged();
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(StickerBucket failedBucket) {
                super.onPostExecute(failedBucket);

                // The returned bucket gets the retry dialog and its error flag.
                if(failedBucket != null) {
                    showDownloadErrorDialog(R.string.retry_download_text, failedBucket);
                    failedBucket.setError(true);
                }

                // Without retry the panel goes back to the first emoji page and tab; with retry it
                // goes to page 3 and tab 4.
                viewPager.setCurrentItem(retry ? RETRY_PAGE_INDEX : 0);
                tabAdapter.setSelectedPosition(retry ? RETRY_TAB_INDEX : FIRST_ITEM_INDEX);
                updateTabSelection(currentTabPosition, retry ? RETRY_TAB_INDEX : FIRST_ITEM_INDEX);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * An empty or null list leaves both adapters untouched; tabs and pages are added together so
     * their positions stay aligned.
     */
    public void addItemsToAdapters(List<EmojiPanelItem> buckerIds, boolean updateExist) {
        if (buckerIds != null && !buckerIds.isEmpty()) {
            tabAdapter.addItems(buckerIds);
            pagerAdapter.addTabs(buckerIds);
        }
    }

    /**
     * Adds to both adapters so the tab and its page keep matching positions.
     */
    public void addItem(EmojiPanelItem item) {
        tabAdapter.addItem(item);
        pagerAdapter.addTab(item);
    }

    /**
     * Not cancelable, so the user must pick later or retry.
     */
    private void showDownloadErrorDialog(int message, final StickerBucket bucket) {
        if (getActivity() == null) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.later_txt).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores true under the key doInBackground checks, so further loads stop offering
                // this dialog.
                getContactRepository().putString(AppConstants.bucketRedownloadShownKey, String.valueOf(true));
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.retry_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Downloads the bucket archive named after its id into its density folder.
                getStickerService().downloadStickerBucket(
                        bucket.getId() + MediaUtils.getDensityFolder(getActivity()),
                        bucket.getId() + ".zip",
                        "",
                        bucket.getId(),
                        getActivity(),
                        null);
            }
        });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
        // The width is applied after show, once the dialog window exists, then the shared dialog
        // styling follows.
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(alert);
    }
}
