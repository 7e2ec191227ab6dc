/*
 * Hosts the app's main screen: a four-page pager (messages, recent calls, contacts and a settings
 * page) with a toolbar, a floating action button whose icon and action follow the current page,
 * badges for unread messages and missed calls, a return-to-call bar and an enable-notification
 * bar. Intents from notifications pass through missedCallChecker, checkCalling and
 * SwitchScreenIfNeeded in onCreate and onNewIntent, which either select a page or open a chat,
 * contact or settings fragment. The selected page is kept in a shared Bundle under the
 * CURRENT_TAB_POSITION key, reached through NotificationHelper's audio player arguments, and
 * several methods write and read it back. Receivers and event-bus observers are added in onResume,
 * partly removed in onPause and fully removed in onDestroy. In-app billing is set up in onStart,
 * queried once registration succeeds and disposed in onStop; a static weak reference exposes the
 * live instance.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.ActionType;
import com.zalrebex.zangi.actions.ActivityNavigation;
import com.zalrebex.zangi.adapter.MainTabsAdapter;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.ProfileManager;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallInterface;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.extended.ScrollingFABBehavior;
import com.zalrebex.zangi.items.BlockedItem;
import com.zalrebex.zangi.listeners.ToolbarController;
import com.zalrebex.zangi.managers.AuthManager;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.settings.more.settings.ServicesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkSignInFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.SmsTabScreen;
import com.zalrebex.zangi.utils.ActivityHelper;
import com.zalrebex.zangi.utils.ClockUtils;
import com.zalrebex.zangi.utils.FastDateTimeUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.WindowHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import kotlin.Unit;

/**
 * Implements ToolbarController so child screens can switch between the normal toolbar and the
 * extended bar, and the SMS tab's long-click listener so the messages page can hand over an
 * ExtendedBar to show in place of the toolbar.
 */
