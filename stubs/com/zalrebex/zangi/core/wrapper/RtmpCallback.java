/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * callback the signalling service registers for registration, connection and call events.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

public interface RtmpCallback {
    int onRtmpEvent(RtmpEvent event);
}
