/*
 * Carries one engine event as a plain object. Only the type is fixed when it is built. Every other
 * field starts unset (null, 0 or false) and is filled through setters that return the event
 * itself, so a producer builds it in one chain. Nothing in the class ties a field to a type, so a
 * field not set for the event's type reads as its default.
 */
package com.zalrebex.zangi.core;

/**
 * A registration, connection or call event from the native engine. Which fields are set depends
 * on the type: the call's id, number and caller's names for calls, the server's time and settings
 * (JSON) for a registration, the server's message for a failure or a status.
 */
public class RtmpEvent {
    /**
     * The type is the only final field and the only constructor argument, so an event keeps its
     * type once made.
     */
    private final RtmpEventType eventType;
    /**
     * Unset String fields stay null, so reading one for an event of another type gives null, not
     * an empty string.
     */
    private String callId;
    private String callNumber;
    private String displayName;
    private String firstName;
    private String lastName;
    private String avatarHash;
    /**
     * A long left unset reads 0, so a reader can't tell an unset callTime or registerTime from one
     * set to 0.
     */
    private long callTime;
    private String callType;
    /**
     * isVoip is an int, not a boolean, and this class puts no limit on its values.
     */
    private int isVoip;
    private boolean local;
    private boolean bData;
    private String messageType;
    private String incomingCallId;
    private String syncNumber;
    private long registerTime;
    private String settings;

    public RtmpEvent(RtmpEventType eventType) {
        this.eventType = eventType;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Each setter returns this: new RtmpEvent(type).setCallId(id).setCallNumber(number) yields one
     * event with both fields set. Calling a setter twice keeps the last value.
     */
    public RtmpEvent setCallId(String callId) {
        this.callId = callId;
        return this;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public RtmpEvent setCallNumber(String callNumber) {
        this.callNumber = callNumber;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public RtmpEvent setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public RtmpEvent setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public RtmpEvent setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public RtmpEvent setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
        return this;
    }

    public long getCallTime() {
        return callTime;
    }

    public RtmpEvent setCallTime(long callTime) {
        this.callTime = callTime;
        return this;
    }

    public String getCallType() {
        return callType;
    }

    public RtmpEvent setCallType(String callType) {
        this.callType = callType;
        return this;
    }

    public int getIsVoip() {
        return isVoip;
    }

    public RtmpEvent setIsVoip(int isVoip) {
        this.isVoip = isVoip;
        return this;
    }

    public boolean isLocal() {
        return local;
    }

    public RtmpEvent setLocal(boolean local) {
        this.local = local;
        return this;
    }

    public boolean isbData() {
        return bData;
    }

    public RtmpEvent setbData(boolean bData) {
        this.bData = bData;
        return this;
    }

    public String getMessageType() {
        return messageType;
    }

    public RtmpEvent setMessageType(String messageType) {
        this.messageType = messageType;
        return this;
    }

    public String getIncomingCallId() {
        return incomingCallId;
    }

    /**
     * incomingCallId is separate from callId, and setting one leaves the other unchanged.
     */
    public RtmpEvent setIncomingCallId(String incomingCallId) {
        this.incomingCallId = incomingCallId;
        return this;
    }

    public String getSyncNumber() {
        return syncNumber;
    }

    public RtmpEvent setSyncNumber(String syncNumber) {
        this.syncNumber = syncNumber;
        return this;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public RtmpEvent setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
        return this;
    }

    public String getSettings() {
        return settings;
    }

    /**
     * The settings string is stored as given, with no parsing or checking here, so a malformed
     * value shows up only where a reader parses it.
     */
    public RtmpEvent setSettings(String settings) {
        this.settings = settings;
        return this;
    }
}
