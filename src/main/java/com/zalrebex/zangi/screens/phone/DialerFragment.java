/*
 * Runs a phone dialer screen: keypad buttons edit a number field, and a text watcher on that field
 * shows or hides the edit buttons, rescales the text, starts a background lookup of a contact name
 * and filters a contact list. The call button sends out-call numbers straight to an out call or an
 * existing chat, and shows an action sheet for other numbers. The sheet's item index goes through
 * handleSheetAction to permission-gated call, video, message, out-call and callback paths. These
 * paths share currentNumber and the asynchronously resolved numberStatus, together with
 * awaitingStatus and zangiContactFound. Views, adapters and the sheet are created in onCreateView,
 * so every listener and the contact-change observer added in onViewCreated depend on that having
 * run first.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.adapter.KeypadAdapter;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ActionSheetDialog;
import com.zalrebex.zangi.screens.utils.ContactDescription;
import com.zalrebex.zangi.utils.DialpadBinder;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Dialler view
 */
public class DialerFragment extends BaseScreenFragment implements KeypadAdapter.OnKeypadItemClickListener {
    private final String logTag = DialerFragment.class.getCanonicalName();
    /**
     * Cleared at the start of each lookupContactName and set only on the UI thread by the newest
     * lookup thread when the matched contact reports isZangi; while true, resolveNumberStatus
     * answers ZANGI without a status check.
     */
    private boolean zangiContactFound = false;

