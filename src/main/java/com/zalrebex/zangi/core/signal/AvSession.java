/*
 * Keeps a process-wide registry of call sessions keyed by session id, and wraps each call's native
 * control handle, its audio and video media objects and its recent-call record. Static factories
 * create incoming or outgoing sessions and register them. Lookups, counts and removals lock on the
 * registry, while requests that end a call lock on one object shared by all sessions. Entering
 * IN_CALL through setState switches the audio mode, registers headset and route listeners and
 * starts media; entering TERMINATED fixes the record's duration and releases media. A timer armed
 * at construction fails a call that has not reached IN_CALL or TERMINATED in time, and codec
 * preference lists built from computing power, network type, an audio block flag and VoIP status
 * go to the native layer on start, accept and update.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioProducer;
import com.zalrebex.zangi.core.media.CameraUtils;
import com.zalrebex.zangi.core.media.MediaObject;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoRenderer;
import com.zalrebex.zangi.core.media.headset.HeadsetEventListener;
import com.zalrebex.zangi.core.media.headset.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.services.impl.AudioRoute;
import com.zalrebex.zangi.core.utils.AudioSettingsProvider;
import com.zalrebex.zangi.core.utils.CallLog2;
import com.zalrebex.zangi.core.utils.CollectionUtils;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.Pair2;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.utils.SessionMap;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioProducerWrapper;
import com.zalrebex.zangi.core.wrapper.CallMediaType;
import com.zalrebex.zangi.core.wrapper.CallSessionId;
import com.zalrebex.zangi.core.wrapper.CallWrapperBase;
import com.zalrebex.zangi.core.wrapper.CameraUtilsWrapper;
import com.zalrebex.zangi.core.wrapper.VideoRendererWrapper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TimerTask;

/**
 * AV session class
 */
public class AvSession extends BaseCallSession implements HeadsetPlugListener, HeadsetEventListener, Serializable {
    private static final String logTag = AvSession.class.getCanonicalName();
    /**
     * Static, so it is one lock for every session: endCall, failCall, hangUp, the fake and
     * answering hang-ups, hangupCallResult and closeCall run one at a time across all calls.
     */
    public static final Object callLock = new Object();

    /**
     * Registry of sessions keyed by session id, and for linked sessions also by linkedSessionId;
     * every static accessor here locks on this map before reading or changing it.
     */
    private static final SessionMap<String, AvSession> sessions = new SessionMap<>(true);

    /**
     * Id that getCurrentSession looks up; a stale id yields null once the session has left the
     * registry.
     */
    public static String currentSessionId;
    public static String secondarySessionId;

    /**
     * Raw JSON as given to setCallInfo, handed unchanged to the UI model in buildSessionUI.
     */
    private String callInfoJson;

    /**
     * Recent-call entry built in the constructor; its timestamp is the creation time and its
     * duration is set when the state becomes TERMINATED.
     */
    private final RecentCall callRecord;
    /**
     * Native call handle; every call-control request (start, accept, hold, resume, hang up, fail,
     * close) goes through it.
     */
    private CallSessionId wrapper;

    private VideoRenderer videoRenderer;
    private CameraUtils videoProducer;

    private AudioProducer audioProducer;
    private AudioConsumer audioConsumer;

    /**
     * Set once initializeConsumersAndProducers has built the media objects, so later calls return
     * at once instead of creating a second set.
     */
    private boolean consumersInitialized;
    public boolean muted;
    private boolean videoCall;
    /**
     * Passed to startVideoCall; set only by createOutgoingSession.
     */
    private boolean preferVideo;
    /**
     * One-shot timer armed in the constructor; set to null by its own task or by
     * startExtendedSuicideTimer.
     */
    private SafeTimer suicideTimer;
    /**
     * Non-null once startExtendedSuicideTimer has run; the first timer's task checks it and then
     * leaves failing the call to the extended task.
     */
    private SafeTimer extendedSuicideTimer = null;
    public boolean callFlag;
    public boolean suppressMissedNotify;

    private boolean inFakeCall = false;
    private boolean fakeCallStarted = false;
    private boolean fakeCallCompleted = false;
    /**
     * Whether the camera is sending, as last set by setCameraCapture; stopVideo clears it.
     */
    private boolean videoEnabled;
    private boolean videoRequested = false;
    /**
     * When false at termination, the record's duration is zeroed and an incoming call is marked
     * missed.
     */
    private boolean holdRequested = false;
    /**
     * Mute state the UI shows; setAudioMutedState stores it and mutes both directions through
     * setMute.
     */
    private boolean audioMuted;
    /**
     * Only gates sending, through setAudioPaused; playback is not touched.
     */
    private boolean audioPaused;

    /**
     * Second registry key for the same session; removeSession accepts a session found under either
     * key and removes both.
     */
    public String linkedSessionId;

