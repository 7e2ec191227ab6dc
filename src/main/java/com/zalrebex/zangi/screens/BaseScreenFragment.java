/*
 * Base class for the app's screen fragments, giving subclasses shared helpers instead of behaviour
 * of its own. Static accessors fetch services from the NotificationHelper singleton on each call,
 * and static fields (currentScreen, lastToast) are shared by every screen. Per-instance lifecycle
 * flags record whether state has been saved, which goBack checks, and whether the fragment was
 * destroyed. Helpers cover toasts, keyboard and scale animations, call teardown, opening
 * conversations, invitations by SMS, mail or share sheet, avatar loading, a callback request with
 * a timed progress bar, locale and font-scale changes that restart the UI, and block and mute
 * dialogs. Background work runs on plain threads or an AsyncTask and returns to the main thread
 * through mainHandler or onPostExecute.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.actions.ContactsScreenMode;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.FontScaleSizeAdapter;
import com.zalrebex.zangi.adapter.MuteListAdapter;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.call.AccountService;
import com.zalrebex.zangi.core.call.ContactsStore;
import com.zalrebex.zangi.core.call.MessagingService;
import com.zalrebex.zangi.core.call.MuteManager;
import com.zalrebex.zangi.core.call.ProfileManager;
import com.zalrebex.zangi.core.call.RecentsManager;
import com.zalrebex.zangi.core.call.SettingsStore;
import com.zalrebex.zangi.core.call.SignallingServiceContract;
import com.zalrebex.zangi.core.call.StickerManager;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.CallMediaController;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentConversation;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.SettingsService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.FontScaleItem;
import com.zalrebex.zangi.items.LanguageItem;
import com.zalrebex.zangi.items.MuteItem;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.media.MediaPlayerController;
import com.zalrebex.zangi.services.ScreenService;
import com.zalrebex.zangi.media.impl.MediaPlaybackState;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.FastDateTimeUtils;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public abstract class BaseScreenFragment extends Fragment implements ScreenMarker {
    /**
     * Static so the nested static runnables and the static toast helpers can log under the same
     * tag as instance methods.
     */
    static String logTag = BaseScreenFragment.class.getCanonicalName();
    /**
     * One slot for the whole process: whichever screen last called setCurrentScreen is what
     * getCurrentScreen reports, whatever instance is asking.
     */
    protected static ScreenName currentScreen;
    /**
     * Holds the most recent toast from showToast or showToastById so the next call can cancel it
     * before showing a new one, which stops long toasts from queuing up behind each other.
     */
    public static Toast lastToast = null;
    public static int requestCode = 777;
    /**
     * Bound to the main looper so worker threads such as ProgressCallBackTask can post view
     * updates that must run on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from onSaveInstanceState until the next onResume or onViewStateRestored. goBack reads
     * it and skips onBackPressed in that window, because popping fragments after state is saved
     * makes the support FragmentManager throw IllegalStateException.
     */
    private boolean instanceStateSaved = false;
    /**
     * Set in onDestroy and never cleared, so after destruction isViewDestroyed keeps returning
     * true for this instance.
     */
    private boolean isDestroyed = false;
    /**
     * Starts as the shared log tag and is replaced through setScreenTag or its alias setTag.
     */
    protected String screenTag = logTag;

    /**
     * Screen identifiers that a screen stores through setCurrentScreen; nothing in this class
     * branches on a particular constant.
     */
    public enum ScreenName {
        ABOUT_T,
        AV_QUEUE_T,
        CHAT_T,
        CHAT_WITH_T,
        CHAT_QUEUE_T,
        CODECS_T,
        CODERETRIVE_T,
        CONTACTS_T,
        CONVERSATION_T,
        COUNTRY_T,
        DIALER_T,
        DIFFERENT_T,
        EDITCONTACT_T,
        FILETRANSFER_QUEUE_T,
        FILETRANSFER_VIEW_T,
        GET_CODE_T,
        HOME_T,
        GET_CODE_ERROR,
        HOME_T1,
        HAWK_T,
        IDENTITY_T,
        INTERCEPT_CALL_T,
        GENERAL_T,
        MESSAGING_T,
        MORE_T,
        ROAMING,
        EDITROAMING,
        ADD_ROAMING,
        NATT_T,
        NETWORK_T,
        PRESENCE_T,
        QOS_T,
        SETTINGS_T,
        SETTINGS1_T,
        SETUPSPLASH_T,
        SIGN_T,
        CHAT_SETTING_T,
        CHAT_SETTINGS_T,
        SECURITY_T,
        SPLASH_T,
        PROFILE_T,
        XMPP_CHAT_T,
        TAB_RECENT_T,
        TAB_CONTACTS,
        TAB_HISTORY_T,
        TAB_INFO_T,
        TAB_ONLINE,
        TAB_MESSAGES_T,
        TAB_SMS_T,
        ADD_CONTACT_NEW,
        AV_UTILS,
        CALL_TRYING,
        VIDEO_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        IN_CALL,
        SIGN_IN,
        PROXITI_BASE,
        ZNAGI_MESSAGE_DIALOG,
        USER_PROMOTIONS,
        RATE_GET_FRAGMENT,
        GETTING_STARTED_FRAGMENT,
        BALANCE_FRAGMENT,
        AV_T,
        STICKER_GRID_VIEW,
        MY_FREE_MINUTES,
        FREE_MINUTES_LIST,
        SHARE_FACEBOOK,
        BASE_AV_CALL_SCREEN,
        VERIFY_FIRST_LOGIN,
        JOIN_ZANGI,
        FORGOT_PASS,
        GROUP_CHAT,
        RESET_PASS,
        USER_NUMBER,
        SCREEN_VERIFY_NUMBER,
        USER_NUMBER_FORGOT_PASS,
        SMILE_GRID,
        FILE_TANS_FRAGMENT,
        FREE_MINUTES_INFO_FRAGMENT,
        ENTER_PIN_FRAGMENT,
        STICKERS_LIST,
        STICKERS_PREVIEW,
        SCREEN_BUSY,
        SCREEN_UNAVAILABLE,
        THUMBNAIL_GALLERRY_FRAGMENT,
        VIDEO_THUMBNAIL_GALLERRY_FRAGMENT,
        IMAGE_SEND_FRAGMENT,
        MULTISELECT_LIST,
        R_SH_IN_RATE,
        R_SH_IN_SHARE,
        R_SH_IN_INVITE,
        STICKER_SHARE,
        RATES_FRAGMENT,
        SHARED_MEDIA_FRAGMENT,
        ABOUT_CREDIT,
        BALANCE_TRANSFER,
    }

    /**
     * Empty hooks. A subclass overrides them to react to registration or phone-number changes, and
     * the base class ignores both.
     */
    public void onRegistrationChanged(String state) {}
    public void onPhoneNumberChanged(String phoneNumber) {}

    /**
     * Starts the capture activity in photo mode. It is launched through the host activity, so the
     * result arrives in the activity's onActivityResult under AppConstants.chatNotificationId, not
     * in this fragment. Only openCameraForPhoto calls it, after the camera permission check.
     */
    private void startTakePhotoActivity() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "photo");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(intent, AppConstants.chatNotificationId);
    }

    /**
     * Same launch as the photo helper with the mode extra set to video. EXTRA_VIDEO_QUALITY 0
     * requests the low-quality setting defined by MediaStore.
     */
    private void startRecordVideoActivity() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "video");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        getActivity().startActivityForResult(intent, AppConstants.chatNotificationId);
    }

    /**
     * None of these static accessors caches anything; each fetches from
     * NotificationHelper.getInstance() when called. Several names reach the same getter:
     * getSettingsStore and getConfigurationService, getContactImporter and getContactService,
     * getContactRepository and getStorageService. Each of these pairs only differs in its declared
     * return type.
     */
    public static SettingsStore getSettingsStore() {
        return NotificationHelper.getInstance().getConfigurationService();
    }

    protected static ContactsStore getContactImporter() {
        return NotificationHelper.getInstance().getContactService();
    }

    protected static MessagingService getMessagingService() {
        return NotificationHelper.getInstance().getMessagingService();
    }

    protected static RecentsManager getRecentService() {
        return NotificationHelper.getInstance().getRecentService();
    }

    protected static AccountService getAccountService() {
        return NotificationHelper.getInstance().getAccountService();
    }

    public static SignallingServiceContract getSessionManager() {
        return NotificationHelper.getInstance().getSignallingService();
    }

    protected static CallMediaController getSoundService() {
        return NotificationHelper.getInstance().getSoundService();
    }

    public static DataManager getContactRepository() {
        return NotificationHelper.getInstance().getStorageService();
    }

    public static MediaPlayerController getVoiceRecorder() {
        return NotificationHelper.getInstance().getVoiceRecorder();
    }

    public static MediaPlaybackState.MediaPlayState getRecorderState() {
        return NotificationHelper.getInstance().getRecorderState();
    }

    /**
     * Returns the helper's getAudioPlayer result typed as ScreenService. This class uses it for
     * showFragment navigation and, in getActivityArgs, for the current arguments bundle.
     */
    public static ScreenService getNavigator() {
        return NotificationHelper.getInstance().getAudioPlayer();
    }

    public static StickerManager getStickerService() {
        return NotificationHelper.getInstance().getStickerService();
    }

    public static CoreServiceImpl getStorageService() {
        return NotificationHelper.getInstance().getStorageService();
    }

    public static ContactSyncService getContactService() {
        return NotificationHelper.getInstance().getContactService();
    }

    public static SettingsService getConfigurationService() {
        return NotificationHelper.getInstance().getConfigurationService();
    }

    /**
     * Same singleton as getAppComponent; both exist so subclasses can reach helper services that
     * have no static accessor here.
     */
    public NotificationHelper getEngine() {
        return NotificationHelper.getInstance();
    }

    /**
     * The tag this screen logs under.
     */
    public void setScreenTag(String tag) {
        screenTag = tag;
    }

    public void setTag(String tag) {
        setScreenTag(tag);
    }


    /**
     * Inflates the custom toast layout, cancels any previous toast held in lastToast, then shows a
     * long toast and records it. A null context returns silently, and any exception from inflation
     * or display is only logged, so callers get no failure signal.
     */
    public static void showToast(Context context, String message) {
        if (context == null) return;

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View customToastroot = inflater.inflate(R.layout.toast_layout, null);
            TextView text = (TextView) customToastroot.findViewById(R.id.toast_layout_text);
            text.setText(message);
            if (lastToast != null) {
                lastToast.cancel();
            }
            lastToast = new Toast(context);
            lastToast.setView(customToastroot);
            lastToast.setDuration(Toast.LENGTH_LONG);

            // The root was just inflated with no parent and never attached, so its window token is
            // null and show() runs on this path.
            if (customToastroot.getWindowToken() == null)
                lastToast.show();

        } catch (Exception e) {
            Logger.debug(logTag, "showCustomToast error = " + e.getMessage());
        }
    }

    /**
     * Identical to showToast except that the text comes from a string resource. An unknown id
     * makes setText throw Resources.NotFoundException, which the catch turns into a log line.
     */
    public static void showToastById(Context context, int messageRes) {
        if (context == null) return;

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View customToastroot = inflater.inflate(R.layout.toast_layout, null);
            TextView text = (TextView) customToastroot.findViewById(R.id.toast_layout_text);
            text.setText(messageRes);
            if (lastToast != null) {
                lastToast.cancel();
            }

            lastToast = new Toast(context);
            lastToast.setView(customToastroot);
            lastToast.setDuration(Toast.LENGTH_LONG);

            if (customToastroot.getWindowToken() == null)
                lastToast.show();

        } catch (Exception e) {
            Logger.debug(logTag, "showCustomToast error = " + e.getMessage());
        }
    }

    /**
     * Uses getActivity(), which is null once the fragment is detached; showToastById then returns
     * without showing anything. showToastRes is a plain alias of this method.
     */
    public void showToastResId(int resId) {
        showToastById(getActivity(), resId);
    }

    public void showToastRes(int resId) {
        showToastResId(resId);
    }

    /**
     * Instance shortcut that passes the current host activity; a detached fragment passes null and
     * no toast appears.
     */
    public void showToastMessage(String message) {
        showToast(getActivity(), message);
    }

    public static void showToastMessage(Context context, int messageRes) {
        showToastById(context, messageRes);
    }

    /**
     * Unlike showToast, this neither cancels the previous toast nor stores the new one in
     * lastToast, so several calls queue one after another. It has no try block, so an inflation
     * error propagates to the caller.
     */
    public void showActivityToast(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        View customToastroot = LayoutInflater.from(activity).inflate(R.layout.toast_layout, null);
        TextView text = (TextView) customToastroot.findViewById(R.id.toast_layout_text);
        text.setText(message);
        Toast toast = new Toast(activity);
        toast.setView(customToastroot);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Drops null messages before they reach setText; an empty string still produces an empty
     * toast.
     */
    protected void showMessage(String message) {
        if (message == null) return;
        showActivityToast(message);
    }

    public static ScreenName getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Instance method writing a static field: the value is visible to every screen, not just this
     * one.
     */
    public void setCurrentScreen(ScreenName screen) {
        currentScreen = screen;
    }

    protected static MuteManager getMuteService() {
        return NotificationHelper.getInstance().getMuteService();
    }

    /**
     * Arguments of the navigator's current screen, not this fragment's own getArguments().
     */
    public Bundle getActivityArgs() {
        return NotificationHelper.getInstance().getAudioPlayer().getArguments();
    }

    /**
     * Resolves the language code to use. A stored explicit code is returned unchanged, without
     * checking it against the supported list. With the stored value "default", the device language
     * is used only if the language_cod array contains it. For example, a device set to "de" with
     * no "de" in that array yields "en".
     */
    public String getSelectedLanguage() {
        String lang = getSettingsStore().getString(AppConstants.languageCodeAction, "default");
        String[] supportedLang = getResources().getStringArray(R.array.language_cod);
        ArrayList<String> langList = new ArrayList<>(Arrays.asList(supportedLang));
        String loaded;

        if (lang.equals("default")) {
            loaded = Locale.getDefault().getLanguage();
            if (!langList.contains(loaded)) {
                loaded = "en";
            }
        } else {
            loaded = lang;
        }

        return loaded;
    }

    /**
     * Reads the stored identity user name from settings under a fixed key, returning an empty
     * string when nothing has been stored. getIdentityUsername is an alias.
     */
    public String getUsername() {
        return getSettingsStore().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    public String getIdentityUsername() {
        return getUsername();
    }

    protected ProfileManager getProfileManager() {
        return NotificationHelper.getInstance().getProfileService();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Flag set before super.onDestroy so isViewDestroyed already reports true during the rest
        // of teardown.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The fragment is interactive again, so back navigation from goBack is allowed once more.
        super.onResume();
        instanceStateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marked after super has written the bundle; from here until the next resume, fragment
        // transactions would fail.
        super.onSaveInstanceState(outState);
        instanceStateSaved = true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restoring view state means the saved snapshot has been consumed, so the guard is lifted.
        instanceStateSaved = false;
    }

    /**
     * Turns the ShareActivity component back on by class name. DONT_KILL_APP keeps the running
     * process alive while the package manager applies the change. shareInvitation disables the
     * same component, and this is its counterpart.
     */
    public static void enableShareActivity(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.zalrebex.zangi.screens.ShareActivity");
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Two-item chooser. Index 0 opens MultiSelectContactsFragment in invite-friends mode through
     * the navigator. Index 1 opens the system share sheet with the invitation text. Tapping
     * outside or pressing back dismisses it. The width is set after show(), because the dialog's
     * window only takes its final layout once shown.
     */
    public static void showInviteDialog(final Context context) {
        final CharSequence[] items = {
                context.getString(R.string.invite_by_SMS),
                context.getString(R.string.invite_by_mail)};

        android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(R.string.send_invitation_more);
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent intent = new Intent();
                        intent.putExtra(AppConstants.loadOnlyNotZangiContactsAction, ContactsScreenMode.INVITE_FRIENDS);
                        getNavigator().showFragment(MultiSelectContactsFragment.class, intent, null, false);
                        break;
                    case 1:
                        shareInvitation(context, context.getString(R.string.send_mail));
                        break;
                }
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Instance alias of the static dialog, so subclasses can call it without a class prefix.
     */
    public void showInviteFriends(Context context) {
        showInviteDialog(context);
    }

    /**
     * Masks screenLayout down to its size bits and treats LARGE or XLARGE as a tablet. A NORMAL
     * phone layout masks to SCREENLAYOUT_SIZE_NORMAL and returns false.
     */
    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    protected NotificationHelper getAppComponent() {
        return NotificationHelper.getInstance();
    }

    /**
     * Builds one item per entry of language_arrays, reading language_cod and language_nat_arrays
     * at the same index. Those two arrays must be at least as long as the first or the loop throws
     * ArrayIndexOutOfBoundsException. Selection compares the stored code exactly, so while
     * "default" is stored no item is marked unless a code entry is literally "default".
     */
    protected List<LanguageItem> buildLanguageList() {
        List<LanguageItem> languageItems = new ArrayList<>();
        LanguageItem languageItem;
        String[] languages = getResources().getStringArray(R.array.language_arrays);
        String[] languagesCod = getResources().getStringArray(R.array.language_cod);
        String[] lang_nat = getResources().getStringArray(R.array.language_nat_arrays);
        String selected = getSettingsStore().getString(AppConstants.languageCodeAction, "default");

        for (int i = 0; i < languages.length; i++) {
            languageItem = new LanguageItem();
            languageItem.setName(languages[i]);
            languageItem.setCode(languagesCod[i]);
            languageItem.setNativeName(lang_nat[i]);
            if (selected.equals(languagesCod[i])) {
                languageItem.setSelected(true);
            } else {
                languageItem.setSelected(false);
            }
            languageItems.add(languageItem);
        }
        return languageItems;
    }

    /**
     * Needs the fragment to be attached, because getActivity() is dereferenced before the view
     * check. A null view skips the hide, and the method returns true either way.
     */
    protected boolean hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Makes two attempts. showSoftInput runs immediately with flags 0. A second attempt runs 40 ms
     * later: it requests focus, moves an EditText's cursor to the end and asks again with
     * SHOW_IMPLICIT. The delayed runnable re-checks getActivity() because the fragment can detach
     * during the delay, and calling getSystemService on null would crash.
     */
    protected void showKeyboard(final View view) {
        if (getActivity() != null && view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    view.requestFocus();
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        editText.setSelection(editText.getText().length());
                    }
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 40);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Only acts on a view that is not yet visible. The ScaleAnimation keeps X at 1 and grows Y
     * from 0 to 1 over 300 ms around the default top-left pivot, so the view unfolds downward.
     * Visibility is set right away so the animation has something to draw.
     */
    public void showWithAnimation(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            float display1 = 1f;
            float display2 = 0f;
            float finalDisplay = 1f;
            ScaleAnimation anim = new ScaleAnimation(display1, display1,
                    display2, finalDisplay);
            anim.setDuration(300);
            view.startAnimation(anim);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of showWithAnimation: Y shrinks from 1 to 0 over 300 ms. The view stays VISIBLE
     * while it animates and becomes GONE only in onAnimationEnd; setting GONE first would skip the
     * animation. A view that is not VISIBLE is left alone.
     */
    public void animateHide(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            float display1 = 1f;
            float display2 = 1f;
            float finalDisplay = 0f;
            ScaleAnimation anim = new ScaleAnimation(display1, display1,
                    display2, finalDisplay);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation arg0) {

                }

                public void onAnimationRepeat(Animation arg0) {

                }

                public void onAnimationEnd(Animation arg0) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(anim);
        }
    }

    /**
     * Null or empty numbers are ignored. Otherwise the number is wrapped in a one-element list and
     * synced on a new unnamed thread, so the caller does not wait. Any exception stays on that
     * thread and is only logged.
     */
    protected void importUnknownNumber(final String number) {
        if (number == null || number.isEmpty())
            return;
        final List<String> numbers = new ArrayList<>();
        numbers.add(number);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(logTag, "importing unknown number");
                    getContactImporter().syncZangiNumbers(numbers);
                } catch (Exception e) {
                    Logger.error(logTag, "couldnt import unknown number" + e.toString());
                }
            }
        }).start();
    }

    /**
     * Despite the name, this sends the invitation text by SMS: it passes the number and the
     * invitation string to sendSms.
     */
    protected void sendInvitationEmail(String number) {
        sendSms(number, MainApplication.Companion.getMainContext().getText(R.string.invitation_email_text));
    }

    /**
     * Fills the progress bar step by step, then hides the progress layout.
     */
    static class ProgressCallBackTask implements Runnable {
        /**
         * The screen whose mainHandler receives the posted updates and whose onCallBackFinished
         * runs at the end.
         */
        private final BaseScreenFragment screen;
        private final ProgressBar bar;
        /**
         * Single-element array used as a mutable counter shared between the worker thread and the
         * runnables it posts. FinishProgressRunnable resets it to 0 when the run completes.
         */
        private final int[] progress;
        private final RelativeLayout layout;
        private final View view;

        ProgressCallBackTask(BaseScreenFragment screen, int[] progress, ProgressBar bar, RelativeLayout layout, View view) {
            this.screen = screen;
            this.progress = progress;
            this.bar = bar;
            this.layout = layout;
            this.view = view;
        }

        @Override
        public void run() {
            // Adds 1 every 100 ms until it reaches 100, so a run from 0 takes about 10 seconds.
            // Each step posts a UI update, and an interrupt only logs and lets the loop continue.
            while (progress[0] < 100) {
                progress[0] += 1;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
                screen.mainHandler.post(new UpdateProgressRunnable(this));
            }

            // Reached once the loop ends. The extra 200 ms pause leaves the full bar on screen
            // briefly before the finish runnable hides the layout.
            if (progress[0] >= 100) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
                screen.mainHandler.post(new FinishProgressRunnable(this));
            }
        }

        /**
         * Reads progress[0] when it runs on the main thread, not when it was posted, so a late
         * update shows the newest value.
         */
        static class UpdateProgressRunnable implements Runnable {
            private final ProgressCallBackTask task;

            UpdateProgressRunnable(ProgressCallBackTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                this.task.bar.setProgress(task.progress[0]);
            }
        }

        /**
         * Runs on the main thread after the worker loop and restores the screen through
         * onCallBackFinished: hides the layout, re-enables tabs and views. It then resets the
         * shared counter.
         */
        static class FinishProgressRunnable implements Runnable {
            private final ProgressCallBackTask task;

            FinishProgressRunnable(ProgressCallBackTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.screen.onCallBackFinished(task.layout, task.view);
                task.progress[0] = 0;
            }
        }
    }

    /**
     * Does nothing while state is saved or the fragment is detached. In that case the back press
     * is dropped rather than deferred.
     */
    public void goBack() {
        if (!instanceStateSaved && getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * Stores either "default" or the given code, then applies the language to the application
     * context's Resources. "default" takes the system locale's language. The language must be
     * non-null because equals is called on it. Arabic and Persian codes switch the layout manager
     * to RTL. The running HomeActivity is finished, date formats are rebuilt for the new locale,
     * and a fresh HomeActivity is started so its views inflate with the new resources;
     * startActivity needs the fragment attached.
     */
    public void changeLanguage(String language) {

        String lang;

        if (language.equals("default")) {
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            getSettingsStore().putString(AppConstants.languageCodeAction, "default");
        } else {
            lang = language;
            getSettingsStore().putString(AppConstants.languageCodeAction, language);
        }

        Locale locale = new Locale(lang);
        Configuration configuration = MainApplication.Companion.getMainContext().getResources().getConfiguration();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MainApplication.Companion.getMainContext().createConfigurationContext(configuration);
            MainApplication.Companion.getMainContext().getResources().updateConfiguration(configuration, MainApplication.Companion.getMainContext().getResources().getDisplayMetrics());
        } else {
            DisplayMetrics dm = MainApplication.Companion.getMainContext().getResources().getDisplayMetrics();
            MainApplication.Companion.getMainContext().getResources().updateConfiguration(configuration, dm);
        }
        LayoutDirectionManager.Companion.setRtl(lang.equals("ar") || lang.equals("fa"));
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        FastDateTimeUtils.INSTANCE.initFormats(new Locale(lang));
        startActivity(new Intent(getContext(), HomeActivity.class));
    }

    /**
     * Starts BuyCreditActivity from the host activity; getActivity() is not null-checked, so the
     * fragment must be attached.
     */
    public void openBuyCredit() {
        Intent intent;
        if (AppConstants.flagG) {
            intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        } else {
            intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Tears down the calling UI first, then clears the static current session id so later lookups
     * see no current session.
     */
    public void closeCall() {
        Logger.debug(logTag, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(logTag, "!!!!!Finish time = " + System.currentTimeMillis());
        closeCallingActivity();
        AvSession.currentSessionId = null;
    }

    /**
     * The call-in-progress flag and the stored outgoing-call setting are cleared even when
     * detached. The static screen flags and finish() only apply when there is a host activity.
     */
    protected void closeCallingActivity() {
        Logger.debug(logTag, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallLauncher.setCallInProgress(false);
        getSettingsStore().putBoolean("CALL_OUT_ACTION", false);
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = false;
            VideoCallFragment.isScreenVisible = false;
            getActivity().finish();
            Logger.debug(logTag, "!!!!!Activity finish");
        }
    }

    /**
     * Closes the calling screen only when no call session is left.
     */
    protected boolean closeCallingActivityIfIdle() {
        // Holding AvSession.callLock makes the session count check and the close one step against
        // other code that locks it. A remaining session returns false and leaves the calling
        // screen open.
        synchronized (AvSession.callLock) {
            if (AvSession.getSessionCount() > 0) {
                return false;
            }
            closeCallingActivity();
            return true;
        }
    }

    /**
     * With an active session, hangs it up and then closes the screen only if no sessions remain.
     * The return value tells the caller whether the screen was closed. With no active session, the
     * screen is closed straight away and true is returned.
     */
    protected boolean hangUpCall() {
        Logger.debug(logTag, "!!!!!hangup call");
        AvSession session = AvSession.findActiveSession();
        if (session != null) {
            long startTime = System.currentTimeMillis();
            Logger.debug(logTag, "hangUpCall Session Id = " + session.getSessionId() + "getActivityArgs()=" + getActivityArgs().toString());
            Logger.debug(logTag, "!!!!!HangUp time" + (System.currentTimeMillis() - startTime));
            if (session.isActive()) {
                session.hangUp();
            } else {
                session.hangUp();
            }
            return closeCallingActivityIfIdle();
        }
        closeCallingActivity();
        return true;
    }

    /**
     * Hangs up the active session, if any, but leaves the calling activity open, unlike
     * hangUpCall.
     */
    public void hangUpCallOnSignOut() {
        Logger.debug(logTag, "!!!!!hangup call when sign ou");
        AvSession session = AvSession.findActiveSession();
        if (session != null) {
            long startTime = System.currentTimeMillis();
            Logger.debug(logTag, "hangUpCall Session Id = " + session.getSessionId() + "getActivityArgs()=" + getActivityArgs().toString());
            Logger.debug(logTag, "!!!!!HangUp time" + (System.currentTimeMillis() - startTime));
            if (session.isActive()) {
                session.hangUp();
            } else {
                session.hangUp();
            }
        }
    }

    /**
     * Reflects onDestroy of the fragment, not onDestroyView, despite the method name.
     */
    public boolean isViewDestroyed() {
        return isDestroyed;
    }

    public boolean isNetworkConnected() {
        return SystemServiceManager.INSTANCE.isNetworkConnected();
    }

    /**
     * Uses permission request code 1011. When checkPermissions returns true, the capture screen
     * starts at once. Otherwise the callback starts it only if its granted flag is true, so a
     * denial opens nothing.
     */
    protected void openCameraForPhoto() {
        if (PermissionUtils.checkPermissions(getActivity(), 1011, true, (permissions, granted) -> {
            if (granted) {
                startTakePhotoActivity();
            }
        })) {
            startTakePhotoActivity();
        }
    }

    /**
     * Same permission flow as the photo variant, ending in the video capture launch.
     */
    protected void openCameraForVideo() {
        if (PermissionUtils.checkPermissions(getActivity(), 1011, true, (permissions, granted) -> {
            if (granted) {
                startRecordVideoActivity();
            }
        })) {
            startRecordVideoActivity();
        }
    }

    /**
     * Focuses the view and shows the keyboard for it.
     */
    public void focusAndShowKeyboard(View view) {
        showKeyboard(view);
    }

    /**
     * Send invitation to not-zangi user
     */
    protected void sendEmailInvitation(String email, Context context) {
        // Unlike sendInvitationEmail, this really composes mail, passing the invitation text from
        // the application context to sendEmail.
        sendEmail(context, email, MainApplication.Companion.getMainContext().getText(R.string.invitation_email_text));
    }

    /**
     * A null destination returns at once. On KitKat and later, builds SENDTO with an smsto: URI
     * holding the URI-encoded number, pinned to the default SMS app when one is set. On older
     * releases, falls back to VIEW with the mms-sms type and an address extra. Both paths put the
     * text in sms_body, and a failed launch is only logged.
     */
    protected void sendSms(String destination, CharSequence message) {
        if (destination == null) return;
        String defaultSmsPackageName;
        Intent smsIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)  //At least KitKat
        {
            defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
        } else
        {
            defaultSmsPackageName = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(destination)));
            if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
            {
                smsIntent.setPackage(defaultSmsPackageName);
            }
        } else
        {
            smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", destination);
        }

        smsIntent.putExtra("sms_body", message);

        try {
            startActivity(smsIntent);
        } catch (Exception e) {
            Logger.debug(logTag, e.getMessage(), e);
        }
    }

    /**
     * Builds a mailto: URI with the subject and body passed through Uri.encode, so a subject "Hi
     * there" becomes "Hi%20there". The address is appended without encoding. When no mail app
     * handles SENDTO, the ActivityNotFoundException is swallowed and the user sees nothing.
     */
    protected void sendEmail(Context context, String email, CharSequence text) {
        String subject = String.valueOf(context.getString(R.string.send_invitation_by_email_subject));
        String characteristics = String.valueOf(text);
        String uriString = "mailto:" + email + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(characteristics);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.putExtra("finishActivityOnSaveCompleted", true);
        Uri data = Uri.parse(uriString);
        emailIntent.setData(data);
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {

        }
    }

    /**
     * Disables ShareActivity by class name without killing the process. A disabled component is
     * not offered to intent resolution.
     */
    private static void disableShareActivity(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.zalrebex.zangi.screens.ShareActivity");
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the app's own share activity first so it is not listed in the chooser; nothing here
     * turns it back on, that is left to enableShareActivity. Sends plain text with the invitation
     * subject and body and an empty recipient array, wrapped in a chooser titled by the caller.
     */
    public static void shareInvitation(Context context, String title) {
        disableShareActivity(context);
        Intent txtIntent = new Intent(Intent.ACTION_SEND);
        txtIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        txtIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_invitation_by_email_subject));
        txtIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invitation_email_text));
        txtIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(txtIntent, title));
    }

    /**
     * Update the status of contact's number
     */
    protected boolean updateNumberStatus(List<ZangiNumber> originalNumbers, String number, int status,
                                         long lastActivity) {
        // A null number, a null list or an empty list all return false without touching anything.
        if (number == null || originalNumbers == null || originalNumbers.isEmpty())
            return false;

        // Exact string match on the full number, with no normalization. Only the first match is
        // updated, so duplicate entries after it keep their old status. Null entries, or entries
        // without a full number, are skipped.
        for (ZangiNumber n : originalNumbers) {
            if (n == null || n.getFullNumber() == null)
                continue;
            if (n.getFullNumber().equals(number)) {
                n.setStatus(status);
                n.setLastActivity(lastActivity);
                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes the destination with the default country. A null result shows the invalid-number
     * toast. A match with the user's own number, or an unregistered signalling session, also shows
     * a toast and returns false. The raw input is saved to settings before the registration check.
     * Otherwise the request runs in an AsyncTask on the application's request executor, and true
     * only means the request was started, not that it succeeded.
     */
    public boolean requestCallBack(String destNumber, RelativeLayout progressLayout, final View view) {
        final String myNumber = PhoneUtils.getMyNumber();
        final String dest = PhoneUtils.normalizeNumber(destNumber, PhoneUtils.getDefaultCountry(), false);
        if (dest != null) {
            if (dest.equals(myNumber)) {
                showToastRes(R.string.same_number_as_registred);
                return false;
            }

            getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", destNumber, true);

            if (!getSessionManager().isRegistered()) {
                Logger.error(logTag, "Not registered yet");
                showToastRes(R.string.not_connected_system_error);
                return false;
            }

            @SuppressLint("StaticFieldLeak") AsyncTask<Void, Boolean, ServiceResult<String>> task = new AsyncTask<Void, Boolean, ServiceResult<String>>() {
                ServiceResult<String> callResult;
                ServiceResult<Boolean> balanceResult;

                @Override
                protected ServiceResult<String> doInBackground(Void... arg0) {
                    Thread.currentThread().setName("makeCallBack");
                    try {
                        callResult = ContactsApi.getInstance().requestCallBack(dest, false);
                        balanceResult = ContactsApi.getInstance().checkZangiNumber(dest, false);
                    } catch (IOException e) {
                        Logger.error(logTag, e.getMessage(), e);
                    }
                    return callResult;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> result) {
                    super.onPostExecute(result);

                    if (result == null) {
                        showToastRes(R.string.unable_to_make_callback);
                        return;
                    }
                    if (!result.isOk() && balanceResult != null) {
                        if (balanceResult.getBody()) {
                            if (AppConstants.flagE) {
                                showInviteDialogRes(R.string.not_balance_callback, R.string.call_back);
                            }

                            if (progressLayout != null) {
                                onCallBackFinished(progressLayout, view);
                            }
                        } else {
                            if (AppConstants.flagE) {
                                showInviteAlert(dest, R.string.not_balance_callback_not_zangi, R.string.call_back);
                            }
                            if (progressLayout != null) {
                                onCallBackFinished(progressLayout, view);
                            }
                        }
                    }
                }

            };

            task.executeOnExecutor(MainApplication.Companion.getRequestExecutor());
            return true;
        }

        showToastRes(R.string.invalid_number);
        return false;
    }

    /**
     * Undoes showCallBackProgress. HomeActivity.tabLayout is a static field read without a null
     * check, so HomeActivity's tab layout must already exist.
     */
    protected void onCallBackFinished(RelativeLayout progressLayout, View view) {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabledRecursive(view, true);
    }

    /**
     * Shows the progress layout and locks the tabs and the given view tree. It then starts a named
     * worker thread with a fresh counter at 0, which fills the bar for about 10 seconds before
     * unlocking.
     */
    public void showCallBackProgress(RelativeLayout progressLayout, View view, ProgressBar mProgress) {
        progressLayout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        setViewEnabledRecursive(view, false);
        int[] progress = new int[1];
        progress[0] = 0;
        new Thread(new ProgressCallBackTask(this, progress, mProgress, progressLayout, view), "showCallBackThread").start();
    }

    /**
     * Fills the avatar and name views from one of three sources. The first is a phone-book contact
     * with an ext id, the second an app profile for the number, the third the bare number. The
     * return value is true when the name shown is the number or conversation identifier rather
     * than a real contact or profile name.
     */
    protected boolean loadContactAvatar(ZangiContact c, ImageView avatar, ImageView blurAvatar, View view, TextView displayName,
                                        String number, int defImage, boolean isDefaultNeeded, String conversationIdentifier) {
        Bitmap bm = null;
        boolean isDefault = false;
        Profile p = NotificationHelper.getInstance().getProfileService().getProfile(number);
        boolean nameIsChanged = false;
        // Contact branch, tried in order: the profile avatar file when the profile has an image,
        // else the device contact photo sized to the avatar's layout height, then the file named
        // by the contact's ppUriSuffix. If all three are null, an initials avatar is generated
        // when isDefaultNeeded is set; otherwise the avatar view is hidden.
        if (c != null && c.getExtId() != null) {
            if (p != null) {
                if (p.getImg() != null && !p.getImg().isEmpty()) {
                    bm = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileService().getAvatarPath(p.getKey()), new BitmapFactory.Options());
                } else {
                    bm = ContactsManager.INSTANCE.getContactPhoto(c.getExtId(), avatar.getLayoutParams().height, getContext());
                }
            } else {
                bm = ContactsManager.INSTANCE.getContactPhoto(c.getExtId(), avatar.getLayoutParams().height, getContext());
            }
            if (bm == null && c.getPpUriSuffix() != null) {
                bm = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileService().getAvatarPath(c.getPpUriSuffix()), new BitmapFactory.Options());
            }
            if (bm == null) {
                if (isDefaultNeeded) {
                    bm = createAvatarBitmap(c.getFirstName(), c.getLastName(), c.getExtId());
                    avatar.setVisibility(View.VISIBLE);
                } else {
                    avatar.setVisibility(View.GONE);
                }

                // Marks the bitmap as generated or absent, so the blurred background is not built
                // from it further down.
                isDefault = true;
            }
            displayName.setText(c.getName());
        } else if (p != null) {
            String pFName = p.getFirstName();
            String pLName = p.getLastName();
            // Joins the profile names: first null and last "Smith" gives " Smith", shown as is
            // because it is not blank once spaces are removed. If both parts are empty, the
            // conversation identifier is shown, or else the formatted number with a leading plus.
            if (pFName == null || pFName.isEmpty())  {
                pFName = "";
            }
            if (pLName != null && !pLName.isEmpty()) {
                pFName += " " + pLName;
            }
            if (!pFName.replaceAll(" ", "").isEmpty()) {
                displayName.setText(pFName);
            } else {
                nameIsChanged = true;
                if (!TextUtils.isEmpty(conversationIdentifier)) {
                    displayName.setText(conversationIdentifier);
                } else {
                    String text = ScreenUtils.formatNumber(number);
                    displayName.setText(!text.startsWith("+") ? "+" + text : text);
                }
            }
            if (p.getImg() != null && !p.getImg().isEmpty()) {
                bm = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileService().getAvatarPath(p.getKey()), new BitmapFactory.Options());
            } else {
                // No image file yet, so no bitmap this time; a server fetch for the profile is
                // started instead.
                NotificationHelper.getInstance().getProfileService().loadProfileFromServer(p.getKey());
            }
        } else {
            // No contact and no profile: show the conversation identifier, or else the formatted
            // number. A plus is prefixed unless the number is a service number, so "123" becomes
            // "+123". A null formatted number becomes an empty name.
            nameIsChanged = true;
            String text = ScreenUtils.formatNumber(number);
            if (TextUtils.isEmpty(conversationIdentifier)) {
                if (text != null) {
                    if (!text.startsWith("+") && !PhoneUtils.isServiceNumber(text)) {
                        text = "+" + text;
                    }
                } else {
                    text = "";
                }
            } else {
                text = conversationIdentifier;
            }
            displayName.setText(text);
        }

        if (bm != null) {
            if (blurAvatar != null) {
                // A mutable copy goes to the blur so the bitmap rounded below is a separate
                // object. Generated avatars pass null, which leaves the blur view's previous image
                // in place.
                setAvatarBitmap(blurAvatar, isDefault ? null : bm.copy(bm.getConfig(), true));
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            } else if (view != null) {
                view.setVisibility(View.GONE);
            }
            // The rounded bitmap is cached in BaseImageLoader under the raw number argument, so
            // later lookups must use that same string.
            Bitmap ab = MediaUtils.getRoundedBitmap(bm, 0);
            BaseImageLoader.getInstance().put(number, ab);
            avatar.setImageBitmap(ab);
        } else {
            // No bitmap: a non-zero default image is shown and the companion view hidden; with
            // defImage 0 the avatar is hidden and the companion view shown instead.
            if (defImage != 0) {
                avatar.setImageResource(defImage);
                avatar.setVisibility(View.VISIBLE);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } else {
                avatar.setVisibility(View.GONE);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        return nameIsChanged;
    }

    /**
     * Applies textSize, then measures the text with a Paint at that size, using abs(left+right) of
     * its bounds as the width. It keeps the size if that width fits the view's measured width, or
     * if the size is already at or below the minimum. Otherwise it recurses with the size lowered
     * by half of (max - min). With min 20 px and max 40 px the step is 10, so 50 tries 40, 30,
     * then 20 and stops. From 25 the next try is 15, below the minimum. An unmeasured view has
     * width 0 and shrinks until the minimum is crossed.
     */
    protected void fitTextSize(TextView textView, float textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        float minTextSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_min_size_dp);
        float maxTextSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_max_size_dp);
        float newTextSize = textSize;
        float h = (maxTextSize - minTextSize) / 2.0F;

        int maxWidth = textView.getMeasuredWidth();
        String text = textView.getText().toString();
        Rect bounds = new Rect();
        Paint painting = new Paint();
        painting.setTextAlign(Paint.Align.LEFT);
        painting.setTextSize(textView.getTextSize());
        painting.getTextBounds(text, 0, text.length(), bounds);
        if (Math.abs(bounds.left + bounds.right) <= maxWidth || newTextSize <= minTextSize) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setVisibility(View.VISIBLE);
        } else {
            newTextSize -= h;
            fitTextSize(textView, newTextSize);
        }
    }

    /**
     * With a contact ext id, the contact has a photo if the device contact photo stream opens
     * (high resolution preferred) or the profile service reports an image for its ppUriSuffix.
     * Without one, a profile for the number with a non-empty image field counts. getActivity()
     * must be non-null on the contact path.
     */
    protected boolean hasContactPhoto(ZangiContact contact, String number) {
        boolean hasPhoto = false;
        Profile p = null;
        Uri contactPhotoUri = null;
        if (contact == null || contact.getExtId() == null) {
            p = NotificationHelper.getInstance().getProfileService().getProfile(number);
        } else {
            contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId());
        }
        if (contact != null && contact.getExtId() != null) {
            InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                    contactPhotoUri, true); //Display high resolution
            if (photoDataStream == null && (contact.getPpUriSuffix() == null || !NotificationHelper.getInstance().getProfileService().profileImageExists(contact.getPpUriSuffix(), true))) {
                hasPhoto = false;
            } else {
                hasPhoto = true;
            }
            // The stream is only opened to test for a photo, so it is closed straight away; a
            // close failure is logged and does not change the result.
            if (photoDataStream != null) {
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    Logger.error(logTag, e.getMessage(), e);
                }
            }
        } else {
            if (p == null || p.getImg() == null || p.getImg().isEmpty()) {
                hasPhoto = false;
            } else {
                hasPhoto = true;
            }
        }
        return hasPhoto;
    }

    /**
     * Blurs with radius 15 through the messaging service and then displays the same bitmap object.
     * A null bitmap leaves the ImageView untouched.
     */
    private void setAvatarBitmap(ImageView avatar, Bitmap bitmap) {
        if (bitmap != null) {
            ZangiEngine.getInstance().getMessagingService().blurBitmap(bitmap, 15);
            avatar.setImageBitmap(bitmap);
        }
    }

    /**
     * Null-safe counterpart of hideKeyboard: a detached fragment or a null view does nothing.
     */
    public void hideKeyboardForView(View view) {
        if (getActivity() != null && view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Prefers the host activity as context and falls back to the application context. Only when
     * both are null does it return null, and loadContactAvatar then shows the default image or
     * hides the avatar. The avatar drawable is built from the two names and the contact id, then
     * converted to a bitmap.
     */
    public Bitmap createAvatarBitmap(String firstName, String lastName, long contactId) {
        Context context = null;
        if (getActivity() != null) {
            context = getActivity();
        } else {
            context = MainApplication.Companion.getMainContext();
        }
        if (context == null) {
            return null;
        }
        return ScreenUtils.toBitmap(new ContactAvatarLoader(context, true).createAvatar(firstName, lastName, contactId));
    }

    /**
     * Show dialog with contact's numbers.
     */
    protected void showContactNumbersDialog(final ZangiContact contact) {
        // A contact with a null or empty number list is handed to ContactUtils, and an empty list
        // then stops there. With several numbers a picker dialog opens. With exactly one, the
        // conversation opens directly.
        final List<ZangiNumber> numbers = contact.getNumbers();
        if (numbers == null || numbers.isEmpty()) {
            ContactUtils.handleContactWithoutNumbers(getActivity(), contact);
        }

        if (numbers != null) {
            if (numbers.size() > 1) {
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberDisplayMode.ALL);
                android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setTitle(R.string.send_message);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is used as an index into the contact's number list,
                        // and the dialog is dismissed after the chat opens.
                        startConversationWithOptions(numbers.get(which).getNumber(), contact.getName(), contact, false, false);
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if (numbers.size() == 1) {
                startConversationWithOptions(numbers.get(0).getNumber(), contact.getName(), contact, false, false);
            }
        }
    }

    /**
     * Rejects numbers that fail normalization. A contact without an ext id is replaced by a
     * repository lookup on the normalized number, which may be null, and a null contact yields a
     * number-only single chat. The display name is set again after the create call so the caller's
     * name is kept whatever creation assigns. Navigator state is reset before opening; without a
     * HomeActivity there is no host or drawer id.
     */
    protected void startConversation(String dest, String displayName, ZangiContact contact, boolean enableMedia) {
        dest = PhoneUtils.normalizeNumber(dest, PhoneUtils.getDefaultCountry(), false);
        Logger.debug(logTag, "!!!!!Start conversation with " + dest);
        if (dest == null) {
            showToastRes(R.string.invalid_number);
            return;
        }
        String myNumber = PhoneUtils.getMyNumber();
        if (contact == null || contact.getExtId() == null)
            contact = getContactRepository().getContactByNumber(dest);

        Conversation conv = new Conversation();
        conv.setConversationName(displayName);
        conv.setGroup(false);

        if (contact != null) {
            conv.createSingleChatWithContact(contact, dest);
            conv.addMember(contact);
        } else {
            conv.createSingleChat(dest);
        }
        conv.setConversationName(displayName);
        ChatNavigator.Navigator.resetState();

        final HomeActivity home = HomeActivity.getInstance();
        if (home == null) {
            ChatNavigator.Navigator.openConversation(conv, null, null, null, false,false);
            return;
        } else {
            Integer drawerID = R.id.drawer_layout;
            ChatNavigator.Navigator.openConversation(conv, home, drawerID, null, false,false);
        }
    }

    /**
     * Forwards with isNavigate false, so no ContactInfoActivity is updated.
     */
    protected void startConversationWithOptions(String phoneNumber, String displayName, ZangiContact contact, boolean chatButtons, boolean animate) {
        startConversationFull(phoneNumber, displayName, contact, chatButtons, animate, false);
    }

    /**
     * Same conversation building as startConversation, but without resetting navigator state. With
     * isNavigate, a live ContactInfoActivity receives the new conversation before it opens. With a
     * HomeActivity the last flag passed is true, without one it is false. The navigated flag is
     * set after the open call in both cases.
     */
    protected void startConversationFull(String dest, String displayName, ZangiContact contact, boolean shouldFixChatData, boolean animate, boolean isNavigate) {
        dest = PhoneUtils.normalizeNumber(dest, PhoneUtils.getDefaultCountry(), false);
        Logger.debug(logTag, "!!!!!Start conversation with " + dest);
        if (dest == null) {
            showToastRes(R.string.invalid_number);
            return;
        }
        
        String myNumber = PhoneUtils.getMyNumber();
        if (contact == null || contact.getExtId() == null)
            contact = getContactRepository().getContactByNumber(dest);

        Conversation conv = new Conversation();
        conv.setConversationName(displayName);
        conv.setGroup(false);

        if (contact != null) {
            conv.createSingleChatWithContact(contact, dest);
            conv.addMember(contact);
        } else {
            conv.createSingleChat(dest);
        }
        conv.setConversationName(displayName);

        final HomeActivity home = HomeActivity.getInstance();
        if (isNavigate && ContactInfoActivity.InstanceAccessor.getInstance() != null && ContactInfoActivity.InstanceAccessor.getInstance().get() != null) {
            ((ContactInfoActivity) ContactInfoActivity.InstanceAccessor.getInstance().get()).setConversation(conv);
        }
        if (home == null) {
            ChatNavigator.Navigator.openConversation(conv, null, null, null, animate,false);
        } else {
            Integer drawerID = R.id.drawer_layout;
            ChatNavigator.Navigator.openConversation(conv, home, drawerID, null, animate, true);
        }
        ChatNavigator.Navigator.setNavigated(true);
    }

    /**
     * Opens an existing conversation with no host activity, drawer or animation.
     */
    protected void openConversation(Conversation conversation) {
        ChatNavigator.Navigator.openConversation(conversation, null, null, null, false, false);
    }

    public void showChatFor(Conversation conversation) {
        openConversation(conversation);
    }

    protected void openConversation(String number, String displayName, ZangiContact contact, boolean chatButtons, boolean animate) {
        startConversationWithOptions(number, displayName, contact, chatButtons, animate);
    }

    /**
     * Normalizes the address and refuses invalid numbers or the user's own number. The bundle
     * carries the contact id when given, the raw address and a non-empty email. ContactsFragment
     * then opens in single-chat mode.
     */
    protected void openContactChat(String address, String email, Long id) {
        String dest = PhoneUtils.normalizeNumber(address, PhoneUtils.getDefaultCountry(), false);
        if (dest == null) {
            showToastRes(R.string.invalid_number);
            return;
        }
        String myNumber = PhoneUtils.getMyNumber();
        if (dest.equals(myNumber)) {
            showToastRes(R.string.send_message_same_number);
            return;
        }
        Bundle b = new Bundle();
        if (id != null) {
            b.putLong("com.atomcall.atom.selectedcontactextid", id);
        }
        if (address != null) {
            b.putString("KEY_SELECTED_NUMBER", address);
        }
        if (!TextUtils.isEmpty(email)) {
            b.putString("KEY_SELECTED_EMAIL", email);
        }
        b.putSerializable("FOR_WHICH_SCREEN", ContactsFragment.ContactsScreenType.SINGLE_CHAT);
        getNavigator().showFragment(ContactsFragment.class, new Intent().putExtras(b), null, false);
    }

    /**
     * Blocked while a call session is active, with a short toast. The current choice is the saved
     * scale, or the system font scale when none is saved, snapped to the nearest entry of
     * font_scale_arrays; for entries 1.0 and 1.3 and a saved 1.2, the 1.3 row is selected. Each
     * entry must parse as a float or parseFloat throws. Picking a row calls applyFontScale, which
     * ends the process.
     */
    protected void showFontScaleDialog() {

        if (AvSession.hasActiveSession()) {
            Toast.makeText(MainApplication.Companion.getMainContext(), getString(R.string.toast_when_change_text_size_in_call), Toast.LENGTH_SHORT).show();
            return;
        }

        float systemFontScale = MainApplication.Companion.getMainContext().getApplicationContext().getResources().getConfiguration().fontScale;
        List<FontScaleItem> list = new ArrayList<>();
        String[] arrayScales = getResources().getStringArray(R.array.font_scale_arrays);
        int size = arrayScales.length;
        float[] fontScales = new float[size];

        for (int i = 0; i < size; i++) {
            fontScales[i] = Float.parseFloat(arrayScales[i]);
        }

        float savedScaleSize = getSettingsStore().getFloat("FONT_SCALE_SIZE", systemFontScale);
        float appFontScale = findClosestFontScale(fontScales, savedScaleSize);

        for (float scale : fontScales) {
            FontScaleItem item = new FontScaleItem();
            item.setScale(scale);
            if (appFontScale == item.getScale()) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            list.add(item);
        }

        FontScaleSizeAdapter adapter = new FontScaleSizeAdapter(list, getActivity());
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.font_scale_size_alert_title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                float fontScale = list.get(which).getScale();
                applyFontScale(fontScale);
            }

        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the value of the array nearest to the target.
     */
    private float findClosestFontScale(float[] array, float target) {
        // Linear scan for the smallest absolute difference. Strict < keeps the earlier index on
        // ties, and an empty array throws on array[0].
        int closestIndex = 0;
        float diff = Math.abs(array[0] - target);
        for (int i = 1; i < array.length; i++) {
            float currentDiff = Math.abs(array[i] - target);
            if (currentDiff < diff) {
                diff = currentDiff;
                closestIndex = i;
            }
        }
        return array[closestIndex];
    }


    /**
     * Writes the new scale into this fragment's Resources configuration and persists it under the
     * key read by showFontScaleDialog. It then finishes HomeActivity and the login activity and
     * kills its own process. The value is stored before killProcess because nothing after that
     * call runs.
     */
    public void applyFontScale(float fontScale) {
        Resources res;
        DisplayMetrics metrics;
        android.content.res.Configuration config;
        res = getResources();
        metrics = res.getDisplayMetrics();
        config = res.getConfiguration();
        config.fontScale = fontScale;
        getSettingsStore().putFloat("FONT_SCALE_SIZE", fontScale, true);
        res.updateConfiguration(config, metrics);

        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        Activity loginActivity = BaseFragmentActivity.sInstance;
        if (loginActivity != null) {
            loginActivity.finish();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Non-cancelable three-button alert. The negative button sends the invitation SMS to the
     * number, the neutral one opens the buy-credit screen, and the positive button is labelled
     * cancel and just cancels. Button labels are upper-cased. Width and styling are applied after
     * show().
     */
    protected void showInviteAlert(final String number, int message, int title) {
        if (getActivity() == null) return;

        final AlertDialog dialog1 = DialogUtils.createBuilder(getActivity()).create();

        dialog1.setTitle(title);
        dialog1.setCancelable(false);
        dialog1.setMessage(getString(message));

        dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendInvitationEmail(number);
            }
        });

        dialog1.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBuyCredit();
            }
        });

        dialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog1.cancel();
            }
        });

        dialog1.show();
        dialog1.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog1);
    }

    /**
     * Two-button variant without a number: cancel on the negative side, buy credit on the positive
     * side. It is also non-cancelable, so a button is the only way out.
     */
    protected void showInviteDialogRes(int message, int title) {
        if (getActivity() == null) return;

        final AlertDialog dialog1 = DialogUtils.createBuilder(getActivity()).create();

        dialog1.setTitle(title);
        dialog1.setCancelable(false);
        dialog1.setMessage(getString(message));

        dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog1.cancel();
            }

        });

        dialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBuyCredit();
            }
        });

        dialog1.show();
        dialog1.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog1);
    }
    

    /**
     * Depth-first walk that sets the enabled flag on the view and every descendant, so a disabled
     * container also disables its children's own click handling.
     */
    protected void setViewEnabledRecursive(final View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setViewEnabledRecursive(child, enabled);
            }
        }
    }

    /**
     * Cancelable confirmation. Confirming adds all numbers to the block service with the default
     * country and switches the status label to the unblock text. The negative button has an empty
     * listener, so it only closes the dialog.
     */
    public void showBlockDialog(final List<String> numbers, final TextView statusView) {
        if (getActivity() == null) return;

        android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.bloc_button);
        builder.setMessage(R.string.block_contact_info_text);
        builder.setCancelable(true);
        builder.setPositiveButton(getActivity().getString(R.string.bloc_button).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAppComponent().getBlockService().addBlockNumbers(numbers,
                                PhoneUtils.getDefaultCountry());
                        statusView.setText(getActivity().getString(R.string.unblock_contact));
                    }
                });

        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog);
    }

    /**
     * Mirror of showBlockDialog for unblocking, except that it cannot be dismissed by back or
     * outside taps.
     */
    public void showUnblockDialog(final List<String> numbers, final TextView statusView) {
        if (getActivity() == null) return;

        android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.unbloc_button);
        builder.setMessage(R.string.unblock_contact_text);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.unbloc_button).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAppComponent().getBlockService().removeBlockNumbers(numbers,
                                PhoneUtils.getDefaultCountry());
                        statusView.setText(getActivity().getString(R.string.block_contact));
                    }
                });

        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog);
    }

    /**
     * With no conversation object, one is looked up from the number extracted from the recent
     * entry's title; if none is found, nothing happens. A conversation muted with any option other
     * than NOT_MUTED gets the unmute confirmation instead of the list.
     */
    protected void showMuteOptions(Conversation conv, RecentConversation recentConv) {
        if (conv == null && recentConv != null && !TextUtils.isEmpty(recentConv.getTitle())) {
            conv = CoreServiceImpl.getInstance().getConversation(PhoneUtils.extractNumber(recentConv.getTitle()));
        }
        if (conv == null) {
            return;
        }

        List<MuteItem> list = new ArrayList<>();
        MuteListAdapter adapter;
        String[] arrayListMute = getResources().getStringArray(R.array.mute_array);
        ConversationMute.MuteOption option = getMuteService().getMuteState(conv);

        final boolean muted = (option != null && !option.equals(ConversationMute.MuteOption.NOT_MUTED));
        if (muted) {
            showMuteDialog(conv);
            return;
        }
        // Builds rows from mute_array starting at index 1. Position i in the string array must
        // stay aligned with MuteOption.fromValue(i), or a row's title would not match the option
        // applied.
        for (int i = 1; i < arrayListMute.length; i++) {
            MuteItem item = new MuteItem();
            item.setTitle(arrayListMute[i]);
            item.setMuteOption(ConversationMute.MuteOption.fromValue(i));

            if (muted) {
                if (option.equals(ConversationMute.MuteOption.fromValue(i))) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
            list.add(item);
        }

        adapter = new MuteListAdapter(list, getActivity());
        android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.mute_button);
        builder.setCancelable(true);
        final Conversation finalConv = conv;
        final List<MuteItem> finalList = list;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConversationMute.MuteOption muteOption = finalList.get(which).getMuteOption();
                // NOT_MUTED clears the mute; the other options store that option for the
                // conversation through the mute service.
                switch (muteOption) {
                    case NOT_MUTED:
                        getMuteService().unmute(finalConv);
                        break;
                    case MUTED_15_MIN:
                    case MUTED_60_MIN:
                    case MUTED_8_HRS:
                    case MUTED_24_HRS:
                    case MUTED_FOREVER:
                        getMuteService().setMuteState(finalConv, muteOption);
                        break;
                }
            }
        });

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Copies the given intent's extras and flags onto an intent for cls, and repeats the action
     * int under its AppConstants key, which reads 0 when absent. Flags are copied only when extras
     * exist. The fragment class travels as a Serializable extra. SINGLE_TOP and NO_ANIMATION are
     * added. Being started from the fragment, the result comes back to this fragment's
     * onActivityResult; intent must be non-null.
     */
    protected void startActivityWithFragment(Class<?> fragment, Class<?> cls, Intent intent, int requestCode) {
        Intent i = new Intent(getActivity(), cls);
        Bundle b = null;
        if (intent.getExtras() != null) {
            b = intent.getExtras();
            i.putExtras(b);
            i.addFlags(intent.getFlags());
            i.putExtra(AppConstants.zangiAction, b.getInt(AppConstants.zangiAction));
        }
        i.putExtra("com.atomcall.atom.FragmentName", fragment);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, requestCode);
    }

    /**
     * Confirming unmutes every conversation in the list, in order. Cancel, back or an outside tap
     * closes it without changes.
     */
    protected void showMuteConfirmDialog(final List<Conversation> conversations) {
        final AlertDialog dialog = DialogUtils.createBuilder(getActivity()).create();

        dialog.setTitle(R.string.mute_button);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.mute_unmute_text));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < conversations.size(); i++) {
                    getMuteService().unmute(conversations.get(i));
                }
            }
        });

        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog);
    }

    /**
     * Walks the conversations. A null entry returns without any dialog. If any conversation is
     * muted, the confirm-unmute dialog for the whole list replaces the picker. Otherwise the
     * option rows, starting at array index 1, are rebuilt on each pass, and the list from the last
     * pass backs the dialog.
     */
    protected void showMuteDialogForConversations(final List<Conversation> conversations) {
        List<MuteItem> list = new ArrayList<>();
        MuteListAdapter adapter = null;
        final List<MuteItem> finalListRef;

        List<ConversationMute.MuteOption> options = new ArrayList<>();

        for (int i = 0; i < conversations.size(); i++) {
            Conversation conversation = conversations.get(i);
            if (conversation == null) return;

            list = new ArrayList<>();
            String[] arrayListMute = getResources().getStringArray(R.array.mute_array);

            ConversationMute.MuteOption option = getMuteService().getMuteState(conversations.get(i));
            options.add(option);
            final boolean muted = (option != null && !option.equals(ConversationMute.MuteOption.NOT_MUTED));
            int init = 0;
            if (muted) {
                showMuteConfirmDialog(conversations);
                return;
            } else {
                init = 1;
            }
            for (int j = init; j < arrayListMute.length; j++) {
                MuteItem item = new MuteItem();
                item.setTitle(arrayListMute[j]);
                item.setMuteOption(ConversationMute.MuteOption.fromValue(j));

                if (muted) {
                    if (option.equals(ConversationMute.MuteOption.fromValue(j))) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                }
                list.add(item);
            }

            adapter = new MuteListAdapter(list, getActivity());

        }

        android.support.v7.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.mute_button);
        builder.setCancelable(true);
        final List<MuteItem> finalList = list;
        finalListRef = finalList;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen row's option is applied to every conversation index up to
                // options.size(), which matches the list size when the loop above finished without
                // returning.
                if (options.size() != 0) {
                    for (int i = 0; i < options.size(); i++) {
                        ConversationMute.MuteOption muteOption = finalListRef.get(which).getMuteOption();

                        switch (muteOption) {
                            case NOT_MUTED:
                                getMuteService().unmute(conversations.get(i));
                                break;
                            case MUTED_15_MIN:
                            case MUTED_60_MIN:
                            case MUTED_8_HRS:
                            case MUTED_24_HRS:
                            case MUTED_FOREVER:
                                getMuteService().setMuteState(conversations.get(i), muteOption);
                                break;
                        }
                    }
                }
            }
        });

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Single-conversation unmute confirmation: confirm clears the mute, cancel closes the dialog.
     */
    protected void showMuteDialog(Conversation conv) {
        final AlertDialog dialog1 = DialogUtils.createBuilder(getActivity()).create();

        dialog1.setTitle(R.string.mute_button);
        dialog1.setCancelable(true);
        dialog1.setMessage(getResources().getString(R.string.mute_unmute_text));

        final Conversation finalConv = conv;
        dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog1.cancel();
            }

        });

        dialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMuteService().unmute(finalConv);
            }
        });

        dialog1.show();
        dialog1.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog1);
    }

    /**
     * time must be non-null because it is unboxed into setTimeInMillis. The end time is shown in
     * the locale's short time format. A "tomorrow" prefix is added when the end's DAY_OF_WEEK
     * number is greater than today's; for example, Monday (2) to Tuesday (3) gets the prefix.
     * Timed options show "till <time>". MUTED_FOREVER shows the off text in recents and the on
     * text elsewhere, and NOT_MUTED shows on.
     */
    public void updateMuteLabel(ConversationMute.MuteOption option, Long time, TextView lblMute, boolean isRecent) {
        if (lblMute == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar tomorrow = Calendar.getInstance();
        String data;
        if (calendar.get(Calendar.DAY_OF_WEEK) > tomorrow.get(Calendar.DAY_OF_WEEK)) {
            data = getResources().getString(R.string.mute_till_tomorrow_text) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
        } else {
            data = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
        }
        switch (option) {
            case NOT_MUTED:
                lblMute.setText(getResources().getString(R.string.on));
                break;
            case MUTED_15_MIN:
            case MUTED_60_MIN:
            case MUTED_8_HRS:
            case MUTED_24_HRS:
                lblMute.setText(String.format(getResources().getString(R.string.mute_till_text), data));
                break;
            case MUTED_FOREVER:
                lblMute.setText((isRecent) ? getResources().getString(R.string.off) : getResources().getString(R.string.on));
                break;
        }
    }

    protected void showDialogByResId(int message) {
            // Delegates to DialogUtils with the host activity, which is null if the fragment is
            // detached.
            DialogUtils.showAlert(getActivity(), message, false);
    }

}
