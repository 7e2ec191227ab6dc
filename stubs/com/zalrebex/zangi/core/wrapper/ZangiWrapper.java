/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * engine's statics. Addresses come from settings (Java system properties) that point at this
 * machine: zangi.server.url (the HTTP base URL, default http://127.0.0.1:8080/), zangi.relay.port
 * (the relay's TCP port, default 5223) and zangi.prefix (the service prefix, default "zz").
 * Registration, messages, receipts, typing, presence, group events and call signalling travel as
 * one JSON object per line over one loopback TCP connection to the relay of the back-end
 * replacement (stubs/backend/Relay.java), and what comes back is handed to the registered
 * callbacks. Sound and video are device streams and are not carried; as the engine would, it
 * reports the result of a placed call once the relay takes it, and the media as started once the
 * call is accepted.
 */
package com.zalrebex.zangi.core.wrapper;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.enums.UrlType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * connect tears down any earlier socket, opens a new one, starts a reader thread bound to that
 * socket and, once per process, a keep-alive thread that pings every 30 seconds while registered,
 * then sends the login frame. The reader turns each incoming line into callbacks through dispatch;
 * a successful login reply is what sets registered, so prepareCall_ and isConnected depend on it
 * rather than on the socket alone. All outgoing frames share one writer under the class lock, and
 * a failed write closes the connection. Only a reader whose socket is still the current one closes
 * it and reports the disconnect, so a replaced connection ending late changes nothing.
 */
public class ZangiWrapper {
    private static volatile RtmpCallback rtmpCallback;
    private static volatile MessageCallback msgCallback;
    private static final List<StatisticsObserver> statisticListeners = new CopyOnWriteArrayList<>();

    private static Socket socket;
    private static Writer out;
    private static volatile boolean registered;
    private static volatile long lastPacketTime;
    private static volatile int audioBlockCountry;
    private static volatile int networkType;
    private static String filesDir;
    private static String currentCallId;
    private static Thread keepAlive;

    public static void init(String filesParentDir, Object options) {
        filesDir = filesParentDir;
    }

    private static String baseUrl() {
        return System.getProperty("zangi.server.url", "http://127.0.0.1:8080/");
    }

    /** The service addresses by UrlType ordinal, from the settings above. */
    public static String getUrlByType(int type) {
        switch (UrlType.values()[type]) {
            case BASE_LINK:
                return baseUrl();
            case HOST_NAME:
            case SERVER:
                return URI.create(baseUrl()).getHost();
            case PREFIX:
                return System.getProperty("zangi.prefix", "zz");
            case ENGINE_VERSION:
                return "1.0";
            default:
                // No certificate is pinned: the back end on this machine speaks plain HTTP.
                return "";
        }
    }

    public static void setRtmpCallBack(RtmpCallback callback) {
        rtmpCallback = callback;
    }

    public static void setMsgCallBack(MessageCallback callback) {
        msgCallback = callback;
    }

    // ---- connection ----

    /** Opens the connection to the relay and asks it to register the user; false if it can't be reached. */
    static synchronized boolean connect(String host, String user, String password, String udid, boolean showOnline,
                                        boolean joinPush, boolean inBackground) {
        close();
        int port = Integer.getInteger("zangi.relay.port", 5223);
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 10000);
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        lastPacketTime = System.currentTimeMillis();
        final Socket current = socket;
        Thread reader = new Thread(() -> read(current), "relay-reader");
        reader.setDaemon(true);
        reader.start();
        startKeepAlive();
        rtmp(RtmpEventType.RTMP_STATUS_EVENT_TCPCONNECTED, null, new JsonObject());
        JsonObject login = frame("login");
        login.addProperty("user", user);
        login.addProperty("password", password);
        login.addProperty("udid", udid);
        login.addProperty("showOnline", showOnline);
        login.addProperty("joinPush", joinPush);
        login.addProperty("background", inBackground);
        return send(login) > 0;
    }

    static synchronized void close() {
        registered = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
        }
    }

    private static synchronized void startKeepAlive() {
        if (keepAlive != null) return;
        keepAlive = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    return;
                }
                if (registered) send(frame("ping"));
            }
        }, "relay-keepalive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    private static void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                lastPacketTime = System.currentTimeMillis();
                dispatch(JsonParser.parseString(line).getAsJsonObject());
            }
        } catch (IOException | RuntimeException ignored) {
        }
        boolean wasCurrent;
        synchronized (ZangiWrapper.class) {
            wasCurrent = s == socket;
            if (wasCurrent) close();
        }
        if (wasCurrent) rtmp(RtmpEventType.RTMP_STATUS_EVENT_TCPDISCONNECTED, null, new JsonObject());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void dispatch(JsonObject f) {
        String t = str(f, "t");
        if ("login".equals(t)) {
            if (f.get("ok").getAsBoolean()) {
                registered = true;
                f.addProperty("message", "Registered");
                rtmp(RtmpEventType.RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS, null, f);
            } else {
                f.addProperty("message", str(f, "error"));
                rtmp(RtmpEventType.RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE, null, f);
            }
        } else if ("msg".equals(t)) {
            String thumb = str(f, "thumb");
            String inst = str(f, "inst");
            MessageEvent event = new MessageEvent(RtmpEventType.valueOf(str(f, "event")), str(f, "body"),
                    inst == null ? null : InstMessageType.valueOf(inst), thumb == null ? null : Base64.getDecoder().decode(thumb));
            MessageCallback callback = msgCallback;
            if (callback != null) callback.onMessage(event);
        } else if ("rtmp".equals(t)) {
            RtmpEventType type = RtmpEventType.valueOf(str(f, "event"));
            rtmp(type, str(f, "id"), f);
            if (type == RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL) {
                rtmp(RtmpEventType.RTMP_EVENT_RESULT_CALL, str(f, "id"), f);
            } else if (type == RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED) {
                rtmp(RtmpEventType.RTMP_STATUS_EVENT_AUDIO, str(f, "id"), f);
            }
            if (type == RtmpEventType.RTMP_CALL_EVENT_TYPE_MISSEDCALL) {
                JsonObject ack = frame("call");
                ack.addProperty("op", "ack");
                ack.addProperty("id", str(f, "id"));
                send(ack);
            }
        }
    }

    private static void rtmp(RtmpEventType type, String callId, JsonObject f) {
        long time = f.has("time") ? f.get("time").getAsLong() : 0L;
        RtmpEvent event = new RtmpEvent(type).setCallId(callId)
                .setCallNumber(str(f, "number")).setDisplayName(str(f, "number"))
                .setFirstName(str(f, "firstName")).setLastName(str(f, "lastName")).setAvatarHash(str(f, "avatarHash"))
                .setCallType(f.has("video") && f.get("video").getAsBoolean() ? "video" : "audio")
                .setCallTime(time).setRegisterTime(time).setSettings(str(f, "settings")).setMessageType(str(f, "message"))
                .setLocal(f.has("local") && f.get("local").getAsBoolean())
                .setbData(!f.has("data") || f.get("data").getAsBoolean()).setIsVoip(1);
        RtmpCallback callback = rtmpCallback;
        if (callback != null) callback.onRtmpEvent(event);
    }

    static JsonObject frame(String type) {
        JsonObject f = new JsonObject();
        f.addProperty("t", type);
        return f;
    }

    /** Sends one frame to the relay: 1 when it went out, 0 when not connected. */
    static synchronized int send(JsonObject frame) {
        if (out == null) return 0;
        try {
            out.write(frame.toString());
            out.write('\n');
            out.flush();
            return 1;
        } catch (IOException e) {
            close();
            return 0;
        }
    }

    private static int send(String type, String body) {
        JsonObject f = frame(type);
        f.addProperty("body", body);
        return send(f);
    }

    /** 1 while registered with the relay, else 0. */
    public static int isConnected() {
        return registered ? 1 : 0;
    }

    public static long getLastPacketTime() {
        return lastPacketTime;
    }

    public static void stop() {
        close();
    }

    public static void setAppState(boolean active) {
        JsonObject f = frame("state");
        f.addProperty("active", active);
        send(f);
    }

    /** The network type, which only the media streams (not carried here) adapt to. */
    public static void onNetChange(int type) {
        networkType = type;
    }

    public static void setAudioBlockCountry(int value) {
        audioBlockCountry = value;
    }

    public static int getAudioBlockCountry() {
        return audioBlockCountry;
    }

    // ---- messaging ----

    public static int sendMessage(byte[] json, byte[] thumbnail) {
        JsonObject f = frame("msg");
        f.addProperty("body", new String(json, StandardCharsets.UTF_8));
        if (thumbnail != null) f.addProperty("thumb", Base64.getEncoder().encodeToString(thumbnail));
        return send(f);
    }

    public static int sendOutSms(byte[] json) {
        JsonObject f = frame("msg");
        f.addProperty("body", new String(json, StandardCharsets.UTF_8));
        f.addProperty("sms", true);
        return send(f);
    }

    public static int sendDeliveryMessage(String confirmJson) {
        return send("delivered", confirmJson);
    }

    public static int sendMessageSeen(String json) {
        return send("seen", json);
    }

    private static void ack(String kind, String msgId) {
        JsonObject f = frame("ack");
        f.addProperty("kind", kind);
        f.addProperty("id", msgId);
        send(f);
    }

    /** The app is done with a delivery receipt: the relay stops keeping it. */
    public static void messageProcessEnd(String msgId) {
        ack("delivered", msgId);
    }

    public static void messageSeenAck(String msgId) {
        ack("seen", msgId);
    }

    public static int sendTyping(String json, boolean typing) {
        JsonObject f = frame("typing");
        f.addProperty("body", json);
        f.addProperty("typing", typing);
        return send(f);
    }

    public static int sendUserStatus(String json) {
        return send("status", json);
    }

    public static int requestUserStatus(String json) {
        return send("statusReq", json);
    }

    private static int group(String kind, String json) {
        JsonObject f = frame("group");
        f.addProperty("kind", kind);
        f.addProperty("body", json);
        return send(f);
    }

    public static int sendCreateGroup(String json) {
        return group("ZLChatGroup_CREATE", json);
    }

    public static int sendChangeGroupName(String json) {
        return group("ZLChatGroup_CHANGENAME", json);
    }

    public static int sendInviteMembersToJoinGroup(String json) {
        return group("ZLChatGroup_INVITE", json);
    }

    public static int sendLeaveFromGroup(String json) {
        return group("ZLChatGroup_LEAVE", json);
    }

    public static int sendChatGroupINFO(String json) {
        return group("ZLChatGroup_INFO", json);
    }

    public static int sendDeleteSupperGroup(String json) {
        return group("ZLChatGroup_DELETE_ROOM", json);
    }

    public static int sendChangeRoleAndLeave(String json) {
        return group("ZLChatGroup_CHANGE_ROLE_LEAVE", json);
    }

    /** A room request (roles, member permissions) whose kind is its "command". */
    public static int changeRoles(String json) {
        return group("room", json);
    }

    /** Blurs the bitmap in place: a box blur of the given radius, run the given number of times. */
    public static void blurBitmap(Bitmap bitmap, int radius, int passes, int width, int height, int rowBytes) {
        if (radius < 1) return;
        int[] px = new int[width * height];
        int[] tmp = new int[width * height];
        bitmap.getPixels(px, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < passes; pass++) {
            boxBlur(px, tmp, width, height, radius, true);
            boxBlur(tmp, px, width, height, radius, false);
        }
        bitmap.setPixels(px, 0, width, 0, 0, width, height);
    }

    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = horizontal ? src[line * w + k] : src[k * w + line];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                dst[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    // ---- calls ----

    /** Readies an outgoing call under the given id: 0, or -1 when not registered. */
    public static int prepareCall_(String sessionId, String number) {
        if (!registered) return -1;
        currentCallId = sessionId;
        return 0;
    }

    static int call(String op, String callId, String to, Boolean video, String data) {
        JsonObject f = frame("call");
        f.addProperty("op", op);
        f.addProperty("id", callId);
        if (to != null) f.addProperty("to", to);
        if (video != null) f.addProperty("video", video);
        if (data != null) f.addProperty("data", data);
        if ("invite".equals(op) || "accept".equals(op)) currentCallId = callId;
        return send(f);
    }

    /** Tells the other end of the current call that the camera is on or off. */
    public static void videoOn(boolean on) {
        if (currentCallId != null) call("video", currentCallId, null, null, String.valueOf(on));
    }

    public static void addStatisticListener(StatisticsObserver listener) {
        statisticListeners.add(listener);
    }

    public static void removeStatisticListener(StatisticsObserver listener) {
        statisticListeners.remove(listener);
    }

    /** Media bytes of the last call: none, since sound and video are not carried. */
    public static long getLastCallTrafficBytes() {
        return 0L;
    }
}
