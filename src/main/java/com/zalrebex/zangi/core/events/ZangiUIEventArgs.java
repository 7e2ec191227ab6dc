/*
 * Carries one call-screen event: the session id, the event type, a number, a phrase and the
 * session's UI state, all set once in the constructor. It crosses a Parcel field by field. The
 * constructor taking a Parcel must read in exactly the order writeToParcel writes: session id,
 * type, number, phrase, UI state.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/**
 * A call event as the call screens receive it, inside the Intent of an ACTION_UI_EVENT post.
 */
public class ZangiUIEventArgs extends EventArgs implements Parcelable {
    public static final String EXTRA_NAME = "com.atomcall.atom.UI_EVENT_ARGS";
    // Readers take the arguments under this name, the one they are put under.
    public static final String EXTRA_EVENT_ARGS = EXTRA_NAME;

    private final String sessionId;
    private final UiEventType eventType;
    private final String number;
    private final String phrase;
    private final ZangiAVSessionUI sessionUI;

    public ZangiUIEventArgs(String sessionId, UiEventType eventType, String number, String phrase, ZangiAVSessionUI sessionUI) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.number = number;
        this.phrase = phrase;
        this.sessionUI = sessionUI;
    }

    protected ZangiUIEventArgs(Parcel in) {
        sessionId = in.readString();
        int type = in.readInt();
        // A null event type travels as -1, so any negative int read here gives null back.
        eventType = type < 0 ? null : UiEventType.values()[type];
        number = in.readString();
        phrase = in.readString();
        // readValue needs the class loader of ZangiAVSessionUI to rebuild it, and writeValue at
        // the other end also lets a null UI state pass.
        sessionUI = (ZangiAVSessionUI) in.readValue(ZangiAVSessionUI.class.getClassLoader());
    }

    public String getSessionId() {
        return sessionId;
    }

    public UiEventType getEventType() {
        return eventType;
    }

    public String getNumber() {
        return number;
    }

    public String getPhrase() {
        return phrase;
    }

    public ZangiAVSessionUI getSessionUI() {
        return sessionUI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // Writes the ordinal of the type, or -1 for null, as the reading constructor expects.
        dest.writeInt(eventType == null ? -1 : eventType.ordinal());
        dest.writeString(number);
        dest.writeString(phrase);
        dest.writeValue(sessionUI);
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
