/*
 * Holds the result of an inventory query: products and purchases, each in a map keyed by sku,
 * filled by IabHelper and read by its listener.
 */
package com.zalrebex.zangi.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the store sells and the purchases the user owns, each by sku.
 */
public class Inventory {

    private final Map<String, CreditProduct> products = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * A later entry with the same sku replaces the earlier one, and looking up an unknown sku
     * gives null or false.
     */
    void addProduct(CreditProduct product) {
        products.put(product.getSku(), product);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public CreditProduct getProduct(String sku) {
        return products.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
