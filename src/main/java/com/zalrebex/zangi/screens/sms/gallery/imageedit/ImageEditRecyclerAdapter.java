/*
 * Backs the strip of thumbnails shown with the edit pager. Each photo or video entry becomes a
 * tile, and clicking a tile switches the pager to that entry and moves the selection, pausing a
 * video on the current page first. The selected tile shows its mask and remove button:
 * setSelectedPosition hides them on the old holder and shows them on the new one, and
 * onViewAttachedToWindow reapplies the same rule to recycled tiles. Photo thumbnails go through
 * ImageThumbnailLoader with one ThumbnailRequest kept per path, while video thumbnails come from
 * MediaStore.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.sms.gallery.ImageThumbnailLoader;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.ThumbnailRequest;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditRecyclerAdapter extends RecyclerView.Adapter<ImageEditRecyclerAdapter.ThumbnailViewHolder> {

    private ZangiImageEditActivity activity;
    private List<MediaEntry> items;
    /**
     * Index whose tile shows the mask and remove button; onViewAttachedToWindow also reads it.
     */
    private int selectedPosition = 0;
    /**
     * Makes the first bind at position 0 show the selected controls once; after that, only
     * setSelectedPosition and attach decide them.
     */
    private boolean firstBind = true;
    /**
     * Requests keyed by file path, so rebinding a photo hands the loader the same ThumbnailRequest
     * object instead of a new one.
     */
    private Map<String, Object> thumbnailCache = new HashMap<>();
    private ImageThumbnailLoader imageLoader;

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail, maskView, removeButton;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail_imageView);
            maskView = itemView.findViewById(R.id.thumbnail_imageView_mask);
            removeButton = itemView.findViewById(R.id.remove_btn);
            // Every remove button shares the activity's click listener.
            removeButton.setOnClickListener(activity.mClickListener);
        }
    }

    /**
     * Hides the controls on the old index before showing them on the new one, so passing the same
     * index leaves them visible. Off-screen holders are skipped here and handled on attach.
     */
    public void setSelectedPosition(int selectedPosition) {
        setItemControlsVisibility(this.selectedPosition, View.GONE);
        setItemControlsVisibility(selectedPosition, View.VISIBLE);
        this.selectedPosition = selectedPosition;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public ImageEditRecyclerAdapter(ZangiImageEditActivity activity, List<MediaEntry> items, int selectedPosition) {
        this.activity = activity;
        this.items = items;
        this.selectedPosition = selectedPosition;
        // The loader is created with a size of 100 dp converted to pixels.
        imageLoader = new ImageThumbnailLoader(this.activity, ScreenUtils.dpToPx(100));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<MediaEntry> items) {
        this.items = items;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_edit_recycler_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    public void setItemControlsVisibility(int position, int visibility) {
        // Only holders currently laid out are found; null means the tile is off-screen and is left
        // to onViewAttachedToWindow.
        ThumbnailViewHolder holder = (ThumbnailViewHolder) activity.getMyRecyclerView().findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.maskView.setVisibility(visibility);
            holder.removeButton.setVisibility(visibility);
        }
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, final int position) {
        final MediaEntry mediaEntry = (MediaEntry) getItem(position);
        if (mediaEntry.getType() == MediaType.PHOTO_ENTRY) {
            PhotoEntry photoEntry = (PhotoEntry) mediaEntry;
            int thumbSize = MediaUtils.getThumbSize();
            if (thumbnailCache.containsKey(photoEntry.path)) {
                imageLoader.loadImage(thumbnailCache.get(photoEntry.path), holder.thumbnail, R.drawable.file_not_found);
            } else {

                // Requests four times the MediaUtils thumb size in each dimension, e.g. a thumb
                // size of 50 asks for 200 x 200; file_not_found is passed as the fallback
                // drawable.
                ThumbnailRequest thumb = new ThumbnailRequest(photoEntry.path, thumbSize * 4, thumbSize * 4);
                thumbnailCache.put(photoEntry.path, thumb);
                imageLoader.loadImage(thumb, holder.thumbnail, R.drawable.file_not_found);
            }

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored in draw state. Otherwise a video on the current page is
                    // paused before the pager moves, and then the strip selection follows.
                    if (!activity.getIsInDrawState()) {
                        if (((MediaEntry) getItem(activity.getMyViewPager().getCurrentItem())).getType() == MediaType.VIDEO_ENTRY)
                            activity.getViewParAdapter().pauseVideoOnPageSelected(position, activity.getMyViewPager());
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                    }
                }
            });
            if (firstBind && position == 0) {
                firstBind = false;
                holder.maskView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        } else if (mediaEntry.getType() == MediaType.VIDEO_ENTRY) {
            VideoEntry videoEntry = (VideoEntry) mediaEntry;
            int thumbSize = MediaUtils.getThumbSize();
            Bitmap thumb;
            if (videoEntry != null) {
                // The video thumbnail is fetched from MediaStore by videoId synchronously during
                // bind.
                thumb = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                thumb = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            holder.thumbnail.setImageBitmap(thumb);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.getIsInDrawState()) {
                        if (((MediaEntry) getItem(activity.getMyViewPager().getCurrentItem())).getType() == MediaType.VIDEO_ENTRY)
                            activity.getViewParAdapter().pauseVideoOnPageSelected(position, activity.getMyViewPager());
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                    }
                }
            });
            if (firstBind && position == 0) {
                firstBind = false;
                holder.maskView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(ThumbnailViewHolder holder) {
        // Reapplies the visibility rule by layout position, covering holders that were off-screen
        // when setSelectedPosition ran.
        if (holder.getLayoutPosition() != selectedPosition) {
            holder.maskView.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.maskView.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }

        super.onViewAttachedToWindow(holder);
    }
}
