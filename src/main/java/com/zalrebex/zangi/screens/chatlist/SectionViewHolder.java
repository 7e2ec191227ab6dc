/*
 * Holds the title view of a section row, looked up once by the id section_title, and binding code
 * sets its text through the public field.
 */
package com.zalrebex.zangi.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.atomcall.atom.R;

/**
 * A section title of the chat search results.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;

    public SectionViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.section_title);
    }
}
