package com.zalrebex.zangi.core.model.http;

/**
 * The body of an email registration: the number the account was given and its access token.
 */
public class EmailRegistrationResponse {

    private String number;
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
