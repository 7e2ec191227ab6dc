/*
 * Represents one phone number or email entry of a contact, loaded from a database cursor, rebuilt
 * from a Parcel, or bound by Jackson, where every @JsonIgnore field and accessor stays out of
 * JSON. Two instances count as the same entry when their E.164 numbers, display numbers or emails
 * match, by containment in equals and by exact match in compareTo. hashCode is fixed, so hash
 * collections fall through to equals. getFullNumber fills e164Number lazily from the display
 * number, and the contact and conversation sets link the entry to the objects that use it.
 */
package com.zalrebex.zangi.core.model.contact;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

@JsonIgnoreProperties("")
public class ZangiNumber implements Parcelable, Serializable, Comparable<ZangiNumber>, MediaEntry {
    /**
     * Number as shown to the user, read from the display_number column; getFullNumber normalizes
     * it when no usable E.164 form is stored.
     */
    private String number;

    /**
     * Kept without a plus sign, because setFullNumber strips it; getNumberName likewise prefixes
     * "+" when it falls back to a bare number.
     */
    private String e164Number;

    private String label;

    private String email;

    private boolean zangi;

    private long id;

    private long contactExtId;

    @JsonIgnore
    private String name;

    private Profile profile;

    @JsonIgnore
    private HashSet<ZangiContact> contacts = new HashSet<ZangiContact>();

    @JsonIgnore
    private HashSet<Conversation> conversations = new HashSet<Conversation>();

    /**
     * Boxed so an absent JSON value stays null; isFavorite and writeToParcel both treat null as
     * false.
     */
    private Boolean favorite;

    /**
     * Same null handling as favorite, through isSyncProfile and writeToParcel.
     */
    private Boolean syncProfile;

    /**
     * Stays -1 until setStatus is called; being transient, it is skipped by Java serialization, so
     * a copy restored that way gets 0 instead of -1.
     */
    @JsonIgnore
    private transient int status = -1;

    @JsonIgnore
    private transient long lastActivity;

