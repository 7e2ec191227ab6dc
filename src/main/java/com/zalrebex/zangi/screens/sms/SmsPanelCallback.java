/*
 * Declares open and close callbacks plus a result carrying text, a flag and a kind.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.MessageKind;

interface SmsPanelCallback {
    void onOpen();

    void onClose();

    void onResult(String emoji, boolean smileOnly, MessageKind kind);
}
