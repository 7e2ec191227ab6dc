package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.ZangiEngine;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Accounts on the back-end replacement for tests: a signed-in user, and credit put on it as a paid
 * purchase would (the store's stand-in never pays).
 */
public final class TestAccounts {

    private TestAccounts() {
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

    /** Signs the number in as the program's user and starts the engine as a logged-in start does, until it is connected. */
    public static void startAs(Backend backend, String number) {
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signIn(backend, number), true);
        EngineStartTask.INSTANCE.run();
        waitFor("registration", () -> ZangiEngine.getInstance().getSignallingService().isConnected());
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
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
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (!in.ready()) {
                    Thread.sleep(20);
                    continue;
                }
                JsonObject f = JsonParser.parseString(in.readLine()).getAsJsonObject();
                if (f.has("event") && event.equals(f.get("event").getAsString())) {
                    return JsonParser.parseString(f.get("body").getAsString()).getAsJsonObject();
                }
            }
            throw new AssertionError("the peer got no " + event);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