    /**
     * View click listeners
     */
    final private View.OnClickListener digitClickListener = new View.OnClickListener() {

        // The button's tag is an integer code parsed with Integer.parseInt, so a tag that is not
        // an integer throws NumberFormatException; codes 0 to 9 are digits and 12 clears the
        // field.
        @Override
        public void onClick(View v) {
            final Object tag = v.getTag();
            int dialDigit = Integer.parseInt(tag.toString());
            // enteredNumber is a shared field, and requestCallBackOrOpenChat overwrites it as
            // well.
            enteredNumber = numberField.getText().toString();
            // Tag 15 deletes the character before the cursor; 10 and 11 are * and #
            if (dialDigit == 12) {
                // Clearing happens only while the session is connected and the field holds text;
                // otherwise code 12 does nothing.
                if (getSessionManager().isConnected() && !StringUtils.isNullOrEmpty(enteredNumber)) {
                    setNumberText(StringUtils.empty());
                }
            } else if (dialDigit == 15) {
                int deleteIndex = numberField.getSelectionStart();
                // A cursor at position 0 is treated as the end of the text, so with "123" and the
                // cursor at the start, deleteIndex becomes 3, the '3' is removed, and the cursor
                // ends at 2.
                if (deleteIndex == 0) {
                    deleteIndex = numberField.length();
                }
                getAppComponent().getSoundService().onDeletePressed();
                // An empty field gives deleteIndex 0, so only the delete sound plays and the text
                // is left unchanged.
                if (deleteIndex > 0) {
                    StringBuffer sb = new StringBuffer(enteredNumber);
                    sb.delete(deleteIndex - 1, deleteIndex);
                    setNumberText(sb.toString());
                    numberField.setSelection(deleteIndex - 1);
                }
            } else {
                // The tone is chosen by the raw code, so * and # play tones for codes 10 and 11
                // before they are mapped to characters.
                getAppComponent().getSoundService().playDigitTone(dialDigit);
                String digit = "";

                if (dialDigit == 10) {
                    digit = "*";
                } else if (dialDigit == 11) {
                    digit = "#";
                } else {
                    digit = Integer.toString(dialDigit);
                }
                // The character is converted to the locale's digit form before appendDigit inserts
                // it at the cursor.
                digit = ScreenUtils.localizeDigits(digit);
                appendDigit(digit);
            }
        }
    };
    /**
     * Handed to the adapter by reference, and filterContacts clears and refills this same list in
     * place, so the adapter always shows its current contents.
     */
    ArrayList<ContactDescription> searchResults = new ArrayList<ContactDescription>();
    private EditText numberField;
    private TextView findContactName;
    /**
     * Set from the field in onCreateView and used as the upper bound for growth in adjustTextSize;
     * while it is still 0, any resize call returns at once because the current size exceeds it.
     */
    private float defaultTextSize = 0;
    private final View.OnClickListener callClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Whatever the field holds, including an empty string, goes to dialOrOpenNumber.
            final String number = numberField.getText().toString();
            dialOrOpenNumber(number);
        }

    };

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private FrameLayout addContactButton;
    private FrameLayout deleteButton;
    private View contactListDivider;
    private View mainDialerLayout;
    private View diallerButton;
    private View progressBarCheck;
    private ActionSheetDialog actionSheet;
    /**
     * Null means the status of currentNumber is not yet known; showNumberSheet resets it, and its
     * callback fills it in.
     */
    private PhoneUtils.NumberStatus numberStatus;
    /**
     * Set when the message action is chosen, so that a status that arrives later still opens the
     * conversation from the showNumberSheet callback.
     */
    private boolean awaitingStatus;
    /**
     * Number the action sheet acts on; set in showNumberSheet and read by every sheet action.
     */
    private String currentNumber;
    /**
     * Non-null only when out calls were enabled at view creation; handleSheetAction uses this to
     * decide what index 3 means.
     */
    private BottomSheetAdapter.SheetItem outCallItem;
    private FragmentActivity hostActivity;
    private List<ZangiContact> contacts;
    private KeypadAdapter contactsAdapter;
    /**
     * One row per number for contacts that have several numbers, followed by a trailing row with
     * no contact for creating a new contact.
     */
    List<ContactDescription> contactRows;
    private RecyclerView contactsRecycler;
    private String enteredNumber;
    /**
     * The shown code assigns only Numbers; the text watcher changes the field's focusability only
     * in that mode.
     */
    enum InputMode {
        Numbers,
        Text
    }

    private InputMode inputMode;

    public DialerFragment() {
        super();
        onRegistrationChanged(logTag);
        setCurrentScreen(ScreenName.DIALER_T);
        // The dialer starts in number input mode.
        inputMode = InputMode.Numbers;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WeakReference<DialerFragment> fragmentRef = new WeakReference<DialerFragment>(this);

        View ret = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        contactListDivider = ret.findViewById(R.id.contact_list_divider);
        numberField = (EditText) ret.findViewById(R.id.screen_tab_dialer_editText_number);
        findContactName = (TextView) ret.findViewById(R.id.find_contact_name);
        // The sans-serif-light typeface is applied only from API 16 upward.
        if (Build.VERSION.SDK_INT > 15) {
            numberField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        // Each binding passes the main label, the sub-label, the integer tag read by
        // digitClickListener and the listener; * is tagged 10 and # is tagged 11.
        DialpadBinder.bindDialButton(ret, R.id.button0,"0", "+",0,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button1,"1","",1,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button2,"2","ABC",2,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button3,"3","DEF",3,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button4,"4","GHI",4,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button5,"5","JKL",5,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button6,"6","MNO",6,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button7,"7","PQRS",7,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button8,"8","TUV",8,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button9,"9","WXYZ",9,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button_shape,"#","",11,this.digitClickListener);
        DialpadBinder.bindDialButton(ret, R.id.button_star,"*","",10,this.digitClickListener);
        DialpadBinder.bindButton(ret, R.id.screen_tab_dialer_button_del_layout,15,this.digitClickListener);
        // The call button goes to callClickListener, which does not read its tag 13.
        DialpadBinder.bindButton(ret, R.id.dialler_button,13,this.callClickListener);
        addContactButton = (FrameLayout) ret.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButton = (FrameLayout) ret.findViewById(R.id.screen_tab_dialer_button_del_layout);
        mainDialerLayout = ret.findViewById(R.id.main_dialer_layout);

        diallerButton = ret.findViewById(R.id.dialler_button);
        progressBarCheck = ret.findViewById(R.id.progress_bar_check_number);

        progressLayout = (RelativeLayout) ret.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) ret.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        contactsRecycler = (RecyclerView) ret.findViewById(R.id.recycler_contacts);

        // The cached contacts are expanded into rows, and the create-contact row is added last;
        // filterContacts keeps rows without a contact in order and inserts matches at index 0, so
        // this row stays at the end of the results.
        contacts = ZangiEngine.getInstance().getContactService().getContactCache().getContacts();
        contactRows = this.buildContactRows(contacts);
        contactRows.add(new ContactDescription(null, getString(R.string.create_new_contact)));
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);

        boolean isRTL = LayoutDirectionManager.Companion.isRtl();
        // Falls back to the application context when the fragment has no context yet.
        Context context = getContext() == null ? MainApplication.Companion.getAppContext() : getContext();
        contactsAdapter = new KeypadAdapter(context, isRTL);
        contactsAdapter.setItems(searchResults);
        contactsAdapter.setListener(this);
        contactsRecycler.setAdapter(contactsAdapter);

        // The field starts without focus and, on API 26 and above, without the soft keyboard, so
        // tapping it doesn't raise the system keyboard; the watcher makes it focusable once it
        // holds text.
        numberField.setFocusable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            numberField.setShowSoftInputOnFocus(false);
        }
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged (Editable editable)
            {
            }
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged (CharSequence number, int start, int before, int count)
            {
                // Every edit here goes through setText, which replaces the whole text, so count is
                // the new full length: deleting from "123" gives count 2 and keeps the buttons
                // visible, while clearing gives 0 and hides them.
                if (count > 0) {
                    contactListDivider.setVisibility(View.VISIBLE);
                    addContactButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    contactListDivider.setVisibility(View.INVISIBLE);
                    addContactButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                if ((inputMode == InputMode.Numbers)) {
                    // Once text is present the field becomes focusable, so the user can place the
                    // cursor for insertion and deletion.
                    boolean focusable = (count > 0);
                    numberField.setFocusableInTouchMode(focusable);
                    numberField.setFocusable(focusable);
                }

                // The watcher is detached during resizing and reattached afterwards, so this
                // callback cannot run again from inside the resize pass.
                numberField.removeTextChangedListener(this);
                // With a whole-text replacement this is the new length minus the old length: "12"
                // to "123" gives 3 - 2 = 1 and shrinks, while "123" to "12" gives -1 and lets the
                // text grow back.
                final boolean shrinkSize = (count - before > 0);
                adjustTextSize(number.toString(), shrinkSize);
                numberField.addTextChangedListener(this);

                // The name lookup runs on its own thread, while the contact filter runs on the UI
                // thread within this callback.
                lookupContactName(number.toString());
                filterContacts(numberField.getText().toString());


            }
        };
        numberField.addTextChangedListener(textWatcher);

        ret.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View arg0)
            {
                // Returning true consumes the long press, so the 0 button's normal click does not
                // also append a 0.
                appendDigit("+");
                return true;
            }
        });

        deleteButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) {
                // A long press on delete empties the whole field.
                setNumberText("");
                return true;
            }
        });

        addContactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (numberField.length() > 0) {
                    AbstractZangiActivity.startAddContactActivity(getActivity(), numberField.getText().toString(), "", "", 1);
                }
            }
        });

        // When opened from a call screen, the field is pre-filled with the last stored number;
        // onResume clears the flag.
        if (getSettingsStore().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setNumberText(getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }

        // Captured after the field is set up, so later growth never goes past the layout's own
        // size.
        defaultTextSize = numberField.getTextSize();

        // Kept so that showNumberSheet can check the activity is still alive before showing the
        // sheet.
        hostActivity = getActivity();
        // Item positions here are the indices that handleSheetAction switches on: 0 call, 1 video,
        // 2 message, then the out-call item at 3 and callback at 4 only when both are added. If
        // the out-call item is left out, the callback item moves to index 3, and case 3 runs the
        // callback; adding or reordering other items changes which action each one triggers.
        List<BottomSheetAdapter.SheetItem> sheetItems = new ArrayList<>();
        sheetItems.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message));
        sheetItems.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.video_call));
        sheetItems.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_chat, R.string.message_from_message));

        if (!UserSettings.NetworkStateHolder.isOutCallDisabled()) {
            // The sheet item's title comes from the current network name, or from a string
            // resource when that name is empty.
            String networkName = UserSettings.NetworkStateHolder.getNetworkName().getValue();
            if (!TextUtils.isEmpty(networkName)) {
                outCallItem = new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, networkName);
            } else {
                outCallItem = new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, R.string.call_out);
            }
            sheetItems.add(outCallItem);
            // Observers for this owner are removed first, so creating the view again does not add
            // a second observer.
            UserSettings.NetworkStateHolder.getNetworkName().removeObservers(DialerFragment.this);
            UserSettings.NetworkStateHolder.getNetworkName().observe(DialerFragment.this, s -> {
                // Title text and title resource are set as a pair, so only one of them is in use
                // at a time.
                if (!TextUtils.isEmpty(s)) {
                    outCallItem.setTitle(s);
                    outCallItem.setTitleRes(0);
                } else {
                    outCallItem.setTitleRes(R.string.call_out);
                    outCallItem.setTitle("");
                }
            });
        }

        if (AppConstants.CALL_BACK_ENABLED){
            sheetItems.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_callback, R.string.call_back_from_message));
        }
        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), sheetItems);
        actionSheet = new ActionSheetDialog();
        // The index is routed to handleSheetAction; the actions read currentNumber themselves.
        actionSheet.setItemClickListener(index -> handleSheetAction(index, currentNumber));
        actionSheet.setAdapter(adapter);

        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the contact-list observer added in onViewCreated.
        NotificationCenter.EventBus.removeObserver(this);
    }

    @Override
    public void onPause() {
        Logger.info(logTag, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboardForView(numberField);
        // The flag is cleared at once, so the stored number is filled in only once after returning
        // from a call screen.
        if (getSettingsStore().getBoolean("FROM_CALL_ACTIVITY", false)) {
            getSettingsStore().putBoolean("FROM_CALL_ACTIVITY", false);
            // Text longer than one character is cleared; the stored number is then set 10 ms later
            // on the main thread, replacing whatever remains.
            if (numberField.getText().length() > 1) {
                numberField.getText().clear();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNumberText(getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * For the sheet's number, an existing conversation is opened; otherwise a callback is
     * requested with progress shown. If requestCallBack returns false, the progress is ended at once.
     */
    private void requestCallBackOrOpenChat() {
        enteredNumber = currentNumber;
        if (enteredNumber.length() > 0) {

            // The conversation is looked up by the number as entered; without one, the callback
            // request shows progress over the dialer layout.
            if(NotificationHelper.getInstance().getStorageService().getConversation(enteredNumber) == null) {
                showCallBackProgress(progressLayout,mainDialerLayout,progressBar);
                if (this.requestCallBack(enteredNumber, progressLayout,mainDialerLayout) == false) {
                    this.onCallBackFinished(progressLayout,mainDialerLayout);
                }
            } else {
                openChat(enteredNumber);
            }
        } else {
            if (numberField.length() > 0) {
                // A null result from formatNumber marks the number as invalid, and no number is
                // stored.
                if (PhoneUtils.formatNumber(numberField.getText().toString(), PhoneUtils.getDefaultCountryCode(), false) == null) {
                    showToastRes(R.string.invalid_number);
                    return;
                }

                getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberField.getText().toString(), true);

                if (!getSessionManager().isConnected()) {
                    showToastRes(R.string.not_connected_system_error);
                }
            } else {
                if (getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                    setNumberText(getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                } else {
                    showToastRes(R.string.please_enter_calling_number);
                }
            }
        }
    }

    /**
     * The sheet's number is used. A number that cannot be formatted is rejected with a toast. With
     * an empty number, the last stored number is filled in instead of dialling.
     */
    private void callOutOrOpenChat() {
        String number = currentNumber;

        if (number.length() > 0) {
            // Formatting with the default country code gives the full number, which is used both
            // to find a conversation and as the out-call target; the raw number is what gets
            // stored.
            if (PhoneUtils.formatNumber(number, PhoneUtils.getDefaultCountryCode(), true) != null) {

                getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                String numberFull = PhoneUtils.formatNumber(number, PhoneUtils.getDefaultCountryCode(), true);

                if(ZangiEngine.getInstance().getStorageService().getConversation(numberFull) == null) {
                    CallLauncher.makeOutCall(getActivity(), number, numberFull, number, true);
                } else {
                    openChat(numberFull);
                }
            } else {
                showToastRes(R.string.invalid_number);
            }
        } else {
            if (getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showToastRes(R.string.please_enter_calling_number);
            }
        }
    }

    /**
     * The permission helper either reports that permission is already held, so the call runs at
     * once, or runs the lambda later; in both paths a true result from handleNumberStatus replaces
     * the call with a toast or check.
     */
    private void dialWithPermission() {
        boolean hasPermission = PermissionUtils.checkPermission(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                if (!handleNumberStatus()) {
                    this.placeCall(currentNumber);
                }
            }
        });
        if (hasPermission) {
            if (!handleNumberStatus()) {
                this.placeCall(currentNumber);

            }
        }

    }

    /**
     * Any '+' is removed, and a single leading '0' is dropped when more than one character
     * remains, so "+0374" becomes "374" while "0" stays "0"; matches go to the front of the list,
     * which leaves later matches first.
     */
    private void filterContacts(String query) {
        // An empty query empties the results without updating the adapter's query.
        if (query.isEmpty()) {
            searchResults.clear();
            contactsAdapter.setItems(searchResults);
            return;
        }
        if (query.contains("+")) {
            query = query.replace("+", "");
        }
        if (query.length() > 1) {
            if (query.startsWith("0")) {
                query = query.substring(1);
            }
        }
        ContactDescription description;
        searchResults.clear();
        for (int i = 0; i < contactRows.size(); i++) {
            description = contactRows.get(i);

            // Rows without a contact, here the create-contact row, are always kept whatever the
            // query.
            if (description.getContact() == null) {
                searchResults.add(description);
            } else {
                ZangiContact contact = description.getContact();
                if (contact.getNumbers() == null) {
                    continue;
                }
                for (ZangiNumber number: contact.getNumbers()) {

                    // A number entry with an email stops the check for this row, so any numbers
                    // listed after it on the same contact are not tested.
                    if (number.getEmail() != null && !number.getEmail().isEmpty()) {
                        break;
                    }
                    // Full, local and E.164 forms are each tested with a substring match, and the
                    // first hit adds the row once.
                    if (number.getFullNumber() != null && number.getFullNumber().contains(query)) {
                        searchResults.add(0, description);
                        break;
                    }
                    if (number.getNumber() != null && number.getNumber().contains(query)) {
                        searchResults.add(0, description);
                        break;
                    }
                    if (number.getE164Number() != null && number.getE164Number().contains(query)) {
                        searchResults.add(0, description);
                        break;
                    }
                }
            }
        }
        // The adapter receives the normalized query, not the raw field text.
        contactsAdapter.setQuery(query);
        contactsAdapter.setItems(searchResults);

    }

    /**
     * Opens the chat with the number on the home screen, which the dialer screen leaves for.
     */
    private void openChat(String number) {
        startConversation(number, null, null, false);
        if (getActivity() instanceof ScreenDialerActivity) {
            getActivity().finish();
        }
    }

    private String lookupProfileName(String number) {
        // Uses the first profile's display name, with "" when there is no profile or no name.
        List<Profile> profiles = getContactRepository().getProfiles(number);
        if (profiles != null && !profiles.isEmpty()) {
            return ProfileServiceImpl.getDisplayNameOrDefault(profiles.get(0), "");
        }
        return "";
    }

    private void callEnteredWithPermission() {
        boolean hasPermission = PermissionUtils.checkPermission(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                this.requestCallBackOrOpenChat();
            }
        });
        if (hasPermission) {
            this.requestCallBackOrOpenChat();
        }
    }

    /**
     * A blocking service call that runs on the background thread started by handleNumberStatus; a
     * null result or a null body counts as false.
     */
    private boolean isZangiUser(String number) {
        boolean isZangiUser = false;

        ServiceResult<Boolean> result = ContactsApi.getInstance().checkZangiUser(number, false);
        if (result != null && result.getBody() != null) {
            isZangiUser = result.getBody();
        }

        return isZangiUser;
    }

    private void callFormattedWithPermission() {
        // Same permission pattern as dialWithPermission, leading to callOutOrOpenChat.
        boolean hasPermission = PermissionUtils.checkPermission(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                this.callOutOrOpenChat();
            }
        });
        if (hasPermission) {
            this.callOutOrOpenChat();
        }
    }

    private void stopSearchThread() {
        // The interrupted lookup is not checked for interruption inside its body, so it can still
        // post a name; only the newest thread can set zangiContactFound.
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }


    /**
     * The field receives the number as given; the localized form appears only in the debug log.
     */
    private void setNumberText(String number) {
        final String localizedNumber = ScreenUtils.localizeDigits(number);

        Logger.debug(logTag, "LOCALE_ number = " + number + " temp_number = " + localizedNumber);
        numberField.setText(number);
    }

    private Thread searchThread;
    /**
     * Each call replaces the previous lookup thread and clears zangiContactFound before looking up
     * the new query.
     */
    public void lookupContactName(String query) {
        stopSearchThread();
        zangiContactFound = false;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "";
                boolean isZangiContact = false;

                if (!TextUtils.isEmpty(query)) {
                    // Out-call numbers try profiles first and then contacts, never marking the
                    // contact flag; other numbers try the contact importer, then the contact
                    // service, and fall back to a profile name.
                    if (PhoneUtils.isOutCallNumber(query)) {
                        String profileName = lookupProfileName(query);
                        if (TextUtils.isEmpty(profileName)) {
                            ZangiContact contact = getContactImporter().findContact(query);
                            if (contact == null) {
                                contact = NotificationHelper.getInstance().getContactService().getContactByNumber(query);
                            }
                            if (contact != null) {
                                name = contact.getName();
                            }
                        } else {
                            name = profileName;
                        }
                    } else {
                        ZangiContact contact = getContactImporter().findContact(query);
                        if (contact == null) {
                            contact = NotificationHelper.getInstance().getContactService().getContactByNumber(query);
                        }
                        if (contact != null) {
                            name = contact.getName();
                            if (contact.isZangi()) {
                                isZangiContact = true;
                            }
                        } else {
                            name = lookupProfileName(query);
                        }
                    }
                }

                final String finalName = name;
                final boolean finalZangi = isZangiContact;
                final Thread worker = Thread.currentThread();
                // The result is posted to the name label's UI thread, since the view cannot be
                // touched from this worker.
                findContactName.post(new Runnable() {
                    @Override
                    public void run() {
                        findContactName.setText(finalName);
                        // searchThread is read on the UI thread, so a thread that another lookup
                        // has replaced can still set the label but cannot set the contact flag.
                        if (finalZangi && worker == searchThread) {
                            zangiContactFound = true;
                        }

                    }
                });
            }
        });

        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }


    /**
     * With no status yet, a spinner replaces the call button and the status callback in
     * showNumberSheet starts the conversation; otherwise the conversation starts now, named after
     * the label when it has text.
     */
    private void resolveNumber() {
        awaitingStatus = true;
        if (numberStatus == null) {
            showCheckProgress();
        }
        else{
            if (!handleNumberStatus()) {
                if (findContactName.getText() == null || findContactName.getText().equals("")) {
                    startConversationWithOptions(currentNumber, null, null, false, false);
                } else {
                    final CharSequence charSequence = findContactName.getText();
                    startConversationWithOptions(currentNumber, charSequence.toString(), null, false, false);
                }
            }

        }
    }

    /**
     * Reverses showCheckProgress; the status callback in showNumberSheet always calls this.
     */
    private void showDialButton() {
        diallerButton.setVisibility(View.VISIBLE);
        progressBarCheck.setVisibility(View.GONE);
    }

    private void showCheckProgress() {
        diallerButton.setVisibility(View.GONE);
        progressBarCheck.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the action must stop. NOT_ZANGI runs a background user check whose toast
     * tells an offline user from a non-user; INVALID and NOT_CONNECTED show a toast. Null and any
     * other status return false, so the caller goes ahead without a known status.
     */
    private boolean handleNumberStatus() {
        if (numberStatus == null) {
            return false;
        }

        if (numberStatus == PhoneUtils.NumberStatus.NOT_ZANGI) {
            final String number = currentNumber;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The number is normalized with the default country code before the user
                    // check.
                    String normalized = PhoneUtils.normalizeNumber(number, PhoneUtils.getDefaultCountryCode(), false);
                    boolean isZangiUser = isZangiUser(normalized);
                    // After the blocking check, the fragment may no longer be attached, so the
                    // toast is skipped when there is no activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (isZangiUser) {
                                showToastRes(R.string.contact_offline);
                            } else {
                                showToastRes(R.string.not_zangi_user);
                            }
                        });
                    }
                }
            }).start();
            return true;
        }

        if (numberStatus == PhoneUtils.NumberStatus.INVALID) {
            showToastRes(R.string.invalid_number);
            return true;
        } else if (numberStatus == PhoneUtils.NumberStatus.NOT_CONNECTED) {
            showToastRes(R.string.not_connected_system_error);
            return true;
        }

        return false;
    }


    /**
     * Uses permission request code 1009 for the video action, while the call and callback actions
     * use 1001.
     */
    private void startCallWithPermission() {
        boolean hasPermission = PermissionUtils.checkPermission(getActivity(), 1009, true, (permissions, granted) -> {
            if (granted) {
                if (!handleNumberStatus()) {
                    this.startCall(currentNumber);
                }
            }
        });
        if (hasPermission) {
            if (!handleNumberStatus()) {
                this.startCall(currentNumber);
            }
        }
    }

    private void startCall(String number) {
        // Stops without calling when prepareCall(true) returns false, unlike placeCall, which
        // ignores its result.
        if (!CallLauncher.prepareCall(true)) {
            return;
        }

        CallLauncher.makeCall(getActivity(), number, "");
        // Stores the number as the last dialled number, which an empty call press later recalls.
        getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * The digit goes in at the cursor, and the cursor moves one place on: "12" with the cursor at
     * 1 and digit "5" gives "152" with the cursor at 2; at 23 or more characters the input is
     * dropped silently.
     */
    private void appendDigit(String digit) {
        final EditText editText = numberField;
        int cursorPos = editText.getSelectionStart();

        final String number = this.numberField.getText().toString();
        StringBuilder stringBuilder = new StringBuilder(number);

        if (this.numberField.length() < 23) {
            stringBuilder.insert(cursorPos, digit);
            this.setNumberText(stringBuilder.toString());
            editText.setSelection(cursorPos + 1);
        }
    }

    private void placeCall(String number) {
        // The result of prepareCall(false) is not checked; the call is made either way.
        CallLauncher.prepareCall(false);
        CallLauncher.makeCall(getActivity(), number, "");
        getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * Non-empty numbers are stored first. Out-call numbers open an existing conversation or place
     * an out call directly, and every other number opens the action sheet. An empty number recalls
     * the last stored number into the field with the cursor at the end.
     */
    private void dialOrOpenNumber(String number) {
        if (number.length() > 0) {
            getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);

            if (PhoneUtils.isOutCallNumber(number)) {
                String numberFull = PhoneUtils.formatNumber(number, PhoneUtils.getDefaultCountryCode(), true);

                if(ZangiEngine.getInstance().getStorageService().getConversation(numberFull) == null) {
                    CallLauncher.makeOutCall(getActivity(), number, numberFull, number, true);
                } else {
                    openChat(numberFull);
                }
            } else {
                showNumberSheet(number, getActivity());
            }
        } else {
            setNumberText(getSettingsStore().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            numberField.setSelection(numberField.length());
        }
    }

    /**
     * A contact with two or more numbers becomes one copy per number, each holding a single number
     * and only the name, first-name and last-name fields; a contact with one number or none is
     * kept as it is, and null entries are skipped. For example, a contact with 3 numbers gives 3
     * rows.
     */
    private List<ContactDescription> buildContactRows(List<ZangiContact> contacts) {
        List<ContactDescription> contactRows = new ArrayList<>();
        int j;
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) != null) {
                    if(contacts.get(i).getNumbers() != null && contacts.get(i).getNumbers().size() > 1){
                        for(j = 0; j < contacts.get(i).getNumbers().size(); j++){
                            ZangiContact contact = new ZangiContact();
                            List<ZangiNumber> zangiNumberList = new ArrayList<>();
                            zangiNumberList.add(contacts.get(i).getNumbers().get(j));
                            contact.setNumbers(zangiNumberList);
                            contact.setName(contacts.get(i).getName());
                            contact.setFirstName(contacts.get(i).getFirstName());
                            contact.setLastName(contacts.get(i).getLastName());
                            contactRows.add(new ContactDescription(contact, ""));
                        }
                    }else {
                        contactRows.add(new ContactDescription(contacts.get(i), ""));
                    }
                }
            }
        }
        return contactRows;
    }

    @Override
    public void onItemClick(int position) {
        // Positions beyond the current results are ignored, since the list may have been
        // refiltered after the click was queued.
        if (position >= searchResults.size()) {
            return;
        }
        ZangiContact contact = searchResults.get(position).getContact();
        String number = "";
        if (contact != null) {
            if (contact.getNumbers() != null && contact.getNumbers().size() > 0) {
                // Only the first number is used, preferring the full form, then the local form,
                // then E.164; if none is present the empty string reaches dialOrOpenNumber, which
                // recalls the last number.
                ZangiNumber num = contact.getNumbers().get(0);
                if(num.getFullNumber() != null){
                    number = num.getFullNumber();
                } else if(num.getNumber() != null){
                    number = num.getNumber();
                } else if(num.getE164Number() != null){
                    number = num.getE164Number();
                }
            }

            dialOrOpenNumber(number);
        } else if (searchResults.get(position).getDescription().equals(getString(R.string.create_new_contact))) {
            AbstractZangiActivity.startAddContactActivity(getActivity(), numberField.getText().toString(), "", "");
        }
    }

    /**
     * The text is measured at the field's current size, and the limit is the measured width minus
     * an eighth: 800 px gives a limit of 700. Shrinking takes 2 px per step while the text is too
     * wide; growing adds 2 px per step while it fits and is below the default. Each step calls the
     * method again with a new Paint at the new size.
     */
    private void adjustTextSize(String text, final boolean shrinkSize) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(numberField.getTextSize());
        paint.getTextBounds(text, 0, text.length(), bounds);
        int w = bounds.left + bounds.right;
        w = Math.abs(w);

        final int factorWidth = numberField.getMeasuredWidth() / 8;
        int maxWidth = numberField.getMeasuredWidth() - (factorWidth);
        if (maxWidth < 0) {
            return;
        }
        float currentSize = numberField.getTextSize();
        // Sizes below 2 px or above the captured default stop resizing, which bounds the recursion
        // from both ends.
        if (currentSize < 2 || currentSize > defaultTextSize) {
            return;
        }


        if (shrinkSize) {
            if (w > maxWidth && currentSize > 2) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberField.getTextSize() - 2);
                adjustTextSize(text, true);
            }
        } else {
            if (numberField.getTextSize() < defaultTextSize && w < maxWidth) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberField.getTextSize() + 2);
                adjustTextSize(text, false);
            }
        }
    }

    public void showNumberSheet(String number, Context context) {
        // Status and waiting flag are reset before resolution starts, so a status left over from
        // an earlier number is never used.
        awaitingStatus = false;
        numberStatus = null;
        currentNumber = number;
        // The callback may run at once when zangiContactFound is set, and it always restores the
        // call button.
        this.resolveNumberStatus(currentNumber, status -> {
            numberStatus = status;
            if (awaitingStatus) {
                if (!handleNumberStatus()) {
                    startConversationWithOptions(currentNumber, currentNumber, null, false, false);
                }
            }
            showDialButton(); // Hide progress, show call button
        });

        // If the sheet is already showing, only the status resolution for the new number takes
        // place.
        if (actionSheet.isAdded()) {
            return;
        }

        try {
            actionSheet.setTitle(ScreenUtils.localizeDigits(currentNumber));
            // The sheet is shown only while the host activity exists and is not finishing;
            // exceptions from showing it are printed and ignored.
            if (hostActivity != null && !hostActivity.isFinishing()) {
                actionSheet.show(hostActivity.getSupportFragmentManager(), "asd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void resolveNumberStatus(String number, PhoneUtils.NumberStatusCallback callback) {
        // A contact marked by the latest name lookup skips the status check.
        if (zangiContactFound) {
            callback.onResult(PhoneUtils.NumberStatus.ZANGI);
            return;
        }
        PhoneUtils.checkNumberStatus(number, callback, getActivity());
    }

    /**
     * Indices other than 0 to 4 do nothing. Every action reads currentNumber rather than the
     * number argument.
     */
    public void handleSheetAction(int index, String number) {
        switch (index) {
            case 0:
                dialWithPermission();
                break;
            case 1:
                startCallWithPermission();
                break;
            case 2:
                this.resolveNumber();
                break;
            case 3:
                if (outCallItem == null) {
                    this.callEnteredWithPermission();
                } else {
                    this.callFormattedWithPermission();
                }
                break;
            case 4:
                this.callEnteredWithPermission();
                break;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a contact list change, the rows are rebuilt with the create-contact row last and the
        // results are filtered again when the field has text; an empty field keeps the adapter on
        // the existing, unchanged results list.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CONTACT_LIST_CHANGED, event -> {
            contacts = ZangiEngine.getInstance().getContactService().getContactCache().getContacts();
            contactRows = buildContactRows(contacts);
            contactRows.add(new ContactDescription(null, getString(R.string.create_new_contact)));
            contactsAdapter.setItems(searchResults);
            if (numberField != null) {
                if (!numberField.getText().toString().isEmpty()) {
                    filterContacts(numberField.getText().toString());
                }
            }
            // The observer is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }
}
