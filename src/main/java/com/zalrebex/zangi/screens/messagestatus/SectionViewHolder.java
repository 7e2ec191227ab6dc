package com.zalrebex.zangi.screens.messagestatus;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.atomcall.atom.R;

/**
 * The title over a group of a message's statuses: seen by, delivered to.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;

    public SectionViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.msg_status_section_title);
    }
}
