package com.zalrebex.zangi.core;

/**
 * A chat event from the native engine: its type, the JSON message, for instant messages their
 * kind, and the bytes that came with it (a thumbnail), if any.
 */
public class MessageEvent {

    private final RtmpEventType eventType;
    private final String message;
    private final InstMessageType instMessageType;
    private final byte[] byteData;

    public MessageEvent(RtmpEventType eventType, String message, InstMessageType instMessageType, byte[] byteData) {
        this.eventType = eventType;
        this.message = message;
        this.instMessageType = instMessageType;
        this.byteData = byteData;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }

    public InstMessageType getInstMessageType() {
        return instMessageType;
    }

    public byte[] getByteData() {
        return byteData;
    }
}
