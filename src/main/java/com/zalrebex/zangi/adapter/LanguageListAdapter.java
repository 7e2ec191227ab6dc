/*
 * Lists language items by name and code, shows a marker image on the item flagged selected, and
 * draws a divider under every row but the last. The adapter never changes the selection itself. A
 * tap passes the row's current adapter position to the fragment, if that fragment implements
 * LanguageSelectListener. The listener is dropped when the adapter detaches from its RecyclerView,
 * so taps after that go nowhere.
 */
package com.zalrebex.zangi.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.items.LanguageItem;

import java.util.ArrayList;
import java.util.List;

public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.LanguageViewHolder> {

    private List<LanguageItem> items = new ArrayList<>();

    private LanguageSelectListener listener;

    public LanguageListAdapter(Fragment fragment, List<LanguageItem> items) {
        this.items = items;

        // A fragment that doesn't implement the interface leaves the listener null, and taps then
        // do nothing.
        if (fragment instanceof LanguageSelectListener) {
            this.listener = (LanguageSelectListener) fragment;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (listener != null) {
            listener = null;
        }

    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        holder.currentLanguage.setText(items.get(position).getName());
        holder.defaultLangCode.setText(items.get(position).getCode());
        // INVISIBLE rather than GONE hides the last row's divider while keeping its space, so that
        // row keeps the same height as the others.
        if (position == items.size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }
        if (items.get(position).isSelected()) {
            holder.flagImage.setVisibility(View.VISIBLE);
        } else {
            holder.flagImage.setVisibility(View.GONE);
        }
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_language_adapter, null);
        return new LanguageViewHolder(view);
    }

    public interface LanguageSelectListener {
        void onLanguageSelected(int position);
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {

        TextView currentLanguage;
        TextView defaultLangCode;
        ImageView flagImage;
        View bottomLine;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            flagImage = (ImageView) itemView.findViewById(R.id.row_img);
            currentLanguage = (TextView) itemView.findViewById(R.id.row_current_language);
            defaultLangCode = (TextView) itemView.findViewById(R.id.row_current_def_lang_code);
            bottomLine = itemView.findViewById(R.id.bottom_line);
            itemView.setTag(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition gives the holder's position at tap time, after any
                        // inserts or removals; it is NO_POSITION (-1) when the holder is not bound
                        // to an item.
                        listener.onLanguageSelected(getAdapterPosition());
                    }
                }
            });
        }
    }
}
