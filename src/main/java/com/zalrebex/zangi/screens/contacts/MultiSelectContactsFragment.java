/*
 * The picked contacts live in one list, selected. It is given to the strip adapter when the view
 * is built, and showSelection passes a new copy after each change. A tap on a list row adds or
 * removes a contact there; a tap in the strip removes one by position and refreshes the list. The
 * confirm menu item, added only when a mode is set, acts on the whole selection and then closes
 * the activity.
 */
package com.zalrebex.zangi.screens.contacts;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.actions.ContactsScreenMode;
import com.zalrebex.zangi.adapter.ContactSearchAdapter;
import com.zalrebex.zangi.adapter.MultiSelectAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.items.MultiSelectListItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.SendContactFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks contacts from the address book. Opened to invite friends (the picked ones get the
 * invitation by SMS) or to add favourites (the picked ones are starred); without a mode it picks
 * one contact to send in a chat. The picked contacts are shown in a strip above the list, where a
 * tap takes one out again.
 */
public class MultiSelectContactsFragment extends BaseScreenFragment implements ContactSearchAdapter.OnItemClickListener, MultiSelectAdapter.OnItemSelectionListener {

    /**
     * Serves both as this screen's tag and as the log tag for failed favourite updates.
     */
    private static final String TAG = MultiSelectContactsFragment.class.getCanonicalName();
    /**
     * Null when the intent carries no mode; that selects the path that sends one contact.
     */
    private ContactsScreenMode mode;
    private ContactSearchAdapter contactsAdapter;
    private MultiSelectAdapter selectedAdapter;
    private RecyclerView selectedList;
    /**
     * Keeps the order in which contacts were picked. onItemSelected removes entries by their index
     * here.
     */
    private final List<MultiSelectListItem> selected = new ArrayList<>();

    public MultiSelectContactsFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenName.MULTISELECT_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (getActivity() != null && getActivity().getIntent() != null) {
            // Read before any view is built, because the adapter setup and the options menu both
            // depend on it.
            mode = (ContactsScreenMode) getActivity().getIntent().getSerializableExtra(AppConstants.CONTACTS_SCREEN_MODE);
        }
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.background_color);

        selectedList = new RecyclerView(getContext());
        selectedList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        selectedAdapter = new MultiSelectAdapter(getContext(), selected);
        selectedAdapter.setDelegate(new WeakReference<>(this));
        selectedList.setAdapter(selectedAdapter);
        // Hidden until something is picked; showSelection shows and hides it.
        selectedList.setVisibility(View.GONE);
        root.addView(selectedList);

        EditText search = new EditText(getContext());
        search.setHint(R.string.search);
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter narrows its current list, so each change starts from all contacts.
                contactsAdapter.getFilter().filter("");
                // A query is lower-cased before filtering. An empty query keeps the full list from
                // the line above.
                if (s.length() > 0) {
                    contactsAdapter.getFilter().filter(s.toString().toLowerCase());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        root.addView(search);

        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        contactsAdapter = new ContactSearchAdapter(getContext());
        // Without a mode one contact is picked to be sent, so the rows carry no check boxes.
        contactsAdapter.setMultiSelect(mode == null);
        contactsAdapter.setListener(this);
        list.setAdapter(contactsAdapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The initial empty filter fills the list with all contacts.
        contactsAdapter.getFilter().filter("");
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without a mode there is no confirm item, because a tap already moves on to the send
        // screen.
        if (mode != null) {
            menu.add(0, R.id.confirm_button, 0, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm_button) {
            confirm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(com.zalrebex.zangi.screens.widget.CustomCheckBox checkBox, int position, ZangiContact contact) {
        if (mode == null) {
            // The adapter handed the picked contact to ContactsManager, where the send screen
            // takes it.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout_general, new SendContactFragment())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            return;
        }
        // A second tap on a picked contact unpicks it. Matching uses ZangiContact.equals.
        MultiSelectListItem item = findItem(contact);
        if (item == null) {
            item = new MultiSelectListItem();
            item.setContact(contact);
            item.setSelected(true);
            selected.add(item);
        } else {
            selected.remove(item);
        }
        // The box is set from the list after the change, so it matches selected whether the
        // contact was added or removed.
        checkBox.setCheked(findItem(contact) != null);
        showSelection();
    }

    @Override
    public void onItemSelected(int position) {
        // A position outside the list is ignored.
        if (position < 0 || position >= selected.size()) {
            return;
        }
        selected.remove(position);
        showSelection();
        // The contact list is rebound after the removal.
        contactsAdapter.notifyDataSetChanged();
    }

    private MultiSelectListItem findItem(ZangiContact contact) {
        for (MultiSelectListItem item : selected) {
            // Items without a contact never match.
            if (item.getContact() != null && item.getContact().equals(contact)) {
                return item;
            }
        }
        return null;
    }

    private void showSelection() {
        // A new copy of the list is passed on every change.
        selectedAdapter.setItems(new ArrayList<>(selected));
        selectedList.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void confirm() {
        // An empty selection only shows a toast, and the screen stays open.
        if (selected.isEmpty()) {
            showToastRes(R.string.select_contacts);
            return;
        }
        if (mode == ContactsScreenMode.INVITE_FRIENDS) {
            List<String> numbers = new ArrayList<>();
            for (MultiSelectListItem item : selected) {
                // Only the first non-empty number of each contact is invited, and a contact with
                // none adds nothing. For contacts A ["", "555"] and B ["777"], the recipients are
                // "555;777".
                for (ZangiNumber number : item.getContact().getNumbers()) {
                    if (!TextUtils.isEmpty(number.getNumber())) {
                        numbers.add(number.getNumber());
                        break;
                    }
                }
            }
            sendSms(TextUtils.join(";", numbers), MainApplication.getMainContext().getText(R.string.invitation_email_text));
        } else {
            for (MultiSelectListItem item : selected) {
                final ZangiContact contact = item.getContact();
                // Each contact is starred in the cache at once and its server update is queued. A
                // failed update is only logged, and the cache keeps the star.
                NotificationHelper.getInstance().getContactService().getContactCache().setFavorite(contact, true);
                MainApplication.getRequestExecutor().execute(() -> {
                    try {
                        ContactsApi.getInstance().updateFavorite(contact, false);
                    } catch (Exception e) {
                        Logger.error(TAG, "favorite: " + e.getMessage());
                    }
                });
            }
        }
        // The activity closes right after the work is queued, without waiting for the server
        // calls.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
