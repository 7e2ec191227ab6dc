/*
 * Feeds a list of ZangiFileInfo into the platform's two-line rows. The top line is the file's full
 * name, and the bottom line is its size formatted by PhoneUtils.formatFileSize. The list is kept
 * by reference, so the count and the rows follow changes to it once the list view is refreshed.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;

/**
 * The documents found on the device: one row per file with its full name and size.
 */
public class DocumentListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ZangiFileInfo> files;

    public DocumentListAdapter(Context context, ArrayList<ZangiFileInfo> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Both lines are rewritten on every call, so nothing from an
        // earlier file carries over.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ZangiFileInfo info = files.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(info.getFullFileName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(PhoneUtils.formatFileSize(info.getFileSize()));
        return row;
    }
}
