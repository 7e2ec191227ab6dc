package com.zalrebex.zangi.core.model.http;

/**
 * The call rate to one country or destination.
 */
public class RatesListItem {

    private String countryCode;
    private String countryName;
    private double price;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public double getPrice() {
        return price;
    }
}
