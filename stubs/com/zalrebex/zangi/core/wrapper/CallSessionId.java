/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): one
 * call's handle. Its signalling (invite, ringing, accept, reject, hang-up, hold, resume, info)
 * goes to the other end through the relay of the back-end replacement; the answers come back as
 * RTMP call events. Sound and video are device streams and are not carried, so codec settings
 * are only kept.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.BaseCallSession;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallSessionId extends CallWrapperBase {
    public final AtomicBoolean hangupDone = new AtomicBoolean(false);
    private String sessionId;
    private boolean voipCall;
    private boolean incoming;
    private boolean connected;
    private String audioCodecs, videoCodecs;

    public CallSessionId() {
        this(UUID.randomUUID().toString());
    }

    public CallSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Ends the call with the given id, for a repeated invite of a call already finished. */
    public static boolean sendHangUp(String sessionId) {
        return ZangiWrapper.call("hangup", sessionId, null, null, null) > 0;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isVoipCall() {
        return voipCall;
    }

    public void setVoipCall(boolean voipCall) {
        this.voipCall = voipCall;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isConnected() {
        return connected;
    }

    private boolean call(String op, String to, Boolean video, String data) {
        return ZangiWrapper.call(op, sessionId, to, video, data) > 0;
    }

    public boolean startAudioCall(String number, String audioCodecs, String videoCodecs, String customAudioSettings, int edgeMode, String endpoint) {
        updateCodecs(audioCodecs, videoCodecs, customAudioSettings);
        return call("invite", number, false, null);
    }

    public boolean startVideoCall(String number, String audioCodecs, String videoCodecs, String customAudioSettings, int edgeMode, String endpoint, boolean preferVideo) {
        updateCodecs(audioCodecs, videoCodecs, customAudioSettings);
        return call("invite", number, true, null);
    }

    /** The placeholder call of the check phase: it reaches nobody until startCall places the real one. */
    public boolean startFakeCall(String number, String audioCodecs, int is2G, int flags) {
        this.audioCodecs = audioCodecs;
        return true;
    }

    public boolean updateCodecs(String audioCodecs, String videoCodecs, String customAudioSettings) {
        this.audioCodecs = audioCodecs;
        this.videoCodecs = videoCodecs;
        return true;
    }

    /** Tells the caller that this end has the invite and rings. */
    public boolean sendTrying() {
        return call("ringing", null, null, null);
    }

    public boolean acceptCall(String audioCodecs, String videoCodecs, String customAudioSettings) {
        updateCodecs(audioCodecs, videoCodecs, customAudioSettings);
        connected = call("accept", null, null, null);
        return connected;
    }

    public boolean rejectCall() {
        return call("reject", null, null, null);
    }

    private boolean end() {
        connected = false;
        return call("hangup", null, null, null);
    }

    public boolean hangUp(BaseCallSession.State state) {
        return end();
    }

    public boolean closeCall() {
        return end();
    }

    public boolean terminate() {
        return end();
    }

    public boolean failCall(BaseCallSession.State state, boolean accepted) {
        return end();
    }

    /** The placeholder call never reached anyone, so there is nobody to tell. */
    public boolean hangUpFakeCall(BaseCallSession.State state) {
        return true;
    }

    public boolean hangUpAnsweringCall(BaseCallSession.State state) {
        return end();
    }

    public boolean hangupCallResult(BaseCallSession.State state) {
        return end();
    }

    public boolean holdCall() {
        return call("hold", null, null, null);
    }

    public boolean resumeCall() {
        return call("resume", null, null, null);
    }

    /** Sends call information (JSON) to the other end, which gets it as a status event. */
    public boolean sendRequest(String request) {
        return call("info", null, null, request);
    }
}
