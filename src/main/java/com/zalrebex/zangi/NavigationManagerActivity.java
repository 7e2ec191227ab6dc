/*
 * Acts as a short-lived trampoline that routes notification taps. When no home, calling or chat
 * screen is alive, it restarts MainActivity in a cleared task with the same extras, except that a
 * message action is routed in place. Otherwise it reads the action code from the extras and opens
 * the contact, missed-call or chat destination through NotificationHelper, ChatNavigator or a
 * broadcast. The activity finishes itself as soon as it has resumed.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangi.actions.ActivityNavigation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.sms.MapLocationPicker;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;

public class NavigationManagerActivity extends Activity {
    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();
    /**
     * Action codes are read from the zangiAction extra; only 3, 4 and 7 have a branch in
     * handleAction, and 2 is also passed to showHomeScreen as a tab position.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    protected void onCreate(Bundle savedInstanceState) {
        Logger.trace(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        // All three checks being null means no app screen is alive, so the app is started from
        // MainActivity; the work is posted so it runs after onCreate returns.
        if ((HomeActivity.getInstance() == null) && (CallingFragmentActivity.getInstance() == null) && (ChatNavigator.Navigator.getChatFragmentReference() == null)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    Bundle extras = getIntent().getExtras();
                    Intent startActivity = new Intent(MainApplication.Companion.getMainContext(), MainActivity.class);
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Together these flags launch MainActivity into a new task and clear any
                    // existing one.
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (extras != null) {
                        startActivity.putExtras(extras);
                        // A missing action key reads as 0 (ACTION_NONE); a message action skips
                        // the MainActivity launch and is handled in place.
                        int action = extras.getInt(AppConstants.zangiAction);
                        if (action == ACTION_SHOW_SMS) {
                            handleAction(getIntent());
                            return;
                        }
                    }
                    startActivity(startActivity);
                }
            });
        } else {
            handleAction(getIntent());
        }

    }

    private void handleAction(Intent action) {
        Bundle extras = action.getExtras();
        // The key-presence check keeps intents without an action from entering the switch as 0.
        if ((extras != null) && (extras.get(AppConstants.zangiAction) != null)) {
            Logger.trace(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));
            switch (extras.getInt(AppConstants.zangiAction)) {
                case ACTION_SHOW_CONTSHARE_SCREEN:

                    // While a calling activity exists, the contact and missed-call actions only
                    // log and do nothing else.
                    if (CallingFragmentActivity.getInstance() == null) {
                        // getExtras returns a copy, so the navigation type and tab position added
                        // here are not written back into the activity's intent.
                        Bundle bundle = getIntent().getExtras();
                        bundle.putSerializable("com.atomcall.atom.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                        bundle.putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 2);
                        // Tab 2 is stored both in the audio player's arguments and in the intent
                        // extras.
                        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 2);
                        Intent intent = new Intent(AppConstants.homeScreenAction);
                        intent.putExtras(bundle);
                        NotificationHelper.getInstance().getAudioPlayer().showActivity(HomeActivity.class, intent, null, false);
                        NotificationHelper.getInstance().cancelContactNotification();
                    } else {
                        Logger.trace(TAG, "has calling activity");
                    }
                    break;
                case ACTION_SHOW_MISSED_CALL:
                    if (CallingFragmentActivity.getInstance() == null) {

                        // The flag is cleared before home is shown with tab position 2, and the
                        // badge broadcast follows.
                        NotificationHelper
                            .getInstance()
                            .getConfigurationService()
                            .putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false);

                        showHomeScreen(ACTION_SHOW_AVSCREEN);
                        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.atomcall.atom.ScreenRecent.badge"));
                    } else {
                        Logger.trace(TAG, "has calling activity");
                    }
                    break;
                case ACTION_SHOW_SMS:
                    MsgNotification msg = extras.getParcelable(AppConstants.unreadMsgAction);
                    // jid stays empty when the notification carries no message.
                    String jid = "";
                    if (msg != null) {
                        jid = msg.getJid();
                    }

                    boolean needMissedCallNotification = getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false);
                    if (needMissedCallNotification) {
                        NotificationHelper.getInstance().cancelMissedCallNotification();
                    }

                    // When a video call screen is visible, the chat is shown inside the call by
                    // broadcast instead of leaving the call.
                    if ((CallingFragmentActivity.getInstance() != null) && VideoCallFragment.isScreenVisible) {
                        Logger.trace(TAG, "!!!!!Start for video");
                        android.content.Intent intent = new Intent(AppConstants.showChatInVideoCallAction)
                                .putExtra("com.atomcall.atom.c_jid", jid)
                                .putExtra("show", true);
                        sendBroadcast(intent);
                    } else {
                        Bundle bundle = getIntent().getExtras();
                        bundle.putSerializable("com.atomcall.atom.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);
                        // The chat is opened from the bundle by its jid.
                        bundle.putString("com.atomcall.atom.c_jid", jid);
                        // A null message counts as not a group.
                        bundle.putBoolean("com.atomcall.atom.c_is_group", msg != null && msg.isGroup());

                        Logger.trace(TAG, "!!!!!Start direct");
                        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0);
                        Intent intent = new Intent(AppConstants.homeScreenAction);
                        bundle.putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0);
                        intent.putExtras(bundle);

                        // With HomeActivity alive, the chat goes through its home-screen intent;
                        // otherwise ChatNavigator opens it straight from the bundle.
                        if (HomeActivity.getInstance() != null) {
                            NotificationHelper.getInstance().getAudioPlayer().showActivity(HomeActivity.class, intent, null, false);
                        } else {
                            ChatNavigator.Navigator.openFromBundle(bundle, null, null);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * screenid is written as the tab position into both the audio player's arguments and the
     * intent. The action code and missed-call display number are copied from this activity's
     * extras, which must be present.
     */
    private void showHomeScreen(int screenid) {
        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", screenid);
        Intent intent = new Intent(AppConstants.homeScreenAction);
        intent.putExtra("com.atomcall.atom.CURRENT_TAB_POSITION", screenid);
        intent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
        intent.putExtra(AppConstants.missedCallDisplayNumberAction, getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberAction));
        NotificationHelper.getInstance().getAudioPlayer().showActivity(HomeActivity.class, intent, null, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.trace(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.trace(TAG, "!!!!!onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.trace(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Finishing right after resume means the activity never stays on screen; API levels above
        // KITKAT_WATCH use finishAfterTransition.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * Finishes the contact info, map picker, file gallery and group member screens whose weak
     * references ChatNavigator holds, when they are still alive.
     */
    private void clearActivitiesForNewConversation() {
        if (ChatNavigator.Navigator.getContactInfoActivity() != null && ChatNavigator.Navigator.getContactInfoActivity().get() != null) {
            ((ContactInfoActivity) ChatNavigator.Navigator.getContactInfoActivity().get()).finish();
        }

        if (ChatNavigator.Navigator.getMapLocationPicker() != null && ChatNavigator.Navigator.getMapLocationPicker().get() != null) {
            ((MapLocationPicker) ChatNavigator.Navigator.getMapLocationPicker().get()).finish();
        }

        if (ChatNavigator.Navigator.getFileGalleryActivity() != null && ChatNavigator.Navigator.getFileGalleryActivity().get() != null) {
            ((ZangiFileGalleryActivity) ChatNavigator.Navigator.getFileGalleryActivity().get()).finish();
        }

        if (ChatNavigator.Navigator.getGroupMembersActivity() != null && ChatNavigator.Navigator.getGroupMembersActivity().get() != null) {
            ((GroupMembersActivity) ChatNavigator.Navigator.getGroupMembersActivity().get()).finish();
        }
    }

}
