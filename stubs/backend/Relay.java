/*
 * Back-end replacement (the product's signalling server can't be had here): the relay between
 * connected users. Each client keeps one TCP connection and speaks one JSON object per line:
 *
 *   client -> relay  {"t":"login","user","password",...}  {"t":"msg","body","thumb","sms"}
 *                    {"t":"delivered","body"}  {"t":"seen","body"}  {"t":"ack","kind","id"}
 *                    {"t":"typing","body","typing"}  {"t":"status","body"}  {"t":"statusReq","body"}
 *                    {"t":"state","active"}  {"t":"group","kind","body"}  {"t":"ping"}
 *                    {"t":"call","op","id","to"?,"video"?,"data"?}
 *   relay -> client  {"t":"login","ok","time"?,"settings"?,"error"?}  {"t":"pong"}
 *                    {"t":"msg","event","inst"?,"body","thumb"?}   (message events)
 *                    {"t":"rtmp","event","id"?,"number"?,...}      (call and status events)
 *
 * Messages, delivery receipts and seen receipts wait for the addressee while it is offline and
 * until it acknowledges them; group events wait until it connects; typing, presence and call
 * signalling go to whoever is connected. Blocked senders are not routed.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Relay {
    private final Store store;
    private ServerSocket server;
    private final Map<String, Conn> online = new ConcurrentHashMap<>();
    /** Frames waiting for each user's acknowledgement, by "kind:msgId". */
    private final Map<String, Map<String, JsonObject>> pending = new ConcurrentHashMap<>();
    /** Frames that need no acknowledgement, kept for users who are offline until they connect. */
    private final Map<String, List<JsonObject>> outbox = new ConcurrentHashMap<>();
    /** Group rooms: the room's last known description and its members. */
    private final Map<String, JsonObject> rooms = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    /** Live calls: call id -> the two numbers. */
    private final Map<String, String[]> calls = new ConcurrentHashMap<>();

    Relay(Store store) {
        this.store = store;
    }

    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(new Conn(s), "relay-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : online.values()) c.close();
    }

    class Conn implements Runnable {
        private final Socket socket;
        private Writer out;
        String user;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(JsonObject frame) {
            try {
                out.write(frame.toString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isEmpty()) continue;
                    try {
                        handle(this, JsonParser.parseString(line).getAsJsonObject());
                    } catch (RuntimeException e) {
                        Store.LOG.warning("relay: bad frame from " + user + ": " + e);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Store.LOG.fine("relay connection ended: " + e);
            } finally {
                close();
                if (user != null) {
                    online.remove(user, this);
                    Store.User u = store.user(user);
                    if (u != null) u.lastSeen = System.currentTimeMillis();
                    for (Map.Entry<String, String[]> call : new ArrayList<>(calls.entrySet())) {
                        String[] ends = call.getValue();
                        if (user.equals(ends[0]) || user.equals(ends[1])) {
                            calls.remove(call.getKey());
                            toUser(user.equals(ends[0]) ? ends[1] : ends[0], rtmp("RTMP_CALL_EVENT_TYPE_CLOSED", call.getKey()));
                        }
                    }
                }
            }
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject msg(String event, String inst, JsonObject body) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "msg");
        f.addProperty("event", event);
        if (inst != null) f.addProperty("inst", inst);
        f.addProperty("body", body.toString());
        return f;
    }

    static JsonObject rtmp(String event, String callId) {
        JsonObject f = new JsonObject();
        f.addProperty("t", "rtmp");
        f.addProperty("event", event);
        if (callId != null) f.addProperty("id", callId);
        return f;
    }

    private boolean toUser(String number, JsonObject frame) {
        Conn c = online.get(Store.normalize(number));
        if (c == null) return false;
        c.send(frame);
        return true;
    }

    private void toUserOrLater(String number, JsonObject frame) {
        if (!toUser(number, frame)) outbox.computeIfAbsent(Store.normalize(number), k -> new ArrayList<>()).add(frame);
    }

    /** Keeps the frame for the user until acknowledged, and sends it now if the user is online. */
    private void deliver(String number, String key, JsonObject frame) {
        String n = Store.normalize(number);
        pending.computeIfAbsent(n, k -> new LinkedHashMap<>());
        Map<String, JsonObject> queue = pending.get(n);
        synchronized (queue) {
            queue.put(key, frame);
        }
        toUser(n, frame);
    }

    private boolean blocks(String receiver, String sender) {
        Store.User u = store.user(receiver);
        return u != null && u.blocked.contains(Store.normalize(sender));
    }

    private void handle(Conn c, JsonObject f) {
        String t = str(f, "t");
        if ("ping".equals(t)) {
            JsonObject pong = new JsonObject();
            pong.addProperty("t", "pong");
            c.send(pong);
            return;
        }
        if ("login".equals(t)) {
            login(c, f);
            return;
        }
        if (c.user == null) return;
        JsonObject body = f.has("body") && !f.get("body").isJsonNull() ? JsonParser.parseString(f.get("body").getAsString()).getAsJsonObject() : new JsonObject();
        switch (t) {
            case "msg":
                message(c, f, body);
                break;
            case "delivered": {
                // The addressee confirms a message: its sender learns it was delivered.
                String id = str(body, "msgId");
                JsonObject delivered = ack(c.user, "msg:" + id);
                String to = str(body, "to");
                JsonObject receipt = new JsonObject();
                receipt.addProperty("msgId", id);
                // A group message's receipt names the group too: "member/group".
                String from = delivered == null ? "" : str(JsonParser.parseString(str(delivered, "body")).getAsJsonObject(), "from");
                receipt.addProperty("from", from != null && from.contains("/") ? c.user + from.substring(from.indexOf('/')) : c.user);
                deliver(to, "delivered:" + id, msg("RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED", null, receipt));
                break;
            }
            case "seen": {
                String id = str(body, "msgId");
                String to = Store.normalize(str(body, "from"));
                JsonObject seen = new JsonObject();
                seen.addProperty("msgId", id);
                seen.addProperty("from", c.user);
                deliver(to, "seen:" + id, msg("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLMessage_SEEN", seen));
                JsonObject result = new JsonObject();
                result.addProperty("msgId", id);
                result.addProperty("from", to);
                c.send(msg("RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE", "ZLMessage_SEEN", result));
                break;
            }
            case "ack":
                ack(c.user, str(f, "kind") + ":" + str(f, "id"));
                break;
            case "typing":
                typing(c, f, body);
                break;
            case "status": {
                if (body.has("status")) store.user(c.user).showOnline = body.get("status").getAsInt() == 1;
                break;
            }
            case "statusReq":
                status(c, body);
                break;
            case "state":
                store.user(c.user).lastSeen = System.currentTimeMillis();
                break;
            case "group":
                group(c, str(f, "kind"), body);
                break;
            case "call":
                call(c, f);
                break;
            default:
                break;
        }
    }

    private void login(Conn c, JsonObject f) {
        JsonObject res = new JsonObject();
        res.addProperty("t", "login");
        Store.User u = store.authenticate(str(f, "user"), str(f, "password"));
        if (u == null) {
            res.addProperty("ok", false);
            res.addProperty("error", "401 Unauthorized");
            c.send(res);
            return;
        }
        c.user = u.number;
        if (f.has("showOnline")) u.showOnline = f.get("showOnline").getAsBoolean();
        Conn old = online.put(u.number, c);
        if (old != null && old != c) old.close();
        res.addProperty("ok", true);
        res.addProperty("time", System.currentTimeMillis());
        JsonObject settings = new JsonObject();
        settings.addProperty("stShare", 1);
        settings.addProperty("stInvite", 1);
        settings.addProperty("abc", 0);
        res.addProperty("settings", settings.toString());
        c.send(res);
        List<JsonObject> later = outbox.remove(u.number);
        if (later != null) {
            for (JsonObject frame : later) c.send(frame);
        }
        Map<String, JsonObject> queue = pending.get(u.number);
        if (queue != null) {
            List<JsonObject> frames;
            synchronized (queue) {
                frames = new ArrayList<>(queue.values());
            }
            for (JsonObject frame : frames) c.send(frame);
        }
    }

    /** Drops the frame the user acknowledged; returns it, or null if none was waiting. */
    private JsonObject ack(String user, String key) {
        Map<String, JsonObject> queue = pending.get(user);
        if (queue == null) return null;
        synchronized (queue) {
            return queue.remove(key);
        }
    }

    /** A chat message: stamped with its sender, confirmed to it, and passed to the addressee or the group. */
    private void message(Conn c, JsonObject f, JsonObject body) {
        String id = str(body, "msgId");
        String to = str(body, "to");
        JsonObject accepted = new JsonObject();
        accepted.addProperty("msgId", id);
        c.send(msg("RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED", null, accepted));
        String thumb = str(f, "thumb");
        Set<String> room = members.get(to);
        if (room != null) {
            body.addProperty("from", c.user + "/" + to);
            for (String m : room) {
                if (!m.equals(c.user) && !blocks(m, c.user)) deliver(m, "msg:" + id, withThumb(msg("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, body), thumb));
            }
            membership(c, to, body);
        } else if (f.has("sms") && f.get("sms").getAsBoolean() && !store.registered(to)) {
            // An SMS to a number without an account leaves the service here: it counts as sent.
            JsonObject status = new JsonObject();
            status.addProperty("msgId", id);
            status.addProperty("msgStatus", 1);
            c.send(msg("RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS", null, status));
        } else if (!blocks(to, c.user)) {
            body.addProperty("from", c.user);
            deliver(to, "msg:" + id, withThumb(msg("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, body), thumb));
        }
    }

    /**
     * The member changes a group's messages announce: JOIN_ROOM adds the number in msgInfo
     * ("number" or "number|email"), who is told of the room as a new one; KICK_ROOM removes that
     * number and LEAVE_ROOM the sender.
     */
    private void membership(Conn c, String uid, JsonObject body) {
        String type = str(body, "msgType");
        String info = str(body, "msgInfo");
        JsonObject state = rooms.get(uid);
        Set<String> room = members.get(uid);
        if (type == null || state == null) return;
        String number = info == null ? "" : Store.normalize(info.split("\\|")[0]);
        if ("JOIN_ROOM".equals(type) && !number.isEmpty() && room.add(number)) {
            move(state, number, "members");
            toUserOrLater(number, msg("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLChatGroup_CREATE_INFO", state.deepCopy()));
        } else if ("KICK_ROOM".equals(type) && room.remove(number)) {
            move(state, number, null);
        } else if ("LEAVE_ROOM".equals(type) && room.remove(c.user)) {
            move(state, c.user, null);
        }
    }

    private static JsonObject withThumb(JsonObject frame, String thumb) {
        if (thumb != null) frame.addProperty("thumb", thumb);
        return frame;
    }

    /** Typing goes to the chat's other end or the group's members while it lasts; its end is not sent. */
    private void typing(Conn c, JsonObject f, JsonObject body) {
        String to = str(body, "to");
        if (to == null || !f.get("typing").getAsBoolean()) return;
        body.addProperty("from", c.user);
        Set<String> room = members.get(to);
        if (room != null) {
            body.addProperty("is_group", 1);
            body.addProperty("groupId", to);
        }
        JsonObject frame = msg("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLMessage_COMPOSING", body);
        if (room != null) {
            for (String m : room) if (!m.equals(c.user)) toUser(m, frame);
        } else if (!blocks(to, c.user)) {
            toUser(to, frame);
        }
    }

    /**
     * Online state of the user asked about, if that user lets it be shown: status 1 while
     * connected, else 0 with the seconds since it was last seen.
     */
    private void status(Conn c, JsonObject body) {
        Store.User u = store.user(str(body, "to"));
        if (u == null || !u.showOnline || blocks(u.number, c.user)) return;
        boolean on = online.containsKey(u.number);
        JsonObject state = new JsonObject();
        state.addProperty("from", u.number);
        state.addProperty("status", on ? 1 : 0);
        state.addProperty("lastActivity", on ? 0 : (System.currentTimeMillis() - u.lastSeen) / 1000);
        c.send(msg("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLUser_ONLINESTATUS", state));
    }

    /** The numbers in a room description's member, admin and owner lists. */
    private static Set<String> named(JsonObject room) {
        Set<String> found = new LinkedHashSet<>();
        for (String list : new String[]{"owners", "admins", "members"}) {
            if (room.has(list) && room.get(list).isJsonArray()) {
                for (JsonElement m : room.getAsJsonArray(list)) found.add(Store.normalize(m.getAsString()));
            }
        }
        found.remove("");
        return found;
    }

    private static void move(JsonObject room, String number, String toList) {
        for (String list : new String[]{"owners", "admins", "members"}) {
            if (!room.has(list)) room.add(list, new JsonArray());
            JsonArray a = room.getAsJsonArray(list);
            for (int i = a.size() - 1; i >= 0; i--) {
                if (Store.normalize(a.get(i).getAsString()).equals(number)) a.remove(i);
            }
            if (list.equals(toList)) a.add(number);
        }
    }

    /** The kinds of room requests by their "command" number: role changes, member permissions, delete. */
    private static final String[] COMMANDS = {"ZLChatGroup_CHANGE_ROLE_ALL", "ZLChatGroup_CHANGE_ROLE",
            "ZLChatGroup_CHANGE_ROLE_LEAVE", "ZLChatGroup_MEMBER_ADD_MEMBER", "ZLChatGroup_MEMBER_EDIT_NAME",
            "ZLChatGroup_MEMBER_EDIT_AVATAR", "ZLChatGroup_DELETE_ROOM"};
    private static final String[] PERMISSIONS = {"memberAddMember", "memberEditName", "memberEditAvatar"};

    /**
     * Group events. The room (its description and members) is kept here. Creating, inviting,
     * renaming and leaving are answered to the sender as results; room requests (roles, member
     * permissions, delete) are answered to every member, the sender too, with the request's id.
     * Members get the room's new state; members added by the event get it as a new room.
     */
    private void group(Conn c, String kind, JsonObject body) {
        String uid = str(body, "roomUid");
        if (uid == null) return;
        if ("room".equals(kind)) kind = COMMANDS[body.get("command").getAsInt()];
        Set<String> room = members.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
        if (!"ZLChatGroup_CREATE".equals(kind) && !room.contains(c.user)) return;
        Set<String> before = new LinkedHashSet<>(room);
        JsonObject state = rooms.computeIfAbsent(uid, k -> new JsonObject());
        boolean request = body.has("requestId") && !"ZLChatGroup_INFO".equals(kind);
        String toMembers = "ZLChatGroup_INFO";
        switch (kind) {
            case "ZLChatGroup_CREATE":
                for (Map.Entry<String, JsonElement> e : body.entrySet()) state.add(e.getKey(), e.getValue());
                // A new room has all its members as admins until its owner says otherwise.
                if (!state.has("allAdmins")) state.addProperty("allAdmins", 1);
                move(state, c.user, "owners");
                room.addAll(named(state));
                break;
            case "ZLChatGroup_INVITE":
                for (String m : named(body)) {
                    if (!room.contains(m)) move(state, m, "members");
                }
                room.addAll(named(state));
                break;
            case "ZLChatGroup_CHANGENAME":
            case "ZLChatGroup_INFO":
                if (body.has("title")) state.add("title", body.get("title"));
                break;
            case "ZLChatGroup_LEAVE":
                move(state, c.user, null);
                room.remove(c.user);
                break;
            case "ZLChatGroup_CHANGE_ROLE_ALL":
                state.addProperty("allAdmins", body.get("role").getAsInt());
                toMembers = kind;
                break;
            case "ZLChatGroup_CHANGE_ROLE":
                for (JsonElement m : body.getAsJsonArray("members")) {
                    // The role is a MemberRole ordinal: owner, admin, member, deleted.
                    int role = body.get("role").getAsInt();
                    move(state, Store.normalize(m.getAsString()), role < 3 ? new String[]{"owners", "admins", "members"}[role] : null);
                }
                toMembers = kind;
                break;
            case "ZLChatGroup_MEMBER_ADD_MEMBER":
            case "ZLChatGroup_MEMBER_EDIT_NAME":
            case "ZLChatGroup_MEMBER_EDIT_AVATAR":
                state.addProperty(PERMISSIONS[body.get("command").getAsInt() - 3], body.get("state").getAsInt());
                toMembers = kind;
                break;
            case "ZLChatGroup_CHANGE_ROLE_LEAVE":
                move(state, Store.normalize(str(body, "member")), "owners");
                move(state, c.user, null);
                room.remove(c.user);
                break;
            case "ZLChatGroup_DELETE_ROOM":
                rooms.remove(uid);
                members.remove(uid);
                room.clear();
                toMembers = kind;
                break;
            default:
                return;
        }
        JsonObject update = state.deepCopy();
        if (body.has("requestId")) update.add("requestId", body.get("requestId"));
        if (request) {
            c.send(msg("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", kind, update));
        } else {
            c.send(msg("RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE", kind, body));
        }
        Set<String> told = new LinkedHashSet<>(before);
        told.addAll(room);
        told.remove(c.user);
        for (String m : told) {
            boolean added = !before.contains(m) || "ZLChatGroup_CREATE".equals(kind);
            toUserOrLater(m, msg("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", added ? "ZLChatGroup_CREATE_INFO" : toMembers, update));
        }
    }

    /**
     * Call signalling between the two ends of a call. Media is not carried: a call connects and
     * ends, holds and resumes, but no sound or picture passes.
     */
    private void call(Conn c, JsonObject f) {
        String op = str(f, "op");
        String id = str(f, "id");
        if ("invite".equals(op)) {
            String to = Store.normalize(str(f, "to"));
            if (!store.registered(to)) {
                c.send(rtmp("RTMP_CALL_EVENT_TYPE_NOT_FOUND", id));
                return;
            }
            if (blocks(to, c.user) || !online.containsKey(to)) {
                c.send(rtmp("RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE", id));
                JsonObject missed = rtmp("RTMP_CALL_EVENT_TYPE_MISSEDCALL", id);
                missed.addProperty("number", c.user);
                missed.addProperty("time", System.currentTimeMillis());
                if (!blocks(to, c.user)) deliver(to, "missed:" + id, missed);
                return;
            }
            calls.put(id, new String[]{c.user, to});
            JsonObject incoming = rtmp("RTMP_CALL_EVENT_TYPE_INCOMING", id);
            incoming.addProperty("number", c.user);
            incoming.addProperty("video", f.has("video") && f.get("video").getAsBoolean());
            incoming.addProperty("time", System.currentTimeMillis());
            Store.User caller = store.user(c.user);
            incoming.addProperty("firstName", caller.firstName);
            incoming.addProperty("lastName", caller.lastName);
            incoming.addProperty("avatarHash", caller.img);
            toUser(to, incoming);
            c.send(rtmp("RTMP_CALL_EVENT_TYPE_OUTGOINGCALL", id));
            return;
        }
        if ("ack".equals(op)) {
            ack(c.user, "missed:" + id);
            return;
        }
        String[] ends = calls.get(id);
        if (ends == null) {
            c.send(rtmp("RTMP_CALL_EVENT_TYPE_NOSUCHCALL", id));
            return;
        }
        String peer = c.user.equals(ends[0]) ? ends[1] : ends[0];
        JsonObject self = null, other = null;
        switch (op) {
            case "ringing":
                other = rtmp("RTMP_CALL_EVENT_TYPE_RINGING", id);
                break;
            case "accept":
                self = rtmp("RTMP_CALL_EVENT_TYPE_ACCEPTED", id);
                other = rtmp("RTMP_CALL_EVENT_TYPE_ACCEPTED", id);
                break;
            case "reject":
                calls.remove(id);
                self = rtmp("RTMP_CALL_EVENT_TYPE_DECLINE", id);
                self.addProperty("local", true);
                other = rtmp("RTMP_CALL_EVENT_TYPE_DECLINE", id);
                break;
            case "hangup":
                calls.remove(id);
                self = rtmp("RTMP_CALL_EVENT_TYPE_CLOSED", id);
                self.addProperty("local", true);
                other = rtmp("RTMP_CALL_EVENT_TYPE_CLOSED", id);
                break;
            case "hold":
                self = rtmp("RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK", id);
                other = rtmp("RTMP_CALL_EVENT_TYPE_REMOTE_HOLD", id);
                break;
            case "resume":
                self = rtmp("RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK", id);
                other = rtmp("RTMP_CALL_EVENT_TYPE_REMOTE_UNHOLD", id);
                break;
            case "video":
                other = rtmp("RTMP_STATUS_EVENT_VIDEO_ON", id);
                other.addProperty("data", f.has("data") && f.get("data").getAsBoolean());
                break;
            case "info":
                other = rtmp("RTMP_CALL_EVENT_TYPE_STATUS", id);
                other.addProperty("message", str(f, "data"));
                break;
            default:
                return;
        }
        if (self != null) c.send(self);
        toUser(peer, other);
    }
}
