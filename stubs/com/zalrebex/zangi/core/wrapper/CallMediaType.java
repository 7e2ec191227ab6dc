/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * kinds of media a call session is created with.
 */
package com.zalrebex.zangi.core.wrapper;

public enum CallMediaType {
    rtmp_media_audio, rtmp_media_video, rtmp_media_audiovideo
}
