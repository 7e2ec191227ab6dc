/*
 * Hosts a single fragment chosen by a Class extra in the launching intent and titles the toolbar
 * for it. onCreate inflates the shared layout, installs the toolbar as the support action bar with
 * Up enabled, then calls initFragment. initFragment instantiates the fragment, sets the title
 * through ActionBarByFragment, and places the fragment in main_layout_general. When two
 * configuration flags report a language change, initFragment opens MainActivity instead. The
 * static sInstance points at the activity from initFragment until onDestroy, and the static TAG is
 * overwritten with the hosted fragment's class name.
 */
package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.roaming.free.AddNewRoamingNumberFragment;
import com.zalrebex.zangi.screens.roaming.free.RoamingFragment;
import com.zalrebex.zangi.screens.roaming.free.MyFreeRoamingsFragment;
import com.zalrebex.zangi.screens.settings.free.minutes.RateGetTextFragment;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.zangi.screens.settings.free.minutes.MyMinutesFragment;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount;
import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.LowDataUsageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.zangi.screens.settings.more.settings.BlockContactFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ServicesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsBaseFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VerifyPhoneNumberFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.screens.sms.GroupMsgStatusFragment;
import com.zalrebex.zangi.screens.utils.CountryPickerActivity;

public class BaseFragmentActivity extends AppModeNotifierActivity  {

    public static final int COUNTRY_LIST_REQUEST_CODE = 1915;
    /**
     * Static and not final: initFragment replaces it with the hosted fragment's canonical name,
     * which then tags the fragment transaction and later log lines for every instance.
     */
    private static String TAG = BaseFragmentActivity.class.getCanonicalName();
    /**
     * Stays null when initFragment takes the language-change path or throws; onCreateOptionsMenu
     * checks this.
     */
    private Fragment mFragment;
    /**
     * Simple class name of the hosted fragment, compared by the Up handler.
     */
    private String mFragmentName;
    /**
     * Set at the end of initFragment, even when it failed, and cleared in onDestroy.
     */
    public static BaseFragmentActivity sInstance;
    public Toolbar toolbar;
    private Menu mMenu;

    /**
     * Picks the title resource by testing the fragment's type in order, and the first matching
     * branch wins. A fragment matching several listed types gets the earliest title, and unmatched
     * types keep the default titel_zangi. Returns without change when no action bar is installed.
     */
    private void ActionBarByFragment(Fragment mFragment) {
        if (getSupportActionBar() == null) {
            return;
        }

        int m = R.string.titel_zangi;

        if (mFragment instanceof ContactsFragment) {
            // Contacts only restyles the title text; the title itself stays the default.
            toolbar.setTitleTextAppearance(this,R.style.ToolbarTitleAppearanceGroupSettings);
        } else if (mFragment instanceof VirtualNetworkFragment) {
            m = R.string.virtual_network;
        } else if (mFragment instanceof ScreenMyAccount) {
            m = R.string.title_account;
        } else if (mFragment instanceof ServicesFragment) {
            m = R.string.servics;
        } else if (mFragment instanceof VerifyPhoneNumberFragment) {
            m = R.string.verifay_phone_number;
        } else if (mFragment instanceof SettingsBaseFragment) {
            m = R.string.action_settings;
        } else if (mFragment instanceof MultiSelectContactsFragment) {
            m = R.string.select_contacts;
        } else if (mFragment instanceof FreeMinutesListFragment){
            m = R.string.title_my_minutes;
        } else if (mFragment instanceof MyFreeRoamingsFragment) {
            m = R.string.my_free_Roamings;
        } else if (mFragment instanceof AddNewRoamingNumberFragment) {
            m = R.string.add_new_number_roaming;
        } else if (mFragment instanceof CountryPickerActivity) {
            m = R.string.no_title;
        } else if (mFragment instanceof RoamingFragment) {
            m = R.string.title_roaming;
        } else if (mFragment instanceof ChatSettingsFragment) {
            m = R.string.chat_settings;
        } else if (mFragment instanceof PrivacySettingsFragment) {
            m = R.string.privacy_settings;
        } else if (mFragment instanceof NotificationSettingsFragment) {
            m = R.string.notification_settings;
        } else if (mFragment instanceof LowDataUsageFragment) {
            m = R.string.low_bandwidch_mode_title;
        } else if (mFragment instanceof AboutCreditFragment) {
            m = R.string.title_about_credit;
        } else if (mFragment instanceof MyMinutesFragment) {
            m = R.string.title_my_minutes;
        } else if (mFragment instanceof BlockContactFragment) {
            m = R.string.block_contact_header;
        } else if (mFragment instanceof RateGetTextFragment) {
            m = R.string.rate_get_text_btn;
        } else if (mFragment instanceof FreeMinutesFragment) {
            m = R.string.no_title;
        } else if (mFragment instanceof ForwardMessageFragment) {
            // The title resource id comes from the intent, with forward_title when the extra is
            // absent.
            m = getIntent().getIntExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title);
        } else if (mFragment instanceof GroupMsgStatusFragment) {
            m = R.string.msg_status_info;
        }

        getSupportActionBar().setTitle(m);
    }

    /**
     * Reads the fragment class from the intent extra. A missing extra makes fragment null, so the
     * getCanonicalName call throws and the catch only logs it, leaving no fragment shown.
     */
    protected void initFragment() {
        Intent intent = getIntent();
        try {
            Class<?> fragment = (Class<?>) intent.getSerializableExtra("com.atomcall.atom.FragmentName");
            TAG = fragment.getCanonicalName();
            // Both "continue" and the language-change flag must be true. The language flag is then
            // cleared so the redirect to MainActivity happens once per change, and no fragment is
            // created.
            if (NotificationHelper.getInstance().getConfigurationService().getBoolean("continue", false) == true && NotificationHelper.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeAction, false) == true) {
                NotificationHelper.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeAction, false,true);
                startActivity(new Intent(MainApplication.Companion.getMainContext(), MainActivity.class));
            } else {
                Logger.debug("BaseFragmentActivity", TAG + "================");
                mFragment = Fragment.instantiate(this, fragment.getName());
                mFragmentName = fragment.getSimpleName();
                // The title is set before the commit, while the fragment is only instantiated, so
                // it depends only on the fragment's type.
                ActionBarByFragment(mFragment);
                // replace removes whatever already sits in main_layout_general; the tag is the
                // fragment's canonical name, so the fragment can be found by it.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, mFragment, TAG).commit();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        sInstance = this;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "aaaaaaaaa oncreate");
        setContentView(R.layout.base_fragment_activity);
        // The separate shadow view is hidden from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View v = findViewById(R.id.toolbar_shadow);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must precede the getSupportActionBar calls below, which would otherwise return null.
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Runs last because ActionBarByFragment needs the action bar set up above.
        initFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu only once a fragment is hosted; returning true shows the menu in either
        // case.
        if (mFragment != null) {
            mMenu = menu;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // sendContacts is empty only if SendContactFragment has no canonical name;
                // otherwise it holds the simple name of MultiSelectContactsFragment. Up therefore
                // goes back through onBackPressed only when that fragment is hosted, and finishes
                // the activity for every other fragment.
                String sendContacts = SendContactFragment.class.getCanonicalName() == null ? "" : MultiSelectContactsFragment.class.getSimpleName();
                if (!TextUtils.isEmpty(mFragmentName) && mFragmentName.equals(sendContacts)) {
                    onBackPressed();
                } else finish();

                break;
        }
        // The superclass still receives the item after the switch, home included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        return super.processKeyDown(keyCode, event);
    }
}
