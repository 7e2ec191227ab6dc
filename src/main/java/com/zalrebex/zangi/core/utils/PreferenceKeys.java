package com.zalrebex.zangi.core.utils;

/**
 * Names of values kept in the configuration service. The push token and its versions are one set
 * of values, written when the token is registered and read under the older names too.
 */
public final class PreferenceKeys {

    private PreferenceKeys() {
    }

    public static final String PUSH_REG_ID = "PUSH_REG_ID";
    public static final String PUSH_APP_VERSION = "PUSH_APP_VERSION";
    public static final String PUSH_SDK_VERSION = "PUSH_SDK_VERSION";
    public static final String PUSH_REG_EXPIRATION = "PUSH_REG_EXPIRATION";

    public static final String REGISTRATION_ID = PUSH_REG_ID;
    public static final String GCM_REGISTRATION_ID = PUSH_REG_ID;
    public static final String APP_VERSION = PUSH_APP_VERSION;
    public static final String SDK_VERSION = PUSH_SDK_VERSION;
    public static final String REGISTRATION_EXPIRY_TIME = PUSH_REG_EXPIRATION;

    public static final String DPI = "DPI";
    public static final String ACTIVATION_KEY = "ACTIVATION_KEY";
    /** The password used to sign in before an identity password is stored. */
    public static final String DEFAULT_PASSWORD = "";
}
