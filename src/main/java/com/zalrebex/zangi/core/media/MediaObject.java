package com.zalrebex.zangi.core.media;

/**
 * The media a call carries.
 */
public enum MediaObject {
    Audio,
    Video,
    AudioVideo;

    /**
     * True for call media (audio, video or both); false for none.
     */
    public static boolean isAudioVideo(MediaObject media) {
        return media == Audio || media == Video || media == AudioVideo;
    }
}
