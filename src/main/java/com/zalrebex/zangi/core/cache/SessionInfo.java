/*
 * Mutable holder for a title, subtitle, icon URL and count, each read and written through a plain
 * getter and setter with no checks.
 */
package com.zalrebex.zangi.core.cache;

public class SessionInfo {

    private String title;
    private String subtitle;
    private String iconUrl;
    /**
     * Starts at 0, and setCount stores any int unchanged, negatives included; the three String
     * fields stay null until set.
     */
    private int    count;

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getCount() {
        return count;
    }
}
