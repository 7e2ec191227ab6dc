package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view of a video call that holds the local camera preview.
 */
public class MyProxyVideoProducerPreview extends FrameLayout {

    public MyProxyVideoProducerPreview(Context context) {
        super(context);
    }

    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
