/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * signalling client the registration service drives. It connects to the relay of the back-end
 * replacement on this machine (the port comes from the zangi.relay.port setting, not from the
 * engine's own port list) and registers with the stored credentials.
 */
package com.zalrebex.zangi.core.wrapper;

public class ZangiClient {
    private String host, username, password, udid;
    private boolean showOnlineStatus, joinPush, inBackground;

    /** True when the relay was reached and asked to register; the outcome comes as an RTMP event. */
    public boolean connect(String host, int port, String udid, String sipHost, String username, String password,
                           int connectOption, int connectFlags, boolean showOnlineStatus, boolean joinPush,
                           boolean inBackground) {
        this.host = host;
        this.udid = udid;
        this.username = username;
        this.password = password;
        this.showOnlineStatus = showOnlineStatus;
        this.joinPush = joinPush;
        this.inBackground = inBackground;
        return ZangiWrapper.connect(host, username, password, udid, showOnlineStatus, joinPush, inBackground);
    }

    public boolean reconnect(int port) {
        return host != null && ZangiWrapper.connect(host, username, password, udid, showOnlineStatus, joinPush, inBackground);
    }

    public void disconnect(boolean signalingOnly) {
        ZangiWrapper.close();
    }
}
