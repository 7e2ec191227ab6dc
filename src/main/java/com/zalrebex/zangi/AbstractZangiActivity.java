package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.core.model.contact.ContactEmail;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.items.ContactInfoItem;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;

/**
 * Base of screens outside the app's tabs (registration), and starts the contact screens from
 * anywhere: add contact and contact info.
 */
public abstract class AbstractZangiActivity extends AppModeNotifierActivity {

    /**
     * Extra of ContactInfoActivity: true shows the contact card handed on with
     * ContactsManager.setContactInfoParams instead of a contact of the address book.
     */
    public static final String EXTRA_FROM_PARAMS = "com.atomcall.atom.CONTACT_INFO_FROM_PARAMS";

    public static void startAddContactActivity(Context context, String number, String name, String email) {
        startAddContactActivity(context, number, name, email, 0);
    }

    /**
     * Opens the add-contact form prefilled with the number, name and email that are not empty.
     * Mode 2 (the home screen's button) opens the new contact's info once it is saved.
     */
    public static void startAddContactActivity(Context context, String number, String name, String email, int mode) {
        ContactInfoItem item = new ContactInfoItem();
        item.setFirstName(name);
        ArrayList<ZangiNumber> numbers = new ArrayList<>();
        if (!TextUtils.isEmpty(number)) {
            ZangiNumber zangiNumber = new ZangiNumber();
            zangiNumber.setNumber(number);
            zangiNumber.setLabel(context.getString(com.atomcall.atom.R.string.title_mobile));
            numbers.add(zangiNumber);
        }
        item.setNumbers(numbers);
        if (!TextUtils.isEmpty(email)) {
            ArrayList<ContactEmail> emails = new ArrayList<>();
            emails.add(new ContactEmail(email, context.getString(com.atomcall.atom.R.string.title_home), false));
            item.setEmails(emails);
        }
        AddContact.Companion.setEditContactData(item);
        Intent intent = new Intent(context, AddContact.class);
        intent.putExtra("Screen_flag", mode == 2);
        start(context, intent);
    }

    /**
     * Opens contact info for the contact the caller handed on to ContactsManager.
     */
    public static void startContactInfoACtivity(Context context, boolean fromParams) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra(EXTRA_FROM_PARAMS, fromParams);
        start(context, intent);
    }

    /**
     * Sends the app to the background, as the home button does.
     */
    public static void goToBackground() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getMainContext().startActivity(intent);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
