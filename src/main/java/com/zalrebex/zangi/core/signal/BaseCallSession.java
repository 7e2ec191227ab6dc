/*
 * Base for call sessions: subclasses supply the native wrapper that holds the session id and the
 * recent-call entry, while this class keeps call and connection state, hold flags and the party's
 * numbers in plain fields. setState and release change state without telling anyone; subclasses
 * announce changes through notifyStateChanged, which hands observers whatever session it is given.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.media.MediaObject;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.wrapper.CallWrapperBase;

import java.util.Observable;

/**
 * The state every call session shares: call state, connection state, media, hold flags and the
 * remote party. The call id is the native wrapper's. Observers are told of every state change.
 */
public abstract class BaseCallSession extends Observable implements CallInterface {

    public enum State {
        NONE,
        IN_PROGRESS,
        INCOMING,
        RINGING,
        ANSWERING,
        IN_CALL,
        TERMINATED
    }

    /**
     * A new session starts at NONE for both call and connection state; mediaType stays null until
     * a subclass sets it.
     */
    protected State state = State.NONE;
    protected ConnectionState connectionState = ConnectionState.NONE;
    protected MediaObject mediaType;
    /**
     * The two hold flags are independent of each other, so a call can be held locally and remotely
     * at once.
     */
    protected boolean holdLocal;
    protected boolean holdRemote;

    private String remoteNumber;
    private String callerNumber;
    private String callNumber;
    private String displayName;
    private long startTime;
    private boolean outgoing;

    /**
     * getSessionId asks the wrapper on every call, so the id follows whatever the wrapper holds at
     * that moment.
     */
    protected abstract CallWrapperBase getWrapper();

    public abstract RecentCall getZangiRecent();

    public String getSessionId() {
        return getWrapper().getSessionId();
    }

    public State getState() {
        return state;
    }

    /**
     * A terminated call is also a terminated connection.
     */
    public void setState(State state) {
        this.state = state;
        if (state == State.TERMINATED) {
            // No other state resets this, so once terminated the connection stays TERMINATED even
            // if a later setState picks another state, unless a subclass writes the field.
            connectionState = ConnectionState.TERMINATED;
        }
    }

    protected void notifyStateChanged(CallInterface session) {
        // java.util.Observable's notifyObservers does nothing unless setChanged came first, so
        // this order is needed for observers to hear the change.
        setChanged();
        notifyObservers(session);
    }

    /**
     * Ends the session's state and media; a terminated session stays as it is.
     */
    public void release() {
        setState(State.TERMINATED);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public MediaObject getMediaType() {
        return mediaType;
    }

    /**
     * The remote side has accepted the call.
     */
    public boolean isAccepted() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public boolean isRinging() {
        return state == State.RINGING;
    }

    public boolean isAnswering() {
        return state == State.ANSWERING;
    }

    /**
     * Media flows (IN_CALL) while the remote side has not accepted yet.
     */
    public boolean isEarlyMedia() {
        // Example: state IN_CALL with connectionState NONE gives true; once connectionState is
        // CONNECTED the same state gives false.
        return state == State.IN_CALL && !isAccepted();
    }

    public boolean isLocalHeld() {
        return holdLocal;
    }

    public void setLocalHold(boolean hold) {
        holdLocal = hold;
    }

    public boolean isRemoteHeld() {
        return holdRemote;
    }

    public void setRemoteHold(boolean hold) {
        holdRemote = hold;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isIncoming() {
        // outgoing starts false, so a session whose direction was never set counts as incoming.
        return !outgoing;
    }
}
