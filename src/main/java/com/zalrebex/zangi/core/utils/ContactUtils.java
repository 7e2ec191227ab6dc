package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.services.impl.ContactsApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The device address book: its contacts with their phone numbers (and e-mail addresses), looked
 * up by id, number, e-mail or name. A contact's extId is its address-book id.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    private static ContentResolver resolver() {
        return MainApplication.getContext().getContentResolver();
    }

    /**
     * Every address-book contact with its numbers, by extId; with includeEmails its e-mail
     * addresses too.
     */
    public static HashMap<Long, ZangiContact> getPhoneContactsMap(Context context, boolean includeEmails) {
        HashMap<Long, ZangiContact> contacts = new LinkedHashMap<>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};
        try (Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            while (c != null && c.moveToNext()) {
                ZangiContact contact = contactFor(contacts, c.getLong(0), c.getString(1));
                contact.setModifiedDate(c.getLong(5));
                ZangiNumber number = new ZangiNumber();
                number.setNumber(c.getString(2));
                number.setLabel(phoneLabel(context, c.getInt(3), c.getString(4)));
                number.setContactExtId(contact.getExtId());
                contact.getNumbers().add(number);
            }
        }
        if (includeEmails) {
            String[] emailProjection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.ADDRESS};
            try (Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    ZangiContact contact = contactFor(contacts, c.getLong(0), c.getString(1));
                    ZangiNumber email = new ZangiNumber();
                    email.setEmail(c.getString(2));
                    email.setContactExtId(contact.getExtId());
                    contact.getNumbers().add(email);
                }
            }
        }
        return contacts;
    }

    private static ZangiContact contactFor(HashMap<Long, ZangiContact> contacts, long extId, String name) {
        ZangiContact contact = contacts.get(extId);
        if (contact == null) {
            contact = new ZangiContact();
            contact.setExtId(extId);
            contact.setName(name);
            // The given and family names, which (unlike name) the contact's JSON carries to the server and back.
            fillContactInfo(MainApplication.getContext(), contact);
            contact.setNumbers(new ArrayList<ZangiNumber>());
            contacts.put(extId, contact);
        }
        return contact;
    }

    private static String phoneLabel(Context context, int type, String label) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label).toString();
    }

    public static List<ZangiContact> getPhoneContacts(Context context, boolean includeEmails) {
        return new ArrayList<>(getPhoneContactsMap(context, includeEmails).values());
    }

    /**
     * The address-book contact with this extId and its numbers and e-mails; null when there is none.
     */
    public static ZangiContact getPhoneContact(Context context, long extId) {
        ZangiContact contact = null;
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP},
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(extId)}, null)) {
            if (c != null && c.moveToFirst()) {
                contact = new ZangiContact();
                contact.setExtId(extId);
                contact.setName(c.getString(0));
                contact.setModifiedDate(c.getLong(1));
            }
        }
        if (contact != null) {
            loadContactDetails(contact);
        }
        return contact;
    }

    /**
     * Fills in a contact's numbers and e-mail addresses from the address book.
     */
    public static void loadContactDetails(ZangiContact contact) {
        Context context = MainApplication.getContext();
        List<ZangiNumber> numbers = new ArrayList<>();
        String[] args = {String.valueOf(contact.getExtId())};
        try (Cursor c = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", args, null)) {
            while (c != null && c.moveToNext()) {
                ZangiNumber number = new ZangiNumber();
                number.setNumber(c.getString(0));
                number.setLabel(phoneLabel(context, c.getInt(1), c.getString(2)));
                number.setContactExtId(contact.getExtId());
                numbers.add(number);
            }
        }
        try (Cursor c = resolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", args, null)) {
            while (c != null && c.moveToNext()) {
                ZangiNumber email = new ZangiNumber();
                email.setEmail(c.getString(0));
                email.setContactExtId(contact.getExtId());
                numbers.add(email);
            }
        }
        contact.setNumbers(numbers);
    }

    /**
     * Reads a contact's name parts (given, middle, family, prefix, suffix) from the address book.
     */
    public static void fillContactInfo(Context context, ZangiContact contact) {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                        ContactsContract.CommonDataKinds.StructuredName.SUFFIX},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contact.getExtId()), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            if (c != null && c.moveToFirst()) {
                contact.setFirstName(c.getString(0));
                contact.setMiddleName(c.getString(1));
                contact.setLastName(c.getString(2));
                contact.setPrefix(c.getString(3));
                contact.setSuffix(c.getString(4));
            }
        }
    }

    /**
     * The name a contact is shown under: its name, else its first and last name, else its first
     * number or e-mail.
     */
    public static String getDisplayName(ZangiContact contact) {
        if (!TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        String first = contact.getFirstName() == null ? "" : contact.getFirstName();
        String last = contact.getLastName() == null ? "" : contact.getLastName();
        String name = (first + " " + last).trim();
        if (!name.isEmpty()) {
            return name;
        }
        for (ZangiNumber number : contact.getNumbers()) {
            if (!TextUtils.isEmpty(number.getNumber())) {
                return number.getNumber();
            }
            if (!TextUtils.isEmpty(number.getEmail())) {
                return number.getEmail();
            }
        }
        return "";
    }

    /**
     * Shows a contact with the profile picture stored under ppUriSuffix.
     */
    public static void setProfileImage(ZangiContact contact, String displayName, String ppUriSuffix) {
        contact.setPpUriSuffix(ppUriSuffix);
    }

    /**
     * The file of the profile picture a contact shows; null when it has none.
     */
    public static String getAvatarPath(ZangiContact contact) {
        String key = contact.getPpUriSuffix();
        return TextUtils.isEmpty(key) ? null : ZangiEngine.getInstance().getProfileService().getAvatarPath(key);
    }

    /**
     * Points a contact at its profile picture: the avatar file when it is on the device.
     */
    public static void updateAvatar(ZangiContact contact, String avatarPath, String ppUriSuffix) {
        contact.setPpUriSuffix(ppUriSuffix);
        if (avatarPath != null && new File(avatarPath).exists()) {
            contact.setImageUri(Uri.fromFile(new File(avatarPath)));
        }
    }

    /**
     * The address-book id of the contact with this number; -1 when there is none.
     */
    public static long getContactIdByNumber(ContentResolver cr, String number) {
        if (TextUtils.isEmpty(number)) {
            return -1;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = cr.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        return -1;
    }

    /**
     * The address-book id of the contact with this e-mail address; -1 when there is none.
     */
    public static long getContactIdByEmail(ContentResolver cr, String email) {
        if (TextUtils.isEmpty(email)) {
            return -1;
        }
        try (Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[]{email}, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        return -1;
    }

    /**
     * The contact with this number, named but without its numbers (loadContactDetails adds them);
     * null when there is none.
     */
    public static ZangiContact getContactByNumber(ContentResolver cr, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = cr.query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                ZangiContact contact = new ZangiContact();
                contact.setExtId(c.getLong(0));
                contact.setName(c.getString(1));
                contact.setDisplayNumber(number);
                return contact;
            }
        }
        return null;
    }

    /**
     * The contacts whose name contains the text; with email, also those with a matching e-mail
     * address. Each comes with its numbers.
     */
    public static List<ZangiContact> searchPhoneContacts(String name, boolean email) {
        LinkedHashMap<Long, ZangiContact> found = new LinkedHashMap<>();
        try (Cursor c = resolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[]{"%" + name + "%"}, null)) {
            while (c != null && c.moveToNext()) {
                contactFor(found, c.getLong(0), c.getString(1));
            }
        }
        if (email) {
            try (Cursor c = resolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME},
                    ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?", new String[]{"%" + name + "%"}, null)) {
                while (c != null && c.moveToNext()) {
                    contactFor(found, c.getLong(0), c.getString(1));
                }
            }
        }
        for (ZangiContact contact : found.values()) {
            loadContactDetails(contact);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * The address-book ids of the contacts named exactly so.
     */
    public static ArrayList<Integer> getContactIdsByName(Context context, String name) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            while (c != null && c.moveToNext()) {
                ids.add((int) c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * A contact without a number can't be called or written to: its address-book entry is opened
     * so that a number can be added.
     */
    public static void handleContactWithoutNumbers(Activity activity, ZangiContact contact) {
        if (activity == null || contact.getExtId() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(ContactUtils.class.getSimpleName(), "No contacts app: " + e);
        }
    }

    /**
     * Sends the address book to the server, which answers with the contacts that are app users;
     * null when the server refused them. The set's time is the server's time of the import.
     */
    public static ZangiContactsSet importContacts(List<ZangiContact> contacts) throws IOException {
        long time = System.currentTimeMillis() + ZangiEngine.getTimeOffset();
        ServiceResult<List<ZangiContact>> result = ContactsApi.getInstance().addContacts(contacts);
        if (result == null || result.getStatus() != ServiceResultEnum.SUCCESS || result.getBody() == null) {
            return null;
        }
        ZangiContactsSet set = new ZangiContactsSet();
        set.setContacts(result.getBody());
        set.setSyncTyme(time);
        return set;
    }
}
