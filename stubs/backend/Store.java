/*
 * Back-end replacement (the product's servers can't be had here): what the server holds, in
 * memory for as long as it runs: accounts, verification codes, tokens, contacts, profiles,
 * blocked numbers, services, virtual networks joined, balances and the call and payment histories.
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

class Store {
    static final Logger LOG = Logger.getLogger("backend");

    static class User {
        final String number;
        String email;
        String password;
        String token;
        String firstName = "", lastName = "", img = "";
        String pushToken;
        boolean joinNotification = true;
        boolean showOnline = true;
        long lastSeen;
        double balance;
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<String> services = new LinkedHashSet<>();
        /** Virtual networks joined, by id, as the join answered them. */
        final Map<Long, JsonObject> networks = new LinkedHashMap<>();
        /** Address-book contacts by server id, each with the time it last changed. */
        final Map<Long, JsonObject> contacts = new LinkedHashMap<>();
        final Map<Long, Long> contactTimes = new LinkedHashMap<>();
        final List<JsonObject> paidCalls = new ArrayList<>();
        final List<JsonObject> payments = new ArrayList<>();

        User(String number) {
            this.number = number;
        }
    }

    private final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new ConcurrentHashMap<>();
    /** Pending verification codes, by number or e-mail address. */
    final Map<String, String> codes = new ConcurrentHashMap<>();
    private long nextContactId = 1;

    /** Digits of a number or jid: "+374 91-23" or "37491@host/res" give "37491". */
    static String normalize(String number) {
        if (number == null) return "";
        int cut = number.indexOf('@');
        if (cut >= 0) number = number.substring(0, cut);
        cut = number.indexOf('/');
        if (cut >= 0) number = number.substring(0, cut);
        return number.replaceAll("[^0-9]", "");
    }

    static boolean validNumber(String number) {
        return number.length() >= 5 && number.length() <= 15;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    User user(String number) {
        return number == null ? null : users.get(normalize(number));
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    boolean registered(String number) {
        return users.containsKey(normalize(number));
    }

    /** Issues a verification code for a number or e-mail and sends it, as an SMS or mail gateway would. */
    String issueCode(String to) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(to, code);
        LOG.info("verification code for " + to + ": " + code);
        return code;
    }

    boolean checkCode(String to, String code) {
        return code != null && code.equals(codes.get(to)) && codes.remove(to) != null;
    }

    /** The user for a number, made on its first verified sign-in, with a new access token. */
    synchronized User signIn(String number) {
        User u = users.get(number);
        if (u == null) {
            u = new User(number);
            users.put(number, u);
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        return u;
    }

    /** A number for an account made by e-mail: a fresh one in the service's own range. */
    synchronized String newNumber() {
        String n;
        do {
            n = "87" + String.format("%09d", random.nextInt(1000000000));
        } while (users.containsKey(n));
        return n;
    }

    User authenticate(String number, String token) {
        User u = user(number);
        return u != null && token != null && token.equals(u.token) ? u : null;
    }

    synchronized long nextContactId() {
        return nextContactId++;
    }
}
