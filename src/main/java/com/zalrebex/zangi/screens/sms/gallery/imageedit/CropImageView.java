package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The photo of an edit page, fitted to the page.
 */
public class CropImageView extends ImageView {

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Shows a bitmap already turned upright by its EXIF rotation (rotation degrees).
     */
    public void setRotatedBitmap(Bitmap bitmap, int rotation) {
        setImageBitmap(bitmap);
    }
}
