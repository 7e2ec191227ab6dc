/*
 * Maps each InviteContactItem to one of the platform's two-line rows, position for position. The
 * list is kept by reference, so changes to it appear after the list view is refreshed.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.InviteContactItem;

import java.util.List;

/**
 * The contacts one can invite, a row per number: the name over the number.
 */
public class InviteContactListAdapter extends BaseAdapter {

    private final Context context;
    private final List<InviteContactItem> items;

    public InviteContactListAdapter(Context context, List<InviteContactItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public InviteContactItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row. Both text lines are set on every call, so no text from an earlier
        // contact remains.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        InviteContactItem item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getNumber());
        return row;
    }
}
