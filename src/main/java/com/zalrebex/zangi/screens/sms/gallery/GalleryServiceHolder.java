package com.zalrebex.zangi.screens.sms.gallery;

import com.zalrebex.zangi.screens.sms.gallery.interfaces.IZangiGalleryService;

/**
 * Holds the one gallery service, made on first use.
 */
public class GalleryServiceHolder {
    private static IZangiGalleryService service;

    public static synchronized IZangiGalleryService getInstance() {
        if (service == null) {
            service = new ZangiGalleryService();
        }
        return service;
    }
}
