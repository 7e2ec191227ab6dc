/*
 * Shows MuteItem choices in the platform's single-choice row, whose CheckedTextView holds both the
 * title and the check mark. Which row is checked comes only from each item's isSelected. To change
 * the choice, a caller updates the items and then refreshes the list.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zalrebex.zangi.items.MuteItem;

import java.util.List;

/**
 * The mute choices of a dialog: one checkable row per item, the current choice checked.
 */
public class MuteListAdapter extends BaseAdapter {

    private final List<MuteItem> items;
    private final Context context;

    public MuteListAdapter(List<MuteItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MuteItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds for fresh rows, because simple_list_item_single_choice has a
        // CheckedTextView as its root. A recycled view is expected to come from that same layout.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        MuteItem item = items.get(position);
        view.setText(item.getTitle());
        // Set on every call, so a recycled row does not keep another item's check state.
        view.setChecked(item.isSelected());
        return view;
    }
}
