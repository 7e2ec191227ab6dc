package com.zalrebex.zangi.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The state each call reached, by call id, so that a repeated invite for a known call is told
 * apart from a new call.
 */
public final class CallLog2 {

    public enum State {
        IN_CALL, CALL_FINISHED
    }

    public enum CallEvent {
        CALL_FINISHED
    }

    private static final Map<String, State> states = new HashMap<>();

    private CallLog2() {
    }

    public static synchronized boolean contains(String callId) {
        return states.containsKey(callId);
    }

    public static synchronized boolean hasState(String callId, State state) {
        return states.get(callId) == state;
    }

    public static synchronized void setState(String callId, State state) {
        states.put(callId, state);
    }

    public static final class Tracker {

        private Tracker() {
        }

        public static void logEvent(String callId, CallEvent event) {
            setState(callId, State.valueOf(event.name()));
        }
    }
}
