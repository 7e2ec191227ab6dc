/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * callback the messaging service registers for chat, receipt, typing, presence and group events.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

public interface MessageCallback {
    void onMessage(MessageEvent event);
}
