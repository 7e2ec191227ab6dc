package com.zalrebex.zangi.core.signal;

import java.io.Serializable;

/**
 * A snapshot of a call session for the call screens, taken by AvSession.buildSessionUI and
 * carried in the UI event arguments.
 */
public class ZangiAVSessionUI implements Serializable {

    private String sessionId;
    private String number;
    private String callerNumber;
    private String callInfo;
    private long startTime;
    private long duration;
    private boolean connected;
    private boolean voipCall;
    private boolean outgoing;
    private boolean videoRequested;
    private boolean audioOnly;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public void setCallInfo(String callInfo) {
        this.callInfo = callInfo;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setVoipCall(boolean voipCall) {
        this.voipCall = voipCall;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setVideoRequested(boolean videoRequested) {
        this.videoRequested = videoRequested;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    /**
     * A failed call shows its error to the caller; the called side just closes.
     */
    public boolean shouldShowError() {
        return outgoing;
    }

    /**
     * The live session of this snapshot, or null once it is released.
     */
    public AvSession getSession() {
        return sessionId != null ? AvSession.findSession(sessionId) : null;
    }
}
