package backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Accounts on the back-end replacement for tests: a signed-in user, and credit put on it as a paid
 * purchase would (the store's stand-in never pays). And what tests share to drive the program with
 * them: the engine started as a signed-in user and stopped, waits that idle the main looper, a
 * second user on the relay (Peer), and a received image in the storage.
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /** Waits for the start that the application runs on its own thread (MainApp), so that no test starts the engine beside it. */
    public static void awaitApplicationStart() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(EngineStartTask.class.getName()))) {
                try {
                    thread.getKey().join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Signs the number (digits) in and returns its access token. */
    public static String signIn(Backend backend, String number) {
        return backend.store.signIn(number).token;
    }

    /** Adds the amount to the user's balance, with its entry in the payment history. */
    public static void credit(Backend backend, String number, double amount, String method) {
        Store.User u = backend.store.user(number);
        JsonObject payment = new JsonObject();
        payment.addProperty("amount", amount);
        payment.addProperty("method", method);
        payment.addProperty("date", System.currentTimeMillis());
        synchronized (u) {
            u.balance += amount;
            u.payments.add(payment);
        }
    }

    public static double balance(Backend backend, String number) {
        return backend.store.user(number).balance;
    }

    /** The picture hash of the user's profile on the server. */
    public static String profileImg(Backend backend, String number) {
        return backend.store.user(number).img;
    }

    /** Gives the user's profile on the server this first name, as the user's own profile edit does. */
    public static void profileName(Backend backend, String number, String firstName) {
        backend.store.user(number).firstName = firstName;
    }

    /** How many virtual networks the user has joined on the server. */
    public static int joinedNetworks(Backend backend, String number) {
        return backend.store.user(number).networks.size();
    }

    /**
     * Signs the number in and gives the program its number and token, as its sign-in stores them,
     * once the application's own start has ended.
     */
    public static void signInAs(Backend backend, String number) {
        awaitApplicationStart();
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signIn(backend, number), true);
    }

    /**
     * Signs the number in as the program's user and starts the engine as a logged-in start does,
     * until it is connected; the user has the profile that registration asks for.
     */
    public static void startAs(Backend backend, String number) {
        signInAs(backend, number);
        EngineStartTask.INSTANCE.run();
        waitFor("registration", () -> ZangiEngine.getInstance().getSignallingService().isConnected());
        Profile me = new Profile(number);
        me.setFirstName("Me");
        ZangiEngine.getInstance().getProfileService().saveMyProfile(me);
    }

    /** Signs the number in as the program's user and starts the engine as a logged-in start does, until it reports REGISTRATION_OK. */
    public static void startAsRegistered(Backend backend, String number) {
        signInAs(backend, number);
        BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
        Object observer = new Object();
        NotificationCenter.addObserver(observer, NotificationCenter.EventType.REGISTRATION_EVENT,
                data -> { events.add(((RegistrationEventArgs) data).getEventType()); return kotlin.Unit.INSTANCE; });
        EngineStartTask.INSTANCE.run();
        waitFor("registration", () -> events.contains(RegistrationEvent.REGISTRATION_OK));
        NotificationCenter.removeObserver(observer);
    }

    /** The end of a test that started the engine: it unregisters, and the native engine and the back end stop. */
    public static void stopEngineAndBackend() {
        // The next test's application starts signed out, so no start with this back end's token races its own.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "", true);
        ZangiEngine.getInstance().unregister();
        // The registration loop outlives the test's application: a retry it planned must not hold back the next test's.
        RegistrationService.INSTANCE.setNextRetryTime(0);
        ZangiWrapper.stop();
        Backend.stop();
    }

    /** Stores an image message (a JPEG in the app's cache) received from one number by another; extra, unless null, is its extra. */
    public static ZangiMessage saveReceivedImage(String from, String to, String msgId, long time, String extra) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), msgId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ZangiMessage m = new ZangiMessage();
        m.setMsgId(msgId);
        m.setChat(from);
        m.setFrom(from);
        m.setTo(to);
        m.setTime(time);
        m.setIncoming(true);
        m.setMsgTypeByInt(1);
        m.setFilePath(file.getPath());
        if (extra != null) {
            m.setExtra(extra);
        }
        m.setStatus(3);
        ZangiEngine.getInstance().getStorageService().saveConversationMessage(m);
        return m;
    }

    /** Saves the address-book contact Ann Lee with this app user's number, and reloads the contact cache. */
    public static void saveContact(String number) {
        ZangiNumber zangiNumber = new ZangiNumber();
        zangiNumber.setNumber("+" + number);
        zangiNumber.setFullNumber(number);
        zangiNumber.setZangi(true);
        ZangiContact contact = new ZangiContact();
        contact.setExtId(42L);
        contact.setName("Ann Lee");
        contact.setFirstName("Ann");
        contact.setLastName("Lee");
        contact.setZangi(true);
        contact.setNumbers(new ArrayList<>(Collections.singletonList(zangiNumber)));
        ZangiEngine.getInstance().getStorageService().saveContacts(Collections.singletonList(contact), true);
        ZangiEngine.getInstance().getContactService().getContactCache().reload();
    }
    /** The next start of this activity that the program asked for, passing over starts of others. */
    public static Intent started(Class<?> activity) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!activity.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Idles the main looper until the condition holds, for at most 60 seconds, as a loaded machine may be slow. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 0, condition);
    }

    /** Idles the main looper until the condition holds, for at most 60 seconds, its clock moved on by stepMillis (if not 0) each round. */
    public static void waitFor(String what, long stepMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            if (stepMillis > 0) {
                ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            } else {
                ShadowLooper.idleMainLooper();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A second user, signed in and connected to the relay on a connection of its own. */
    public static final class Peer implements AutoCloseable {
        private final Socket socket;
        private final Writer out;
        private final BufferedReader in;

        public Peer(Backend backend, String number) throws Exception {
            socket = new Socket("127.0.0.1", backend.relayPort());
            socket.setSoTimeout(60000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send("{\"t\":\"login\",\"user\":\"" + number + "\",\"password\":\"" + signIn(backend, number) + "\"}");
            if (!JsonParser.parseString(in.readLine()).getAsJsonObject().get("ok").getAsBoolean()) throw new AssertionError("peer login");
        }

        public void send(String frame) throws Exception {
            out.write(frame + "\n");
            out.flush();
        }

        /** Sends a frame of this type whose body is the given JSON. */
        public void send(String type, String body) throws Exception {
            send("{\"t\":\"" + type + "\",\"body\":" + new JsonPrimitive(body) + "}");
        }

        /** The body of the next frame with this event; the ones before it are passed over while the main looper runs. */
        public JsonObject next(String event) throws Exception {
            return body(frame(event));
        }

        /** The next frame with this event; the ones before it are passed over while the main looper runs. */
        public JsonObject frame(String event) throws Exception {
            return frame(event, null);
        }

        /** The next frame with this event (and this inst, unless null); the ones before it are passed over while the main looper runs. */
        public JsonObject frame(String event, String inst) throws Exception {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (!in.ready()) {
                    Thread.sleep(20);
                    continue;
                }
                JsonObject f = JsonParser.parseString(in.readLine()).getAsJsonObject();
                if (f.has("event") && event.equals(f.get("event").getAsString())
                        && (inst == null || (f.has("inst") && inst.equals(f.get("inst").getAsString())))) {
                    return f;
                }
            }
            throw new AssertionError("the peer got no " + event + (inst == null ? "" : " " + inst));
        }

        /** The JSON a frame's body carries. */
        public static JsonObject body(JsonObject frame) {
            return JsonParser.parseString(frame.get("body").getAsString()).getAsJsonObject();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
