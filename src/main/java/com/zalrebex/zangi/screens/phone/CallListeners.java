package com.zalrebex.zangi.screens.phone;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/**
 * The listeners between the call screen (CallingFragmentActivity) and the fragments it shows.
 */
public interface CallListeners {

    /**
     * A call fragment: gets each call event of the current session after the screen has handled
     * it.
     */
    interface HeadsetListener {
        void processUiEvent(ZangiUIEventArgs args);
    }

    /**
     * Follows the remote video: phrase "true" when the other end turns its camera on, and the
     * connection quality while in video.
     */
    interface CallInfoListener {
        void processVideoCall(String phrase);

        void processVideoCallConnection(String phrase);
    }

    /**
     * The call screen as its fragments reach it.
     */
    interface CallActivityListener {
        /**
         * The call is answered: show the in-call (or video) screen; speakerOn asks to turn an
         * active speakerphone off.
         */
        void processInCall(boolean speakerOn);

        /**
         * Whether a chat was opened from the call, so closing the call keeps the app in front.
         */
        void setOpenChat(boolean openChat);
    }

    /**
     * The screen that follows the call's state and swaps its fragments.
     */
    interface CallStateListener {
    }

    /**
     * The screen that switches the call between audio and video.
     */
    interface VideoCallProcessor {
    }
}
