/*
 * Turns a list of MediaFileItem into the platform's two-line rows. The first line is the title, or
 * the display name when there is no title. The second line joins the artist with a formatted
 * length. The list is kept by reference and read again on each getView.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.items.MediaFileItem;

import java.util.List;

/**
 * The device's music: one row per track with its title, and its artist and length.
 */
public class AudioFileListAdapter extends BaseAdapter {
    private final Context context;
    private final List<MediaFileItem> items;

    public AudioFileListAdapter(Context context, List<MediaFileItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        MediaFileItem item = items.get(position);
        String title = item.getTitle() != null ? item.getTitle() : item.getDisplayName();
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        // Starts empty so that a length that does not parse as a long leaves only the artist.
        // Long.parseLong also throws NumberFormatException on null, and the catch handles that
        // case in the same way.
        String duration = "";
        try {
            duration = MediaUtils.formatDuration(Long.parseLong(item.getDuration()));
        } catch (NumberFormatException e) {
            // a track without a length shows the artist alone
        }
        // A missing artist becomes empty text, so a track with neither artist nor length gets a
        // blank second line. Example: artist "X" with a parsed length gives "X", two spaces, then
        // the formatted length.
        String artist = item.getArtist() != null ? item.getArtist() : "";
        ((TextView) row.findViewById(android.R.id.text2)).setText(duration.isEmpty() ? artist : artist + "  " + duration);
        return row;
    }
}
