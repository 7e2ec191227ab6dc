package backend;

import com.google.gson.JsonObject;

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
}
