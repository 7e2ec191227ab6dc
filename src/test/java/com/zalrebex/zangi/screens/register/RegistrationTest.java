/*
 * Robolectric tests drive the launcher, the multi-step registration activity, the onboarding pager
 * and the account screen against a back-end started once per class. A logging handler on the
 * "backend" logger reads each verification code the server logs into codes, keyed by number or
 * address, and counts them in issued, so tests can type the real code. The helpers chain in order:
 * openUserIdStep pages through getting started, enterNumber submits the number and confirms the
 * alert, and openCodeStep waits for the code step and its code. Steps are recognised by fragment
 * tag through showing. setUp and tearDown clear the configuration and unregister the engine, so
 * each test starts signed out with a fresh number.
 */
package com.zalrebex.zangi.screens.register;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.WhyZangiFragmentActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.CountryListAdapter;
import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.managers.AuthManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher and registration against the back-end replacement: a new user registers by phone
 * number with the code the server issued (a wrong code is refused), or by e-mail; a restart
 * resumes at the code; a password set in the account signs in later, and a forgotten one is set
 * anew after a code; a signed-in start and a deep link go to home.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** Each test registers its own number, so accounts made by one don't meet another. */
    private static int tests;
    /**
     * Built in setUp as "20255501" followed by the test counter in two digits; the third test, for
     * example, gets "2025550103".
     */
    private String number;
    /** Codes the server issued, as its log tells them, by number or address. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /**
     * Counts the codes logged since setUp; the restart test relies on it staying at 1.
     */
    private static final AtomicInteger issued = new AtomicInteger();
    private static final Handler codeLog = new Handler() {
        // Group 1 is the token after "for" and group 2 the digits: "verification code for
        // 12025550101: 4821" stores "4821" under "12025550101".
        private final Pattern line = Pattern.compile("verification code for (\\S+): (\\d+)");

        @Override
        public void publish(LogRecord record) {
            // String.valueOf turns a null message into "null", which doesn't match; find() lets
            // the phrase sit anywhere in a longer message.
            Matcher m = line.matcher(String.valueOf(record.getMessage()));
            if (m.find()) {
                codes.put(m.group(1), m.group(2));
                issued.incrementAndGet();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private Activity main;
    private Intent registrationIntent;
    private RegistrationActivity registration;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend.Backend.start(0);
        // The handler is attached once for the class and detached before the back-end stops.
        Logger.getLogger("backend").addHandler(codeLog);
    }

    @AfterClass
    public static void stopBackend() {
        Logger.getLogger("backend").removeHandler(codeLog);
        backend.Backend.stop();
    }

    @Before
    public void setUp() {
        // Clearing the configuration and unregistering the engine leaves no signed-in user, so the
        // launcher starts registration again in every test.
        ZangiEngine.getInstance().getConfigurationService().clear();
        ZangiEngine.getInstance().unregister();
        ZangiEngine.getInstance().setMainActivity(null);
        codes.clear();
        issued.set(0);
        // Incrementing before formatting gives the first test the suffix "01".
        number = String.format("20255501%02d", ++tests);
    }

    @After
    public void tearDown() {
        ZangiEngine.getInstance().unregister();
        ZangiEngine.getInstance().getConfigurationService().clear();
    }

    private boolean showing(String step) {
        // A step counts as showing only while its fragment is resumed; a fragment still held by
        // the manager but not resumed does not count.
        Fragment f = registration.getSupportFragmentManager().findFragmentByTag(step);
        return f != null && f.isResumed();
    }

    private View view(int id) {
        return registration.findViewById(id);
    }

    /** The alert shown last, while it shows. */
    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or has been dismissed, which
        // is why a refused alert is dismissed before the next wait.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * From the launcher's first start through getting started to the user id step.
     */
    private void openUserIdStep() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no signed-in user, the launcher starts registration for a result; its intent is
        // kept both to build the activity and to deliver the result back later.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the launcher starts registration", started);
        assertEquals(RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE, started.requestCode);
        registrationIntent = started.intent;
        registration = Robolectric.buildActivity(RegistrationActivity.class, registrationIntent).setup().get();

        waitFor("getting started", () -> showing("GETTING_STARTED_SCREEN"));
        // Four clicks on next take the user past the getting-started pages.
        for (int page = 0; page < 4; page++) {
            view(R.id.next_button_id).performClick();
        }
        waitFor("the user id step", () -> showing("ENTER_USER_ID"));
    }

    /**
     * The number, with the country from the location call, checked with the server and confirmed.
     */
    private void enterNumber() {
        openUserIdStep();
        view(R.id.btn_phone).performClick();
        EditText code = (EditText) view(R.id.country_code);
        // The number is typed only once the location call has filled the country code field.
        waitFor("the country from the location call", () -> code.getText().length() > 0);
        ((EditText) view(R.id.user_id)).setText(number);
        view(R.id.continue_btn).performClick();
        // The server's answer to the number check comes as an alert, and its positive button
        // confirms the number.
        waitFor("the number checked with the server", () -> alert() != null);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void openCodeStep() {
        enterNumber();
        waitFor("the code step", () -> showing("PIN_CODE"));
        // Phone codes are keyed by "1" followed by the number, as the server logs it.
        waitFor("the code the server issued", () -> codes.containsKey("1" + number));
    }

    /** Whether the activities started since the last look include home. */
    private static boolean homeStarted() {
        boolean home = false;
        Intent next;
        // Each call drains every started intent from the application's shadow, so a later call
        // sees only activities started after it.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            home |= HomeActivity.class.getName().equals(next.getComponent().getClassName());
        }
        return home;
    }

    private void typeCode(String code) {
        ((EditText) view(R.id.pin_code)).setText(code);
    }

    @Test
    public void newUserRegistersByPhoneAndLandsOnHomeConnected() {
        openCodeStep();
        // No button is pressed: setting the code's text is enough for the step to go on, as the
        // wait for the next step shows.
        typeCode(codes.get("1" + number));

        waitFor("the contacts permission step", () -> showing("CONTACTS_PERMISSION_SCREEN"));
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before continue is clicked, so the step finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        view(R.id.continue_btn).performClick();
        waitFor("the storage permission step", () -> showing("STORAGE_PERMISSION_SCREEN"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.continue_btn).performClick();
        waitFor("the profile step", () -> showing("ADD_PROFILE_SCREEN"));
        ((EditText) view(R.id.edit_first_name)).setText("Ann");
        view(R.id.continue_btn).performClick();

        waitFor("registration to finish", registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertTrue(AuthManager.INSTANCE.isLoggedIn());
        // Registration only finishes with a result; the launcher opens home when receiveResult
        // hands that result back to it.
        assertFalse(homeStarted());
        shadowOf(main).receiveResult(registrationIntent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        assertTrue("home is opened", homeStarted());
        assertTrue(ZangiEngine.getInstance().isStarted());
        waitFor("the engine to connect and register", () -> ZangiEngine.getInstance().getSignallingService().isRegistered());
    }

    @Test
    public void wrongCodeIsRefusedAndTheRightOneThenAccepted() {
        openCodeStep();
        String right = codes.get("1" + number);
        // Adding 1 modulo 10000 and padding to four digits always gives a different four-digit
        // code: "0420" becomes "0421" and "9999" becomes "0000".
        typeCode(String.format("%04d", (Integer.parseInt(right) + 1) % 10000));

        waitFor("the refusal", () -> alert() != null);
        alert().dismiss();
        assertTrue(showing("PIN_CODE"));
        assertFalse(AuthManager.INSTANCE.isLoggedIn());
        // After a refusal the code field is emptied, so the right code can be typed fresh.
        assertEquals("", ((EditText) view(R.id.pin_code)).getText().toString());

        typeCode(right);
        waitFor("the sign-in with the right code", () -> AuthManager.INSTANCE.isLoggedIn());
        waitFor("the engine to start", () -> ZangiEngine.getInstance().isStarted());
    }

    @Test
    public void restartInTheMiddleResumesAtTheCodeStep() {
        openCodeStep();
        String code = codes.get("1" + number);

        // A second activity built from the same intent stands in for a restart; stored progress
        // brings it back to the code step without a new request to the server.
        registration = Robolectric.buildActivity(RegistrationActivity.class, registrationIntent).setup().get();
        waitFor("the code step again", () -> showing("PIN_CODE"));
        assertEquals("no second code is asked for", 1, issued.get());
        typeCode(code);
        waitFor("the sign-in with the first code", () -> AuthManager.INSTANCE.isLoggedIn());
        // The identity saved on sign-in is the phone number with its leading 1.
        assertEquals("1" + number, ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        waitFor("the engine to start", () -> ZangiEngine.getInstance().isStarted());
    }

    @Test
    public void loggedInStartGoesStraightHome() {
        openCodeStep();
        typeCode(codes.get("1" + number));
        waitFor("the engine to start", () -> ZangiEngine.getInstance().isStarted());

        // The next start of the app, with the user still signed in.
        ZangiEngine.getInstance().unregister();
        ZangiEngine.getInstance().setMainActivity(null);
        // This call discards the intents registration started, so the check at 559 sees only what
        // the new launcher starts.
        homeStarted();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(homeStarted());
        ShadowActivity.IntentForResult started;
        // Every activity the launcher started for a result is checked, and none of them may be
        // registration.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            assertFalse("no registration", started.intent.getComponent().getClassName().equals(RegistrationActivity.class.getName()));
        }
    }

    @Test
    public void newUserRegistersByEmail() {
        String email = "ann@example.com";
        openUserIdStep();
        view(R.id.btn_email).performClick();
        EditText code = (EditText) view(R.id.country_code);
        waitFor("the country from the location call", () -> code.getText().length() > 0);
        ((EditText) view(R.id.et_text_email)).setText(email);
        view(R.id.continue_btn).performClick();
        waitFor("the code step", () -> showing("PIN_CODE"));
        waitFor("the code the server mailed", () -> codes.containsKey(email));

        typeCode(codes.get(email));
        waitFor("the sign-in by e-mail", () -> AuthManager.INSTANCE.isLoggedIn());
        // An e-mail account's stored identity begins with "87", not with the "1" of a phone
        // identity.
        assertTrue(ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "").startsWith("87"));
        waitFor("the engine to start", () -> ZangiEngine.getInstance().isStarted());
    }

    /** Signs in anew by code, as a new user does. */
    private void registerByCode() {
        openCodeStep();
        typeCode(codes.get("1" + number));
        waitFor("the engine to start", () -> ZangiEngine.getInstance().isStarted());
    }

    /** Sets the password from the account screen, which opens registration in its password mode. */
    private void setPasswordInAccount(String password) {
        Application app = RuntimeEnvironment.getApplication();
        // The account screen is hosted by BaseFragmentActivity, which is told the fragment class
        // through the extra.
        Activity account = Robolectric.buildActivity(BaseFragmentActivity.class,
                new Intent(app, BaseFragmentActivity.class).putExtra("com.atomcall.atom.FragmentName", ScreenMyAccount.class)).setup().get();
        ShadowLooper.idleMainLooper();
        View setPassword = null;
        // Every touchable view is scanned for the text equal to the set_password string; if
        // several match, the last one wins.
        for (View v : account.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && app.getString(R.string.set_password).equals(((TextView) v).getText().toString())) {
                setPassword = v;
            }
        }
        assertNotNull(setPassword);
        setPassword.performClick();
        // The click starts registration in password mode, and it is built from that started
        // intent.
        registration = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        createPassword(password);
        waitFor("the password to be set", registration::isFinishing);
    }

    private void createPassword(String password) {
        waitFor("the create password step", () -> showing("CREATE_PASSWORD_SCREEN"));
        ((EditText) view(R.id.password_edit_text)).setText(password);
        ((EditText) view(R.id.password_confirm_edit_text)).setText(password);
        view(R.id.continue_btn).performClick();
    }

    private void signOut() {
        // The same reset as in setUp, run mid-test: the account and its password stay on the
        // server, so the next sign-in takes the password path.
        ZangiEngine.getInstance().getConfigurationService().clear();
        ZangiEngine.getInstance().unregister();
        ZangiEngine.getInstance().setMainActivity(null);
    }

    private void logInWithPassword(String password) {
        enterNumber();
        // For a number that has a password, the server check leads to the password step instead of
        // the code step.
        waitFor("the password step", () -> showing("ENTER_PASSWORD_SCREEN"));
        ((EditText) view(R.id.password_edit_text)).setText(password);
        view(R.id.continue_btn).performClick();
        waitFor("the sign-in by password", registration::isFinishing);
        assertTrue(AuthManager.INSTANCE.isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
    }

    @Test
    public void passwordSetInTheAccountSignsInLater() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registerByCode();
        setPasswordInAccount("abc123");
        signOut();
        logInWithPassword("abc123");
    }

    @Test
    public void passwordOfFiveCharactersIsRefused() {
        // With getting started marked as ended, the activity opens directly in reset-password mode
        // with manual password entry.
        ZangiEngine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        registration = Robolectric.buildActivity(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, RegistrationActivity.StackEnum.RESET_PASSWORD)
                .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, true)).setup().get();
        createPassword("abc12");
        ShadowLooper.idleMainLooper();
        // A refused password shows as the step staying open and the activity not finishing.
        assertTrue(showing("CREATE_PASSWORD_SCREEN"));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void registrationOpenedWithoutAStepShowsTheUserIdStep() {
        // As the settings' phone number check opens it.
        ZangiEngine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        registration = Robolectric.buildActivity(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)).setup().get();
        waitFor("the user id step", () -> showing("ENTER_USER_ID"));
    }

    @Test
    public void onboardingPagesKeepTheirOwnPagesWhenTheScreenTurns() {
        ActivityController<WhyZangiFragmentActivity> onboarding = Robolectric.buildActivity(WhyZangiFragmentActivity.class).setup();
        // recreate() rebuilds the activity as a screen rotation does.
        onboarding.recreate();
        Set<Class<?>> pages = new HashSet<>();
        for (Fragment page : onboarding.get().getSupportFragmentManager().getFragments()) {
            pages.add(page.getView().getClass());
        }
        // Four distinct view classes mean that each restored page kept its own view rather than
        // repeating another page's.
        assertEquals(4, pages.size());
    }

    @Test
    public void forgottenPasswordIsSetAnewAfterTheCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registerByCode();
        setPasswordInAccount("abc123");
        signOut();
        enterNumber();
        waitFor("the password step", () -> showing("ENTER_PASSWORD_SCREEN"));
        // Clearing the codes makes the next wait see only the code issued for the forgotten
        // password.
        codes.clear();
        view(R.id.forgot_password_btn).performClick();
        waitFor("the code step", () -> showing("PIN_CODE"));
        waitFor("the code the server issued", () -> codes.containsKey("1" + number));
        typeCode(codes.get("1" + number));
        createPassword("xyz789");
        // After the new password is created, the flow goes on to the profile step, as for a new
        // user.
        waitFor("the profile step", () -> showing("ADD_PROFILE_SCREEN"));
        view(R.id.continue_btn).performClick();
        waitFor("registration to finish", registration::isFinishing);
        signOut();
        logInWithPassword("xyz789");
    }

    @Test
    public void countryPickedFromTheListFillsTheCode() {
        openUserIdStep();
        view(R.id.btn_phone).performClick();
        view(R.id.country_name).performClick();
        Intent pick = shadowOf(registration).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(BaseFragmentActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        // The list is the first child of the main layout; measuring and laying it out at 480 by
        // 800 creates the view holder needed at position 0.
        RecyclerView rows = (RecyclerView) ((ViewGroup) list.findViewById(R.id.main_layout_general)).getChildAt(0);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        CountryRecord first = ((CountryListAdapter) rows.getAdapter()).getItem(0);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(list.isFinishing());

        // The picked result is handed back by hand, because Robolectric does not return results
        // between activities on its own.
        shadowOf(registration).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        EditText code = (EditText) view(R.id.country_code);
        // The code field shows the picked country's code with a "+" in front.
        waitFor("the picked country's code", () -> code.getText().toString().equals("+" + first.getCode()));
        // The picked country's ISO is also saved under ACTIVE_COUNTRY_ISO in the configuration.
        assertEquals(first.getIso(), ZangiEngine.getInstance().getConfigurationService().getString("ACTIVE_COUNTRY_ISO", ""));
    }

    @Test
    public void deepLinkToANetworkOpensHomeOnIt() {
        // A VIEW intent whose link path ends in the network id "abc".
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://brand.example/network/abc"))).setup().get();
        assertTrue(homeStarted());
        // The launcher hands the network id and the show flag to home through this bundle, the
        // same one HomeScreensTest's setUp writes the tab position into.
        Bundle arguments = NotificationHelper.getInstance().getAudioPlayer().getArguments();
        assertEquals("abc", arguments.getString("id"));
        assertTrue(arguments.getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW"));
        assertTrue("the launcher closes once the link is handed on", main.isFinishing());
    }
}
