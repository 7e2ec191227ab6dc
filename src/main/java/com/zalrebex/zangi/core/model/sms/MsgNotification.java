/*
 * Passes a notification's chat and sender details between Android components as a Parcelable. A
 * Parcel has no field names, so writeToParcel and the Parcel constructor must handle the same six
 * fields in the same order: jid, group flag, number, name, email, text. Adding a field means
 * changing both. realMessage is never written, so an instance rebuilt from a parcel has it null.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a message notification shows and opens: the chat jid, whether it is a group, the sender's
 * number, name and email, and the text. The message itself is kept only in memory.
 */
public class MsgNotification implements Parcelable {

    private String jid;
    private boolean isGroup;
    private String displayNumber;
    private String displayName;
    private String displayEmail;
    private String message;
    /**
     * Parcelable ignores the transient keyword; the message stays out of the parcel only because
     * writeToParcel does not write it, while transient keeps it out of Java serialization.
     */
    private transient ZangiMessage realMessage;

    public MsgNotification() {
    }

    protected MsgNotification(Parcel in) {
        jid = in.readString();
        // The flag travels as one byte; any non-zero byte reads back as true.
        isGroup = in.readByte() != 0;
        displayNumber = in.readString();
        displayName = in.readString();
        displayEmail = in.readString();
        message = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a parcel and to make typed arrays of
     * them.
     */
    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        // Written as 1 for a group and 0 otherwise, matching the readByte check in the
        // constructor.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(displayNumber);
        dest.writeString(displayName);
        dest.writeString(displayEmail);
        dest.writeString(message);
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ZangiMessage getRealMessage() {
        return realMessage;
    }

    public void setRealMessage(ZangiMessage realMessage) {
        this.realMessage = realMessage;
    }
}
