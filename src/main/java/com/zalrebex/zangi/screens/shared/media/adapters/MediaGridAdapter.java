/*
 * Shows shared media messages as a RecyclerView grid, picking a view type per message and loading
 * images with Glide through the activity held in activityRef. Valid GIFs get view type 27, and all
 * other messages use their message type ordinal. onCreateViewHolder shows the play button or hides
 * the thumbnail by type. onBindViewHolder loads an image file for types 1 and 2, a fixed icon for
 * type 4, or a GIF for 27. activityRef must be assigned before rows of types 1, 2 or 27 are bound,
 * since the reference itself is read without a null check.
 */
package com.zalrebex.zangi.screens.shared.media.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.screens.utils.MediaCacheInitializer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.GridViewHolder> {

    private List<ZangiMessage> messages = new ArrayList<>();
    private List<String> selectedIds = new ArrayList<>();
    private ItemClickListener listener;
    /**
     * Public so the owner can set it after construction. When it has been cleared, binds skip the
     * Glide loads.
     */
    public WeakReference<FragmentActivity> activityRef;

    class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView playButton;
        LinearLayout selectionLayer;
        RelativeLayout layout;
        ImageView gifPlaceholder;

        GridViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.shared_media_layout);
            thumbnail = view.findViewById(R.id.grid_thumbnail);
            playButton = view.findViewById(R.id.play_button);
            selectionLayer = view.findViewById(R.id.selected_item_leyer);
            gifPlaceholder = view.findViewById(R.id.gif_Is_Not_Play);
        }
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public MediaGridAdapter(Context context, ItemClickListener listener) {
        new MediaCacheInitializer(context);
        this.listener = listener;
    }

    /**
     * Scans the list by message id and returns the first index found, or -1 when none matches.
     */
    public int findPositionById(String id) {
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage zangiMessage = messages.get(i);
            if (zangiMessage.getMsgId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedIds(List<String> ids) {
        selectedIds = ids;
    }

    public ZangiMessage getItem(int pos) {
        return messages.get(pos);
    }

    @Override
    public int getItemCount() {
        // A null list, which setMessages accepts as it is, counts as zero items.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The values returned here are the keys that the switch statements in onCreateViewHolder
        // and onBindViewHolder use.
        ZangiMessage gridItem = messages.get(position);
        // valid gifs get their own view type
        if (gridItem.isGif() && gridItem.isValidGif()) {
            return 27;
        }
        return messages.get(position).getMsgTypeOrdinal();
    }

    public void setMessages(List<ZangiMessage> messages) {
        // Stores the caller's list itself, so removeMessagesById later removes from that same
        // list.
        this.messages = messages;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shared_media_grid_item, parent, false);
        GridViewHolder gridViewHolder = new GridViewHolder(view);
        // Type 2 shows the play button and type 4 hides the thumbnail. This is done once per
        // holder, because RecyclerView only reuses a holder for the same view type.
        switch (viewType) {
            case  2:
                gridViewHolder.playButton.setVisibility(View.VISIBLE);
                break;
            case  4:
                gridViewHolder.thumbnail.setVisibility(View.GONE);
                break;
        }
        return gridViewHolder;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        ZangiMessage gridItem = messages.get(position);
        switch (holder.getItemViewType()) {
            case 1:
            case 2:
                if (activityRef.get() != null) {
                    File file = new File(gridItem.getFilePath());
                    // The full file is used when it exists and is non-empty; otherwise the
                    // thumbnail path is used, so a zero-length file falls back too.
                    String photoPath = file.exists() && file.length() > 0 ? gridItem.getFilePath() : gridItem.getThumbPath();
                    RequestBuilder<Bitmap> requestBuilder = Glide.with(activityRef.get()).asBitmap();
                    requestBuilder.apply(new RequestOptions());
                    requestBuilder.load(photoPath);
                    requestBuilder.into(holder.thumbnail);
                }
                break;
            case 4:
                holder.thumbnail.setImageResource(R.drawable.voice_msg_media);
                break;
            case 27:
                // Without extra there is no GIF path, so the bind leaves the image as it was.
                if (gridItem.getExtra() == null) {
                    break;
                }
                String fileUrl = Giphy.Companion.gifPath(gridItem.getExtra());
                boolean gifAutoplay = false;
                if (activityRef.get() != null) {
                    // Autoplay is true when the preference has never been written.
                    gifAutoplay = activityRef.get().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                            .getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);
                }
                if (!TextUtils.isEmpty(fileUrl) && (activityRef.get() != null)) {
                    File file = new File(fileUrl);
                    if (gifAutoplay) {
                        RequestBuilder<GifDrawable> requestBuilder = Glide.with(activityRef.get()).asGif();
                        // The animated load keeps the source data in Glide's disk cache through
                        // DiskCacheStrategy.DATA.
                        requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA));
                        requestBuilder.load(file);
                        requestBuilder.into(holder.thumbnail);
                    } else {
                        // Without autoplay, the GIF file is loaded as a still bitmap.
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(activityRef.get()).asBitmap();
                        requestBuilder.apply(new RequestOptions());
                        requestBuilder.load(file);
                        requestBuilder.into(holder.thumbnail);
                    }
                }
                // The placeholder visibility is set on every GIF bind so a recycled holder does
                // not keep the old state. When the activity is gone, gifAutoplay stays false and
                // the placeholder shows.
                if (!gifAutoplay) {
                    holder.gifPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    holder.gifPlaceholder.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        holder.layout.setOnClickListener(v -> listener.onItemLongClick(holder.thumbnail, position));

        holder.layout.setOnLongClickListener(v -> {
            listener.onItemClick(holder.thumbnail, position);
            return true;
        });
        // The overlay is set both ways on each bind for the same recycling reason.
        if (selectedIds.contains(gridItem.getMsgId())) {
            holder.selectionLayer.setVisibility(View.VISIBLE);
        } else {
            holder.selectionLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes through the iterator so the list can be changed while it is walked without a
     * ConcurrentModificationException. Each message is checked against the ids and removed at the
     * first match. Because this is the list given to setMessages, the caller's list shrinks too,
     * and notifyDataSetChanged then redraws the whole grid.
     */
    public void removeMessagesById(List<String> deselectedMsgIds) {
        Iterator<ZangiMessage> iter = messages.iterator();
        while (iter.hasNext()) {
            ZangiMessage message = iter.next();
            for (String id : deselectedMsgIds) {
                if (message.getMsgId().equals(id)) {
                    iter.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }
}
