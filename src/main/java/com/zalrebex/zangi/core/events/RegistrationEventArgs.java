/*
 * Carries one registration event with a numeric code and a text phrase. All are set once in the
 * constructor and read back through getters, and none is checked for null.
 */
package com.zalrebex.zangi.core.events;

public class RegistrationEventArgs extends EventArgs {
    private final RegistrationEvent eventType;
    private final int code;
    private final String phrase;

    public RegistrationEventArgs(RegistrationEvent eventType, int code, String phrase) {
        this.eventType = eventType;
        this.code = code;
        this.phrase = phrase;
    }

    public RegistrationEvent getEventType() {
        return eventType;
    }

    public int getCode() {
        return code;
    }

    public String getPhrase() {
        return phrase;
    }
}
