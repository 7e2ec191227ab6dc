package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.mute.model.ConversationMute;

/**
 * A row of the mute choices: its title, the option it sets, and whether it is the current one.
 */
public class MuteItem {

    private String title;
    private ConversationMute.MuteOption muteOption;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ConversationMute.MuteOption getMuteOption() {
        return muteOption;
    }

    public void setMuteOption(ConversationMute.MuteOption muteOption) {
        this.muteOption = muteOption;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
