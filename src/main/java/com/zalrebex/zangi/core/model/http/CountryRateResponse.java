package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * The call rates of one country in one currency.
 */
public class CountryRateResponse {

    private String currency;
    private List<RatesListItem> rates;

    public String getCurrency() {
        return currency;
    }

    public List<RatesListItem> getRates() {
        return rates;
    }
}
