/*
 * Lists the device's contacts with one row per phone number. Tapping a row opens an SMS app with
 * an invite message that carries a link built from an encrypted code. The first load and each
 * search run on a background AsyncTask that flattens contacts into InviteContactItem rows. Back on
 * the UI thread, the task replaces the contacts field and the list adapter together, so a tapped
 * position indexes the same list the adapter shows. The viewDestroyed flag, set in onCreateView
 * and onDestroyView, keeps late task results from touching views after the view is gone, and
 * senderId is read from settings each time the view is created.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.InviteContactListAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.InviteContactItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AesCipher;

import java.util.ArrayList;
import java.util.List;


public class ContactInviteFragment extends BaseScreenFragment {

    private static final String TAG = ContactInviteFragment.class.getCanonicalName();
    private FrameLayout progressLayout;
    private ListView contactListView;
    private InviteContactListAdapter contactListAdapter;
    /**
     * Rows currently shown, in adapter order; the item click handler indexes this list by
     * position, so it is only reassigned together with a new adapter.
     */
    private List<InviteContactItem> contacts;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    /**
     * True between onDestroyView and the next onCreateView; background tasks check it before they
     * update any view.
     */
    private boolean viewDestroyed;
    /**
     * Group id read from settings under stickersGroupIdKey (0 when unset) and added as the last
     * field of each invite code.
     */
    private int senderId;

    public boolean getViewDestroyed() {
        return viewDestroyed;
    }

    public void setViewDestroyed(boolean viewDestroyed) {
        this.viewDestroyed = viewDestroyed;
    }

    /**
     * Every text change starts a new search task, and an empty field falls back to the full
     * contact list.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            final String searchText = searchEditText.getText().toString();
            if (searchText.length() != 0) {
                new AsyncTask<Void, Void, List<InviteContactItem>>() {
                    @Override
                    protected List<InviteContactItem> doInBackground(Void... voids) {
                        // The search result only supplies contacts and ext ids; the numbers come
                        // from the repository entry for each ext id, so a contact with two numbers
                        // yields two rows.
                        List<ZangiContact> contacts = getContactImporter().searchContacts(searchText, 0, false);
                        if (contacts != null) {
                            List<InviteContactItem> inviteItems = new ArrayList<>();
                            for (int i = 0; i < contacts.size(); i++) {
                                List<ZangiNumber> numbers = getContactRepository().getContactByExtId(contacts.get(i).getExtId()).getNumbers();
                                for (int j = 0; j < numbers.size(); j++) {
                                    InviteContactItem item = new InviteContactItem();
                                    item.setName(contacts.get(i).getName());
                                    item.setNumber(numbers.get(j).getNumber());
                                    item.setNormalizedNumber(PhoneUtils.normalizeNumber(numbers.get(j).getNumber(), PhoneUtils.getCountryCode(), false));
                                    inviteItems.add(item);
                                }
                            }
                            return inviteItems;
                        }
                        // A null search result leaves the current list and adapter unchanged.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<InviteContactItem> list) {
                        super.onPostExecute(list);
                        // The task may finish after the view was destroyed, so the flag is checked
                        // before views are touched.
                        if (list != null && !getViewDestroyed()) {
                            ContactInviteFragment.this.contacts = list;
                            contactListAdapter = new InviteContactListAdapter(getActivity(), list);
                            contactListView.setAdapter(contactListAdapter);
                            contactListAdapter.notifyDataSetChanged();
                        }
                    }
                }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
            } else {
                // Clearing the text, by typing or with the clear button, reloads all contacts and
                // shows the progress overlay.
                loadContacts();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset first, so tasks started for this new view are allowed to update it.
        setViewDestroyed(false);
        View view = inflater.inflate(R.layout.send_invite_contact_list, container, false);
        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
        contactListView = (ListView) view.findViewById(R.id.listview);
        searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        clearSearchButton = (ImageView) view.findViewById(R.id.delete_search_key);
        searchEditText.addTextChangedListener(searchWatcher);
        senderId = getSettingsStore().getInt(AppConstants.stickersGroupIdKey, 0);
        // Called after the views are found, because loadContacts shows progressLayout at once and
        // later fills contactListView.
        loadContacts();


        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String number;
                // Only the normalized number is sent; a row whose number did not normalize gets a
                // toast instead of an invite.
                if (contacts.get(position).getNormalizedNumber() != null) {
                    number = contacts.get(position).getNormalizedNumber();
                    sendInviteSms(number, senderId);
                } else {
                    showToastRes(R.string.invalid_number);
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires searchWatcher, which then reloads the full list.
                searchEditText.setText("");
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Set before super so any task finishing from here on skips the view updates.
        setViewDestroyed(true);
        super.onDestroyView();
    }

    protected void sendInviteSms(final String number, int senderId) {
        // Plain invite code joined by commas: the current user's number, the picked normalized
        // number, then the group id, for example "<own>,<picked>,12" when senderId is 12.
        String code = PhoneUtils.getCurrentUserNumber() + "," + number + "," + senderId;
        AesCipher.setKey("YOUR_16_BYTE_KEY");
        AesCipher.encrypt(code);
        // URL-safe form of the encrypted invite code
        String enc = AesCipher.getKeyString().replace("+", "-").replace("/", "_");
        // The link is the application_link string, then "/i/", then the converted code.
        String lnk = getActivity().getString(R.string.application_link) + "/i/" + enc;
        Intent sendIntent;
        String body = String.format(getResources().getString(R.string.sticker_invite_message_text)) + " " + lnk;
        Logger.error("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + enc);
        if (Build.VERSION.SDK_INT >= 19) {  // At least KitKat
            // On API 19 and later the SMS goes to a "smsto:" URI with the number URI-encoded and
            // the text in the sms_body extra.
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());

            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            sendIntent.putExtra("sms_body", body);

            if (defaultSmsPackage != null) { // Can be null in case that there is no default, then the user would be able to choose any app that supports this intent.
                sendIntent.setPackage(defaultSmsPackage);
            }
        } else {
            // Before API 19 the generic SMS view intent is used, with the number in the address
            // extra.
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", number);
            sendIntent.putExtra("sms_body", body);
        }
        try {
            // startActivity throws ActivityNotFoundException when no app handles the intent; it is
            // caught and logged, so the tap has no other visible effect.
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    private void loadContacts() {
        // The overlay is hidden in onPostExecute even when the result is dropped, so it does not
        // stay up after a null result.
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<InviteContactItem>>() {
            @Override
            protected List<InviteContactItem> doInBackground(Void... voids) {
                // Reads every stored contact, unlike the search, which queries the importer and
                // the repository.
                List<ZangiContact> contacts = NotificationHelper.getInstance().getStorageService().getAllContacts();
                if (contacts != null) {
                    List<InviteContactItem> inviteItems = new ArrayList<>();
                    for (int i = 0; i < contacts.size(); i++) {
                        for (int k = 0; k < contacts.get(i).getNumbers().size(); k++) {
                            InviteContactItem item = new InviteContactItem();
                            item.setName(contacts.get(i).getName());
                            item.setNumber(contacts.get(i).getNumbers().get(k).getNumber());
                            item.setNormalizedNumber(PhoneUtils.normalizeNumber(contacts.get(i).getNumbers().get(k).getNumber(), PhoneUtils.getCountryCode(), false));
                            inviteItems.add(item);
                        }
                    }
                    return inviteItems;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<InviteContactItem> list) {
                super.onPostExecute(list);
                progressLayout.setVisibility(View.GONE);
                if (list != null && !getViewDestroyed()) {
                    ContactInviteFragment.this.contacts = list;
                    contactListAdapter = new InviteContactListAdapter(getActivity(), list);
                    contactListView.setAdapter(contactListAdapter);
                    contactListAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }
}
