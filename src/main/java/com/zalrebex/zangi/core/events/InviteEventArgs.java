/*
 * Carries one call event for a session. All four values are fixed in the constructor and read back
 * through getters, with none checked for null. Nothing here parcels it, so it travels as a plain
 * object holding whatever was passed in.
 */
package com.zalrebex.zangi.core.events;

import com.zalrebex.zangi.core.media.MediaObject;

/**
 * A call event for one session: what happened, the session's media and the event's text.
 */
public class InviteEventArgs extends EventArgs {
    private final String sessionId;
    private final CallEvent eventType;
    private final MediaObject mediaType;
    private final String info;

    public InviteEventArgs(String sessionId, CallEvent eventType, MediaObject mediaType, String info) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.info = info;
    }

    public String getSessionId() {
        return sessionId;
    }

    public CallEvent getEventType() {
        return eventType;
    }

    public MediaObject getMediaType() {
        return mediaType;
    }

    public String getInfo() {
        return info;
    }
}
