package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone numbers as the app keys them: the full international number in digits, without the "+",
 * built from what a user typed and the country dial code of the registered user. A jid of a
 * one-to-one chat is such a number, optionally followed by "@domain".
 */
public final class PhoneUtils {

    private static final String USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    public static final String COUNTRY_CODE_KEY = "IDENTITY_COUNTRY_CODE.com.beint.zangi.core.c.b";
    private static final String UDID_KEY = "PHONE_UDID.com.beint.zangi.core.c.b";

    /** Numbers shorter than this are short service numbers (emergency, operator codes). */
    private static final int MIN_FULL_LENGTH = 7;
    private static final int MAX_FULL_LENGTH = 15;

    public enum NumberStatus {
        ZANGI, NOT_ZANGI, INVALID, NOT_CONNECTED
    }

    public interface NumberStatusCallback {
        void onResult(NumberStatus status);
    }

    private PhoneUtils() {
    }

    /**
     * The registered user's number, or defaultValue when nobody is registered.
     */
    public static String getUsername(String defaultValue) {
        return ZangiEngine.getInstance().getConfigurationService().getString(USERNAME_KEY, defaultValue);
    }

    public static String getCurrentNumber() {
        return getUsername("");
    }

    public static String getMyNumber() {
        return getCurrentNumber();
    }

    public static String getCurrentUserNumber() {
        return getCurrentNumber();
    }

    /**
     * The dial code (digits, e.g. "374") of the country the user registered with.
     */
    public static String getCountryCode() {
        return ZangiEngine.getInstance().getConfigurationService().getString(COUNTRY_CODE_KEY, "");
    }

    public static String getZipCode() {
        return getCountryCode();
    }

    public static String getDefaultCountry() {
        return getCountryCode();
    }

    public static String getDefaultCountryCode() {
        return getCountryCode();
    }

    public static String getDefaultRegion() {
        return getCountryCode();
    }

    /**
     * The user's own name for a stored file or database: the name alone while nobody is
     * registered, else the name followed by the user's number.
     */
    public static String encodeName(String name) {
        return name + normalizeNumber(getCurrentNumber());
    }

