package com.zalrebex.zangi.core.model.http;

/**
 * One checked user: the number or email asked about and the profile, when the user exists.
 */
public class ResultBody {

    private String number;
    private String email;
    private ProfileInfo profileInfo;

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }
}
