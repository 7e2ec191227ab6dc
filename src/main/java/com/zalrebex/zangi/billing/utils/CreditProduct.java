package com.zalrebex.zangi.billing.utils;

/**
 * A credit package the store sells: its sku, title and price in the store's currency.
 */
public class CreditProduct {

    private final String sku;
    private final String title;
    private final double price;
    private final String currency;

    public CreditProduct(String sku, String title, double price, String currency) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
