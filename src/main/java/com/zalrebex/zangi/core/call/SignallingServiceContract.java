package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.managers.ISignalingManager;

/**
 * The signalling service: connection and registration with the server, the app state it reports,
 * and the manager its events are handed to. The check phase is the first 7 s after a start or a
 * return to the foreground, while registration is still expected.
 */
public interface SignallingServiceContract extends ZangiService {

    void setSignalingManager(ISignalingManager manager);

    ISignalingManager getSignalingManager();

    void onBackgroundModeChanged(boolean inBackground);

    boolean isActive();

    boolean isRegistered();

    boolean isConnected();

    void setBackgroundMode(boolean background);

    void setAppState(boolean active);

    void wakeFromPush();

    long getCheckPhaseTimeout();

    long getCheckPhaseDuration();

    boolean isInCheckPhase();
}
