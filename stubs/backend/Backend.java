/*
 * Back-end replacement (the product's servers can't be had here): a small working server on this
 * machine for the HTTP API the app calls (sign-in, tokens, number and e-mail checks, contact
 * sync, profiles, files, push tokens, blocked numbers, services, histories, rates, stickers,
 * virtual networks) and, through Relay, the signalling and message relay between connected users.
 *
 * Backend.start(port) (0 = a free port) starts them and sets the settings that point the app at
 * them: zangi.server.url (the HTTP base URL), zangi.relay.port, and for the virtual-network host
 * the HTTPS proxy (https.proxyHost, https.proxyPort: Tunnel) and the trust store
 * (javax.net.ssl.trustStore, the stand-in certificate's); stop() clears them. main() runs it on
 * its own and prints them. Data files (rates, services, stickers, chat backgrounds, networks) are
 * read from the folder the setting zangi.backend.data names, stubs/backend/data by default.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
    private static Backend running;
    private static final Gson GSON = new Gson();

    final Store store = new Store();
    private final HttpServer http;
    private final Relay relay;
    private final Tunnel tunnel;
    private final File dataDir;
    private final File filesDir;

    private Backend(int port) throws IOException {
        dataDir = new File(System.getProperty("zangi.backend.data", "stubs/backend/data"));
        filesDir = new File(System.getProperty("java.io.tmpdir"), "zangi-backend-" + System.nanoTime());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        relay = new Relay(store);
        tunnel = new Tunnel(new File(dataDir, Tunnel.HOST + ".p12"), http.getAddress().getPort());
    }

    /** Starts the server, the relay and the tunnel on loopback and points the app's settings at them. */
    public static synchronized Backend start(int port) throws IOException {
        stop();
        Backend b = new Backend(port);
        b.http.start();
        b.relay.start();
        b.tunnel.start();
        for (Map.Entry<String, String> setting : b.settings().entrySet()) System.setProperty(setting.getKey(), setting.getValue());
        running = b;
        return b;
    }

    public static synchronized void stop() {
        if (running != null) {
            for (String setting : running.settings().keySet()) System.clearProperty(setting);
            running.http.stop(0);
            running.relay.stop();
            running.tunnel.stop();
            running = null;
        }
    }

    /** The settings that point the app at this back end. */
    private Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("zangi.server.url", baseUrl());
        s.put("zangi.relay.port", String.valueOf(relay.port()));
        s.put("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        s.put("https.proxyPort", String.valueOf(tunnel.port()));
        s.put("javax.net.ssl.trustStore", tunnel.keystore.getAbsolutePath());
        s.put("javax.net.ssl.trustStorePassword", Tunnel.PASSWORD);
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int relayPort() {
        return relay.port();
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> setting : b.settings().entrySet()) line.append(" -D").append(setting.getKey()).append('=').append(setting.getValue());
        System.out.println(line.substring(1));
    }

    // ---- HTTP plumbing ----

    static class Request {
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        final String number, token;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            number = ex.getRequestHeaders().getFirst("x-access-number");
            token = ex.getRequestHeaders().getFirst("x-access-token");
            body = readAll(ex.getRequestBody());
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) throws IOException {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static JsonObject ok(Object body) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "SUCCESS");
        r.add("body", body instanceof JsonElement ? (JsonElement) body : GSON.toJsonTree(body));
        return r;
    }

    static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "FAILED");
        r.addProperty("message", message);
        r.add("body", JsonNull.INSTANCE);
        return r;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Request r = new Request(ex);
            if (r.path.startsWith("/files/")) {
                out = files(r);
                type = "application/octet-stream";
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                }
            } else {
                JsonObject result = route(r);
                if (result == null) {
                    code = 404;
                    result = fail("Not found");
                }
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            Store.LOG.warning("request failed: " + e);
            code = 400;
            out = fail(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Files kept for the app's buckets (avatars, message files, sticker packs, chat backgrounds): PUT stores, GET reads. */
    private byte[] files(Request r) throws IOException {
        String rel = r.path.substring("/files/".length());
        if (rel.contains("..")) return null;
        File f = new File(filesDir, rel);
        if ("PUT".equals(r.method) || "POST".equals(r.method)) {
            f.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(r.body);
            }
            return new byte[0];
        }
        if ("DELETE".equals(r.method)) {
            return f.delete() ? new byte[0] : null;
        }
        if (!f.isFile()) f = new File(dataDir, "files/" + rel);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        }
    }

    private JsonElement data(String name) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    /** The route is the path without its trailing {prefix} segment, where the API has one. */
    private JsonObject route(Request r) throws IOException {
        String p = r.path;
        if (p.startsWith("/v3/auth/")) return auth(r, segment(p, 3));
        // Checking an e-mail address for signing in by e-mail sends it a code, as validateByEmail does.
        if (p.equals("/v3/checkEmail")) return auth(r, "validateByEmail");
        if (p.startsWith("/call-rates/")) return rates(p.substring("/call-rates/".length()).split("/"));
        if (p.equals("/v2/location2")) return location(r);
        if (p.startsWith("/v3/") || p.startsWith("/v4/networks")) {
            Store.User u = store.authenticate(r.number, r.token);
            if (u == null) return fail("Invalid user");
            return account(r, u, segment(p, 2));
        }
        return null;
    }

    private static String segment(String path, int index) {
        String[] parts = path.split("/");
        return parts.length > index ? parts[index] : "";
    }

    /** Where the caller is: all callers are on this machine, so the country of its default locale. */
    private JsonObject location(Request r) {
        Map<String, String> body = new HashMap<>();
        String country = java.util.Locale.getDefault().getCountry();
        body.put("countryCode", country.isEmpty() ? "US" : country);
        body.put("ip", "127.0.0.1");
        return ok(body);
    }

    /** Call rates in the currency asked for, of every country or of the one whose code is given. */
    private JsonObject rates(String[] parts) throws IOException {
        JsonObject table = data("rates.json").getAsJsonObject();
        JsonObject res = new JsonObject();
        String currency = parts[0].toUpperCase();
        JsonElement factor = table.getAsJsonObject("currencies").get(currency);
        JsonArray rates = new JsonArray();
        for (JsonElement e : table.getAsJsonArray("countries")) {
            JsonObject c = e.getAsJsonObject();
            if (factor == null || parts.length > 1 && !c.get("code").getAsString().equalsIgnoreCase(parts[1])) continue;
            JsonObject rate = new JsonObject();
            rate.addProperty("countryCode", c.get("code").getAsString());
            rate.addProperty("countryName", c.get("name").getAsString());
            rate.addProperty("price", Math.round(c.get("rateUsd").getAsDouble() * factor.getAsDouble() * 10000) / 10000.0);
            rates.add(rate);
        }
        res.addProperty("success", rates.size() > 0);
        if (rates.size() == 0) {
            res.addProperty("message", factor == null ? "Unknown currency " + currency : "Unknown country " + parts[1]);
            return res;
        }
        JsonObject data = new JsonObject();
        data.addProperty("currency", currency);
        data.add("rates", rates);
        res.add("data", data);
        return res;
    }

    static class SignInResult {
        final String accessToken, number, email;
        final Object[] virtualNetworkList;

        SignInResult(Store.User u) {
            virtualNetworkList = u.networks.values().toArray();
            accessToken = u.token;
            number = u.number;
            email = u.email;
        }
    }

    private JsonObject auth(Request r, String op) {
        String number = Store.normalize(r.p("username").isEmpty() ? r.p("number") : r.p("username"));
        String email = r.p("email").trim().toLowerCase();
        switch (op) {
            case "getVerify":
                if (!Store.validNumber(number)) return ok("INVALID");
                store.issueCode(number);
                return ok("OK");
            case "checkNumber":
                if (!Store.validNumber(number)) return ok("INVALID");
                return ok(store.registered(number) ? "EXISTS" : "NONE");
            case "checkNumberV3": {
                Store.User u = Store.validEmail(email) ? store.userByEmail(email) : store.user(number);
                if (u == null && !Store.validNumber(number) && !Store.validEmail(email)) return ok("INVALID");
                return ok(u != null && u.password != null ? "true" : "false");
            }
            case "signInVN":
                if (!store.checkCode(number, r.p("verifyCode"))) return fail("Invalid verification code");
                return ok(signIn(store.signIn(number), r));
            case "validateByEmail":
                if (!Store.validEmail(email)) return fail("Invalid email");
                store.issueCode(email);
                return ok("OK");
            case "signInByEmailVN": {
                if (!store.checkCode(email, r.p("verifyCode"))) return fail("Invalid verification code");
                Store.User u = store.userByEmail(email);
                u = store.signIn(u != null ? u.number : store.newNumber());
                u.email = email;
                return ok(signIn(u, r));
            }
            case "signInByPassword":
            case "signInByEmailPass": {
                Store.User u = email.isEmpty() ? store.user(number) : store.userByEmail(email);
                if (u == null) return fail("User does not exist.");
                if (u.password == null || !u.password.equals(r.p("password"))) return fail("Invalid ID or password.");
                return ok(signIn(store.signIn(u.number), r));
            }
            case "registerLogin": {
                Store.User u = store.user(number);
                JsonObject item = new JsonObject();
                if (u == null) {
                    JsonObject res = ok(JsonNull.INSTANCE);
                    res.addProperty("message", "Please verify user.");
                    return res;
                }
                String pass = r.p("password");
                if (!pass.equals(u.password) && !pass.equals(u.token)) return fail("Invalid ID or password.");
                item.addProperty("dummy", false);
                return ok(item);
            }
            default:
                return null;
        }
    }

    private SignInResult signIn(Store.User u, Request r) {
        if (!r.p("pushToken").isEmpty()) u.pushToken = r.p("pushToken");
        return new SignInResult(u);
    }

    /** Calls made with the number and token of a signed-in user. */
    private JsonObject account(Request r, Store.User u, String op) throws IOException {
        synchronized (u) {
            switch (op) {
                case "setPassword":
                    u.password = r.p("password");
                    return ok(true);
                case "push":
                    u.pushToken = r.p("token");
                    return ok("OK");
                case "joinNotification":
                    u.joinNotification = Boolean.parseBoolean(r.p("value"));
                    return ok(true);
                case "profile":
                    if ("POST".equals(r.method)) {
                        u.firstName = r.p("firstName");
                        u.lastName = r.p("lastName");
                        u.img = r.p("img");
                        return ok(true);
                    }
                    Store.User other = store.user(r.p("number"));
                    if (other == null) return fail("User does not exist.");
                    return ok(profile(other));
                case "contacts":
                    return contacts(r, u);
                case "checkNumbers": {
                    JsonArray found = new JsonArray();
                    for (JsonElement e : r.json().getAsJsonArray()) {
                        if (store.registered(e.getAsString())) found.add(e.getAsString());
                    }
                    return ok(found);
                }
                case "checkNumber":
                    return ok(store.registered(r.p("number")));
                case "checkUsers": {
                    JsonArray found = new JsonArray();
                    JsonObject q = r.json().getAsJsonObject();
                    for (String kind : new String[]{"phones", "emails"}) {
                        for (JsonElement e : q.getAsJsonArray(kind)) {
                            Store.User f = kind.equals("phones") ? store.user(e.getAsString()) : store.userByEmail(e.getAsString());
                            if (f == null) continue;
                            JsonObject item = new JsonObject();
                            item.addProperty("number", f.number);
                            item.addProperty("email", f.email);
                            JsonObject info = new JsonObject();
                            info.addProperty("firstName", f.firstName);
                            info.addProperty("lastName", f.lastName);
                            info.addProperty("imageHash", f.img);
                            item.add("profileInfo", info);
                            found.add(item);
                        }
                    }
                    return ok(found);
                }
                case "blocked": {
                    String action = r.p("action");
                    for (JsonElement e : r.json().getAsJsonArray()) {
                        String n = Store.normalize(e.getAsString());
                        if ("add".equals(action)) u.blocked.add(n);
                        if ("remove".equals(action)) u.blocked.remove(n);
                    }
                    return ok(u.blocked);
                }
                case "favorite": {
                    String n = Store.normalize(r.p("number"));
                    if (Boolean.parseBoolean(r.p("favorite"))) u.favorites.add(n); else u.favorites.remove(n);
                    return ok("OK");
                }
                case "joinService":
                case "leaveService": {
                    JsonObject service = service(r.p("serviceId"));
                    if (service == null) return fail("NOT_JOINED");
                    if (op.equals("joinService")) u.services.add(r.p("serviceId")); else u.services.remove(r.p("serviceId"));
                    return ok(service);
                }
                case "getUserServices": {
                    JsonArray list = new JsonArray();
                    for (String id : u.services) {
                        JsonObject s = service(id);
                        if (s != null) list.add(s);
                    }
                    return ok(list);
                }
                case "getServiceByToken": {
                    for (JsonElement e : data("services.json").getAsJsonArray()) {
                        if (e.getAsJsonObject().get("token").getAsString().equals(r.p("token"))) return ok(e);
                    }
                    return fail("INVALID_NETWORK");
                }
                case "getCallHistory":
                    return ok(u.paidCalls);
                case "GetPaymentHistory":
                    return ok(u.payments);
                case "transferBalance":
                    return transfer(u, r.p("number"), r.p("amount"));
                case "callBack":
                    return callBack(u, r.p("number"));
                case "validatePurchase":
                    // No store can confirm the purchase token from here: the purchase stays unpaid.
                    return fail("BILLING_SERVICE_ERROR");
                case "stickers":
                    return stickers(r);
                case "networks":
                    return networks(r, u);
                default:
                    return null;
            }
        }
    }

    /**
     * Virtual networks (reached through Tunnel), answered as a RequestResponse: GET by invitation
     * token, POST join by token, DELETE leave by id. An unknown one is the error the app reads.
     */
    private JsonObject networks(Request r, Store.User u) throws IOException {
        boolean leave = "DELETE".equals(r.method);
        String key = "POST".equals(r.method) ? r.p("token") : segment(r.path, 3);
        JsonObject res = new JsonObject();
        for (JsonElement e : data("networks.json").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            if (!n.get(leave ? "networkId" : "token").getAsString().equals(key)) continue;
            long id = n.get("networkId").getAsLong();
            // Leaving answers with the network left, as joining stored it.
            JsonObject network = leave ? u.networks.remove(id) : new JsonObject();
            if (network == null) break;
            if (!leave) {
                network.addProperty("networkId", id);
                network.addProperty("nickname", u.number);
                network.add("label", n.get("label"));
                network.add("callName", n.get("callName"));
            }
            if ("POST".equals(r.method)) u.networks.put(id, network);
            res.addProperty("success", true);
            res.add("data", network);
            return res;
        }
        res.addProperty("success", false);
        res.addProperty("message", "INVALID_NETWORK");
        res.addProperty("error", true);
        res.addProperty("errorMessage", "INVALID_NETWORK");
        return res;
    }

    private static Map<String, String> profile(Store.User u) {
        Map<String, String> p = new HashMap<>();
        p.put("firstName", u.firstName);
        p.put("lastName", u.lastName);
        p.put("img", u.img);
        return p;
    }

    private JsonObject service(String id) throws IOException {
        for (JsonElement e : data("services.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("serviceId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Moves credit to another user; both sides get an entry in their payment history. */
    private JsonObject transfer(Store.User from, String toNumber, String amountText) {
        Store.User to = store.user(toNumber);
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            return fail("VALIDATION_ERROR");
        }
        if (to == null || to == from) return fail("INVALID_USER");
        if (amount <= 0 || amount > from.balance) return fail("Not enough balance");
        synchronized (to) {
            from.balance -= amount;
            to.balance += amount;
            from.payments.add(payment(-amount, "transfer to +" + to.number));
            to.payments.add(payment(amount, "transfer from +" + from.number));
        }
        return ok(true);
    }

    private static JsonObject payment(double amount, String method) {
        JsonObject p = new JsonObject();
        p.addProperty("amount", amount);
        p.addProperty("method", method);
        p.addProperty("date", System.currentTimeMillis());
        return p;
    }

    /** A call-back to a phone number is a paid call: it needs credit at the rate of the number's country. */
    private JsonObject callBack(Store.User u, String number) throws IOException {
        String n = Store.normalize(number);
        if (!Store.validNumber(n)) return fail("VALIDATION_ERROR");
        if (u.balance <= 0) return fail("Not enough balance");
        JsonObject call = new JsonObject();
        call.addProperty("callee", "+" + n);
        call.addProperty("date", System.currentTimeMillis());
        for (JsonElement e : data("rates.json").getAsJsonObject().getAsJsonArray("countries")) {
            JsonObject c = e.getAsJsonObject();
            if (n.startsWith(c.get("dialCode").getAsString())) {
                call.addProperty("countryName", c.get("name").getAsString());
                call.addProperty("operator", c.get("operator").getAsString());
                call.addProperty("rate", c.get("rateUsd").getAsDouble());
            }
        }
        u.paidCalls.add(call);
        return ok("OK");
    }

    private JsonObject stickers(Request r) throws IOException {
        JsonArray all = data("stickers.json").getAsJsonArray();
        String what = segment(r.path, 3);
        if (what.equals("countries")) {
            JsonArray countries = new JsonArray();
            for (JsonElement e : all) {
                String c = e.getAsJsonObject().get("country").getAsString();
                if (!countries.contains(e.getAsJsonObject().get("country"))) countries.add(c);
            }
            return ok(countries);
        }
        if (what.equals("featured")) {
            JsonArray featured = new JsonArray();
            for (JsonElement e : all) {
                JsonObject s = e.getAsJsonObject();
                String country = r.p("countryCode");
                // The app asks for "WORLD WIDE" when its country is not among the countries listed.
                boolean everywhere = country.isEmpty() || country.equalsIgnoreCase("WORLD WIDE");
                if (s.get("featured").getAsBoolean() && (everywhere || s.get("country").getAsString().equalsIgnoreCase(country))) {
                    featured.add(s);
                }
            }
            JsonObject res = new JsonObject();
            res.add("stickers", featured);
            return ok(res);
        }
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get("stickerPackageId").getAsString().equals(what)) return ok(e);
        }
        return fail("Sticker package not found");
    }

    /** Address-book sync: contacts are kept per user, and each number says whether it has an account. */
    private JsonObject contacts(Request r, Store.User u) {
        String op = segment(r.path, 3);
        long now = System.currentTimeMillis();
        switch (op) {
            case "add":
            case "update": {
                JsonArray result = new JsonArray();
                for (JsonElement e : r.json().getAsJsonArray()) {
                    JsonObject c = e.getAsJsonObject();
                    long id = c.has("id") && !c.get("id").isJsonNull() && c.get("id").getAsLong() > 0 ? c.get("id").getAsLong() : 0;
                    if (op.equals("update") && !u.contacts.containsKey(id)) return fail("Invalid contact " + id);
                    if (id == 0) id = store.nextContactId();
                    c.addProperty("id", id);
                    if (c.has("numbers") && c.get("numbers").isJsonArray()) {
                        for (JsonElement ne : c.getAsJsonArray("numbers")) {
                            JsonObject num = ne.getAsJsonObject();
                            String key = num.has("e164Number") && !num.get("e164Number").isJsonNull() ? num.get("e164Number").getAsString()
                                    : num.has("number") && !num.get("number").isJsonNull() ? num.get("number").getAsString() : "";
                            num.addProperty("zangi", store.registered(key));
                            num.addProperty("favorite", u.favorites.contains(Store.normalize(key)));
                        }
                    }
                    u.contacts.put(id, c);
                    u.contactTimes.put(id, now);
                    result.add(c);
                }
                return ok(result);
            }
            case "delete":
                for (JsonElement e : r.json().getAsJsonArray()) {
                    u.contacts.remove(e.getAsLong());
                    u.contactTimes.remove(e.getAsLong());
                }
                return ok(true);
            case "diff": {
                long since = r.p("since").isEmpty() ? 0 : Long.parseLong(r.p("since"));
                JsonArray changed = new JsonArray();
                for (Map.Entry<Long, JsonObject> c : u.contacts.entrySet()) {
                    if (u.contactTimes.get(c.getKey()) > since) changed.add(c.getValue());
                }
                JsonObject set = new JsonObject();
                set.add("contacts", changed);
                set.addProperty("syncTyme", now);
                return ok(set);
            }
            default:
                return null;
        }
    }
}
