package com.zalrebex.zangi.core.model.http;

/**
 * A roaming number of the user: the country it belongs to, the number and whether it is active.
 */
public class ZangiRoamingNumber {

    private String countryName;
    private String roamingNumber;
    private Boolean active;

    public String getCountryName() {
        return countryName;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public Boolean getActive() {
        return active;
    }
}
