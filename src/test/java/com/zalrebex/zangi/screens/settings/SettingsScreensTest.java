/*
 * Drives the settings screens under Robolectric against a local backend that is started before
 * each test and stopped after it. Each test checks that a user action reaches the stored
 * preference, the engine's state or the server's records. Most screens are opened through
 * openSettings, which hosts a fragment class in BaseFragmentActivity. Tests that need an account
 * call signIn first. Asynchronous results are awaited with waitFor, which polls a condition. Each
 * RecyclerView is measured and laid out at 480 by 2000 before its view holders are looked up,
 * because a RecyclerView only creates holders for rows it has laid out.
 */
package com.zalrebex.zangi.screens.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BuyCreditAdapter;
import com.zalrebex.zangi.adapter.CacheAdapter;
import com.zalrebex.zangi.adapter.TransferContactAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.SettingsService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.managers.AuthManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.PaidAndCreditFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangi.screens.settings.more.settings.LowDataUsageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount;
import com.zalrebex.zangi.screens.settings.more.settings.ServiceItemView;
import com.zalrebex.zangi.screens.settings.more.settings.ServicesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.screens.settings.transfer.BalanceTransferActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.utils.ForwardItemInfo;

import backend.Backend;
import backend.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs through their screens: a chat setting saved on its screen, notification and
 * low data settings, a language chosen for the next start, the paid-call and credit histories,
 * call rates, a balance transfer, credit bought through the store's stand-in, a virtual
 * network joined from its invitation link, listed and left, and the account's own photo.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The signed-in account: the backend's balance, joined networks and profile image are read
     * back by this number.
     */
    private static final String ME = "37491000010";
    /**
     * The other party: a call's callee, a transfer's recipient, a saved contact and the chat whose
     * media is cleared.
     */
    private static final String PEER = "37455123456";
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void stopBackend() {
        // JUnit runs @After even when the test fails, so a failing test still stops its backend.
        Backend.stop();
    }

    /**
     * Signs ME in on the server and gives the app its number and token, as a new sign-in: a
     * login the engine started before with an older token then fails without wiping this one.
     */
    private void signIn() {
        TestAccounts.signInAs(backend, ME);
        AuthManager.INSTANCE.setFirstLogin(true);
        HTTPServices.INSTANCE.refresh();
    }

    /**
     * Builds the host activity with the fragment class in the FragmentName extra. setup() takes it
     * through create, start and resume, and the looper is then drained so work the fragment posted
     * during startup has run before the caller touches its views.
     */
    private static BaseFragmentActivity openSettings(Class<?> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("com.atomcall.atom.FragmentName", screen);
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void autosaveTurnedOffOnChatSettingsKeepsReceivedMediaOutOfTheGallery() {
        // The first assertion fixes the starting folder, so the two clicks below are known to
        // switch autosave off and then back on.
        assertEquals(CoreServiceImpl.callFilesDir, MediaUtils.getAutoSaveFolder());
        BaseFragmentActivity activity = openSettings(ChatSettingsFragment.class);

        activity.findViewById(R.id.autosave_to_gallery_layout).performClick();

        assertEquals(CoreServiceImpl.hiddenCallFilesDir, MediaUtils.getAutoSaveFolder());
        // The second click checks that the toggle works in both directions and leaves the folder
        // as it was at the start.
        activity.findViewById(R.id.autosave_to_gallery_layout).performClick();
        assertEquals(CoreServiceImpl.callFilesDir, MediaUtils.getAutoSaveFolder());
    }

    @Test
    public void languageChosenOnItsScreenIsTheLocaleOfTheNextStart() throws Exception {
        BaseFragmentActivity activity = openSettings(ChooseLanguageFragment.class);
        RecyclerView list = activity.findViewById(R.id.recicler_view_language);
        // Without a measure and layout pass the list has no children, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        String[] codes = activity.getResources().getStringArray(R.array.language_cod);
        // The test relies on the rows following the order of the language_cod array, so the code's
        // index is its adapter position. If "fr" were absent, indexOf would give -1 and the holder
        // lookup below would yield null.
        int french = java.util.Arrays.asList(codes).indexOf("fr");

        list.findViewHolderForAdapterPosition(french).itemView.performClick();
        ShadowLooper.idleMainLooper();

        // The next start reads the settings file the running program wrote (its settings service
        // may have opened it under an earlier test's application).
        Field prefsField = SettingsService.class.getDeclaredField("prefs");
        prefsField.setAccessible(true);
        // The engine's configuration service keeps its SharedPreferences in a private field.
        // Reading it through reflection gets the exact instance the click wrote to.
        SharedPreferences saved = (SharedPreferences) prefsField.get(ZangiEngine.getInstance().getConfigurationService());
        Application running = RuntimeEnvironment.getApplication();
        // Hands that saved instance back for the one preferences name it is stored under and
        // defers every other name to the real base context, so the new application starts from
        // what the running one wrote.
        Context disk = new ContextWrapper(running.getBaseContext()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return "com.zalrebex.zangi.core.c.b".equals(name) ? saved : super.getSharedPreferences(name, mode);
            }
        };
        // A MainApplication that is never registered stands for the next start. attachBaseContext
        // is protected on ContextWrapper, which is why it is called through reflection, and the
        // assertion reads the locale the attach applied.
        MainApplication next = new MainApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        try {
            attach.invoke(next, disk);
            assertEquals("fr", next.getResources().getConfiguration().locale.getLanguage());
        } finally {
            // The finally block runs even if the assertion fails. It points the shared main
            // context back at the running application and resets the language keys to default, so
            // later tests start in the default locale.
            MainApplication.Companion.setMainContext(running);
            ZangiEngine.getInstance().getConfigurationService().putString(AppConstants.languageCodeAction, "default", true);
            ZangiEngine.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeAction, false, true);
        }
    }

    @Test
    public void creditBoughtThroughTheStoreStandInIsNotGranted() {
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.buy_credit_list);
        // Polls until the screen's adapter is the product adapter, which means the product list
        // has arrived and been bound.
        waitFor("the credit products", () -> list.getAdapter() instanceof BuyCreditAdapter);
        // The backend offers four products, and the first of them is bought below.
        assertEquals(4, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        Button first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buy_credit_button);
        first.performClick();
        ShadowLooper.idleMainLooper();

        String failed = activity.getString(R.string.iab_purchase_failed);
        // Only toasts with a custom view are checked; their text lives in toast_layout_text, and a
        // toast without a view is skipped instead of failing on null.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().anyMatch(t -> t.getView() != null
                && failed.equals(((TextView) t.getView().findViewById(R.id.toast_layout_text)).getText().toString())));
        // Any balance request broadcast would mean the app treated the failed purchase as paid, so
        // none may appear among the sent intents.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("balance refreshed after an unpaid purchase",
                    "com.atomcall.atom.GET_BALANCE_REQUEST".equals(sent.getAction()));
        }
    }

    @Test
    public void messageSoundChosenOnNotificationSettingsIsTheOneNotificationsUseAndShow() {
        BaseFragmentActivity activity = openSettings(NotificationSettingsFragment.class);
        activity.findViewById(R.id.message_sound_layout).performClick();
        // The click opens a support AlertDialog picker, and ShadowDialog hands back the most
        // recent one.
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Taps the first entry; a null view is enough for the list's item click listener.
        picker.getListView().performItemClick(null, 0, 0);

        // Notifications read the sound type from here: false is the app's own sound.
        assertFalse(PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND_TYPE", true));
        // A second screen opened from scratch shows the stored choice, not state kept by the first
        // screen.
        BaseFragmentActivity reopened = openSettings(NotificationSettingsFragment.class);
        assertEquals(reopened.getString(R.string.titel_zangi),
                ((TextView) reopened.findViewById(R.id.choosen_message_sound_text)).getText().toString());
    }

    @Test
    public void aFreshStartsSettingsShowTheSoundsInUse() {
        BaseFragmentActivity chat = openSettings(ChatSettingsFragment.class);
        // The in-app sounds box is checked before anything has been changed.
        assertTrue(((CompoundButton) chat.findViewById(R.id.check_box_chat_in_app_sounds_chat_settings)).isChecked());

        // Messages and groups use the app's own tone until the user picks the phone's.
        BaseFragmentActivity notifications = openSettings(NotificationSettingsFragment.class);
        String own = notifications.getString(R.string.titel_zangi);
        assertEquals(own, ((TextView) notifications.findViewById(R.id.choosen_message_sound_text)).getText().toString());
        assertEquals(own, ((TextView) notifications.findViewById(R.id.choosen_groupsound_text)).getText().toString());
    }

    @Test
    public void lowDataUsageTurnedOnForBothNetworksIsInForce() {
        BaseFragmentActivity activity = openSettings(LowDataUsageFragment.class);

        ((CompoundButton) activity.findViewById(R.id.switch_wi_fi)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.switch_cellular)).setChecked(true);

        // Switching the two toggles must set the engine-wide flag itself, not only the switches'
        // own state.
        assertTrue(ZangiEngine.isLowDataUsageEnabled());
    }

    @Test
    public void paidCallsAndCreditAreTheServerHistories() throws Exception {
        signIn();
        TestAccounts.credit(backend, ME, 5, "card");
        // The callback request makes the server record a paid call to PEER, so the calls history
        // has an entry.
        assertTrue(ContactsApi.getInstance().requestCallBack("+" + PEER, false).isOk());

        BaseFragmentActivity activity = openSettings(PaidAndCreditFragment.class);
        // BaseFragmentActivity places the hosted fragment in main_layout_general, and that is
        // where it is looked up.
        PaidAndCreditFragment screen = (PaidAndCreditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        // The two pages load separately; each adapter's items stay null until its own response
        // arrives.
        waitFor("both histories", () -> screen.getModel().getRecyclerAdapterPag1().getItems() != null
                && screen.getModel().getRecyclerAdapterPag2().getItems() != null);

        // Index 0 is the only paid call this test placed, and the server's record gives its
        // country.
        assertEquals("+" + PEER, screen.getModel().getRecyclerAdapterPag1().getItems().get(0).getCallee());
        assertEquals("Armenia", screen.getModel().getRecyclerAdapterPag1().getItems().get(0).getCountryName());
        // The method is the "card" passed to credit above.
        assertEquals("card", screen.getModel().getRecyclerAdapterPag2().getItems().get(0).getMethod());
    }

    @Test
    public void aCountrysRateShowsTheMinutesTheCreditBuys() {
        signIn();
        // With 1.5 credit and the 0.12 per minute rate, 1.5 / 0.12 = 12.5, which the screen shows
        // as about 12 minutes.
        TestAccounts.credit(backend, ME, 1.5, "card");
        RatesFragmentActivity rates = Robolectric.buildActivity(RatesFragmentActivity.class).setup().get();
        ListView list = rates.findViewById(R.id.rates_country_list);
        TextView rate = rates.findViewById(R.id.rate_text);

        // The rates and the credit arrive apart: look again until both are in.
        waitFor("Armenia's rate with the credit", () -> {
            if (list.getAdapter() == null) {
                return false;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Clicks every row whose label starts with the country name, so it still works if
                // that row moves once the list reloads.
                if (list.getAdapter().getItem(i).toString().startsWith("Armenia")) {
                    list.performItemClick(null, i, 0);
                }
            }
            if (rate.getText().toString().contains("about 12 minutes")) {
                return true;
            }
            // Steps back out of the rate view so that the next poll can click the row again with
            // fresher data.
            rates.onBackPressed();
            return false;
        });
        assertTrue(rate.getText().toString().startsWith("Armenia: 0.12 USD per minute"));
    }

    @Test
    public void balanceSentToAContactMovesToTheirAccount() {
        signIn();
        // The recipient needs an account of its own on the server before a balance can move to it.
        TestAccounts.signIn(backend, PEER);
        TestAccounts.credit(backend, ME, 5, "card");
        // The picker lists contacts, so PEER must be saved as one before it opens.
        TestAccounts.saveContact(PEER);

        BalanceTransferActivity transfer = Robolectric.buildActivity(BalanceTransferActivity.class).setup().get();
        ((EditText) transfer.findViewById(R.id.transfer_amount_edit)).setText("2");
        transfer.findViewById(R.id.transfer_next_button).performClick();
        // The transfer screen waits for a result from the picker, so the started intent is read
        // from the for-result queue.
        Intent pick = shadowOf(transfer).getNextStartedActivityForResult().intent;
        assertEquals(ForwardMessageActivity.class.getName(), pick.getComponent().getClassName());

        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, pick).setup().get();
        RecyclerView list = forward.findViewById(R.id.forward_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // The adapter's data source holds one ForwardItemInfo per row; rows that are not contacts
        // have a null contact and are skipped.
        List<ForwardItemInfo> rows = ((TransferContactAdapter) list.getAdapter()).getMDataSource();
        int ann = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getContact() != null && "Ann Lee".equals(rows.get(i).getContact().getName())) {
                ann = i;
            }
        }
        // If no row matched, ann stays -1, the lookup returns null and the test stops with an
        // exception.
        list.findViewHolderForAdapterPosition(ann).itemView.performClick();
        ShadowLooper.idleMainLooper();
        forward.findViewById(R.id.transfer_button).performClick();

        // The 2 typed in the amount field moves across: PEER goes from 0 to 2 and ME from 5 to 3.
        waitFor("the transfer", () -> TestAccounts.balance(backend, PEER) == 2);
        assertEquals(3, TestAccounts.balance(backend, ME), 0);
    }

    @Test
    public void aContactAddedWhileTheTransferRecipientIsPickedIsListed() {
        signIn();
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ForwardMessageActivity.class)
                .putExtra("TYP", ForwardMessageFragment.ForwardMode.TRANSFER.ordinal()).putExtra("balanceForTransfer", "2");
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, pick).setup().get();
        // The list is captured before the contact exists. The assertion can only pass if the
        // adapter changes this same list in place rather than replacing it.
        List<ForwardItemInfo> rows = ((TransferContactAdapter) ((RecyclerView) forward.findViewById(R.id.forward_list)).getAdapter()).getMDataSource();

        TestAccounts.saveContact(PEER);
        // As a contact sync or a contact's new photo tells it.
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.CONTACT_LIST_CHANGED, new Intent());
        // The event is handled on the main looper, so draining the looper lets the picker reload
        // before the rows are checked.
        ShadowLooper.idleMainLooper();

        boolean listed = false;
        for (ForwardItemInfo row : rows) {
            listed |= row.getContact() != null && "Ann Lee".equals(row.getContact().getName());
        }
        assertTrue(listed);
    }

    @Test
    public void aChatsMediaClearedOnCacheUsageIsDeleted() {
        signIn();
        CoreServiceImpl storage = ZangiEngine.getInstance().getStorageService();
        ZangiMessage photo = new ZangiMessage();
        photo.setMsgId("cache-photo");
        photo.setChat(PEER);
        photo.setFrom(PEER);
        photo.setTo(ME);
        photo.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.ordinal());
        photo.setFileSize(2048);
        photo.setTime(1000L);
        photo.setIncoming(true);
        storage.saveConversationMessage(photo);
        // Recalculating the chat's size makes it appear in the storage list with the photo's 2048
        // bytes.
        ConversationSize.recalculate(photo, true);

        DataStorageActivity screen = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.cache_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Rows 0 and 1 are the total and the header; the chats follow.
        List<ConversationSize> sizes = ((CacheAdapter) list.getAdapter()).getSizes();
        // Adapter rows are offset by two from the sizes list. If the chat is first in sizes, it
        // sits at row 2, and each further entry adds one. A chat that is missing ends in an
        // IndexOutOfBoundsException.
        int row = 2;
        while (!PEER.equals(sizes.get(row - 2).getJid())) {
            row++;
        }
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the photo deleted", () -> storage.getMessageById("cache-photo") == null);
        // The chat's size entry has to drop to nothing or leave the list; only then is the cleared
        // media also gone from the totals.
        waitFor("its size cleared", () -> ConversationSize.getList().stream().noneMatch(s -> PEER.equals(s.getJid()) && s.getTotal() > 0));
    }

    /**
     * Searches depth first and returns the first RecyclerView under the view, or null if there is
     * none. For a view that is not a ViewGroup the loop condition is false, so the loop body never
     * runs.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void aServiceOpenedByItsTokenIsJoinedListedAndLeft() {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("com.atomcall.atom.FragmentName", ServicesFragment.class).putExtra("id", "support");
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        RecyclerView list = findList(root);
        waitFor("the joined service", () -> list.getAdapter().getItemCount() == 1);

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((ServiceItemView) root.getChildAt(1)).getLeaveService().performClick();

        waitFor("the service left", () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aNetworkFromItsInvitationLinkIsJoinedListedAndLeft() {
        signIn();
        // The invitation link is passed from one activity to the next. MainActivity receives the
        // VIEW intent, then HomeActivity and BaseFragmentActivity are each built from the intent
        // TestAccounts.started returns for that class.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://brand.example/network/teamnet"))).setup();
        Robolectric.buildActivity(HomeActivity.class, TestAccounts.started(HomeActivity.class)).setup();
        BaseFragmentActivity invitation = Robolectric.buildActivity(BaseFragmentActivity.class,
                TestAccounts.started(BaseFragmentActivity.class)).setup().get();
        ViewGroup root = (ViewGroup) invitation.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        // The root's first child is a TextView with the network's name, filled in once the server
        // answers.
        waitFor("the network's name", () -> "Team net".equals(((TextView) root.getChildAt(0)).getText().toString()));

        // The second child joins the network, and the invitation screen finishes when the join
        // completes.
        root.getChildAt(1).performClick();
        waitFor("the network joined", invitation::isFinishing);
        assertEquals(1, TestAccounts.joinedNetworks(backend, ME));
        // The virtual network fragment's root view is itself the ListView of joined networks.
        ListView list = (ListView) openSettings(VirtualNetworkFragment.class).getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        assertEquals("Team net", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the network left", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, TestAccounts.joinedNetworks(backend, ME));
    }

    @Test
    public void aPictureChosenInMyAccountReachesTheBackEndWithItsHash() throws Exception {
        // The picture is only handled with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn();
        List<String> hashes = new ArrayList<>();
        // Collects every picture hash that a profile change reports; change events without a hash
        // are ignored.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.PROFILE_CHANGED, data -> {
            String hash = ((Intent) data).getStringExtra("com.atomcall.atom.PROFILE_PICTURE_HASH");
            if (hash != null) hashes.add(hash);
            return kotlin.Unit.INSTANCE;
        });
        // The second pick replaces the first.
        for (int picks = 1; picks <= 2; picks++) {
            BaseFragmentActivity account = openSettings(ScreenMyAccount.class);
            File picture = new File(account.getCacheDir(), "picture.png");
            try (OutputStream out = new FileOutputStream(picture)) {
                // The width is 300 on the first pick and 600 on the second, so the two files
                // differ and give different hashes.
                Bitmap.createBitmap(300 * picks, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            account.findViewById(R.id.edit_photo).performClick();
            // Answers the image picker the edit button started with the file's URI, as if a
            // gallery app had returned it.
            shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // The lambda needs an effectively final copy of the loop counter.
            int picked = picks;
            waitFor("the avatar's hash", () -> hashes.size() == picked);
            account.findViewById(R.id.continue_btn).performClick();
            // The server's profile image has to equal the newest hash, which shows the second pick
            // replaced the first.
            waitFor("the picture's hash on the server", () -> hashes.get(picked - 1).equals(TestAccounts.profileImg(backend, ME)));
        }
        for (String name : new String[]{"avatar", "image"}) {
            // Both the avatar and the full image have to be stored and served under the account's
            // number.
            HttpURLConnection stored = (HttpURLConnection) new URL(backend.baseUrl() + "files/atomprofile/" + ME + "/" + name).openConnection();
            assertEquals(200, stored.getResponseCode());
        }
        ImageView photo = openSettings(ScreenMyAccount.class).findViewById(R.id.account_icon_id);
        // The reopened screen shows a bitmap 250 pixels wide, narrower than either picture that
        // was picked.
        assertEquals(250, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
