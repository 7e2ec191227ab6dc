/*
 * Feeds a row of panel tabs, where each item is a BucketSmileItem whose tab type picks a bundled
 * icon. Sticker-bucket tabs instead get an icon from an anonymous BaseImageLoader that reads
 * density-specific files and turns them gray. Holders are RelativeLayouts built in code, and all
 * of them share the click listener passed to the constructor. Binding sets the icon and resets the
 * background. Each time a holder is attached to the window, the selected background and the star
 * for unviewed buckets are applied again from selectedPosition. Items are added with addItem or
 * addItems and cut back with trimItems; none of these notifies the RecyclerView.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.bottomPanel.StickerSelection;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabViewHolder> {
    private Context context;
    private BaseImageLoader iconLoader;
    private List<StickerTabsContract.StickerTabModels.EmojiPanelItem> items;
    private View.OnClickListener clickListener;
    /**
     * Density subfolder placed between the bucket id and the icon file name in sticker icon paths;
     * it is computed once per adapter from the application context.
     */
    private String storageDir = MediaUtils.getDensityFolder(MainApplication.Companion.getMainContext());
    /**
     * Index drawn with the selected background; it starts at 1 and changes only through
     * setSelectedPosition.
     */
    private int selectedPosition = 1;

    public StickerTabAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.clickListener = clickListener;
        // processBitmap receives the object given to loadImage, here a StickerBucket, and returns
        // the bitmap to show, or null.
        iconLoader = new BaseImageLoader(context, true) {

            @Override
            protected Bitmap processBitmap(Object data) {
                StickerBucket bucket = (StickerBucket) data;
                long id = bucket.getId();
                Bitmap b = null;
                // Default buckets that are not downloaded use their bundled icon, others load icon.png and fetch it if missing
                if (bucket.isDownloaded() || !bucket.isDefault()) {
                    // The path is stickersDir, then the id, then the density folder, then
                    // "/icon.png"; the download request names the same id-plus-folder and file
                    // name.
                    File defIcon = new File(CoreServiceImpl.stickersDir + id + storageDir + "/icon.png");
                    if (!defIcon.exists()) {
                        NotificationHelper.getInstance().getStickerService().downloadStickerFile(id + storageDir, "icon.png", "", null, false);
                    }
                    // Existence is checked again after the request, so the icon is decoded only if
                    // the file is present by then; otherwise b stays null.
                    if (defIcon.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(defIcon.getAbsolutePath());
                        // Icons for downloaded or non-default buckets are shown in grayscale.
                        b = MediaUtils.toGrayscale(bitmap);
                    }
                } else {
                    // The bucket whose id equals defaultStickerBucketId uses a bundled drawable; other
                    // default buckets read "/other/icon.png", which may decode to null.
                    if (id == AppConstants.defaultStickerBucketId) {
                        b = BitmapFactory.decodeResource(StickerTabAdapter.this.context.getResources(), R.drawable.def_sticker_indikator_image);
                    } else {
                        File file = new File(CoreServiceImpl.stickersDir + id + storageDir + "/other/icon.png");
                        b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }
                return b;
            }
        };

        // Added in the constructor, before any caller can add items, so when the market is enabled
        // its tab is always index 0.
        if (AppConstants.stickerMarketEnabled) {
            StickerTabsContract.StickerTabVariants.BucketSmileItem marketSmileBucket = new StickerTabsContract.StickerTabVariants.BucketSmileItem(StickerTabsContract.StickerTabVariants.EmojiTabType.MARKET);
            this.addItem(marketSmileBucket);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only appends; callers must notify the adapter themselves for the change to appear.
     */
    public void addItem(StickerTabsContract.StickerTabModels.EmojiPanelItem item) {
        items.add(item);
    }

    /**
     * Only stores the index; the selected background is drawn in onViewAttachedToWindow, not
     * during binding.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every tab uses the same code-built layout; the container
        // carries the shared listener, so a click reports the tab container view.
        RelativeLayout v = new RelativeLayout(context);
        v.setOnClickListener(this.clickListener);
        return new TabViewHolder(v);
    }

    public void addItems(List<StickerTabsContract.StickerTabModels.EmojiPanelItem> items) {
        for (StickerTabsContract.StickerTabModels.EmojiPanelItem i : items) {
            this.items.add(i);
        }
    }

    /**
     * Keeps the first FIRST_ITEM_INDEX + VISIBLE_ITEM_COUNT items, and subList throws
     * IndexOutOfBoundsException if there are fewer. Copying into a new ArrayList keeps the field
     * from being a view over the old list.
     */
    public void trimItems() {
        List<StickerTabsContract.StickerTabModels.EmojiPanelItem> subList = this.items.subList(0, EmojiPanelFragment.FIRST_ITEM_INDEX + EmojiPanelFragment.VISIBLE_ITEM_COUNT);
        this.items = new ArrayList<>(subList);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        // Every item is cast to BucketSmileItem, so only that subtype may be added; the background
        // is reset to unselected because holders are recycled.
        StickerTabsContract.StickerTabVariants.BucketSmileItem item = (StickerTabsContract.StickerTabVariants.BucketSmileItem) items.get(position);
        holder.setTabType(item.getTabType());
        holder.setContainerBackground(R.drawable.conversation_tab_unselected_background);
        switch (item.getTabType()) {
            case EMOJI:
                holder.setIconResource(R.drawable.ic_stickerpanel_emoji);

                break;
            case RECENT:
                holder.setIconResource(R.drawable.ic_stickerpanel_recent);
                break;
            case BUCKET:
                // The bucket itself is the loader's data and is what processBitmap receives; a
                // bucket not yet viewed shows the star.
                StickerBucket b = item.getBucket();
                iconLoader.loadImage(b, holder.getEmojiIcon(), R.drawable.white_radius_corner_background);
                if (b.isViewed()) {
                    holder.setStarVisibility(View.GONE, false, null);
                } else {
                    holder.setStarVisibility(View.VISIBLE, false, null);
                }
                break;
            case GIF:
                // The GIF icon comes as a bitmap from ChatDrawables rather than as a resource id.
                holder.getEmojiIcon().setImageBitmap(ChatDrawables.INSTANCE.getBitmap(context, R.drawable.ic_stickerpanel_gif));
                break;
            case SETTINGS:
                holder.setIconResource(R.drawable.ic_stickerpanel_settings);
                break;
            case MARKET:
                holder.setIconResource(R.drawable.ic_stickerpanel_add);
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(TabViewHolder holder) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) or a position past the
        // current list, so out-of-range holders skip styling and only call super.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition < 0 || adapterPosition >= items.size()) {
            super.onViewAttachedToWindow(holder);
            return;
        }
        StickerTabsContract.StickerTabVariants.BucketSmileItem item = (StickerTabsContract.StickerTabVariants.BucketSmileItem) items.get(adapterPosition);
        StickerBucket b = item.getBucket();
        // Selection is decided here rather than in onBindViewHolder, which always sets the
        // unselected background.
        if (selectedPosition == adapterPosition) {
            holder.setContainerBackground(R.drawable.conversation_tab_selected_background);
        } else {
            holder.setContainerBackground(R.drawable.conversation_tab_unselected_background);

        }
        // Only BUCKET tabs that have a bucket can show the star; every other tab hides it, which
        // clears a star left on a recycled holder.
        if (b != null && item.getTabType() == StickerTabsContract.StickerTabVariants.EmojiTabType.BUCKET) {
            if (b.isViewed()) {
                holder.setStarVisibility(View.GONE, false, null);
            } else {
                holder.setStarVisibility(View.VISIBLE, false, null);
            }
        } else {
            holder.setStarVisibility(View.GONE, false, null);
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Owns one tab's views, built in code inside the given RelativeLayout: an icon, a star overlay
     * and a hidden "new" badge.
     */
    public class TabViewHolder extends RecyclerView.ViewHolder {
        private ImageView emojiIcon;
        private ImageView starIcon;
        private TextView newBadge;
        private RelativeLayout container;
        private StickerTabsContract.StickerTabVariants.EmojiTabType tabType;

        public TabViewHolder(RelativeLayout v) {
            super(v);
            // Sizes are dp converted to pixels: a 33dp icon with 4dp side and bottom padding and
            // 3dp top padding, inside a 44x40dp container.
            int padding = ScreenUtils.dpToPx(4);
            container = v;
            container.setClickable(true);
            emojiIcon = new ImageView(v.getContext());
            emojiIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(33), ScreenUtils.dpToPx(33));
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            emojiIcon.setPadding(padding, ScreenUtils.dpToPx(3), padding, padding);
            emojiIcon.setLayoutParams(iconParams);
            // The icon needs an id so the star's ALIGN_RIGHT and ALIGN_END rules can refer to it.
            emojiIcon.setId(R.id.image_view_emoji_item);
            container.addView((emojiIcon));

            starIcon = new ImageView(context);
            starIcon.setImageResource(R.drawable.sticker_star);
            starIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            starIcon.setVisibility(View.GONE);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.ALIGN_RIGHT, emojiIcon.getId());
            // ALIGN_END exists only from API 17, so older devices rely on ALIGN_RIGHT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                imgParams.addRule(RelativeLayout.ALIGN_END, emojiIcon.getId());
            }
            starIcon.setLayoutParams(imgParams);
            container.addView(starIcon);
            newBadge = new TextView(context);
            newBadge.setText("new");
            newBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            newBadge.setTextColor(context.getResources().getColor(R.color.color_green));
            newBadge.setBackgroundResource(R.drawable.rectangle_drawable);
            newBadge.setIncludeFontPadding(false);
            newBadge.setPadding(ScreenUtils.dpToPx(2), 0, ScreenUtils.dpToPx(2), 0);
            newBadge.setVisibility(View.GONE);
            RelativeLayout.LayoutParams newLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            newLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            newLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newLabelParams.bottomMargin = ScreenUtils.dpToPx(2);
            newBadge.setLayoutParams(newLabelParams);
            container.addView(newBadge);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(44), ScreenUtils.dpToPx(40));
            containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // From API 17, where setLayoutDirection is available, the container's params are
            // forced to left-to-right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                containerParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            container.setLayoutParams(containerParams);
        }

        public StickerTabsContract.StickerTabVariants.EmojiTabType getTabType() {
            return tabType;
        }

        /**
         * Set from the item in onBindViewHolder and kept on the holder so it can be read back
         * through getTabType.
         */
        public void setTabType(StickerTabsContract.StickerTabVariants.EmojiTabType tabType) {
            this.tabType = tabType;
        }

        public void setIconResource(int resource) {
            this.emojiIcon.setImageResource(resource);
        }

        public ImageView getEmojiIcon() {
            return emojiIcon;
        }

        /**
         * When markViewed is true and the selection's sticker is unviewed, its bucket is marked
         * viewed first; calls in this adapter pass false and null, so only visibility changes.
         */
        public void setStarVisibility(int visibility, boolean markViewed, StickerSelection selection) {
            // Each link is null-checked before isViewed is called, so a null selection or sticker
            // skips the marking.
            if ((markViewed) && selection != null && selection.getSticker() != null && !selection.getSticker().isViewed()) {
                BaseScreenFragment.getStickerService().setBucketSeen((selection.getSticker().getId()), true);
            }
            starIcon.setVisibility(visibility);
        }

        public void setContainerBackground(int drawableRes) {
            container.setBackgroundResource(drawableRes);
        }
    }
}
