/*
 * Carries one open-or-close request for the connecting toast. It crosses a Parcel as a single int,
 * the ordinal of its type.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the connecting toast to open or close; broadcast with ACTION, the args under EXTRA_ARGS.
 */
public class ZangiToastEventArgs extends EventArgs implements Parcelable {
    public static final String ACTION = "com.atomcall.atom.ACTION_TOAST_EVENT";

    public enum ToastEventType {
        OPEN_CONNECTING_TOAST, CLOSE_CONNECTING_TOAST
    }

    private final ToastEventType type;

    public ZangiToastEventArgs(ToastEventType type) {
        this.type = type;
    }

    protected ZangiToastEventArgs(Parcel in) {
        // Reads back the int that writeToParcel wrote; the index is only valid while both sides
        // share the declaration order of ToastEventType.
        type = ToastEventType.values()[in.readInt()];
    }

    public ToastEventType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must not be null when parceled, since ordinal() on null throws.
        dest.writeInt(type.ordinal());
    }

    public static final Creator<ZangiToastEventArgs> CREATOR = new Creator<ZangiToastEventArgs>() {
        @Override
        public ZangiToastEventArgs createFromParcel(Parcel in) {
            return new ZangiToastEventArgs(in);
        }

        @Override
        public ZangiToastEventArgs[] newArray(int size) {
            return new ZangiToastEventArgs[size];
        }
    };
}
