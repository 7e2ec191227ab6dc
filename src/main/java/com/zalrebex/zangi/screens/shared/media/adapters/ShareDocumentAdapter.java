/*
 * Lists shared document messages in a RecyclerView, where each row is a ShareDocumentItem view
 * that fills itself from its message. setMessages keeps a filtered copy of the list with voice
 * messages left out. Selection is held as a list of message ids, and it sets each row's background
 * color on bind. Taps and long presses are passed to the ItemClickListener along with the row
 * position.
 */
package com.zalrebex.zangi.screens.shared.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.screens.shared.media.ShareDocumentItem;

import java.util.ArrayList;
import java.util.List;

public class ShareDocumentAdapter extends RecyclerView.Adapter<ShareDocumentAdapter.DocumentViewHolder> {

    /**
     * Null until setMessages is called. getItemCount treats null as empty, but getItem and
     * findPositionById need the list to be set first.
     */
    private List<ZangiMessage> messages;
    private List<String> selectedIds = new ArrayList<>();
    private Activity activity;
    private ItemClickListener listener;
    private int selectedColor;
    private int defaultColor;
    /**
     * Passed to every ShareDocumentItem created in onCreateViewHolder.
     */
    private boolean enableSelection;

    public ShareDocumentAdapter(Activity activity, ItemClickListener listener, boolean enableSelection) {
        this.activity = activity;
        applyColors(this.activity);
        this.listener = listener;
        this.enableSelection = enableSelection;
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {

        /**
         * The holder keeps no view references, so binding goes through the ShareDocumentItem
         * itself.
         */
        DocumentViewHolder(ShareDocumentItem view) {
            super(view);
            ImageView imageView = view.imageView;
            TextView displayName = view.displayName;
            TextView textSise = view.textSise;
            TextView tvDate = view.tvDate;
            TextView fileType = view.fileType;
            TextView fileTime = view.fileTime;
        }

    }

    /**
     * Builds a new list, so the caller's list is never changed, and drops every VOICE message. A
     * null list or a null element throws.
     */
    private List<ZangiMessage> filterOutVoiceMessages(List<ZangiMessage> list) {
        ZangiMessage[] tempList = new ZangiMessage[list.size()];
        list.toArray(tempList);
        List<ZangiMessage> result = new ArrayList<>();
        for (ZangiMessage zangiMessage : tempList) {
            if (zangiMessage.getMsgType().ordinal() != ZangiMessage.MESSAGE_TYPE_VOICE) {
                result.add(zangiMessage);
            }
        }
        return result;
    }

    public void setMessages(List<ZangiMessage> messages) {
        // Since a filtered copy is stored, later changes to the caller's list are not seen until
        // this is called again. It does not notify the view.
        this.messages = filterOutVoiceMessages(messages);
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public ZangiMessage getItem(int pos) {
        return messages.get(pos);
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public int findPositionById(String id) {
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage zangiMessage = messages.get(i);
            if(zangiMessage.getMsgId().equals(id)) {
                return i;
            }
        }
        return  -1;
    }

    public void setSelectedIds(List<String> ids) {
        selectedIds = ids;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated from a layout, with the adapter's activity
        // as their context.
        ShareDocumentItem view = new ShareDocumentItem(activity, enableSelection);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShareDocumentAdapter.DocumentViewHolder holder, int position) {
        // configureItem on the next line fills the row from this message on every bind.
        ZangiMessage message = messages.get(position);
        ((ShareDocumentItem) holder.itemView).configureItem(message);

        holder.itemView.setOnClickListener(v -> listener.onItemLongClick(holder.itemView, position));

        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemClick(holder.itemView, position);
            return true;
        });

        // The background is set both ways on each bind, since recycled rows keep their last color.
        if (selectedIds.contains(message.getMsgId())) {
            holder.itemView.setBackgroundColor(selectedColor);
        } else {
            holder.itemView.setBackgroundColor(defaultColor);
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
