package com.zalrebex.zangi.screens;

/**
 * The rate and share prompts call this with states 0–2 and the click time in milliseconds.
 */
public interface ScreenStateSaver {
    /**
     * Save state of Screen
     * @param state - used to save State
     * @param timestamp - used to save timestamp
     * @param close - used to save closed flag
     */
    void saveState(int state, long timestamp, boolean close);
}
