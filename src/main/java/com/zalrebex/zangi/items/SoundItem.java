package com.zalrebex.zangi.items;

/**
 * A row of the sound choices: its title and whether it is the current one.
 */
public class SoundItem {

    private final String title;
    private final boolean selected;

    public SoundItem(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
