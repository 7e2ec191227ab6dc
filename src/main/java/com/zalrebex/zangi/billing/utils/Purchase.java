package com.zalrebex.zangi.billing.utils;

/**
 * A product the user bought and has not consumed yet, with the store's token for it.
 */
public class Purchase {

    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
