/*
 * Callbacks fired when a wired headset is plugged in or removed.
 */
package com.zalrebex.zangi.core.media.headset;

public interface HeadsetPlugListener {

    void onHeadsetPlugged();

    void onHeadsetUnplugged();

}
