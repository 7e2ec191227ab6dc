package com.zalrebex.zangi.core.signal;

/**
 * A call as its callers compare and test it. ConnectionState tells whether the remote side has
 * accepted the call (CONNECTED) and whether the call is over (TERMINATED).
 */
public interface CallInterface extends Comparable<CallInterface> {

    enum ConnectionState {
        NONE,
        CONNECTED,
        TERMINATED
    }
}
