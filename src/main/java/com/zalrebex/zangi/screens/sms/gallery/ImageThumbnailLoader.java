/*
 * Decodes image files into bitmaps for the base image loader, bounding each by the larger side of
 * a ThumbnailRequest, and returns null for any other parameter type or when decoding throws.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.sms.gallery.model.ThumbnailRequest;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;


public class ImageThumbnailLoader extends BaseImageLoader {

    public ImageThumbnailLoader(Context context, int width) {
        super(context, width);
    }

    @Override
    protected Bitmap processBitmap(Object param) {
        Bitmap bitmap = null;
        if (param instanceof ThumbnailRequest) {
            ThumbnailRequest request = (ThumbnailRequest) param;
            if (request != null) {
                try {
                    int width = request.getWidth();
                    int height = request.getHeight();
                    // The larger side becomes the single size bound; for example, a 200 by 120
                    // request passes 200.
                    int maxDimen = Math.max(width, height);
                    // A failed decode leaves bitmap null, and null is returned.
                    bitmap = MediaUtils.decodeScaledBitmapFile(request.getPath(), maxDimen);
                } catch (Exception e) {

                }
            }
        }
        return bitmap;
    }

}
