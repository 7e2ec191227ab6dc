package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The width and height, in pixels, of the area the app draws in (without system bars).
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The width and height, in pixels, of the whole display.
     */
    public static int[] getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return new int[]{size.x, size.y};
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The web links in a text, in order; null for no text.
     */
    public static URLSpan[] extractUrls(String text) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable.getSpans(0, spannable.length(), URLSpan.class);
    }
}
