package com.zalrebex.zangi.core.media.headset;

/**
 * Receives calls from HeadsetEventDispatcher. notifyPause maps to onPause2.
 */
public interface HeadsetEventListener {

    void onStart();

    void onStop();

    void onPause2();

}
