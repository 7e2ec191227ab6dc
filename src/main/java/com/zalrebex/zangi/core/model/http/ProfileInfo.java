package com.zalrebex.zangi.core.model.http;

/**
 * The profile part of a checked user: names and the avatar hash.
 */
public class ProfileInfo {

    private String firstName;
    private String lastName;
    private String imageHash;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageHash() {
        return imageHash;
    }
}