    /**
     * Rebuilds instances through the Parcel constructor, which reads the fields in writeToParcel's
     * order.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ZangiNumber createFromParcel(Parcel in) {
            return new ZangiNumber(in);
        }

        @Override
        public ZangiNumber[] newArray(int size) {
            return new ZangiNumber[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read the same fields in the same order that writeToParcel writes them. id,
     * contactExtId, name, profile, the contact and conversation sets, status and lastActivity are
     * not carried and keep their field defaults.
     */
    private void readFromParcel(Parcel in) {
        number = in.readString();
        e164Number = in.readString();
        label = in.readString();
        favorite = in.readInt() != 0;
        syncProfile = in.readInt() != 0;
        zangi = in.readInt() != 0;
        email = in.readString();
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public boolean isZangi() {
        return zangi;
    }

    @JsonIgnore
    public long getId() {
        return id;
    }

    // Derives the E.164 form from the display number when it is missing or still local.
    public String getFullNumber() {
        // Recomputes when nothing is stored or the stored value begins with "0", which is treated
        // as not yet in international form; any other stored value is returned as is.
        if (e164Number == null || (e164Number != null && e164Number.startsWith("0"))) {
            if (number != null) {
                String countryISOL = PhoneUtils.getCountryCode();
                // The result is written back into e164Number, so later calls skip normalization;
                // getE164Number only sees it after this method has run.
                e164Number = PhoneUtils.normalizeNumber(number, countryISOL, false);
                if (e164Number == null) {
                    // When normalization gives null, the raw display number is cached instead, so
                    // the method returns the display number rather than null.
                    e164Number = number;
                }
            }
        }
        return e164Number;
    }

    @JsonIgnore
    public String getE164Number() {
        return e164Number;
    }

    public void setFullNumber(String fullNumber) {
        // Removes every "+", not only a leading one, so "+12345" is stored as "12345"; a null
        // argument clears the field.
        if (fullNumber != null && fullNumber.startsWith("+")) {
            fullNumber = fullNumber.replace("+", "");
        }
        this.e164Number = fullNumber;
    }

    @JsonIgnore
    public HashSet<ZangiContact> getContacts() {
        return contacts;
    }

    @JsonIgnore
    public void setContacts(HashSet<ZangiContact> contacts) {
        this.contacts = contacts;
    }

    @JsonIgnore
    public HashSet<Conversation> getConversations() {
        return conversations;
    }

    @JsonIgnore
    public void setConversations(HashSet<Conversation> conversations) {
        this.conversations = conversations;
    }

    @JsonIgnore
    public void addContact(ZangiContact contact) {
        contacts.add(contact);
    }

    @JsonIgnore
    public void addConversation(Conversation conversation) {
        conversations.add(conversation);
    }

    @JsonIgnore
    public void removeContact(ZangiContact contact) {
        // Matches by external contact id rather than by object and stops at the first match, which
        // also avoids the ConcurrentModificationException that continuing the for-each loop after
        // remove would raise.
        for (ZangiContact existing : contacts) {
            if (existing.getExtId().equals(contact.getExtId())) {
                contacts.remove(existing);
                break;
            }
        }
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite == null ? false : favorite;
    }

    @JsonIgnore
    public long getContactExtId() {
        return contactExtId;
    }

    @JsonIgnore
    public void setContactExtId(long contactExtId) {
        this.contactExtId = contactExtId;
    }

    public ZangiNumber() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ZangiNumber) {
            ZangiNumber zn = (ZangiNumber) obj;
            // Each test asks whether the other object's field contains this one's, so an
            // e164Number of "2345" equals one of "12345", while the reverse call fails on this
            // field. The first matching field decides, and empty or null fields never match.
            if (!TextUtils.isEmpty(zn.e164Number) && !TextUtils.isEmpty(e164Number) && zn.e164Number.contains(e164Number)) {
                return true;
            }
            if (!TextUtils.isEmpty(zn.number) && !TextUtils.isEmpty(number) && zn.number.contains(number)) {
                return true;
            }
            if (!TextUtils.isEmpty(zn.email) && !TextUtils.isEmpty(email) && zn.email.contains(email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the same value for every instance, because equals matches on substrings of several
     * fields and no field-based hash could agree with it.
     */
    @Override
    public int hashCode() {
        return 200;
    }

    @JsonIgnore
    public long getLastActivity() {
        return lastActivity;
    }

    @JsonIgnore
    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    @JsonIgnore
    public void setId(long id) {
        this.id = id;
    }

    public ZangiNumber(Cursor c) {
        // Columns are looked up by name. The three flag columns count as true only when they hold
        // exactly 1, and the stored e164number passes through setFullNumber, which drops any plus
        // sign.
        this.setId(c.getLong(c.getColumnIndex("id")));
        this.setNumber(c.getString(c.getColumnIndex("display_number")));
        this.setEmail(c.getString(c.getColumnIndex("display_email")));
        this.setFullNumber(c.getString(c.getColumnIndex("e164number")));
        this.setLabel(c.getString(c.getColumnIndex("label")));
        this.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
        this.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
        this.setFavorite(c.getInt(c.getColumnIndex("is_favorite")) == 1);
        this.setSyncProfile(c.getInt(c.getColumnIndex("is_syncProfile")) == 1);
    }

    public ZangiNumber(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Prefers a non-empty email, then the stored e164Number as is; it does not call getFullNumber,
     * so an entry whose E.164 form was never filled yields the empty string.
     */
    public String getKey() {
        if (email != null && !email.equals(""))
            return email;
        else if (e164Number != null) {
            return e164Number;
        }
        return "";
    }

    @JsonIgnore
    public int getStatus() {
        return status;
    }

    @JsonIgnore
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Resolves a display name in this order: the matching contact's first and last name, then the
     * profile's display name, then the caller's contactName, and finally "+" followed by num. A
     * contact whose first name is set and whose last name is null yields just the first name.
     */
    @JsonIgnore
    public static String getNumberName(String num, String contactName) {
        String displayName = null;
        ZangiContact c = ZangiEngine.getInstance().getContactService().findContact(num);
        if (c != null) {
            String firstName = c.getFirstName();
            if (firstName != null && !firstName.equals("")) {
                // The space and last name are added only when the last name is non-null, so an
                // empty last name leaves a trailing space.
                displayName = firstName + (c.getLastName() == null ? "" : " " + c.getLastName());
            } else {
                // With no first name, the last name alone is used; if that is null or empty, the
                // profile lookup below runs.
                displayName = c.getLastName();
            }
        }
        if (displayName == null || displayName.equals("")) {
            Profile p = ZangiEngine.getInstance().getProfileService().getProfile(num);
            if (p != null) {
                displayName = p.getDisplayName();
            }
        }

        if (displayName != null && !displayName.equals("")) {
            contactName = displayName;
        } else {
            if (contactName == null || contactName.equals("")) {
                // Reached only when both lookups failed and the caller passed no name; the prefix
                // is added unconditionally, so a num that already starts with "+" gets a second
                // one.
                contactName = "+" + num;
            }
        }

        return contactName;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(number);
        parcel.writeString(e164Number);
        parcel.writeString(label);
        // A null favorite or syncProfile is written as 0, so it comes back as false after
        // unparceling.
        parcel.writeByte((byte) (favorite != null && favorite ? 1 : 0));
        parcel.writeByte((byte) (syncProfile != null && syncProfile ? 1 : 0));
        parcel.writeByte((byte) (zangi ? 1 : 0));
        parcel.writeString(email);
    }

    public boolean isSyncProfile() {
        return syncProfile == null ? false : syncProfile;
    }

    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    /**
     * Compares only the display number, by exact equality, not the E.164 form and not through
     * equals; a null list or number gives false.
     */
    public static boolean hasNumber(List<ZangiNumber> list, String number) {
        if (list == null || number == null) {
            return false;
        }
        for (ZangiNumber zn : list) {
            if (number.equals(zn.getNumber())) {
                return true;
            }
        }
        return false;
    }

    @Override
    @JsonIgnore
    public MediaType getType() {
        return MediaType.ZANGI_NUMBER;
    }

    @Override
    public int compareTo(ZangiNumber obj) {
        // Works as a match test rather than an ordering: it returns 0 when the E.164 numbers,
        // display numbers or emails are exactly equal and 1 otherwise, never a negative value.
        // Unlike equals, it needs exact equality, not containment.
        if (!TextUtils.isEmpty(obj.e164Number) && !TextUtils.isEmpty(e164Number) && obj.e164Number.equals(e164Number)) {
            return 0;
        }
        if (!TextUtils.isEmpty(obj.number) && !TextUtils.isEmpty(number) && obj.number.equals(number)) {
            return 0;
        }

        if (!TextUtils.isEmpty(obj.email) && !TextUtils.isEmpty(email) && obj.email.equals(email)) {
            return 0;
        }
        return 1;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @JsonIgnore
    public boolean isHaveEmail() {
        return !TextUtils.isEmpty(email);
    }
}
