/*
 * Looks up the avatar, name and time views of one status row once, when the holder is built. The
 * name and time are filled through setters, while the avatar view itself is handed out so the
 * caller can load the image into it.
 */
package com.zalrebex.zangi.screens.messagestatus;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;

/**
 * One member of a group in a message's status list: avatar, name and when the status was reached.
 */
public class MessageStatusViewHolder extends RecyclerView.ViewHolder {

    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView timeView;

    public MessageStatusViewHolder(View itemView) {
        super(itemView);
        // The casts require these ids to be an ImageView and two TextViews in the row layout.
        avatarView = (ImageView) itemView.findViewById(R.id.msg_status_avatar);
        nameView = (TextView) itemView.findViewById(R.id.msg_status_name);
        timeView = (TextView) itemView.findViewById(R.id.msg_status_time);
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setTimeText(String time) {
        timeView.setText(time);
    }
}