    /**
     * The digits of a number, e.g. "+374 (91) 23-45" gives "374912345"; "" for null.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The full number in digits. A number starting with "+" or "00" is international already; a
     * local one (with or without its trunk "0") gets the country dial code in front. A strict call
     * (lenient false) returns null for a number that cannot be a full phone number; a lenient one
     * returns the digits it has. Null or empty input gives null.
     */
    public static String normalizeNumber(String number, String countryCode, boolean lenient) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        String digits = normalizeNumber(trimmed);
        if (digits.isEmpty()) {
            return null;
        }
        String code = normalizeNumber(countryCode);
        String full;
        if (trimmed.startsWith("+")) {
            full = digits;
        } else if (digits.startsWith("00")) {
            full = digits.substring(2);
        } else if (digits.startsWith("0")) {
            full = code + digits.replaceFirst("^0+", "");
        } else if (!code.isEmpty() && digits.startsWith(code) && digits.length() >= MIN_FULL_LENGTH + code.length()) {
            full = digits;
        } else if (digits.length() < MIN_FULL_LENGTH) {
            full = digits;
        } else {
            full = code + digits;
        }
        if (!lenient && (!isDialable(trimmed) || full.length() < MIN_FULL_LENGTH || full.length() > MAX_FULL_LENGTH)) {
            return null;
        }
        return full;
    }

    private static boolean isDialable(String number) {
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (!(c >= '0' && c <= '9') && " +-().".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    public static String formatNumber(String number) {
        return normalizeNumber(number);
    }

    public static String formatNumber(String number, String countryCode, boolean lenient) {
        return normalizeNumber(number, countryCode, lenient);
    }

    /**
     * The number laid out for reading in the given country's style; the number itself when it
     * cannot be laid out.
     */
    public static String formatNumber(String number, String countryIso) {
        if (number == null || countryIso == null) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, countryIso.toUpperCase());
        return formatted != null ? formatted : number;
    }

    /**
     * The number of a jid: the part before "@" (and before a "/" resource).
     */
    public static String getNumberFromJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        String number = at >= 0 ? jid.substring(0, at) : jid;
        int slash = number.indexOf('/');
        return slash >= 0 ? number.substring(0, slash) : number;
    }

    public static String extractNumber(String jid) {
        return getNumberFromJid(jid);
    }

    public static String toE164(String jid) {
        return getNumberFromJid(jid);
    }

    /**
     * A sender as shown to the user: a phone number gets its "+", a service number or a name stays
     * as it is.
     */
    public static String getDisplayNumber(String from) {
        String number = getNumberFromJid(from);
        if (TextUtils.isEmpty(number) || isInternationalFormat(number) || isServiceNumber(number)
                || !normalizeNumber(number).equals(number)) {
            return number;
        }
        return "+" + number;
    }

    public static boolean isInternationalFormat(String number) {
        return number != null && number.trim().startsWith("+");
    }

    /**
     * True for short numbers (emergency and operator codes), which have no country code.
     */
    public static boolean isServiceNumber(String number) {
        String digits = normalizeNumber(number);
        return !digits.isEmpty() && digits.length() < MIN_FULL_LENGTH;
    }

    /**
     * True for a number that the user's own contacts list as an app user.
     */
    public static boolean isZangiNumber(String number) {
        String full = normalizeNumber(number, getCountryCode(), true);
        if (full == null) {
            return false;
        }
        ZangiContact contact = ZangiEngine.getInstance().getContactService().getContactByNumber(full);
        if (contact == null) {
            return false;
        }
        for (ZangiNumber zangiNumber : contact.getNumbers()) {
            if (zangiNumber.isZangi() && full.equals(normalizeNumber(zangiNumber.getFullNumber()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a number that can only be reached by a paid call out of the app: a valid phone
     * number that is no app user's.
     */
    public static boolean isOutCallNumber(String number) {
        return normalizeNumber(number, getCountryCode(), false) != null && !isZangiNumber(number);
    }

    /**
     * The first of the numbers (then of the e-mails) that belongs to an app user in the contacts.
     */
    public static ZangiNumber findZangiNumber(List<String> emails, List<String> numbers, boolean lenient) {
        for (String number : numbers) {
            String full = normalizeNumber(number, getCountryCode(), lenient);
            ZangiContact contact = full == null ? null : ZangiEngine.getInstance().getContactService().getContactByNumber(full);
            ZangiNumber found = findZangi(contact, full, null);
            if (found != null) {
                return found;
            }
        }
        for (String email : emails) {
            ZangiContact contact = TextUtils.isEmpty(email) ? null : ZangiEngine.getInstance().getContactService().getContactByEmail(email);
            ZangiNumber found = findZangi(contact, null, email);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ZangiNumber findZangi(ZangiContact contact, String full, String email) {
        if (contact == null) {
            return null;
        }
        for (ZangiNumber zangiNumber : contact.getNumbers()) {
            boolean same = full != null ? full.equals(normalizeNumber(zangiNumber.getFullNumber())) : email.equals(zangiNumber.getEmail());
            if (same && zangiNumber.isZangi()) {
                return zangiNumber;
            }
        }
        return null;
    }

    /**
     * Works out off the UI thread whether a number can be called in the app and answers on the
     * activity's UI thread: INVALID for a number that is not one, NOT_CONNECTED without signalling
     * registration, ZANGI for an app user in the contacts, else NOT_ZANGI.
     */
    public static void checkNumberStatus(final String number, final NumberStatusCallback callback, final Activity activity) {
        new Thread(() -> {
            final NumberStatus status;
            if (normalizeNumber(number, getCountryCode(), false) == null) {
                status = NumberStatus.INVALID;
            } else if (!ZangiEngine.getInstance().getSignallingService().isRegistered()) {
                status = NumberStatus.NOT_CONNECTED;
            } else if (isZangiNumber(number)) {
                status = NumberStatus.ZANGI;
            } else {
                status = NumberStatus.NOT_ZANGI;
            }
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> callback.onResult(status));
            }
        }).start();
    }

    /**
     * The language code the servers know for a device language: Java's legacy codes are mapped
     * to their current form ("iw" to "he", "in" to "id", "ji" to "yi").
     */
    public static String getLanguageCode(String language) {
        if (language == null) {
            return "en";
        }
        switch (language) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return language;
        }
    }

    /**
     * The key of this installation when there is no profile yet.
     */
    public static String getDeviceKey() {
        return ZangiEngine.getInstance().getConfigurationService().getString(UDID_KEY, "");
    }

    /**
     * The "widthxheight" of a static map image: the screen width by half of it, in pixels, within
     * the 640 pixels such images may have.
     */
    public static String getMapSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.min(640, metrics.widthPixels);
        return width + "x" + width / 2;
    }

    public static String formatFileSize(long bytes) {
        return MediaUtils.formatFileSize(bytes, false);
    }

    /**
     * The missed calls not yet seen, per number.
     */
    public static Map<String, Integer> getMissedCallCounts(Context context) {
        Map<String, Integer> counts = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.missedCallMapKey, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                counts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return counts;
    }

    public static void saveMissedCallCounts(Map<String, Integer> counts, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppConstants.missedCallMapKey, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            editor.putInt(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * The thumbnail bytes carried in a message as Base64; null when there are none or they are
     * not Base64.
     */
    public static byte[] decodeBase64(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A plain white JPEG thumbnail, for a message that arrived without one.
     */
    public static byte[] createEmptyThumbnail() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
