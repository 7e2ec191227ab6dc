package com.zalrebex.zangi.items;

/**
 * A row of the font scale choices: the scale and whether it is the applied one.
 */
public class FontScaleItem {

    private float scale;
    private boolean selected;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