    /**
     * Every session starts in initialState with a record stamped now and a suicide timer armed;
     * the caller must put it in the registry, as the factories do. A missed value of 1 marks the
     * record read.
     */
    protected AvSession(CallSessionId sessionId, MediaObject mediaObject, State initialState, long timeOut, int missed) {
        callFlag = false;
        linkedSessionId = null;
        fakeCallStarted = false;
        inFakeCall = false;
        muted = false;
        videoCall = false;
        preferVideo = false;
        wrapper = sessionId == null ? new CallSessionId() : sessionId;
        callRecord = new RecentCall();
        callRecord.applyMedia(mediaObject);
        callRecord.setComment(sessionId.getSessionId());
        callRecord.setRead(missed == 1);
        // When a virtual network is selected its id and call name are copied into the record;
        // otherwise those fields stay unset.
        if (UserSettings.NetworkStateHolder.getVirtualNetwork().getValue() != null) {
            callRecord.setSequence(UserSettings.NetworkStateHolder.getVirtualNetwork().getValue().getNetworkId());
            callRecord.setAvatarUrl(UserSettings.NetworkStateHolder.getVirtualNetwork().getValue().getCallName());
        }
        callRecord.setTimestamp(System.currentTimeMillis());
        // Start time comes from elapsedRealtime, a monotonic clock, while the record timestamp is
        // wall-clock time, so the two must not be subtracted from each other.
        setStartTime(SystemClock.elapsedRealtime());
        mediaType = mediaObject;
        super.setState(initialState);
        // kill call after timeout + 50 seconds
        suicideTimer = new SafeTimer("AV session suicide timer");
        // suicideTask is already set here, since instance field initializers run before the
        // constructor body whatever their place in the class. With timeOut 0, as incoming sessions
        // use, the check runs after 50,000 ms; with 30,000 it runs after 80,000 ms.
        suicideTimer.schedule(suicideTask, timeOut + 50 * 1000);
    }