public class HomeActivity extends AppModeNotifierActivity
    implements ToolbarController, SmsTabScreen.ItemLongClickListener {

    private static final String TAG = HomeActivity.class.getCanonicalName();
    /**
     * Both receivers are recreated by initBroadcastRecvs on every onResume, registered right
     * after, and unregistered in onPause, so they only run while the screen is in the foreground.
     */
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    private MainTabsAdapter mTabsAdapter;
    /**
     * Created and registered once in onCreate and unregistered in onDestroy, so date and time
     * changes are followed for the whole life of the activity, even while it is paused.
     */
    private BroadcastReceiver mTimeAndTimeZoneChangedReceiver;
    private FloatingActionButton mFABButton;
    private RelativeLayout extendBarContainer;
    private ViewPager viewPager;
    /**
     * Static so other classes can reach the tab strip; it is reassigned each time
     * setupTabsWithBadge runs.
     */
    public static TabLayout tabLayout;
    /**
     * Either badge stays null if its BadgeView constructor throws in setupTabsWithBadge;
     * setMessagesBadge and setMissedBadge return early in that case.
     */
    private BadgeView smsBadge;
    private BadgeView recentBadge;
    private Handler handler = new Handler();
    private View returnToCall;
    private View enabletNotification;
    private AppBarLayout appbarLayout;
    /**
     * Read again from the app bar's CoordinatorLayout params on each collapse or expand call
     * instead of being set once.
     */
    private AppBarLayout.Behavior behavior;
    private CoordinatorLayout rootLayout;
    /**
     * Cleared when onCreate applies a pending language change, so the floating button is then not
     * forced visible.
     */
    private boolean showFloatingBtn = true;

    /**
     * actionBar and title are cached by setBarTitleByTab; connectionStatusChanged writes the
     * cached title back once the connection returns.
     */
    private ActionBar actionBar;
    private String title;
    private Toolbar toolbar;
    /**
     * Attached to the active call session in onResume and removed in onPause; when the session
     * reports TERMINATED the return-to-call bar is hidden on the UI thread, because the thread
     * that calls update is not fixed here.
     */
    private Observer avSessionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            AvSession audioAvSession = (AvSession) data;
            if (audioAvSession.getConnectionState() == CallInterface.ConnectionState.TERMINATED) {
                runOnUiThread(HomeActivity.this::hideReturnToCall);
            }
        }
    };

    private AvSession avSession;
    private Runnable runnable = null;

    /**
     * Debounces through the shared AppConstants.timestamp: a click at elapsed time 5000 ms
     * followed by one at 5600 ms gives a gap of 600 < 1000, so the second click is ignored.
     * Because the timestamp is static, any other code that updates it also blocks clicks here.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (SystemClock.elapsedRealtime() - AppConstants.timestamp < 1000) {
                return;
            }
            AppConstants.timestamp = SystemClock.elapsedRealtime();
            // Chooses the action by page: 0 starts a new chat, 1 opens the dialer and 2 adds a
            // contact. Page 3 has no case, and setFABButtonByTab hides the button there.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    // An empty one-to-one conversation marked as new is opened in the
                    // drawer_layout container; isNewChatOpening is set before the open call so the
                    // chat screen can see it.
                    Conversation conversation = new Conversation();
                    conversation.setNew(true);
                    conversation.setGroup(false);
                    AppConstants.isNewChatOpening = true;
                    ChatNavigator.Navigator.openConversation(conversation, HomeActivity.getInstance(),
                        Integer.valueOf(R.id.drawer_layout), null, false, false);
                    // After opening the chat, a messages page for which isReady is true leaves
                    // selection mode and the normal toolbar is restored, so the extended bar is
                    // not left showing.
                    SmsTabScreen smsTabScreen = (SmsTabScreen) mTabsAdapter.getFragment(0);
                    boolean ext = smsTabScreen.isReady();
                    if (ext) {
                        smsTabScreen.exitSelectionMode();
                        setVisibilityToolbar();
                    }
                    break;
                case 1:
                    Intent i = new Intent(HomeActivity.this, ScreenDialerActivity.class);
                    startActivity(i);
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", "", 2);
                    break;
            }
        }
    };

    /**
     * iabHelper exists from initIab until destroyIab; iabStarted turns true only in a successful
     * setup callback, and queryIab does nothing until then.
     */
    private IabHelper iabHelper;
    private Boolean iabStarted = false;
    /**
     * skus holds the product ids, rebuilt by initIab; skudLst is filled by queryIab with the
     * products found in the inventory and searched by validatePurchase for price and currency.
     */
    List skus = new ArrayList();
    List<CreditProduct> skudLst = new ArrayList<CreditProduct>();

    /**
     * The last status passed to connectionStatusChanged; its delayed check reads this after 7
     * seconds to see whether the connection came back in the meantime.
     */
    private Boolean isNetwork = true;

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Adds the bar supplied by the messages page to the container and shows it;
     * setVisibilityToolbar hides the container again. A null bar is ignored.
     */
    @Override
    public void onItemLongClicked(ExtendedBar view) {
        if(view != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.addView(view);
        }
    }

    /**
     * The argument is a color resource id resolved through ContextCompat; below API 21 the call
     * has no effect.
     */
    private void setStatusBarColor(int color) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * The extra defaults to -10 when absent, so only an explicit 0 stores page 0 in the shared
     * bundle, and later reads of that key then select the messages page.
     */
    private void checkScreenWithIntent(Intent intent) {
        if (intent != null) {
            int tabPosition = intent.getIntExtra("com.atomcall.atom.TAB_POSITION_WITH_NOTIFICATION", -10);
            if (tabPosition == 0) {
                NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", tabPosition);
            }
        }
    }

    /**
     * The action extra defaults to -1. The notification actions are handled when no calling screen
     * exists, when the extra is absent, or when it equals 4; in every other case a call screen is
     * live, so this activity finishes and brings the call screen forward. An intent with no extras
     * is ignored.
     */
    private void checkCalling(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            int action = intent.getIntExtra(AppConstants.zangiAction, -1);
            if (CallingFragmentActivity.getInstance() == null || action == -1 || action == 4) {
                // A missed-call action stores page 1, closes any open chat, and sends the badge
                // broadcast that mMissedCallReceiver turns into setMissedBadge while it is
                // registered.
                if (ActionType.ACTION_SHOW_MISSED_CALL.ordinal() == action) {
                    Logger.i(TAG, "!!!!!Missed notification");
                    NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 1);
                    backConversationView();
                    MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.atomcall.atom.ScreenRecent.badge"));
                } else if (ActionType.ACTION_SHOW_CONTSHARE_SCREEN.ordinal() == action) {
                    NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 2);
                }
            } else {
                finish();
                getScreenService().showCallScreen();
            }
        }
    }

    /**
     * Opens the system insert-contact screen; finishActivityOnSaveCompleted asks the contacts app
     * to return here once the contact is saved.
     */
    private void createNewContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    /**
     * Returns true only when a chat fragment is referenced, still reachable and visible, after
     * closing it; processKeyDown and the missed-call path use the result to decide whether the
     * back press was consumed.
     */
    public boolean backConversationView() {
        if (ChatNavigator.Navigator.getChatFragmentReference() != null) {
            ChatFragment chatScreen = (ChatFragment) ChatNavigator.Navigator.getChatFragmentReference().get();
            if (chatScreen != null) {
                if (chatScreen.isVisible()) {
                    chatScreen.closeConversation();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds new receiver objects on every call, so it must run before registerBroadcastRecvs,
     * which registers whatever these fields hold.
     */
    private void initBroadcastRecvs() {
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the persistent IS_FROM_FIRST_LOGIN setting only when the user is
                // unauthorized or the setting is already true, and the shared bundle also carries
                // fromLogin = true.
                if (!AuthManager.INSTANCE.isAuthorized() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (NotificationHelper.getInstance().getAudioPlayer().getArguments().getBoolean("com.atomcall.atom.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };
    }

    /**
     * All three observers are keyed by this activity. Connection changes drive the title, CRASH
     * finishes the current instance, and registration events are moved to the UI thread.
     */
    private void registerBroadcastRecvs() {
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CONNECTION_STATUS_CHANGED, data -> {
            connectionStatusChanged((Boolean)data);
            return Unit.INSTANCE;
        });

        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CRASH, data -> {
            if(HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().finish();
            }
            return Unit.INSTANCE;
        });


        // The registration result is handed to actionRegisterEvent on the UI thread, which starts
        // contact sync, profile loading, the billing query and the blocked-list download.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT, data -> {
            RegistrationEventArgs args = (RegistrationEventArgs) data;
            runOnUiThread(() -> actionRegisterEvent(args));
            return Unit.INSTANCE;
        });

        this.registerReceiver(mMissedCallReceiver, new IntentFilter("com.atomcall.atom.ScreenRecent.badge"));
        this.registerReceiver(loginSuccess, new IntentFilter("com.atomcall.atom.LOGIN_SUCCESS"));
    }

    /**
     * Removes only the connection-status observer and the two receivers; the CRASH and
     * REGISTRATION_EVENT observers remain until onDestroy calls removeObserver(this).
     */
    private void unRegisterBroadcastRecvs() {
        NotificationCenter.EventBus.removeObserver(this, NotificationCenter.EventType.CONNECTION_STATUS_CHANGED);
        this.unregisterReceiver(mMissedCallReceiver);
        this.unregisterReceiver(loginSuccess);
    }

    /**
     * Acts only on REGISTRATION_OK and ignores every other event type.
     */
    public void actionRegisterEvent(RegistrationEventArgs args) {
        switch (args.getEventType()) {
            case REGISTRATION_OK: {
                runOnUiThread(()->connectionStatusChanged(true));
                getContactService().scheduleSync();
                // Looks up the profile of the user named by PhoneUtils.getUsername(""): with no
                // stored profile it is loaded from the server; otherwise the avatar is downloaded.
                String jid = PhoneUtils.getUsername("");
                ProfileManager profileMgr = NotificationHelper.getInstance().getProfileService();
                Profile p = profileMgr.getProfile(jid);
                if (p == null) {
                    profileMgr.loadProfileFromServer(jid);
                } else if (p.getState() == 1
                    || !profileMgr.isDownloading(jid) && (p.getState() == 5 || p.getState() == 2)) {
                    profileMgr.downloadProfileImage(p, jid, "avatar");
                }
                // A billing query failure is only logged, so the rest of the registration handling
                // still runs.
                try {
                    queryIab();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
                // The blocked list is fetched only when the contacts manager asks for it, and the
                // request flag is cleared as soon as the task starts, before its result is known.
                if (ContactsManager.INSTANCE.needsBlockedListDownload()) {
                    downloadBlockedContactsList();
                    ContactsManager.INSTANCE.setNeedsBlockedListDownload(false);
                }

                // Same first-login check as the loginSuccess receiver, repeated so the setting is
                // also cleared when registration succeeds.
                if (!AuthManager.INSTANCE.isAuthorized() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (NotificationHelper.getInstance().getAudioPlayer().getArguments().getBoolean("com.atomcall.atom.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    /**
     * Runs on the application's background executor. A null result or null body returns before the
     * local store is touched; otherwise the local blocked numbers are cleared and rebuilt from the
     * server's list.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadBlockedContactsList() {
        new AsyncTask<Void, Void, List<BlockedItem>>() {
            @Override
            protected List<BlockedItem> doInBackground(Void... voids) {
                try {
                    List<String> strList = new ArrayList<String>();
                    strList.add("66666666");
                    // Asks the contacts API for the blocked numbers using the "get" action and a
                    // one-element list.
                    ServiceResult<List<String>> blockedList = ContactsApi.getInstance().manageBlockedNumbers(strList, "get", true);
                    if (blockedList == null || blockedList.getBody() == null) {
                        return null;
                    }
                    getEngine().getBlockService().clearBlockedNumbers();
                    List<BlockedItem> blockedItemList = new ArrayList<BlockedItem>();
                    // For each number returned, builds a BlockedItem for display and a
                    // ZangiBlockNumber record for the block service, matching the number against
                    // local contacts first.
                    for (int i = 0; i < blockedList.getBody().size(); i++) {
                        BlockedItem blockedItem = new BlockedItem();
                        ZangiBlockNumber dbBlockItem = new ZangiBlockNumber();
                        ZangiContact zc = ContactsManager.INSTANCE.getContactByNumber(blockedList.getBody().get(i));
                        blockedItem.setNumber(blockedList.getBody().get(i));
                        BlockedItem item = getBlockidItem(zc, blockedList.getBody().get(i));
                        // The stored record's extra field holds the contact's ext id as text, or
                        // an empty string when there is no matching contact or it has no ext id.
                        if (zc != null && zc.getExtId() != null) {
                            dbBlockItem.setBlockedExField(String.valueOf(zc.getExtId()));
                        } else {
                            dbBlockItem.setBlockedExField("");
                        }
                        // The number, display value and label are copied from getBlockidItem's
                        // result; a matched contact is also saved again through the storage
                        // service.
                        if (item != null) {
                            blockedItem.setName(item.getName());
                            if (zc != null) {
                                getStorageService().updateContact(zc, false);
                            }
                            blockedItem.setDisplayValue(item.getDisplayValue());
                            dbBlockItem.setBlockedNumber(blockedList.getBody().get(i));
                            blockedItem.setLabel(item.getLabel());
                        } else {
                            blockedItem.setNumber(blockedList.getBody().get(i));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (!HomeActivity.this.isDestroyed()) {
                                    blockedItem.setLabel(HomeActivity.this.getString(R.string.title_mobile));
                                }
                            }
                        }
                        // Every number from the server is stored locally, whether or not it
                        // matched a contact.
                        getEngine().getBlockService().addBlockNumber(dbBlockItem);
                        blockedItemList.add(blockedItem);
                    }
                    return blockedItemList;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
    }

    /**
     * Resolves the name, number, label and display value for a blocked number. With a contact, its
     * numbers are scanned for an exact full-number match; without one it checks the stored
     * conversation, then the recent call, and finally falls back to the profile or the bare
     * number. The default empty item is returned when a contact has no matching number.
     */
    public BlockedItem getBlockidItem(ZangiContact contact, String number) {
        BlockedItem item = new BlockedItem();
        if (contact != null) {
            ArrayList<ZangiNumber> numbers = (ArrayList<ZangiNumber>) contact.getNumbers();
            // The loop continues after a match, so if several entries carry the same full number,
            // the last one wins.
            for (int i = 0; i < numbers.size(); i++) {
                ZangiNumber zangiNumber = numbers.get(i);
                if (zangiNumber != null) {
                    // Entries with an email use that email as the display value; entries without
                    // one use the number itself.
                    if (zangiNumber.isHaveEmail() && !TextUtils.isEmpty(zangiNumber.getFullNumber())
                        && zangiNumber.getFullNumber().equals(number)) {
                        item = new BlockedItem(contact.getName(), zangiNumber.getFullNumber(),
                            ScreenUtils.getLabelText(zangiNumber.getLabel(), this), zangiNumber.getEmail());
                    } else if (!TextUtils.isEmpty(zangiNumber.getFullNumber())
                        && zangiNumber.getFullNumber().equals(number) && !zangiNumber.isHaveEmail()) {
                        item = new BlockedItem(contact.getName(), zangiNumber.getFullNumber(),
                            ScreenUtils.getLabelText(zangiNumber.getLabel(), this), zangiNumber.getFullNumber());
                    }
                }
            }
        } else {
            // The profile is looked up once and reused by each branch below; a missing profile
            // gives an empty display name in both the conversation and recent branches.
            Profile profile = getStorageService().getProfile(number);
            Conversation conversation = getStorageService().getConversation(number);
            if (conversation != null) {
                String displayName;
                // The name is picked in order: profile display name, conversation name,
                // conversation email, conversation number, each used only when non-empty.
                if (profile != null) {
                    if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                        displayName = profile.getDisplayName();
                    } else if (conversation.getDisplayName() != null && !conversation.getDisplayName().isEmpty()) {
                        displayName = conversation.getDisplayName();
                    } else if (conversation.getDisplayEmail() != null && !conversation.getDisplayEmail().isEmpty()) {
                        displayName = conversation.getDisplayEmail();
                    } else {
                        displayName = conversation.getDisplayNumber();
                    }
                } else {
                    displayName = "";
                }
                // The display value is the conversation's email when there is one, otherwise its
                // display number; the label is built from an empty label string.
                if (conversation.getDisplayEmail() != null && !conversation.getDisplayEmail().isEmpty()) {
                    item = new BlockedItem(displayName, conversation.getDisplayNumber(),
                        ScreenUtils.getLabelText("", this), conversation.getDisplayEmail());
                } else {
                    item = new BlockedItem(displayName, conversation.getDisplayNumber(),
                        ScreenUtils.getLabelText("", this), conversation.getDisplayNumber());
                }
            } else {
                // The recent call's note is used as the number and, if no email exists, also as
                // the display value.
                RecentCall recent = getStorageService().getRecentByNumber(number);
                if (recent != null) {
                    String displayName;
                    if (profile != null) {
                        if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                            displayName = profile.getDisplayName();
                        } else if (recent.getDisplayEmail() != null && !recent.getDisplayEmail().isEmpty()) {
                            displayName = recent.getDisplayEmail();
                        } else {
                            displayName = recent.getNote();
                        }
                    } else {
                        displayName = "";
                    }
                    if (recent.getDisplayEmail() != null && !recent.getDisplayEmail().isEmpty()) {
                        item = new BlockedItem(displayName, recent.getNote(),
                            ScreenUtils.getLabelText("", this), recent.getDisplayEmail());
                    } else {
                        item = new BlockedItem(displayName, recent.getNote(),
                            ScreenUtils.getLabelText("", this), recent.getNote());
                    }
                } else {
                    // Last fallback: with no contact, conversation or recent call, the name is the
                    // profile's display name when non-empty, else the number. For example, an
                    // unknown number with no profile yields name = number and display value =
                    // number.
                    String name = profile != null && profile.getDisplayName() != null
                        && !profile.getDisplayName().isEmpty() ? profile.getDisplayName() : number;
                    item = new BlockedItem(name, number, ScreenUtils.getLabelText("", this), number);
                }
            }
        }
        return item;
    }

    /**
     * Acts only when the intent's CURRENT_TAB_POSITION extra is 2 (default 0): it moves the pager
     * to page 1, removes the extra from the activity's own intent and later posts
     * MISSED_NOTIFICATION with the given intent.
     */
    private void missedCallChecker(Intent intent) {
        if (intent.getIntExtra("com.atomcall.atom.CURRENT_TAB_POSITION", 0) == 2) {
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyDataSetChanged();
            getIntent().removeExtra("com.atomcall.atom.CURRENT_TAB_POSITION");

            // Waits 2000 ms when the notification was opened through the splash screen, else 0 ms;
            // the flag is reset after posting so the next open uses no delay.
            long delay = getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false) ? 2000 : 0;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.MISSED_NOTIFICATION, intent);
                    getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false, true);
                }
            }, delay);
        }
    }

    /**
     * The navigation type comes from the NAVIGATION_TYPE extra when present; otherwise one-shot
     * flags in the shared bundle request the virtual-network sign-in or services screen, and each
     * flag and its id are removed once read, so they trigger only once. The caller must pass a
     * non-null intent.
     */
    private void SwitchScreenIfNeeded(Intent i) {
        ActivityNavigation navType = null;
        Bundle bundle = i.getExtras();
        String screenId = null;
        if (bundle != null && bundle.containsKey("com.atomcall.atom.NAVIGATION_TYPE")) {
            navType = (ActivityNavigation) bundle.get("com.atomcall.atom.NAVIGATION_TYPE");
        } else if (NotificationHelper.getInstance().getAudioPlayer().getArguments().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
            screenId = NotificationHelper.getInstance().getAudioPlayer().getArguments().getString("id", null);
            navType = ActivityNavigation.VIRTUAL_NETWORK_SIGN_IN;
            NotificationHelper.getInstance().getAudioPlayer().getArguments().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
            NotificationHelper.getInstance().getAudioPlayer().getArguments().remove("id");
        } else if (NotificationHelper.getInstance().getAudioPlayer().getArguments().getBoolean("IS_SHOW_SERVICES_VIEW", false)) {
            screenId = NotificationHelper.getInstance().getAudioPlayer().getArguments().getString("id", null);
            navType = ActivityNavigation.SHOW_SERVICES_FRAGMENT;
            NotificationHelper.getInstance().getAudioPlayer().getArguments().remove("IS_SHOW_SERVICES_VIEW");
            NotificationHelper.getInstance().getAudioPlayer().getArguments().remove("id");
        }
        if (navType != null) {
            // SHOW_CHAT and SHOW_CONTACT can only come from the extra, so the bundle is non-null
            // when they open a chat or the contact info screen. Any other navigation type is
            // ignored.
            switch (navType) {
                case SHOW_CHAT:
                    ChatNavigator.Navigator.openFromBundle(bundle, this, Integer.valueOf(R.id.drawer_layout));
                    break;
                case SHOW_CONTACT:
                    ContactsManager.INSTANCE.setEditMode(false);
                    AbstractZangiActivity.startContactInfoACtivity(this, false);
                    break;
                case VIRTUAL_NETWORK_SIGN_IN:
                    // The screen id read from the bundle (possibly null) is forwarded to the
                    // fragment as the "id" extra.
                    BaseScreenFragment.getNavigator().showFragment(VirtualNetworkSignInFragment.class, new Intent().putExtra("id", screenId), null, false);
                    break;
                case SHOW_SERVICES_FRAGMENT:
                    BaseScreenFragment.getNavigator().showFragment(ServicesFragment.class, new Intent().putExtra("id", screenId), null, false);
                    break;
            }
        }
    }

    /**
     * Returns null before onCreate calls setInstance, after onDestroy clears it, or once the
     * activity has been garbage-collected. Synchronized together with setInstance.
     */
    public static synchronized HomeActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(HomeActivity zangiHome) {
        thisWeak = new WeakReference<HomeActivity>(zangiHome);
    }

    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);

    /**
     * Sets the toolbar as the support action bar again before the default back handling, in case a
     * child screen replaced it.
     */
    @Override
    public void onBackPressed() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSupportActionBar(toolbar);
        }
        setSupportActionBar(toolbar);
        super.onBackPressed();
    }

    /**
     * Back key order: an active call brings up the call screen, then an open chat is closed, then
     * the current page can consume the press; otherwise the default handling runs.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AvSession.hasActiveSession()) {
                getScreenService().showCallScreen();
                return true;
            } else if (backConversationView()) {
                return true;
            }

            switch (viewPager.getCurrentItem()) {
                // On the messages page, selection mode is left first; if the list is loaded and
                // scrollToTop returns true, the press is consumed.
                case 0: {
                    SmsTabScreen smsTabScreen = (SmsTabScreen) mTabsAdapter.getFragment(0);
                    boolean ext = smsTabScreen.isReady();
                    if (ext) {
                        smsTabScreen.exitSelectionMode();
                        setVisibilityToolbar();
                        return true;
                    }
                    if (smsTabScreen != null) {
                        boolean isBackLoaded = smsTabScreen.isListLoaded();
                        if (isBackLoaded) {
                            boolean istop = smsTabScreen.scrollToTop();
                            if (istop)
                                return true;
                        }
                    }
                }
                break;
                // On the recent and contacts pages the press is consumed only when the list is
                // loaded and scrollToTop returns true; page 3 never consumes it.
                case 1:
                    ScreenTabRecent screenTabRecent = (ScreenTabRecent) mTabsAdapter.getFragment(1);
                    if (screenTabRecent != null) {
                        boolean isRecentLoaded = screenTabRecent.isListLoaded();
                        if (isRecentLoaded) {
                            boolean istop = screenTabRecent.scrollToTop();
                            if (istop) {
                                return true;
                            }
                        }
                    }
                    break;
                case 2:
                    ContactsFragment contactFragment = (ContactsFragment) mTabsAdapter.getFragment(2);
                    if (contactFragment != null) {
                        boolean isContactLoaded = contactFragment.isListLoaded();
                        if (isContactLoaded) {
                            boolean istop = contactFragment.scrollToTop();
                            if (istop) {
                                return true;
                            }
                        }
                    }
                    break;
                case 3:
                    ScreenTabMore screenTabMore = (ScreenTabMore) mTabsAdapter.getFragment(3);
                    break;
            }
        }

        return super.processKeyDown(keyCode, event);
    }

    /**
     * Delegates to AudioRouter.refresh, the same router that supplies the unread and missed counts
     * for the badges.
     */
    private void notifyUnreadMessages() {
        AudioRouter.INSTANCE.refresh();
    }

    /**
     * The order in which the tabs are added fixes the page indices used throughout: 0 messages, 1
     * recent, 2 contacts, 3 settings.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorHeight(0);

        tabLayout.addTab(tabLayout.newTab()
            .setCustomView(R.layout.tab_indicator_messages)
            .setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab()
            .setCustomView(R.layout.tab_indicator_recent)
            .setIcon(R.drawable.tab_recent));

        tabLayout.addTab(tabLayout.newTab()
            .setCustomView(R.layout.tab_indicator_contacts)
            .setIcon(R.drawable.tab_contacts_ind));

        tabLayout.addTab(tabLayout.newTab()
            .setCustomView(R.layout.tab_indicator_proffile)
            .setIcon(R.drawable.tab_proffile));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // When scrolling settles (offset 0 and offset pixels 0), the messages page leaves
                // selection mode and the toolbar is restored; the long-click listener is set again
                // on every callback so the messages page keeps reporting here.
                SmsTabScreen smsTabScreen = (SmsTabScreen) mTabsAdapter.getFragment(0);
                if(positionOffset == 0 && positionOffsetPixels == 0) {
                    smsTabScreen.exitSelectionMode();
                    setVisibilityToolbar();
                }
                if(smsTabScreen != null) {
                    smsTabScreen.setItemLongClickListener(HomeActivity.this);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        // The tab count sets the adapter's page count; an offscreen limit of 4 with four pages
        // keeps every page's fragment alive instead of letting the pager destroy off-screen ones.
        mTabsAdapter = new MainTabsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The starting page comes from the shared bundle, which checkScreenWithIntent and
        // checkCalling may already have set from the launch intent.
        int pos = NotificationHelper.getInstance().getAudioPlayer().getArguments().getInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0);
        viewPager.setCurrentItem(pos);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Expands the toolbar, resets the button position, updates the title and button,
            // switches the page and stores the position. Selecting recent clears the missed count
            // and badge; selecting contacts reloads them.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                ScrollingFABBehavior.resetPosition(mFABButton, -1);
                int position = tab.getPosition();
                setBarTitleByTab(position);
                setFABButtonByTab(position);
                viewPager.setCurrentItem(tab.getPosition());
                NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", position);
                if (position == 1) {
                    AudioRouter.INSTANCE.setMissedCallsCount(0);
                    setMissedBadge();
                }
                if (position == 2) {
                    getContactService().reloadContacts();
                }
            }

            // Leaving the messages page while selection is active restores the toolbar; leaving
            // recent with a positive missed count resets it to 0 and refreshes the badge.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    SmsTabScreen smsTabScreen = (SmsTabScreen) mTabsAdapter.getFragment(0);
                    if (smsTabScreen != null && smsTabScreen.isReady()) {
                        setVisibilityToolbar();
                    }
                }
                if (position == 1) {
                    int count = AudioRouter.INSTANCE.getMissedCallsCount();
                    if (count > 0) {
                        AudioRouter.INSTANCE.setMissedCallsCount(0);
                        setMissedBadge();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Each badge is attached to the tab at index 1 or 0; a failure is printed and leaves that
        // badge null.
        try {
            recentBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            smsBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a count above 0 the number is shown with a pop: a scale from 0 to 1.2 over 300 ms, then
     * 1.2 to 1 over 150 ms, both around the centre (pivot 0.5 relative to self). For example, 3
     * unread shows "3"; 0 hides the badge.
     */
    private void setMessagesBadge() {
        if (smsBadge == null) {
            return;
        }
        int count = AudioRouter.INSTANCE.getUnreadMessagesCount();
        if (count>0) {
            smsBadge.setText(Integer.toString(count));
            ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation anim2 = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(false);
            anim.setDuration(300);
            anim2.setDuration(150);
            smsBadge.show(anim, anim2);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Same pop animation for missed calls. When the count is 0 the badge is hidden, the pager
     * returns to the stored page and the missed-call notification is cancelled; a negative count
     * matches neither branch and changes nothing.
     */
    private void setMissedBadge() {
        if (recentBadge == null) {
            return;
        }
        int count = AudioRouter.INSTANCE.getMissedCallsCount();
        if (viewPager == null) {
            return;
        }
        if (count > 0) {
            recentBadge.setText(Integer.toString(count));
            ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation anim2 = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(false);
            anim.setDuration(300);
            anim2.setDuration(150);
            recentBadge.show(anim, anim2);
        }
        if (count == 0) {
            recentBadge.hide();
            viewPager.setCurrentItem(NotificationHelper.getInstance().getAudioPlayer().getArguments().getInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0));
            getEngine().cancelMissedCallNotification();
        }
    }

    /**
     * Collapses the app bar by feeding its behavior a fake fling with velocity 10000 marked as
     * consumed; appbarLayout exists only with the API 21+ layout, hence the version check.
     */
    public void collapseToolbar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appBarLayout = appbarLayout;
            if (appBarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
                }
            }
        }
    }

    /**
     * Expands the app bar with the opposite fling, velocity -10000 and not consumed.
     */
    public void expandToolbar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appBarLayout = appbarLayout;
            if (appBarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
                }
            }
        }
    }

    /**
     * Clears the persistent IS_FROM_FIRST_LOGIN setting when the user is unauthorized or the
     * setting is true; there is no fromLogin check here.
     */
    public void showFreeMinutes() {
        if (!AuthManager.INSTANCE.isAuthorized() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    /**
     * Picks the title for the page (0 to 3), using the app title for any other value. The title is
     * always cached, but it is written to the toolbar only when the contact info fragment is not
     * visible and the bar is not showing the waiting-network text, so the offline notice stays
     * until connectionStatusChanged replaces it.
     */
    public void setBarTitleByTab(final int position) {
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        switch (position) {
            case 0:
                title = getResources().getString(R.string.indicator_messages);
                break;
            case 1:
                title = getResources().getString(R.string.indicator_recent);
                break;
            case 2:
                title = getResources().getString(R.string.indicator_contacts);
                break;
            case 3:
                title = getResources().getString(R.string.indicator_settings);
                break;
            default:
                title = getResources().getString(R.string.titel_zangi);
                break;
        }
        Fragment f = getSupportFragmentManager().findFragmentByTag(ContactInfoFragmentView.class.getCanonicalName());
        if ((f == null || !f.isVisible())
            && !TextUtils.equals(actionBar.getTitle(), getResources().getString(R.string.waiting_network))) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Sets the icon for pages 0 to 2 and hides the button on page 3; any other value falls back to
     * the new-message icon.
     */
    public void setFABButtonByTab(int position) {
        switch (position) {
            case 0:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.ic_keypad);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mFABButton.setImageResource(R.drawable.ic_add_contact);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                mFABButton.setVisibility(View.GONE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    public void hideShowFABButton(boolean show) {
        if (mFABButton != null) {
            mFABButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the page stored in the shared bundle rather than the pager, hiding the button only when
     * it is 3.
     */
    public void showFABButton() {
        if (NotificationHelper.getInstance().getAudioPlayer().getArguments().getInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0) == 3) {
            mFABButton.setVisibility(View.GONE);
        } else {
            mFABButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the missed-call check, the call check and screen navigation in that order, then jumps
     * to the messages page when TAB_POSITION_WITH_NOTIFICATION is 0. checkCalling may call finish,
     * but the later steps still run.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null) {
            return;
        }
        missedCallChecker(intent);
        Logger.i(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent);
        int tabPosition = intent.getIntExtra("com.atomcall.atom.TAB_POSITION_WITH_NOTIFICATION", -10);
        if (tabPosition == 0) {
            checkScreenWithIntent(intent);
            scrollToChatScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the current page so that onResume, setMissedBadge and showFABButton restore the
        // same page.
        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
        // Removes the observers of the session found in onResume, which includes
        // avSessionObserver, so termination updates stop while paused.
        if (avSession != null)
            avSession.deleteObservers();
        // Leaving the screen while on the recent page counts missed calls as seen.
        if (viewPager.getCurrentItem() == 1) {
            AudioRouter.INSTANCE.setMissedCallsCount(0);
            setMissedBadge();
        }
    }

    /**
     * Does nothing when billing is disabled. It rebuilds both product lists, creates the helper
     * with the configured public key and starts setup asynchronously; iabStarted is set only in
     * the callback.
     */
    private void initIab() {
        if(!AppConstants.isIabEnabled)
            return;
        this.skus.clear();
        this.skudLst.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");
        String base64EncodedPublicKey = AppConstants.publicKey;
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.e(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });
    }

    /**
     * Disposes the helper only if setup had succeeded, but always drops the reference, so queryIab
     * is skipped until initIab runs again.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if(!AppConstants.isIabEnabled)
            return;
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }
        iabHelper = null;
    }

    /**
     * Requires a successful setup before the registration event arrives; otherwise it returns
     * without querying and is not retried until the next REGISTRATION_OK.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper == null || !iabStarted)
            return;
        Logger.i(TAG, "Iab setup successful");
        iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Logger.e(TAG, "Query inventory error: " + result);
                } else {
                    // Each product's details are added before its purchase is checked, so
                    // validatePurchase finds this SKU's price and currency in skudLst. Any owned
                    // purchase is sent for validation.
                    for (int i = 0; i < skus.size(); i++) {

                        CreditProduct creditProduct = inventory.getProduct((String) skus.get(i));
                        if (creditProduct != null) {

                            skudLst.add(creditProduct);
                        }

                        if (inventory.hasPurchase((String) skus.get(i))) {
                            Purchase mPurchase = inventory.getPurchase((String) skus.get(i));
                            try {
                                validatePurchase(mPurchase, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            Logger.i(TAG, "has not consumed prods");
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up the product by SKU to get price and currency; if none is found, both are sent as
     * null.
     */
    private void validatePurchase(final Purchase purchase, boolean specialPackage) throws IabHelper.IabAsyncInProgressException {
        if (purchase == null)
            return;
        CreditProduct creditProduct = null;
        for (int i = 0; i < skudLst.size(); i++) {
            if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                creditProduct = skudLst.get(i);
                break;
            }
        }

        String price = null;
        String currency = null;

        if (creditProduct != null) {
            price = String.valueOf(creditProduct.getPrice());
            currency = creditProduct.getCurrency();
        }

        String packageName = getPackageName();
        String id = purchase.getSku();
        String token = purchase.getToken();

        // Any exception from the server call leaves the result null, which is logged as no
        // connection, and the purchase stays unconsumed.
        ServiceResult<Boolean> isSuccess = null;
        try {
            isSuccess = ContactsApi.getInstance().validatePurchase(packageName, id, token, price, currency);
        } catch (Exception e) {
            Logger.e(TAG, "Error" + e.getMessage());
        }
        if (isSuccess != null) {
            // On success the user is told, a balance refresh is broadcast and the purchase is
            // consumed; a rejected or failed validation leaves it owned, so the next inventory
            // query finds it again.
            if (isSuccess.isOk()) {
                BaseScreenFragment.showToastById(this, R.string.iab_purchase_earlier_purchase);
                Intent intent = new Intent("com.atomcall.atom.GET_BALANCE_REQUEST");
                sendBroadcast(intent);
                iabHelper.consumeAsync(purchase, new IabHelper.ConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {

                    }
                });
                Logger.i(TAG, "purchase validated successfully");
            } else {
                Logger.i(TAG, "!!!! purchase NOT validated successfully");
            }
        } else {
            Logger.i(TAG, "no connection");
        }
    }


    /**
     * Billing setup starts on each start, paired with disposal in onStop.
     */
    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Unregisters the time receiver from onCreate, removes every event-bus observer registered by
     * this activity and clears the static instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mTimeAndTimeZoneChangedReceiver);
        NotificationCenter.EventBus.removeObserver(this);
        setInstance(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1006 announces a contact list change and asks for an image cache update
            // without checking grantResults; code 1007 resets the storage permission state
            // whenever the results array is non-null.
            case 1006: {
                NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.CONTACT_LIST_CHANGED, new Intent());
                sendBroadcast(new Intent("com.atomcall.atom.updateImageCache"));
                break;
            }
            case 1007: {
                if (grantResults != null) {
                    CryptManager.INSTANCE.ressetIsStoragePermission();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a call is active, the return bar is shown, the session observed for
        // termination and the receivers registered, and the rest of resume is skipped: badges
        // and the connection-status title.
        if (AvSession.hasActiveSession() && returnToCall != null) {
            returnToCall.setVisibility(View.VISIBLE);
            avSession = AvSession.findActiveSession();
            if (avSession != null) avSession.addObserver(avSessionObserver);
            hideEnabletNotification();
            initBroadcastRecvs();
            registerBroadcastRecvs();
            return;
        }
        // On API 18 and below with right-to-left layout, the button gets new params aligned to the
        // end and bottom edges of its RelativeLayout parent.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (LayoutDirectionManager.Companion.isRtl()) {
                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ViewExtensionsKtKt.addRuleEnd(buttonLayoutParams);
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mFABButton.setLayoutParams(buttonLayoutParams);
            }
        }

        setMessagesBadge();
        setMissedBadge();
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Logger.i("TAG", "Screen Home Resume!!!!!");
        // When FROM_CALL_ACTIVITY is set, the dialer is opened on top of this screen.
        boolean isFromCall = getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false);
        if (isFromCall) {
            Intent i = new Intent(this, ScreenDialerActivity.class);
            this.startActivity(i);
        }
        // Updates the title from the current signalling state, so the waiting-network notice
        // reflects the connection on return.
        connectionStatusChanged(getSignallingService().isConnected());
    }

    /**
     * Shows the enable-notification bar only when ActivityHelper wants it and the return-to-call
     * bar is not visible; otherwise it is hidden, so the two bars never show together.
     */
    public void hideEnabletNotification() {
        if (ActivityHelper.Companion.getInstance().shouldShowEnableNotification() && returnToCall.getVisibility() != View.VISIBLE) {
            enabletNotification.setVisibility(View.VISIBLE);
        } else {
            enabletNotification.setVisibility(View.GONE);
        }
    }

    /**
     * When connected, the cached title is restored at once. When disconnected, the check is
     * postponed by 7000 ms: a connected event in the meantime sets isNetwork back to true and the
     * delayed task does nothing, so a drop lasting 3 seconds never shows the waiting-network
     * title.
     */
    void connectionStatusChanged(Boolean isConnected) {
        Logger.i(TAG, "connectionStatusChanged -> START");
        if (isConnected) {
            Logger.i(TAG, "connectionStatusChanged -> isConnected == true, title = " + title);
            isNetwork = true;
            if (actionBar != null) {
                Logger.i(TAG, "connectionStatusChanged -> setTitlel isConnected == true");
                actionBar.setTitle(title);
            }
        } else {
            Logger.i(TAG, "connectionStatusChanged -> isConnected == false");

            isNetwork = false;

            MainApplication.Companion.getMainHandler().postDelayed(()-> {
                Logger.i(TAG, "connectionStatusChanged -> async task start");
                if(!isNetwork) {
                    Logger.i(TAG, "connectionStatusChanged -> !this.isNetwork isConnected == false");
                    if (actionBar != null) {
                        // Checks the signalling service directly before showing the offline text,
                        // in case the connection returned without a connected event.
                        if (ZangiEngine.getInstance().getSignallingService().isConnected()) {
                            isNetwork = true;
                            actionBar.setTitle(title);
                        } else {
                            actionBar.setTitle(R.string.waiting_network);
                        }
                    }
                }
            }, 7000L);

        }
        Logger.i(TAG, "connectionStatusChanged -> FINISH");
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // A pending language change is applied before super.onCreate so that resources and layout
        // direction use the chosen locale; "default" means the system language. The language
        // chooser fragment is shown and the floating button is not forced visible.
        boolean isLanguageChanged = NotificationHelper.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeAction, false);
        if (isLanguageChanged) {
            NotificationHelper.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeAction, false, true);
            getScreenService().showFragment(ChooseLanguageFragment.class, null, null, false);
            String lang = getConfigurationService().getString(AppConstants.languageCodeAction, "default");
            if(lang.equals("default")) {
                lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
            Locale locale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLayoutDirection(locale);
            }
            res.updateConfiguration(conf, dm);
            showFloatingBtn = false;
        }
        super.onCreate(savedInstanceState);
        // API 21+ uses the layout with the app bar and coordinator, whose references the collapse
        // and expand code needs; older versions leave them null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        extendBarContainer = (RelativeLayout)findViewById(R.id.container_extend_bar);
        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);
        if(showFloatingBtn) {
            mFABButton.setVisibility(View.VISIBLE);
        }

        returnToCall = findViewById(R.id.return_to_call_tv);
        enabletNotification = findViewById(R.id.enablet_notification);
        if(ActivityHelper.Companion.getInstance().shouldShowEnableNotification()) {
            enabletNotification.setVisibility(View.VISIBLE);
            // After the notification settings are refreshed, the bar is hidden only if
            // ActivityHelper no longer asks for it.
            enabletNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityHelper.Companion.getInstance().refresh(HomeActivity.this);
                    WindowHelper.apply(HomeActivity.this);
                    if(ActivityHelper.Companion.getInstance().shouldShowEnableNotification() == false) {
                        enabletNotification.setVisibility(View.GONE);
                    }
                }
            });
        }
        returnToCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getScreenService().showCallScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setBarTitleByTab(0);
        // These intent checks must run before setupTabsWithBadge, which reads the page they store
        // in the shared bundle as its starting page.
        checkScreenWithIntent(getIntent());
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        showFreeMinutes();

        // After a first login coming from the login screen, the contacts page is opened and, below
        // API 23, a Play services error dialog with request code 69 is shown if the services are
        // unavailable.
        if (!AuthManager.INSTANCE.isAuthorized() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            if (NotificationHelper.getInstance().getAudioPlayer().getArguments().getBoolean("com.atomcall.atom.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
                    if (resultCode != ConnectionResult.SUCCESS) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, HomeActivity.this, 69).show();
                    }
                }
            }
        }

        // Navigation runs after the tabs exist, so it can switch pages and open fragments over
        // them.
        if (getIntent() != null) {
            SwitchScreenIfNeeded(getIntent());
        }
        if (getIntent() != null)
            missedCallChecker(getIntent());
        setInstance(this);
        ActivityHelper.Companion.getInstance().refresh(this);
        WindowHelper.apply(this);

        // Seeds AppConstants.retryCount from the stored keyboardHeightKey value, or 0 when it is
        // absent.
        AppConstants.retryCount = BaseScreenFragment.getSettingsStore().getInt(AppConstants.keyboardHeightKey, 0);

        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CONVERSATION_BADGES_CHANGED, data -> {
            setMessagesBadge();
            return Unit.INSTANCE;
        });

        // Events without ZangiUIEventArgs are ignored; TERMWAIT and TERMINATED hide the
        // return-to-call bar.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.ACTION_UI_EVENT, data -> {
            Intent intent = (Intent) data;
            ZangiUIEventArgs res = (ZangiUIEventArgs) intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
            if(res == null) return Unit.INSTANCE;
            switch (res.getEventType()) {
                case TERMWAIT:
                case TERMINATED:
                    hideReturnToCall();
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });

        mTimeAndTimeZoneChangedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;

                // The three checks are independent. A date change resets the clock cache and
                // refreshes conversation dates; a time change also rebuilds date formats in the
                // chosen language; a time zone change resets and announces it.
                if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                    ClockUtils.reset();
                    NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.UPDATE_DATE_IN_CONVERSATION, null);
                }

                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    ClockUtils.reset();
                    String lang = getConfigurationService().getString(AppConstants.languageCodeAction, "default");
                    String language = lang.equals("default")
                        ? Resources.getSystem().getConfiguration().locale.getLanguage() : lang;
                    FastDateTimeUtils.INSTANCE.initFormats(new Locale(language));
                    NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.UPDATE_TIME_IN_CONVERSATION, null);

                }

                if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    ClockUtils.reset();
                    NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.UPDATE_TME_ZONE, null);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mTimeAndTimeZoneChangedReceiver, filter);


    }

    /**
     * With no active sessions the return bar is hidden; otherwise it is shown and the
     * enable-notification bar is hidden, then hideEnabletNotification applies the same precedence
     * again.
     */
    public void returnToCallSetVisibility() {
        if (AvSession.getActiveSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        } else {
            if(enabletNotification.getVisibility() == View.VISIBLE) {
                enabletNotification.setVisibility(View.GONE);
            }
            returnToCall.setVisibility(View.VISIBLE);
        }
        hideEnabletNotification();
    }

    public void hideReturnToCall() {
        if(returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
        }
        hideEnabletNotification();
    }

    /**
     * Repeats what selecting page 0 does in onTabSelected, but directly, so it works even when the
     * tab is already selected, and it also leaves any messages selection mode.
     */
    public void scrollToChatScreen() {
        viewPager.scrollTo(0, 0);
        expandToolbar();
        ScrollingFABBehavior.resetPosition(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0);
        mFABButton.setImageResource(R.drawable.ic_new_message);
        mFABButton.setVisibility(View.VISIBLE);
        SmsTabScreen smsTabScreen = (SmsTabScreen) mTabsAdapter.getFragment(0);
        if (smsTabScreen != null) {
            boolean ext = smsTabScreen.isReady();
            if (ext) {
                smsTabScreen.exitSelectionMode();
                setVisibilityToolbar();
            }
        }
    }

    /**
     * Hides the extended bar container and restores the toolbar, the app bar colour and the status
     * bar colour; appbarLayout is null below API 21.
     */
    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if(appbarLayout != null) {
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        setStatusBarColor(R.color.status_bar_color);
    }

    /**
     * Fades in the extended bar container and greys the status bar; the toolbar itself is not
     * hidden here.
     */
    @Override
    public void setVisibilityMenu() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
        extendBarContainer.setVisibility(View.VISIBLE);
        extendBarContainer.startAnimation(anim);
        setStatusBarColor(R.color.status_bar_gray_color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Restores the in-app language after a configuration change: for example, with "de" chosen
        // and the system switching to "fr", the language differs, so "de" and its layout direction
        // are applied again and that configuration is passed on instead of the incoming one.
        String lang = getConfigurationService().getString(AppConstants.languageCodeAction, "default");
        if(lang.equals("default")) {
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        if(newConfig.locale.getLanguage().equals(lang)) {
            super.onConfigurationChanged(newConfig);
        } else {
            Locale locale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLayoutDirection(locale);
            }

            res.updateConfiguration(conf, dm);
            super.onConfigurationChanged(conf);
        }
    }
}
