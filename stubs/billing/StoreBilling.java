/*
 * Stand-in for the device's app-store billing service (no store can be had here): it lists the
 * in-app credit products with their prices, holds no purchases, and answers every purchase as not
 * paid, so no credit is ever granted. Response codes are the store's published ones.
 */
package billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StoreBilling {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** sku -> {title, price, currency} */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("zangi.inapp.consumable_0", new String[]{"1 USD credit", "0.99", "USD"});
        PRODUCTS.put("zangi.inapp.consumable_1", new String[]{"5 USD credit", "4.99", "USD"});
        PRODUCTS.put("zangi.inapp.consumable_2", new String[]{"10 USD credit", "9.99", "USD"});
        PRODUCTS.put("zangi.inapp.consumable_3", new String[]{"20 USD credit", "19.99", "USD"});
    }

    private StoreBilling() {
    }

    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    /** The details {sku, title, price, currency} of the asked products the store sells. */
    public static List<String[]> getProducts(List<String> skus) {
        List<String[]> list = new ArrayList<>();
        for (String sku : skus) {
            String[] p = PRODUCTS.get(sku);
            if (p != null) list.add(new String[]{sku, p[0], p[1], p[2]});
        }
        return list;
    }

    /** The skus the user owns and has not consumed: none, since nothing is ever paid. */
    public static List<String> getPurchases() {
        return new ArrayList<>();
    }

    /** The payment is never taken: the purchase ends unpaid, without a purchase token. */
    public static int purchase(String sku) {
        return RESULT_ERROR;
    }

    public static int consume(String token) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