    /**
     * Runs on the timer's own thread, not the caller's, so the failCall it may make takes callLock
     * there.
     */
    private final TimerTask suicideTask = new TimerTask() {
        @Override
        public void run() {
            // The call is failed only if it never reached IN_CALL or TERMINATED, is still
            // registered, and the extended timer has not been started. Either way this one-shot timer
            // is then cancelled and cleared.
            if (state != State.IN_CALL && state != State.TERMINATED) {
                Logger.info(logTag, "PING-PONG mTimerTaskSuicide mState = " + state);
                Logger.info(logTag, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                final String sessionId = getSessionId();
                Logger.info(logTag, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                AvSession avSession = AvSession.findSession(sessionId);
                Logger.info(logTag, "PING-PONG mTimerTaskSuicide session = " + avSession);
                // A session already removed from the registry is not failed, and neither is one
                // whose extended timer has taken over.
                if (AvSession.findSession(sessionId) != null && extendedSuicideTimer == null) {
                    Logger.info(logTag, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall();
                }
            }
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };
    /**
     * Armed only by startExtendedSuicideTimer, 45,000 ms ahead; unlike the first task it fails a
     * stuck, still registered call without checking any other timer.
     */
    private final TimerTask extendedSuicideTask = new TimerTask() {
        @Override
        public void run() {
            if (state != State.IN_CALL && state != State.TERMINATED) {
                Logger.info(logTag, "PING-PONG mTimerTaskSuicideExtended mState = " + state);
                Logger.info(logTag, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);
                final String sessionId = getSessionId();
                Logger.info(logTag, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                AvSession avSession = AvSession.findSession(sessionId);
                Logger.info(logTag, "PING-PONG mTimerTaskSuicideExtended session = " + avSession);
                if (AvSession.findSession(sessionId) != null) {
                    Logger.info(logTag, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall();
                }
            }
            // Stops this timer's thread and clears the field once the task has run.
            extendedSuicideTimer.cancel();
            extendedSuicideTimer = null;
        }
    };

    /**
     * Helper function to release item from sessions collection
     *
     * @param current current session to release
     */
    public static void removeSession(AvSession current) {
        synchronized (sessions) {
            if (current != null && (sessions.containsKey(current.getSessionId()) || current.linkedSessionId != null && sessions.containsKey(current.linkedSessionId))) {
                String id = current.getSessionId();
                current.release();
                sessions.remove(id);
                if (current.linkedSessionId != null) {
                    sessions.remove(current.linkedSessionId);
                }
                NotificationCenter.EventBus.post(NotificationCenter.EventType.CALL_CLOSED, id);
            }
        }
    }

    /**
     * Close current session
     */
    public static void closeAndRelease(AvSession current) {
        Logger.info(logTag, "CLOSE AND RELEASE SESSION " + current);
        if (current != null) {
            current.hangUp();
            removeSession(current);
        } else {
            AvSession avSession = findActiveSession();
            if (avSession != null) {
                avSession.hangUp();
                removeSession(avSession);
            }
        }
    }

    /**
     * Returns the first non-terminated session in the registry's iteration order, or null; with
     * two live calls, which one comes back depends on that order.
     */
    public static AvSession findActiveSession() {
        synchronized (sessions) {
            for (AvSession c : sessions.values()) {
                if (c.isActive()) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Key is the audio list with one leading and one trailing semicolon removed if present, value
     * is the video list, both chosen for the current computing power. For example an audio list
     * ";opus_abc;gsm;" would become "opus_abc;gsm".
     */
    private Pair2<String, String> getCodecs() {
        String key;
        int cp = SystemServiceManager.INSTANCE.getComputingPower();
        String videoCodecs = getVideoCodecs(cp);
        String audioCodecs = getAudioCodecs(cp);
        if (audioCodecs.startsWith(";")) {
            audioCodecs = audioCodecs.substring(1);
        }
        if (audioCodecs.endsWith(";")) {
            key = audioCodecs.substring(0, audioCodecs.length() - 1);
        } else key = audioCodecs;
        Pair2<String, String> pair = new Pair2<>();
        pair.setKey(key);
        pair.assignValue(videoCodecs);
        return pair;
    }

    /**
     * Reads currentSessionId once into a local so the null check and the lookup see the same id
     * even if the field changes meanwhile.
     */
    public static AvSession getCurrentSession() {
        String id = currentSessionId;
        return id != null ? findSession(id) : null;
    }

    /**
     * Counts registry entries, sessions already TERMINATED included; getActiveSessionCount counts
     * only live calls.
     */
    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Counts only sessions whose state is not TERMINATED, using the same test as
     * findActiveSession.
     */
    public static int getActiveSessionCount() {
        synchronized (sessions) {
            int count = 0;
            for (AvSession c : sessions.values()) {
                if (c.isActive()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Returns TRUE if any of s is alive
     */
    public static boolean hasActiveSession() {
        synchronized (sessions) {
            for (AvSession c : sessions.values()) {
                if (c.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds the audio producer and consumer, both bound to this session id, together with the
     * video renderer and the camera, but only for Audio or AudioVideo media; a Video-only session
     * gets none of them and false. Because all four are created together, setState's TERMINATED
     * branch checks only audioProducer before releasing all four.
     */
    private boolean initializeConsumersAndProducers() {
        Logger.debug(logTag, "initializeConsumersAndProducers()");
        if (consumersInitialized) {
            return true;
        }
        if (mediaType == MediaObject.Audio || mediaType == MediaObject.AudioVideo) {
            audioProducer = new AudioProducer(new AudioProducerWrapper());
            audioProducer.setSessionId(super.getSessionId());
            audioConsumer = new AudioConsumer(new AudioConsumerWrapper());
            audioConsumer.setSessionId(super.getSessionId());
            videoRenderer = new VideoRenderer(new VideoRendererWrapper());
            videoRenderer.init();
            videoProducer = new CameraUtils(new CameraUtilsWrapper());
            consumersInitialized = true;
            return true;
        }
        return false;
    }

    /**
     * Drops every active session from the registry under both keys and posts CALL_CLOSED for each,
     * without hanging up or releasing them; terminated sessions stay registered. The result is
     * always true.
     */
    public static boolean closeAllSessions() {
        synchronized (sessions) {
            for (AvSession c : sessions.values()) {
                if (c.isActive()) {
                    sessions.remove(c.getSessionId());
                    if (c.linkedSessionId != null) {
                        sessions.remove(c.linkedSessionId);
                    }
                    NotificationCenter.EventBus.post(NotificationCenter.EventType.CALL_CLOSED, c.getSessionId());
                }
            }
        }
        return true;
    }

    @Override
    public void onHeadsetUnplugged() {
        Logger.info(logTag, "AUDIO-ROUT onHeadsetDisconnected()");
        if (ZangiEngine.getInstance().getSoundService().isHeadsetRouteActive()) {
            Logger.info(logTag, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            audioRoutedToHeadset();
        }
    }

    /**
     * Logs CALL_FINISHED and asks the native handle to terminate, returning its result; this
     * session's state is not changed here.
     */
    public boolean endCall() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            return wrapper.terminate();
        }
    }

    /**
     * A session already TERMINATED is only closed; in any other state the call is reported as
     * failed together with that state and whether it was accepted.
     */
    public boolean failCall() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            Logger.info(logTag, "!!!!!FAIL " + wrapper);
            return state.equals(State.TERMINATED) ? wrapper.closeCall() : wrapper.failCall(state, isAccepted());
        }
    }

    /**
     * Zero before media exist and again after termination has nulled the camera.
     */
    public int getVideoWidth() {
        return videoProducer != null ? videoProducer.getWidth() : 0;
    }

    public int getVideoHeight() {
        return videoProducer != null ? videoProducer.getHeight() : 0;
    }

    /**
     * Wall-clock milliseconds at construction, read from the recent record.
     */
    public long getCreationTime() {
        return callRecord.getTimestamp();
    }

    /**
     * Sends at most one end request per native handle: hangupDone is checked and set under
     * callLock, so a second hangUp returns false without sending anything. A TERMINATED session is
     * closed, an incoming one not yet accepted is rejected, and any other is hung up with its
     * state. For example, an unanswered INCOMING call gets rejectCall on the first tap and false
     * on a repeat tap.
     */
    public boolean hangUp() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            Logger.info(logTag, "PING-PONG !!!!!Hang Up " + wrapper);
            if (state.equals(State.TERMINATED)) {
                boolean success = false;
                if (!wrapper.hangupDone.get()) {
                    success = wrapper.closeCall();
                    wrapper.hangupDone.set(true);
                }
                Logger.info(logTag, "PING-PONG Hangup closeCall Session Id = " + wrapper.getSessionId());
                return success;
            }
            if (state.equals(State.INCOMING) && !isAccepted()) {
                Logger.info(logTag, "PING-PONG !!!!!Hang Up REJECT" + wrapper);
                boolean success = false;
                if (!wrapper.hangupDone.get()) {
                    success = wrapper.rejectCall();
                    wrapper.hangupDone.set(true);
                }
                return success;
            } else {
                Logger.info(logTag, "PING-PONG !!!!!Hang Up hangup" + wrapper);
                boolean success = false;
                if (!wrapper.hangupDone.get()) {
                    success = wrapper.hangUp(state);
                    wrapper.hangupDone.set(true);
                }
                return success;
            }
        }
    }

    /**
     * Unlike hangUp, this method and the two below do not consult hangupDone, so each call reaches
     * the native handle.
     */
    public boolean hangUpFakeCall() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            Logger.info(logTag, "PING-PONG !!!!!hangUpFakeCall " + wrapper);
            return wrapper.hangUpFakeCall(state);
        }
    }

    public boolean hangUpAnsweringCall() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            Logger.info(logTag, "PING-PONG !!!!!hangUpAnsweringCall " + wrapper);
            return wrapper.hangUpAnsweringCall(state);
        }
    }

    public boolean hangupCallResult() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            Logger.info(logTag, "PING-PONG !!!!!hangupCallResult " + wrapper);
            return wrapper.hangupCallResult(state);
        }
    }

    /**
     * Hold current call
     */
    public boolean holdCall() {
        if (isActive() && !isLocalHeld()) {
            setLocalHold(true);

            if (audioConsumer != null) {
                audioConsumer.setPaused(holdLocal || holdRemote);
            }
            if (videoProducer != null) {
                Logger.info(logTag, "PING-PONG holdCall() mVideoProducer.setOnPause");
                videoProducer.setPaused(holdLocal || holdRemote);
            }
            if (audioProducer != null) {
                audioProducer.pause();
            }
            return wrapper.holdCall();
        }
        return false;
    }

    /**
     * Ignores whether media objects were built, so a Video-only session silently ends up with
     * none.
     */
    public void initialize() {
        initializeConsumersAndProducers();
    }

    public boolean isHoldRequested() {
        return holdRequested;
    }

    /**
     * Get session state. TRUE if session in non-terminated state
     */
    public boolean isActive() {
        return state != State.TERMINATED;
    }

    public boolean isVideoRequested() {
        return videoRequested;
    }

    public boolean isConnected() {
        return wrapper.isConnected();
    }

    /**
     * False when no camera exists, as for a Video-only session or after termination.
     */
    public boolean isVideoPaused() {
        return videoProducer != null && videoProducer.isPaused();
    }

    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    public boolean isInFakeCall() {
        return inFakeCall;
    }

    public boolean isSpeakerOn() {
        return audioConsumer != null && audioConsumer.isSpeakerOn();
    }

    /**
     * Same test as isSpeakerOn.
     */
    public boolean isLoudSpeakerOn() {
        return audioConsumer != null && audioConsumer.isSpeakerOn();
    }

    public boolean isVideoRendering() {
        return videoRenderer != null && videoRenderer.isRunning();
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isVoipCall() {
        return wrapper.isVoipCall();
    }

    public boolean isFakeCallCompleted() {
        return fakeCallCompleted;
    }

    /**
     * Only stores the value; acceptCall refuses once it is TERMINATED.
     */
    public void setConnectionState(CallInterface.ConnectionState connectionState) {
        Logger.info(logTag, "setConnectionState to =" + connectionState + "From Av Session");
        this.connectionState = connectionState;
    }

    /**
     * Remote hold the call
     */
    public void remoteHold() {
        setRemoteHold(true);

        if (audioConsumer != null) {
            audioConsumer.setPaused(holdLocal || holdRemote);
        }
        if (videoProducer != null) {
            Logger.info(logTag, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setPaused(holdLocal || holdRemote);
        }
        if (audioProducer != null) {
            audioProducer.pause();
        }
    }

    @Override
    public void setDisplayName(String text) {
        // The display name is also kept as the recent record's message.
        super.setDisplayName(text);
        callRecord.setMessage(text);
    }

    /**
     * The call's recent entry names the remote number as a missed call's entry does.
     */
    @Override
    public void setRemoteNumber(String number) {
        super.setRemoteNumber(number);
        callRecord.setTitle(number);
        callRecord.setNote(number);
    }

    /**
     * Remove remote hold
     */
    public void remoteResume() {
        setRemoteHold(false);
        if (audioConsumer != null) {
            audioConsumer.setPaused(holdLocal || holdRemote);
        }
        if (videoProducer != null) {
            Logger.info(logTag, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setPaused(holdLocal || holdRemote);
        }
        if (audioProducer != null) {
            if (!(holdLocal || holdRemote)) {
                audioProducer.resume();
            }
        }
    }

    /**
     * Remove local hold
     */
    public boolean resumeCall() {
        if (isActive() && isLocalHeld()) {
            setLocalHold(false);
            if (audioConsumer != null) {
                audioConsumer.setPaused(holdLocal || holdRemote);
            }
            if (videoProducer != null) {
                Logger.info(logTag, "PING-PONG resumeCall() mVideoProducer.setOnPause");
                videoProducer.setPaused(holdLocal || holdRemote);
            }
            if (audioProducer != null) {
                if (!(holdLocal || holdRemote)) {
                    audioProducer.resume();
                }
            }
            return wrapper.resumeCall();
        }
        return false;
    }

    public void resetRenderer() {
        if (videoRenderer != null) {
            videoRenderer.reset();
        }
    }

    /**
     * Starts a new 45,000 ms timer and disarms the first one, cancelling both its timer and its
     * task, so only the extended check can still fail the call.
     */
    public void startExtendedSuicideTimer() {
        extendedSuicideTimer = new SafeTimer("AV session suicide timer");
        extendedSuicideTimer.schedule(extendedSuicideTask, 45 * 1000);
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTask != null) {
                suicideTask.cancel();
            }
        }
    }

    /**
     * Changes the id held by the native handle; replaceSession pairs this with rekeying the
     * registry.
     */
    public void setCallId(String callId) {
        wrapper.setSessionId(callId);
    }

    public boolean sendTrying() {
        return wrapper.sendTrying();
    }

    public boolean sendRequest(String request) {
        return wrapper.sendRequest(request);
    }

    @Override
    public RecentCall getZangiRecent() {
        return callRecord;
    }

    public void setIncoming(boolean isIncoming) {
        wrapper.setIncoming(isIncoming);
    }

    /**
     * Marks the fake call started at once, then builds the codecs and sends the request on a new
     * thread so the caller does not wait. Only the audio list is passed, with 1 on a 2G network
     * and 0 otherwise; startCall later turns the started flag into completed.
     */
    public void startFakeCall() {
        fakeCallStarted = true;
        Thread startFakeCallThread = new Thread("startFakeCallThread") {
            @Override
            public void run() {
                Pair2<String, String> codecs = getCodecs();
                int value = NetUtils.NetworkType.TBIReachableVia2G.equals(NetUtils.getNetworkType()) ? 1 : 0;
                wrapper.startFakeCall(getCallNumber(), codecs.getKey(), value, 0);
            }
        };
        startFakeCallThread.start();
    }

    /**
     * Turns video off locally: clears videoEnabled and stops rendering and camera if they exist;
     * unlike setCameraCapture, nothing is sent to the native layer.
     */
    public void stopVideo() {
        videoEnabled = false;
        if (videoRenderer != null) {
            videoRenderer.stop();
        }
        if (videoProducer != null) {
            videoProducer.stop();
        }
    }

    /**
     * Zero when no camera exists.
     */
    public int getCameraOrientation(boolean current) {
        return videoProducer != null ? videoProducer.getOrientation(current) : 0;
    }

    /**
     * The string is stored before parsing, so buildSessionUI gets it even when the JSON is
     * malformed; a parse failure is only logged.
     */
    public void setCallInfo(String callInfoJson) {
        this.callInfoJson = callInfoJson;
        final ObjectMapper mapper = new ObjectMapper();
        Logger.info(logTag, "SETTING CALLINFO!!!!!" + callInfoJson);
        try {
            CallInfo info = mapper.readValue(callInfoJson, new TypeReference<CallInfo>() {
            });
        } catch (IOException ex) {
            Logger.info(logTag, "CALL INFO FAIL!!!!!" + callInfoJson);
            Logger.error(logTag, ex.getMessage(), ex);
        }
    }

    /**
     * Sends both codec lists again; the custom audio settings go only when SDK_INT is above 22,
     * that is Android 6.0 and later, otherwise null. acceptCall and startCall build the same three
     * values.
     */
    public void updateCodecs() {
        Pair2<String, String> codecs = getCodecs();
        String customAudioSettings = Build.VERSION.SDK_INT > 22 ? ZangiEngine.getInstance().getConfigurationService().getCustomAudioSettings() : null;
        wrapper.updateCodecs(codecs.getKey(), codecs.getValue(), customAudioSettings);
    }

    /**
     * Does nothing before media exist or after termination.
     */
    public void setSpeakerphone(boolean enable) {
        if (audioConsumer != null) {
            audioConsumer.setSpeakerOn(enable);
        }
    }

    public void setInFakeCall(boolean inFakeCall) {
        this.inFakeCall = inFakeCall;
    }

    private void clearState() {

    }

    /**
     * Set or reset android APIs audio mode.
     */
    public void setCommunicationMode(boolean communicationMode) {
        // The mode belongs to the system AudioManager, not to this session; setState sets
        // communication mode on entering IN_CALL.
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if (communicationMode) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void audioRoutedToSpeakerPhone() {
        AudioRoute route = AudioRoute.ROUTING_SPEAKER;
        if (audioConsumer != null) audioConsumer.setRoutingType(route.getValue());
        Logger.info(logTag, "AUDIO-ROUT AppMediaRoutingType = " + route);
        Logger.info(logTag, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    /**
     * Same effect as setSpeakerphone.
     */
    public void setLoudSpeakerOn(boolean force) {
        if (audioConsumer != null) {
            audioConsumer.setSpeakerOn(force);
        }
    }

    @Override
    protected CallWrapperBase getWrapper() {
        return wrapper;
    }

    /**
     * Read at termination: true keeps the measured duration in the recent record.
     */
    public void setHoldRequested(boolean requested) {
        holdRequested = requested;
    }

    /**
     * Pauses or resumes sending the camera's picture; the camera stays on.
     */
    public void setVideoPaused(boolean paused) {
        if (videoProducer != null) {
            videoProducer.setPaused(paused);
        }
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    /**
     * The microphone mute the call screens show and toggle.
     */
    public void setAudioMutedState(boolean mute) {
        // The stored flag is what isAudioMuted reports; setMute applies it to the media and the
        // sound service.
        audioMuted = mute;
        setMute(mute);
    }

    public boolean isAudioPaused() {
        return audioPaused;
    }

    /**
     * Pauses or resumes sending sound; a held call stays paused.
     */
    public void setAudioPaused(boolean paused) {
        // The flag is stored even when no producer exists.
        audioPaused = paused;
        if (audioProducer != null) {
            if (paused) {
                audioProducer.pause();
            } else if (!(holdLocal || holdRemote)) {
                audioProducer.resume();
            }
        }
    }

    /**
     * Camera capture state.
     */
    public void setCameraCapture(boolean capture) {
        if (videoProducer != null) {
            if (videoEnabled && !capture) {
                videoProducer.stop();
            }
        }
        if (videoEnabled != capture) {
            ZangiWrapper.videoOn(capture);
        }
        videoEnabled = capture;
    }

    @Override
    public void audioRoutedToHeadset() {
        AudioProcessSettings audioSettings = AudioSettingsProvider.loadAudioSettings();
        AudioRoute route = AudioRoute.ROUTING_HEADSET_HARDWARE_CONNECTED;
        if (audioSettings.headsetOff) {
            route = ZangiEngine.getInstance().getSoundService().getAudioRoute();
        }
        if (audioConsumer != null) audioConsumer.setRoutingType(route.getValue());
        Logger.info(logTag, "AUDIO-ROUT AppMediaRoutingType = " + route);
        Logger.info(logTag, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    public void setVideoRequested(boolean requested) {
        videoRequested = requested;
    }

    /**
     * Consumer and producer - mute, unmute.
     */
    public void setMute(boolean mute) {
        // Also tells the sound service, so its mute state follows this session.
        if (audioConsumer != null) audioConsumer.setMute(mute);
        if (audioProducer != null) audioProducer.setMute(mute);
        ZangiEngine.getInstance().getSoundService().onMuteChanged(mute);
    }

    @Override
    public void audioRoutedToBluetooth() {
        // Applies the Bluetooth route to playback when a consumer exists.
        AudioRoute route = AudioRoute.ROUTING_BLUETOOTH;
        if (audioConsumer != null) audioConsumer.setRoutingType(route.getValue());
        Logger.info(logTag, "AUDIO-ROUT AppMediaRoutingType = " + route);
        Logger.info(logTag, "AUDIO-ROUT audioRoutedToBluetooth()");

    }

    /**
     * Camera focus mode.
     */
    public void setAutoFocus(boolean autofocus) {
        if (videoProducer != null) {
            videoProducer.setAutoFocus(autofocus);
        }
    }

    /**
     * Refuses once the connection state is TERMINATED; otherwise sends both codec lists and, on
     * SDK above 22, the custom audio settings, returning the native result. The session state is
     * not changed here.
     */
    public boolean acceptCall() {
        if (getConnectionState() == CallInterface.ConnectionState.TERMINATED) {
            return false;
        }
        Pair2<String, String> codecs = getCodecs();
        String customAudioSettings = Build.VERSION.SDK_INT > 22 ? ZangiEngine.getInstance().getConfigurationService().getCustomAudioSettings() : null;
        return wrapper.acceptCall(codecs.getKey(), codecs.getValue(), customAudioSettings);
    }

    /**
     * Copies identity, timing and flags into a UI model. A NullPointerException from any getter is
     * logged and the model comes back with only the fields set before it.
     */
    public ZangiAVSessionUI buildSessionUI() {
        ZangiAVSessionUI ui = null;
        try {
            ui = new ZangiAVSessionUI();
            ui.setSessionId(getSessionId());
            ui.setNumber(getRemoteNumber());
            ui.setStartTime(getStartTime());
            ui.setConnected(isConnected());
            ui.setVoipCall(isVoipCall());
            ui.setCallerNumber(getCallerNumber());
            ui.setOutgoing(isOutgoing());
            ui.setCallInfo(callInfoJson);
            ui.setVideoRequested(videoRequested);
            ui.setAudioOnly(getMediaType() == MediaObject.Audio);
            // Duration is the record's duration, which is set when the session terminates.
            ui.setDuration(getZangiRecent().getDuration());
        } catch (NullPointerException ex) {
            Logger.error(logTag, ex.getMessage());
        }
        return ui;
    }

    /**
     * Closes whatever the state is, unlike failCall and hangUp, which pick the request by state.
     */
    public boolean closeCall() {
        synchronized (callLock) {
            CallLog2.Tracker.logEvent(this.getSessionId(), CallLog2.CallEvent.CALL_FINISHED);
            return wrapper.closeCall();
        }
    }

    @Override
    public int compareTo(CallInterface other) {
        // not implemented
        return 0;
    }


    /**
     * Moves a session from oldId to newId and updates the native handle's id to match; does
     * nothing when oldId is not registered, and linkedSessionId is left as it was.
     */
    public static void replaceSession(String oldId, String newId) {
        synchronized (sessions) {
            Logger.info(logTag, "!!!!!AVsessions replaceSession oldId = " + oldId + " newId = " + newId);
            if (sessions.containsKey(oldId)) {
                AvSession avSession = sessions.get(oldId);
                sessions.remove(oldId);
                sessions.put(newId, avSession);
                avSession.setCallId(newId);
            }
        }
    }

    /**
     * Builds an incoming session in INCOMING state with timeout 0, so its suicide check fires
     * after 50,000 ms, and registers it under its id. For a media type other than the three rtmp
     * types it returns null without creating anything.
     */
    public static AvSession createSession(CallSessionId sessionId, CallMediaType mediaType, String number, String sessionIdNum, int missed, boolean videoCall) {
        synchronized (sessions) {
            MediaObject mediaObject;
            switch (mediaType) {
                case rtmp_media_audio:
                    mediaObject = MediaObject.Audio;
                    break;
                case rtmp_media_video:
                    mediaObject = MediaObject.Video;
                    break;
                case rtmp_media_audiovideo:
                    mediaObject = MediaObject.AudioVideo;
                    break;
                default:
                    return null;
            }
            AvSession session = new AvSession(sessionId, mediaObject, State.INCOMING, 0, missed);
            session.videoCall = videoCall;
            Logger.info(logTag, "!!!!!Take incoming session= " + session);

            // With a null number the remote number, caller number, display name and call number
            // all stay unset.
            if (number != null) {
                String dispName = number;
                if (!PhoneUtils.isInternationalFormat(dispName)) {
                    // Suggest for international call.
                    dispName = "+" + dispName;
                }

                // For example "123" is not in international format, so the remote and caller
                // numbers become "+123", while setCallNumber below keeps the plain "123".
                session.setRemoteNumber(dispName);
                session.setCallerNumber(dispName);
                session.setDisplayName(sessionIdNum);
                session.setCallNumber(number);
            }
            sessions.put(session.getSessionId(), session);

            return session;
        }
    }

    /**
     * The native layer must accept prepareCall_ for the new id first; a negative result returns
     * null and nothing is registered. Otherwise the session starts in NONE, so that startCall can
     * begin it, with the suicide check due after the given timeout plus 50 s.
     */
    public static AvSession createOutgoingSession(MediaObject mediaType, String number, long timeout, String sessionIdNum, boolean preferVideo) {
        Logger.info(logTag, "!!!!!Create out session" + mediaType);
        synchronized (sessions) {
            CallSessionId wrapper = new CallSessionId();
            int r = ZangiWrapper.prepareCall_(wrapper.getSessionId(), number);
            if (r < 0) {
                Logger.info(logTag, "!!!!!Create out session" + mediaType);
                Logger.info(logTag, "createOutgoingSession prepare call failed " + number);
                return null;
            }

            AvSession session = new AvSession(wrapper, mediaType, State.NONE, timeout, 0);
            Logger.info(logTag, "!!!!!Out session created " + session.getSessionId());
            sessions.put(session.getSessionId(), session);
            session.setOutgoing(true);
            session.setDisplayName(sessionIdNum);
            session.preferVideo = preferVideo;
            session.setCallNumber(number);
            return session;
        }
    }

    /**
     * Like createOutgoingSession but audio only and marked VoIP before prepareCall_, which also
     * makes getAudioCodecs pick its VoIP list when the audio block flag is zero; no display name
     * or video preference is set.
     */
    public static AvSession createOutgoingVoipSession(String number, long timeout) {
        synchronized (sessions) {
            CallSessionId wrapper = new CallSessionId();
            wrapper.setVoipCall(true);
            int r = ZangiWrapper.prepareCall_(wrapper.getSessionId(), number);
            if (r < 0) {
                Logger.info(logTag, "createOutgoingVoipSession prepare call failed " + number);
                return null;
            }

            AvSession session = new AvSession(wrapper, MediaObject.Audio, State.NONE, timeout, 0);
            sessions.put(session.getSessionId(), session);
            session.setOutgoing(true);
            session.setCallNumber(number);
            return session;

        }
    }

    /**
     * Logs the count and the whole registry on every lookup; returns null for an unknown id.
     */
    public static AvSession findSession(String id) {
        synchronized (sessions) {
            Logger.info(logTag, "!!!!!AVsessions count= " + sessions.size() + " id = " + id);
            Logger.info(logTag, "!!!!!AVsessions is " + sessions);
            return sessions.containsKey(id) ? sessions.get(id) : null;
        }
    }

    /**
     * The predicate runs while the registry lock is held, so other threads using any static
     * accessor wait until it finishes.
     */
    public static AvSession findSessionWhere(Predicate<AvSession> predicate) {
        synchronized (sessions) {
            return CollectionUtils.find(sessions.values(), predicate);
        }
    }

    /**
     * Runs on the caller's thread. A pending fake call is marked completed. The native start is
     * sent only from state NONE, which moves to IN_PROGRESS first, so a repeated startCall does
     * nothing; Video and AudioVideo use startVideoCall with preferVideo, Audio uses
     * startAudioCall, and the result is only logged.
     */
    public void startCall(final int edgeMode, String endpoint) {
        Logger.info(logTag, "CHECK_PHASE startCall() ");
        if (fakeCallStarted) {
            Logger.info(logTag, "CHECK_PHASE startCall() inFakeCallState ");
            fakeCallStarted = false;
            fakeCallCompleted = true;
        }

        final Pair2<String, String> codecStrings = getCodecs();
        Logger.info(logTag, "CHECK_PHASE startCall() startCallThread run()");
        String customAudionSettings = Build.VERSION.SDK_INT > 22 ? ZangiEngine.getInstance().getConfigurationService().getCustomAudioSettings() : null;
        if (state == State.NONE) {
            setState(State.IN_PROGRESS);
            switch (getMediaType()) {
                case Video:
                case AudioVideo: {
                    Logger.info(logTag, "CHECK_PHASE startCall() startCallThread run() Video");
                    boolean resultVideo = wrapper.startVideoCall(getCallNumber(), codecStrings.getKey(), codecStrings.getValue(), customAudionSettings, edgeMode, endpoint, preferVideo);
                    Logger.info(logTag, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                }
                break;
                default: {
                    Logger.info(logTag, "CHECK_PHASE startCall() startCallThread run() Audio");
                    boolean resultAudio = wrapper.startAudioCall(getCallNumber(), codecStrings.getKey(), codecStrings.getValue(), customAudionSettings, edgeMode, endpoint);
                    Logger.info(logTag, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                }
                break;
            }
        }
    }

    /**
     * attach renderer & preview to view context
     */
    public final void attachRenderer(Context context, NativeGL20RendererYUV renderer) {
        // No effect before media exist or after termination.
        if (videoRenderer != null) {
            videoRenderer.attach(context, renderer);
        }
    }

    /**
     * The preview view is set before startPreview so the camera has a target to draw into.
     */
    public final void attachPreview(MyProxyVideoProducerPreview previewView) {
        if (videoProducer != null) {
            videoProducer.setPreview(previewView);
            videoProducer.startPreview();
        }
    }

    @Override
    public void setState(State state) {
        if (this.state == state) {
            return;
        }
        super.setState(state);

        switch (state) {
            case IN_CALL:
                setCommunicationMode(true);
                AudioRoute route = ZangiEngine.getInstance().getSoundService().getAudioRoute();
                Logger.info(logTag, "AUDIO-ROUT AppMediaRoutingType = " + route);
                ZangiEngine.getInstance().getSoundService().getHeadsetManager().addListener(this);
                ZangiEngine.getInstance().getSoundService().getAudioRouteNotifier().addListener(this);
                Logger.info(logTag, "AUDIO-ROUT Listeners Added");
                // The route is read again as its int value; the consumer is prepared with it
                // before the producer, and sending starts before playback.
                if (audioConsumer != null && audioProducer != null) {
                    int audioRoute = ZangiEngine.getInstance().getSoundService().getAudioRoute().getValue();
                    audioConsumer.prepare(audioRoute);
                    audioProducer.prepare();
                    audioProducer.start();
                    audioConsumer.start();
                }
                // The camera starts even for audio-only calls, since
                // initializeConsumersAndProducers builds it for Audio media too.
                if (videoProducer != null) {
                    videoProducer.start();
                }
                break;
            case TERMINATED:
                // Duration runs from the accept time stamp to now, and is zeroed on termination
                // unless a hold was requested (set when the call is accepted). An incoming call that
                // ends so was missed.
                getZangiRecent().setDuration(System.currentTimeMillis() - getZangiRecent().getTimestamp());
                // For example, a record created at T and terminated at T plus 90,000 ms keeps
                // 90,000 only if setHoldRequested(true) was called; otherwise it becomes 0.
                if (!isHoldRequested()) {
                    getZangiRecent().setDuration(0L);
                    if (isIncoming()) {
                        getZangiRecent().setType(CallType.MISSED);
                    }
                }
                ZangiEngine.getInstance().getSoundService().getHeadsetManager().removeListener(this);
                ZangiEngine.getInstance().getSoundService().getAudioRouteNotifier().removeListener(this);
                Logger.info(logTag, "AUDIO-ROUT Listeners Removed");
                // The four media objects are created together, so a non-null producer implies the
                // others exist; all are nulled so later getters fall back to their defaults.
                if (audioProducer != null) {
                    audioProducer.release();
                    audioProducer = null;

                    audioConsumer.release();
                    audioConsumer = null;

                    videoRenderer.stop();
                    videoRenderer = null;

                    videoProducer.stop();
                    videoProducer = null;
                }
                clearState();
                break;
            default:
                break;
        }
        super.notifyStateChanged(this);
    }

    @Override
    public void onHeadsetPlugged() {
        Logger.info(logTag, "AUDIO-ROUT onHeadsetConnected()");
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
        if (ZangiEngine.getInstance().getSoundService().isHeadsetRouteActive()) {
            Logger.info(logTag, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            audioRoutedToHeadset();
        }
    }

    /**
     * Builds the audio preference list in steps, each later step overwriting the earlier one: the
     * audio block flag picks the base order, then computing power under 3,000,000 swaps in a
     * shorter list. Only when the block flag is zero do the 2G and VoIP lists apply, and VoIP wins
     * over 2G.
     */
    private String getAudioCodecs(int cp) {
        String audioCodecs;
        int audioBlockCountry = ZangiWrapper.getAudioBlockCountry();
        if (audioBlockCountry == 0) {
            audioCodecs = "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex";
        } else {
            audioCodecs = "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex";
        }
        if (cp < 3000000) {
            if (audioBlockCountry == 0) {
                audioCodecs = "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex";
            } else {
                audioCodecs = "opus_abc;gsm_abc;gsm;gsm_2g;speex";
            }
        }
        // For example, flag 0, power 2,500,000, a 2G network and no VoIP: the power step sets the
        // short list, then the 2G branch replaces it with
        // "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex".
        if (audioBlockCountry == 0) {
            switch (NetUtils.getNetworkType()) {
                case TBIReachableVia2G:
                    if (cp < 3000000) {
                        audioCodecs = "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex";
                    } else {
                        audioCodecs = "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex";
                    }
                    break;
                default:
                    break;
            }
            if (isVoipCall()) {
                audioCodecs = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }
        return audioCodecs;
    }

    /**
     * Power under 3,000,000 gives only "vp8.1", under 5,000,000 gives "vp8;vp8.1", and anything
     * higher the full list; on 2G only devices at 5,000,000 or more switch to
     * "vp8.5_2g;vp8;vp8.1". For example 4,000,000 on 2G keeps "vp8;vp8.1".
     */
    private String getVideoCodecs(int computingPower) {
        String videoCodecs = "vp8.5;vp8.4;vp8.5_2g;vp8;vp8.1";
        if (computingPower < 3000000) {
            videoCodecs = "vp8.1";
        } else if (computingPower < 5000000) {
            videoCodecs = "vp8;vp8.1";
        }

        switch (NetUtils.getNetworkType()) {
            case TBIReachableVia2G:
                if (computingPower >= 5000000) {
                    videoCodecs = "vp8.5_2g;vp8;vp8.1";
                }
                break;
            default:
                break;
        }
        return videoCodecs;
    }
}
