package com.zalrebex.zangi.core.model.http;

/**
 * The body of an email registration: the number the account was given.
 */
public class EmailRegistrationResponse {

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
