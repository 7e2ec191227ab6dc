/*
 * Drives the back-end replacement end to end, over real HTTP and a raw relay socket. Each test
 * starts a fresh Backend and hooks the smsGateway handler onto Store.LOG, so every message the
 * store logs, including verification codes, lands in smsLog. signIn reads codes from there. Tests
 * sign users in through the form endpoints and check sign-in, messaging with delivery receipts
 * between the native client and a relay socket, and contact matching. tearDown detaches the
 * handler and stops the wrapper and the back end, so each test begins with its own server.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.wrapper.ZangiClient;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackendTest {
    private Backend backend;
    /**
     * This is a blocking queue so that signIn can wait for a code logged from the server's side.
     */
    private final BlockingQueue<String> smsLog = new LinkedBlockingQueue<>();
    private final Handler smsGateway = new Handler() {
        @Override
        public void publish(LogRecord record) {
            smsLog.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The tests find the server only through baseUrl() and relayPort().
        backend = Backend.start(0);
        Store.LOG.addHandler(smsGateway);
    }

    @After
    public void tearDown() {
        // Store.LOG is reached statically and outlives this instance. Without this removal,
        // handlers would pile up and keep feeding old queues.
        Store.LOG.removeHandler(smsGateway);
        ZangiWrapper.stop();
        Backend.stop();
    }

    /**
     * Sends the body as UTF-8, adding the access headers only when they are non-null. The reply is
     * parsed as a JSON object for errors too: for codes 400 and up, the body is read from
     * getErrorStream.
     */
    private JsonObject post(String path, String number, String token, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (number != null) c.setRequestProperty("x-access-number", number);
        if (token != null) c.setRequestProperty("x-access-token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * Pairs alternate name and value, and only values are URL-encoded, so names must need no
     * encoding. An odd count throws ArrayIndexOutOfBoundsException. For example, ("number",
     * "37491000001") gives number=37491000001.
     */
    private JsonObject form(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return post(path, null, null, "application/x-www-form-urlencoded", body.toString());
    }

    /** Asks for a code, reads it from the gateway's log and signs in with it: the access token. */
    private String signIn(String number) throws Exception {
        assertEquals("OK", form("v3/auth/getVerify/zz", "number", number).get("body").getAsString());
        // The code comes from a log line "<number>: <digits>". If nothing arrives in 5 seconds,
        // poll returns null and matcher(null) throws, which fails the test.
        Matcher m = Pattern.compile(number + ": (\\d+)").matcher(smsLog.poll(5, TimeUnit.SECONDS));
        assertTrue(m.find());
        JsonObject res = form("v3/auth/signInVN/zz", "username", number, "verifyCode", m.group(1));
        assertEquals("SUCCESS", res.get("status").getAsString());
        assertEquals(number, res.getAsJsonObject("body").get("number").getAsString());
        return res.getAsJsonObject("body").get("accessToken").getAsString();
    }

    @Test
    public void userSignsInWithTheIssuedCodeAndGetsAToken() throws Exception {
        String token = signIn("37491000001");
        assertFalse(token.isEmpty());
        // A wrong code yields FAILED, and a two-digit number is refused with INVALID.
        assertEquals("FAILED", form("v3/auth/signInVN/zz", "username", "37491000001", "verifyCode", "000000").get("status").getAsString());
        assertEquals("INVALID", form("v3/auth/getVerify/zz", "number", "12").get("body").getAsString());
    }

    @Test
    public void twoUsersExchangeAMessageAndItsDeliveryReceipt() throws Exception {
        String tokenA = signIn("37491000001");
        String tokenB = signIn("37491000002");
        BlockingQueue<MessageEvent> eventsA = new LinkedBlockingQueue<>();
        BlockingQueue<RtmpEventType> rtmpA = new LinkedBlockingQueue<>();
        // The callbacks are set before connect so that the TCP-connected and registration-success
        // events, checked in that order, are not missed.
        ZangiWrapper.setMsgCallBack(eventsA::add);
        ZangiWrapper.setRtmpCallBack(e -> {
            rtmpA.add(e.getEventType());
            return 0;
        });
        assertTrue(new ZangiClient().connect("127.0.0.1", 0, "udid", "", "37491000001", tokenA, 0, 0, true, true, false));
        assertEquals(RtmpEventType.RTMP_STATUS_EVENT_TCPCONNECTED, rtmpA.poll(5, TimeUnit.SECONDS));
        assertEquals(RtmpEventType.RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS, rtmpA.poll(5, TimeUnit.SECONDS));

        // User B speaks the relay protocol directly: newline-ended JSON frames, logging in with
        // the access token as the password and expecting "ok": true back.
        try (Socket b = new Socket("127.0.0.1", backend.relayPort())) {
            Writer toRelay = new OutputStreamWriter(b.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader fromRelay = new BufferedReader(new InputStreamReader(b.getInputStream(), StandardCharsets.UTF_8));
            toRelay.write("{\"t\":\"login\",\"user\":\"37491000002\",\"password\":\"" + tokenB + "\"}\n");
            toRelay.flush();
            assertTrue(JsonParser.parseString(fromRelay.readLine()).getAsJsonObject().get("ok").getAsBoolean());

            ZangiWrapper.sendMessage("{\"to\":\"37491000002\",\"msgId\":\"m1\",\"msg\":\"hello\",\"type\":\"chat\"}".getBytes(StandardCharsets.UTF_8), null);
            // A learns only that the server took the message; the frame B receives is read next.
            assertEquals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED, eventsA.poll(5, TimeUnit.SECONDS).getEventType());

            JsonObject got = JsonParser.parseString(fromRelay.readLine()).getAsJsonObject();
            assertEquals("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", got.get("event").getAsString());
            // The frame's body is a string holding JSON, so it is parsed a second time. The server
            // has added "from" as the sender's number.
            JsonObject message = JsonParser.parseString(got.get("body").getAsString()).getAsJsonObject();
            assertEquals("hello", message.get("msg").getAsString());
            assertEquals("37491000001", message.get("from").getAsString());

            // The delivered frame's body is an escaped JSON string naming the message and its
            // original sender. The server turns it into A's DELIVERED event, whose message carries
            // msgId m1.
            toRelay.write("{\"t\":\"delivered\",\"body\":\"{\\\"msgId\\\":\\\"m1\\\",\\\"to\\\":\\\"37491000001\\\"}\"}\n");
            toRelay.flush();
            MessageEvent receipt = eventsA.poll(5, TimeUnit.SECONDS);
            assertNotNull(receipt);
            assertEquals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED, receipt.getEventType());
            assertEquals("m1", JsonParser.parseString(receipt.getMessage()).getAsJsonObject().get("msgId").getAsString());
        }
    }

    @Test
    public void contactMatchingReturnsOnlyRegisteredNumbers() throws Exception {
        String token = signIn("37491000001");
        signIn("37491000002");
        // Authenticated by the number and token headers. Only registered numbers come back,
        // spelled as the caller sent them: +37491000002 was signed in and is returned, while
        // 37491000003 never was and is dropped.
        JsonObject res = post("v3/checkNumbers", "37491000001", token, "application/json", "[\"+37491000002\",\"37491000003\"]");
        JsonArray found = res.getAsJsonArray("body");
        assertEquals(1, found.size());
        assertEquals("+37491000002", found.get(0).getAsString());
        // A wrong token gives FAILED even for an empty list.
        assertEquals("FAILED", post("v3/checkNumbers", "37491000001", "wrong", "application/json", "[]").get("status").getAsString());
    }
}
