/*
 * Shows chat messages that carry links in a RecyclerView, one row per message with a thumbnail, a
 * description and the link's host. The caller passes the messages to setMessages and the selection
 * as a list of message ids, and each bind colors a row by whether its id is in that list. The
 * thumbnail comes from a JPEG file kept per message id in the link thumbnail directory. Without
 * that file it comes from the message's image URL, and failing that from a letter bitmap. That
 * bitmap is drawn, written to the same file and recorded on the stored message, so later binds
 * reuse it.
 */
package com.zalrebex.zangi.screens.shared.media.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder>{

    private static final String TAG = LinkAdapter.class.getCanonicalName();

    /**
     * Held by reference, not copied. setMessages swaps it in without notifying, so the caller must
     * call a notify method afterwards.
     */
    private List<ZangiMessage> messages = new ArrayList<>();
    /**
     * Message ids of the selected rows; onBindViewHolder checks membership here to pick the
     * background color. getSelectedIds returns this same list object, so edits made through it
     * take effect on the next bind.
     */
    private List<String> selectedIds = new ArrayList<>();
    private LinkThumbnailLoader imageLoader;
    private Context context;
    private ItemClickListener listener;
    private int selectedColor;
    private int defaultColor;

    public LinkAdapter(Context context, ItemClickListener listener) {
        ScreenUtils.dpToPx(5);
        this.context = context;
        imageLoader = new LinkThumbnailLoader(context, true);
        this.listener = listener;
        applyColors(context);
    }

    /**
     * Scans the list by message id and returns the first matching index, or -1 when no message has
     * that id. Every stored message needs a non-null id, because equals is called on it.
     */
    public int findPositionById(String id) {
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage zangiMessage = messages.get(i);
            if(zangiMessage.getMsgId().equals(id)) {
                return i;
            }
        }
        return  -1;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> ids) {
        selectedIds = ids;
    }

    public ZangiMessage getItem(int pos) {
        return messages.get(pos);
    }

    class LinkViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView description;
        TextView domain;

        LinkViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.link_simple_drawee_view);
            description = view.findViewById(R.id.link_description);
            domain = view.findViewById(R.id.link_domain);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shared_media_link_item, parent, false);
        return new LinkViewHolder(itemView);
    }

    /**
     * A null list becomes an empty one, so getItemCount and the binds never see null.
     */
    public void setMessages(List<ZangiMessage> messages) {
        if (messages  == null) {
            this.messages = new ArrayList<>();
        } else {
            this.messages = messages;
        }
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        ZangiMessage zangiMessage = messages.get(position);
        // Only the first link of the message is shown, and a message with no links throws here.
        MessageLink messageLink = zangiMessage.getMessageLinks().get(0);
        String descriptionText = "";
        if (messageLink.getTitle() != null) {
            descriptionText = messageLink.getTitle();
        } else if(messageLink.getUri() != null && !messageLink.getUri().isEmpty()) {
            descriptionText = messageLink.getUri();
        }

        URI uri = null;
        String domain = "";
        try {
            uri = new URI(messageLink.getUri());
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            Logger.error(TAG, "Ex = " + e.toString());
        }

        holder.description.setText(descriptionText);
        holder.domain.setText(domain);

        // The cached thumbnail path is keyed by message id: id "abc" gives linkThumbDir +
        // "abc.jpg". loadLetterThumbnail writes to this same path, so once a letter thumbnail
        // exists, later binds take the first branch.
        String filePath = CoreServiceImpl.linkThumbDir + zangiMessage.getMsgId() + ".jpg";
        File file = new File(filePath);

        if (file.exists()) {
            imageLoader.loadImage(filePath, holder.thumbnail, 0);
        } else {
            // The string "NONE" is treated like null, as meaning there is no image URL.
            if((zangiMessage.getImageUrl() != null) && !zangiMessage.getImageUrl().equals("NONE")) {
                Uri imageUri = Uri.parse(zangiMessage.getImageUrl());
                holder.thumbnail.setImageURI(imageUri);
            }else {
                loadLetterThumbnail(holder, zangiMessage, filePath);
            }
        }
        // An extra that is non-empty and not "NONE" replaces the description set above, so it wins
        // over both the title and the URI.
        if ((zangiMessage.getExtra() != null) && !TextUtils.isEmpty(zangiMessage.getExtra()) && !zangiMessage.getExtra().equals("NONE")) {
            holder.description.setText(zangiMessage.getExtra());
        }

        holder.itemView.setOnClickListener(v -> {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            Uri linkUri = Uri.parse(messageLink.getUri());
            i.setData(linkUri);
            context.startActivity(i);
        });

        holder.itemView.setOnClickListener(v -> listener.onItemLongClick(holder.itemView, position));

        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemClick(holder.itemView, position);
            return true;
        });

        // The background is set both ways on every bind, because a recycled row keeps the color of
        // its last item.
        if (selectedIds.contains(zangiMessage.getMsgId())) {
            holder.itemView.setBackgroundColor(selectedColor);
        } else {
            holder.itemView.setBackgroundColor(defaultColor);
        }
    }

    /**
     * Draws a 90dp letter bitmap from the message text, saves it as a JPEG at path, marks the
     * message and saves it, then shows the file in the row.
     */
    private void loadLetterThumbnail(LinkViewHolder holder, ZangiMessage zangiMessage, String path) {
        ContactAvatarLoader letterBitmapCreator = new ContactAvatarLoader(context, true);
        // strip the scheme and "www." so the letter is taken from the domain
        String msg = zangiMessage.getMsg();
        if (!TextUtils.isEmpty(msg)) {
            msg = zangiMessage.getMsg()
                    .replace("https://www.", "")
                    .replace("https://", "")
                    .replace("http://www.", "")
                    .replace("http://", "");
        }

        Bitmap letterBitmap = letterBitmapCreator.createLetterBitmap(msg, context.getResources().getColor(R.color.letter_background_color), ScreenUtils.dpToPx(90));
        if (letterBitmap != null) {
            try {
                // The directory is created when needed, before the file is opened for writing.
                File dir = new File(CoreServiceImpl.linkThumbDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(path);
                FileOutputStream fOut = new FileOutputStream(file);
                // The bitmap is saved as a JPEG at quality 85, and this file is what
                // onBindViewHolder checks for on later binds.
                letterBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Uri uri = Uri.fromFile(new File(path));
            // The message info is set and the message is saved through the storage service, so the
            // stored message records the generated thumbnail.
            zangiMessage.setMsgInfo("isTailPhoto");
            NotificationHelper.getInstance().getStorageService().updateMessage(zangiMessage);
            holder.thumbnail.setImageURI(uri);
            imageLoader.cacheBitmap(path, letterBitmap);
        }

    }

    /**
     * Image loader for link thumbnails that decodes a file path straight into a Bitmap.
     * processBitmap casts what it receives, so that object must be a String path.
     */
    private class LinkThumbnailLoader extends BaseImageLoader {

        private boolean cacheEnabled = false;

        LinkThumbnailLoader(Context context, boolean fromBackground) {
            super(context, fromBackground);
        }

        @Override
        protected Bitmap processBitmap(Object path) {
            return BitmapFactory.decodeFile((String) path);
        }

        void cacheBitmap(String path, Bitmap bitmap) {
            if ((bitmap != null) && (imageCache != null) && cacheEnabled) {
                imageCache.put(path, bitmap);
            }
        }
    }

    /**
     * From API 23 the theme-aware getColor overload is used; older versions use the
     * single-argument form.
     */
    private void applyColors(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            defaultColor = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedColor = context.getResources().getColor(R.color.shared_media_selected_background_color);
            defaultColor = context.getResources().getColor(R.color.color_white);
        }
    }
}
