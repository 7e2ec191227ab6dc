/*
 * Builds and posts the app's Android notifications for calls, chat messages, contact events,
 * missed calls and free-form postman messages, and acts as the singleton engine subclass that also
 * lazily holds a voice recorder, an audio player and a proximity sensor. The public show, create
 * and cancel methods all work through a numeric type: buildNotification makes sure the
 * notification channels exist (API 26 and up), reads their current ids from the "NOTIFICATION"
 * shared preferences and switches on the type to assemble a NotificationCompat builder.
 * showNotification and postNotification then notify under that type, or under the chat jid's hash
 * for message data, and ask for a short partial wake lock. Message builds rewrite the shared
 * fields previewEnabled and groupSenderName, and on API 24 and up they also post the summary
 * notification 111111, which cancelGroupSummaryIfSingle removes once only it is left.
 */
package com.zalrebex.zangi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.atomcall.atom.R;
import com.zalrebex.zangi.actions.ActionType;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.ProximitySensor;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentInfo;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignallingService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.PreferenceStore;
import com.zalrebex.zangi.managers.SignalingManager;
import com.zalrebex.zangi.media.MediaPlayerController;
import com.zalrebex.zangi.services.ScreenService;
import com.zalrebex.zangi.media.impl.AudioPlayerImpl;
import com.zalrebex.zangi.media.impl.MediaPlaybackState;
import com.zalrebex.zangi.screens.CallActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.getkeepsafe.relinker.ReLinker;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

/**
 * The service getters used throughout (storage, contacts, profiles, sound, configuration,
 * signalling), homeScreen, appActive and the static instance slot all come from ZangiEngine, so
 * this class adds only notification building and a few lazily made helpers.
 */
public class NotificationHelper extends ZangiEngine {

    static {
        // Runs once, when the class is first initialised and so before any constructor, loading
        // the native library "zangicore" through ReLinker with the application context.
        ReLinker.loadLibrary(MainApplication.Companion.getMainContext(), "zangicore");
    }

    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Parent of the app's files directory, that is the app data directory; field initialisers run
     * before the constructor body, so it is set by the time ZangiWrapper.init and later initAssets
     * read it.
     */
    private final String filesParentDir = MainApplication.Companion.getMainContext().getFilesDir().getParent();
    /**
     * Volatile so the double-checked locking in getVoiceRecorder never hands out a reference to a
     * recorder that another thread has not finished publishing.
     */
    private volatile MediaPlayerController voiceRecorder;
    /**
     * Made on first use by getAudioPlayer, without locking; refreshTabs and the contact case of
     * buildNotification both reach it through that getter.
     */
    private ScreenService screenService;
    private final ProximitySensor proximitySensor = new ProximitySensor();
    /**
     * Overwritten by each group message build and read straight after into the content text, so it
     * carries the last group sender between builds but is never read before it is set.
     */
    private String groupSenderName = "";
    /**
     * Set by every message build before it is read; it gates both the group text choice and
     * whether inbox lines with message text are added.
     */
    private boolean previewEnabled = true;

    private NotificationHelper() {
        // Passes the app data directory to the native wrapper; the second argument is given as
        // null.
        ZangiWrapper.init(filesParentDir, null);
    }

    /**
     * InstanceHolder builds the instance on first class load. registerInstance runs only on the
     * call that finds the inherited field not yet holding this helper.
     */
    public static NotificationHelper getInstance() {
        if (!(instance instanceof NotificationHelper)) {
            instance = NotificationHelper.InstanceHolder.instance;
            ZangiEngine.registerInstance(instance);
        }
        return (NotificationHelper) instance;
    }

    /**
     * Builds a notification of the given type and posts it; a null build (contact events turned
     * off, or call types with no channel id) posts nothing and takes no wake lock.
     */
    private void showNotification(int type, int iconResId, String text, Object data, String extra) {
        Notification not = buildNotification(type, iconResId, text, data, extra);
        if (not == null) {
            return;
        }
        // message notifications are posted per conversation
        if (type == 19833893) {
            type = ((MsgNotification) data).getJid().hashCode();
        }
        // Every other type is posted under its own number as the id, so a new notification of the
        // same type replaces the one already shown; then a partial wake lock of 100 is asked for
        // through SystemServiceManager.
        SystemServiceManager.INSTANCE.getNotificationManager().notify(type, not);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
    }

    /**
     * An active AV session keeps its call notification; only with no session are both call ids
     * removed.
     */
    public void cancelIdleCallNotifications() {
        if (!AvSession.hasActiveSession()) {
            cancelCallNotifications();
        }
    }

    /**
     * Builds the 19833898 call notification without posting it, so the caller decides where it is
     * shown; on API 26 to 28 it can be null when no call channel id is stored.
     */
    public Notification createCallNotification(int iconResId, String text) {
        return buildNotification(19833898, iconResId, text, null, "");
    }

    /**
     * Removes the two call ids and the missed-call id, then every notification the app has posted,
     * then the id 19833893; the first cancels reach the manager without the null check used for
     * cancelAll.
     */
    public void cancelAllNotifications() {
        cancelCallNotifications();
        cancelMissedCallNotification();
        NotificationManager not = SystemServiceManager.INSTANCE.getNotificationManager();
        if (not != null) {
            not.cancelAll();
        }
        cancelMessageNotification();
    }

    /**
     * Double-checked locking on the class object: the recorder is made at most once even when
     * several threads ask together, and later calls take no lock.
     */
    public MediaPlayerController getVoiceRecorder() {

        // Reads the volatile field once into a local so the common path costs a single volatile
        // read.
        MediaPlayerController r = voiceRecorder;
        if (r == null) {
            synchronized (NotificationHelper.class) {
                r = voiceRecorder;
                if (r == null) {
                    // Assigns field and local together so this caller returns the same object
                    // every later caller will see.
                    voiceRecorder = r = new MediaPlaybackState(MainApplication.Companion.getMainContext());
                }
            }
        }
        return r;
    }

    /**
     * Does not create the recorder; when none has been made yet it reports STOP_RECORDING.
     */
    public MediaPlaybackState.MediaPlayState getRecorderState() {
        if (voiceRecorder != null) {
            return voiceRecorder.getState();
        }
        return MediaPlaybackState.MediaPlayState.STOP_RECORDING;
    }

    public ProximitySensor getProximitySensor() {
        return proximitySensor;
    }

    /**
     * Lazily makes an AudioPlayerImpl and hands it back typed as ScreenService; unlike the
     * recorder there is no lock here.
     */
    public ScreenService getAudioPlayer() {
        if (screenService == null) {
            screenService = new AudioPlayerImpl();
        }
        return screenService;
    }

    /**
     * Removes both ids the call case of buildNotification can be posted under, whichever form the
     * last call took.
     */
    public void cancelCallNotifications() {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(19833892);
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(19833898);
    }

    /**
     * A call refused for lack of credit has ended, so its call notification goes.
     */
    public void onNoCredit() {
        cancelCallNotifications();
    }

    /**
     * The id showContactNotification posts under, since that path does not remap the type.
     */
    public void cancelContactNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(19833897);
    }

    /**
     * Cancels id 19833893, the id showPostmanNotification posts under; per-chat message
     * notifications are posted under their jid hash and are removed through
     * cancelGroupSummaryIfSingle.
     */
    public void cancelMessageNotification() {
        NotificationManager n = SystemServiceManager.INSTANCE.getNotificationManager();
        if (n != null) {
            n.cancel(19833893);
        }
    }

    /**
     * Told when the user turns quick chat on or off. Message notifications read the setting each
     * time one is built and keep no copy of it, so the change takes effect with the next one.
     */
    public void updateQuickChatSettings() {
        // Only logs the setting as read now, with false when it was never stored.
        Logger.debug(TAG, "quick chat " + PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false));
    }

    /**
     * The id showMissedCallNotification posts under.
     */
    public void cancelMissedCallNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager().cancel(19833899);
    }

    /**
     * Delegates straight to SignallingService's network-change handling.
     */
    public void resetSignalState() {
        SignallingService.INSTANCE.handleNetworkChange();
    }

    /**
     * Hands the asset manager and the app data directory to ZangiEngine.loadAssets.
     */
    public void initAssets(final AssetManager assetManager) {
        ZangiEngine.loadAssets(filesParentDir, assetManager);
    }

    /**
     * The device default notification sound is used only when MESSAGE_SOUND_TYPE is true and the
     * device has such a default; otherwise a fixed android.resource URI in the app package is
     * returned.
     */
    private Uri getMessageSoundUri() {
        Uri res = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND_TYPE", false) && res != null) {
            return res;
        } else {
            return Uri.parse("android.resource://com.zalrebex.zangi/2131623953");
        }
    }

    /**
     * The channels (API 26 and up) whose ids buildNotification reads from the "NOTIFICATION"
     * preferences: made on first use, and made again under a new id once the settings flagged a
     * change of their sound or vibration, which a channel keeps from its creation.
     */
    private void ensureNotificationChannels(Context context, SharedPreferences sp) {
        // Notification channels exist only from API 26, so below that no ids are stored and
        // buildNotification reads empty strings, which NotificationCompat ignores on those
        // versions.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // A throwaway group-flagged MsgNotification so getNotificationSound takes its group branch
        // for the group channel; the message channel is given a fresh one that is not a group.
        MsgNotification group = new MsgNotification();
        group.setGroup(true);
        // When the matching sound setting is off the sound passed is null, which
        // ensureNotificationChannel turns into a silent channel; the vibrate flag goes straight to
        // enableVibration.
        ensureNotificationChannel(context, sp, "SMS_NOTIFICATION_CHANEL_ID", "SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", R.string.messages,
                NotificationManager.IMPORTANCE_HIGH, PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND", true) ? getNotificationSound(new MsgNotification()) : null,
                PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_VIBRATE", true));
        ensureNotificationChannel(context, sp, "GROUP_NOTIFICATION_CHANEL_ID", "GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", R.string.channel_groups,
                NotificationManager.IMPORTANCE_HIGH, PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_SOUND", true) ? getNotificationSound(group) : null,
                PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_VIBRATE", true));
        // This channel carries the missed-call notifications and takes its sound from
        // getMessageSoundUri rather than from getNotificationSound.
        ensureNotificationChannel(context, sp, "IN_CALL_APP_NOTIFICATION_CHANEL_ID", "CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", R.string.channel_missed_calls,
                NotificationManager.IMPORTANCE_DEFAULT, PreferenceUtils.getBoolean("com.atomcall.atom.CALL_SOUND", true) ? getMessageSoundUri() : null,
                PreferenceUtils.getBoolean("com.atomcall.atom.CALL_VIBRATE", true));
        // The call itself rings through the call audio, so the call channels are silent.
        ensureNotificationChannel(context, sp, "IN_CALL_NOTIFICATION_FOR_GROUND", null, R.string.channel_calls, NotificationManager.IMPORTANCE_LOW, null, false);
        // High importance lets the incoming-call notification built for a backgrounded app appear
        // as heads-up with its full-screen intent; both call channels pass no change key, so they
        // are only remade when their stored id is missing or the channel is gone.
        ensureNotificationChannel(context, sp, "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", null, R.string.channel_incoming_calls,
                NotificationManager.IMPORTANCE_HIGH, null, false);
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        // The postman channel has a fixed id that is not stored in the preferences and is made
        // once, on the first build on API 26 and up; showPostmanNotification names it directly.
        if (manager.getNotificationChannel("APP_NOTIFICATION_POSTMAN") == null) {
            manager.createNotificationChannel(new NotificationChannel("APP_NOTIFICATION_POSTMAN", context.getString(R.string.channel_other), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Keeps one channel per idKey: the stored id is reused while it exists and no change was
     * flagged; otherwise the old channel is deleted and a new one is made as idKey + "_" + current
     * millis and stored. For example, with the message id stored and its change flag true, that
     * channel is deleted, a new timestamped one is created with the current sound and vibration,
     * and the flag is written back as false.
     */
    private void ensureNotificationChannel(Context context, SharedPreferences sp, String idKey, String changedKey, int nameId, int importance, Uri sound, boolean vibrate) {
        NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
        // An empty result means the channel was never made on this install.
        String id = sp.getString(idKey, "");
        boolean changed = changedKey != null && sp.getBoolean(changedKey, false);
        // A channel deleted elsewhere, for example by the user in system settings, is no longer
        // returned by the manager and so is remade here.
        if (!TextUtils.isEmpty(id) && !changed && manager.getNotificationChannel(id) != null) {
            return;
        }
        // Drops the previous channel so the settings list does not keep stale entries alongside
        // the new one.
        if (!TextUtils.isEmpty(id)) {
            manager.deleteNotificationChannel(id);
        }
        // A fresh id each time because re-creating a deleted channel under its old id restores
        // that channel with its old settings instead of the new sound and vibration.
        id = idKey + "_" + System.currentTimeMillis();
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameId), importance);
        // Audio attributes are given only with a sound; a null sound with null attributes leaves
        // the channel silent.
        channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.enableVibration(vibrate);
        manager.createNotificationChannel(channel);
        // Stores the new id and clears the change flag in one edit, so the next build finds a live
        // channel and does not remake it again; apply writes in the background.
        SharedPreferences.Editor editor = sp.edit().putString(idKey, id);
        if (changedKey != null) {
            editor.putBoolean(changedKey, false);
        }
        editor.apply();
    }

    /**
     * Holder idiom: the JVM initialises this class once, on first access from getInstance, so the
     * single helper is made lazily and without explicit locking.
     */
    private static class InstanceHolder {
        private static final NotificationHelper instance = new NotificationHelper();
    }

    /**
     * Builds any type without posting it; extra is "", which the contact case passes to the audio
     * player.
     */
    public Notification createNotification(int type, int iconResId, String text) {
        return buildNotification(type, iconResId, text, null, "");
    }

    /**
     * Called by every show and create method; the type selects one case of the switch, and data
     * must be the matching model object: a MsgNotification for 19833893, a ZangiContact for
     * 19833897, a RecentInfo for 19833899. Types 19833894 and unknown types return the bare
     * Notification made first.
     */
    private Notification buildNotification(int type, int iconResId, String text, Object data, String extra) {
        // The fallback result: a bare Notification with only the icon, an empty ticker and the
        // current time.
        Notification result = new Notification(iconResId, "", System.currentTimeMillis());
        Context context = MainApplication.Companion.getMainContext();
        // Read only by the 19833895 case, which adds its action extra before wrapping it.
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SharedPreferences sp = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        // Runs on every build, so a sound or vibration change flagged in the preferences reaches
        // the channels before the next notification.
        ensureNotificationChannels(context, sp);
        String smsNotificationChanelId = sp.getString("SMS_NOTIFICATION_CHANEL_ID", "");
        String groupNotificationChanelId = sp.getString("GROUP_NOTIFICATION_CHANEL_ID", "");
        String inCallAppNotificationChanelId = sp.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "");
        String inCallNotificationForApp = sp.getString("IN_CALL_NOTIFICATION_FOR_GROUND", "");
        String inCallNotificationForAppBackground = sp.getString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", "");

        // Keeps every channel id non-null before it reaches a builder.
        if (smsNotificationChanelId == null) {
            smsNotificationChanelId = "";

        }
        if (inCallNotificationForApp == null) {
            inCallNotificationForApp = "";

        }
        if (groupNotificationChanelId == null) {
            groupNotificationChanelId = "";

        }
        if (inCallAppNotificationChanelId == null) {
            inCallAppNotificationChanelId = "";

        }
        if (inCallNotificationForAppBackground == null){
            inCallNotificationForAppBackground = "";
        }

        switch (type) {
            case 1: {
                // Type 1, posted by showCallNotification: a sticky message-channel notification
                // with no content intent, which only the user or a cancel can remove.
                NotificationCompat.Builder callBuilder = new NotificationCompat.Builder(context, smsNotificationChanelId)
                        .setTicker(text)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(false)
                        .setSmallIcon(iconResId)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setLights(Color.BLUE, 100, 3000);
                // No sound while a call is active or ringing, so it does not play over the call
                // audio; on API 26 and up the channel's sound governs anyway.
                if (!getSoundService().isOnCall() && !getSoundService().isRinging()) {
                    callBuilder.setSound(getMessageSoundUri());
                }
                return callBuilder.build();
            }
            case 19833892:
            case 19833898: {
                Context mainContext = getContext();
                Intent callIntent = new Intent(mainContext, CallingFragmentActivity.class);
                // The caller's text followed by a single space.
                String tickerText = String.format("%s ", text);
                callIntent.putExtra("action", ActionType.ACTION_SHOW_AVSCREEN.ordinal());
                callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The activity can read the same intent from this static field, not only from the
                // PendingIntent.
                CallingFragmentActivity.intent = callIntent;
                // Using the type as request code keeps the two call types' PendingIntents apart;
                // FLAG_UPDATE_CURRENT refreshes the extras of one already made.
                PendingIntent pendingIntent = PendingIntent.getActivity(mainContext, type, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Below API 26 ensureNotificationChannels stores nothing, so a fixed non-empty id
                // is put in to get past the emptiness check further down.
                if (Build.VERSION.SDK_INT < 26) {
                    inCallNotificationForAppBackground = "APP_IN_CALL_NOTIFICATION";
                    inCallNotificationForApp = "APP_IN_CALL_NOTIFICATION";
                }
                // From API 29, type 19833892 built while the app is in the background becomes the
                // full-screen incoming-call form; every other call build takes the ongoing form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    if (RegistrationService.INSTANCE.getInBackground() && 19833892 == type) {
                        return buildIncomingCallNotification(mainContext, inCallNotificationForAppBackground, pendingIntent, iconResId, tickerText, type).build();
                    } else {
                        return buildOngoingCallNotification(mainContext, inCallNotificationForApp, pendingIntent, iconResId, tickerText).build();
                    }
                } else if (!TextUtils.isEmpty(inCallNotificationForApp)) {
                    return buildOngoingCallNotification(mainContext, inCallNotificationForApp, pendingIntent, iconResId, tickerText).build();
                } else return null;
            }
            case 19833893: {
                MsgNotification notification = (MsgNotification) data;
                // Hands the notification being built to SystemServiceManager before any of its
                // fields are read here.
                SystemServiceManager.INSTANCE.setSMsgNotification(notification);
                Intent openChatIntent = new Intent(context, NavigationManagerActivity.class);
                Intent call = new Intent(context, CallActivity.class);
                Intent replyAction = new Intent(context, ReplyMessageBroadcastReceiver.class);
                Logger.log(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);
                // One request code per chat, so each chat keeps its own PendingIntents and a new
                // message in the same chat updates that chat's extras instead of making new ones.
                int requestCode = notification.getJid().hashCode();

                openChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                call.putExtra(AppConstants.CALL_BACK_DISPLAY_NUMBER, notification.getDisplayNumber());
                call.putExtra(AppConstants.CALL_BACK_DISPLAY_NAME, notification.getDisplayName());
                call.putExtra(AppConstants.CALL_BACK_DISPLAY_EMAIL, notification.getDisplayEmail());
                call.putExtra(AppConstants.START_ACTIVITY_NEW_TASK, true);

                openChatIntent.putExtra(AppConstants.NAVIGATION_FRAGMENT, 4);
                openChatIntent.putExtra(AppConstants.MESSAGE_NOTIFICATION_DATA, notification);

                replyAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                replyAction.putExtra(AppConstants.START_ACTIVITY_NEW_TASK, true);
                // The reply broadcast carries the same navigation extras and notification data as
                // the open-chat intent.
                replyAction.putExtra(AppConstants.NAVIGATION_FRAGMENT, 4);
                replyAction.putExtra(AppConstants.MESSAGE_NOTIFICATION_DATA, notification);

                String messageText = null;

                PreferenceStore preferenceStore = new PreferenceStore();
                // A per-chat choice stored under "NOTIFICATION" followed by the jid; null means
                // the chat has none, and the global SHOW_PREVIEW setting decides instead.
                Boolean showPreview = preferenceStore.getBooleanOrNull("NOTIFICATION" + notification.getJid());
                // Decided anew for each notification: a chat with hidden preview leaves no mark on the next.
                previewEnabled = true;

                Logger.log(TAG, "NT -> start display");

                // A per-chat false or a disabled global setting shows the generic
                // send_you_message_text and turns previewEnabled off; otherwise the message itself
                // is shown.
                if(showPreview != null) {
                    Logger.log(TAG, "NT -> display 1");

                    if(!showPreview) {
                        Logger.log(TAG, "NT -> display 2");

                        messageText = context.getString(R.string.send_you_message_text);
                        previewEnabled = false;
                    } else {
                        Logger.log(TAG, "NT -> display 3");

                        // Replaces each literal "#[freeminutes]*" token with plain words, for
                        // example "Try #[freeminutes]* now" becomes "Try get free minutes now".
                        messageText = notification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                } else {
                    if(!preferenceStore.isEnabled("com.atomcall.atom.SHOW_PREVIEW")) {
                        Logger.log(TAG, "NT -> display 4");

                        messageText = context.getString(R.string.send_you_message_text);
                        previewEnabled = false;
                    } else {
                        Logger.log(TAG, "NT -> display 5");

                        messageText = notification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                }

                if(messageText != null) {
                    Logger.log(TAG, "NT -> display = " + messageText);
                } else {
                    Logger.log(TAG, "NT -> display = null");
                }

                List<String> message = null;
                int messageCount = 0;
                // Without a storage service the count stays 0 and message stays null, and the
                // inbox-line loops below skip it.
                if (getStorageService() != null) {
                    messageCount = getStorageService().getUnreadCount(notification.getJid());
                    message = getStorageService().getUnreadMessages(notification.getJid());
                    // Reverses the unread list in place before its entries become inbox lines.
                    Collections.reverse(message);
                }

                PendingIntent startPI = PendingIntent.getActivity(context, requestCode, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Shares the request code with the chat intent, but the two intents name different
                // components, so Android keeps them as separate PendingIntents.
                PendingIntent startCI = PendingIntent.getActivity(context, requestCode, call, PendingIntent.FLAG_UPDATE_CURRENT);
                String replyLabel = context.getString(R.string.reply);
                RemoteInput remoteInput = new RemoteInput.Builder("com.atomcall.atom.REPLY_MESSAGE_TEXT")
                        .setLabel(replyLabel).build();
                // Inline reply needs API 24, so from there the reply is sent as a broadcast to
                // ReplyMessageBroadcastReceiver; on older versions the reply action just opens the
                // chat.
                PendingIntent replyIntentReply = android.os.Build.VERSION.SDK_INT > 23 ?
                        PendingIntent.getBroadcast(context, requestCode, replyAction, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(context, requestCode, openChatIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                String num;
                // The title falls back from display name to email to display number.
                if (!StringUtils.isNullOrEmpty(notification.getDisplayName())) {
                    num = notification.getDisplayName();
                } else if (!StringUtils.isNullOrEmpty(notification.getDisplayEmail())) {
                    num = notification.getDisplayEmail();
                } else {
                    num = notification.getDisplayNumber();
                }

                Bitmap largeIcon = null;

                // A sender with the reserved display number compared here gets the app icon scaled
                // to 40dp and skips every lookup below.
                if (notification.getDisplayNumber().equalsIgnoreCase("atom call")) {
                    largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
                    largeIcon = Bitmap.createScaledBitmap(largeIcon, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
                }

                if (largeIcon == null) {
                    // Normalises the display number with the device's country code; a number that
                    // cannot be normalised is looked up by jid instead.
                    String normalizedNumber = PhoneUtils.normalizeNumber(notification.getDisplayNumber(), PhoneUtils.getCountryCode(), true);

                    if (normalizedNumber != null) {
                        Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(normalizedNumber);
                        if (profile != null) {
                            if (num != null && !num.isEmpty()) {
                                // The profile's name replaces the title only for a one-to-one chat
                                // whose current name just repeats its number or email, and only
                                // when the profile name is non-empty and different; for example, a
                                // chat titled with its own number takes the profile's display name
                                // instead.
                                if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()
                                        && !num.equals(profile.getDisplayName())
                                        && !notification.isGroup()
                                        && (notification.getDisplayNumber().equals(notification.getDisplayName())
                                        || (notification.getDisplayEmail() == null ? "" : notification.getDisplayEmail()).equals(notification.getDisplayName()))) {
                                    num = ProfileServiceImpl.getDisplayNameOrDefault(profile, num);
                                }
                            } else {
                                num = ProfileServiceImpl.getDisplayNameOrDefault(profile, num);
                            }

                            if (!(profile.getImg() == null || profile.getImg().isEmpty())) {
                                // The avatar file is decoded and cropped to a circle; when the
                                // file cannot be decoded the decode gives null and so does
                                // toCircleBitmap, leaving the later fallbacks to run.
                                largeIcon = toCircleBitmap(BitmapFactory.decodeFile(getProfileService().getAvatarPath(normalizedNumber), new BitmapFactory.Options()));
                            }
                        }
                    } else {
                        String jid = notification.getJid();
                        if (jid != null) {
                            Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(jid);
                            if (profile != null) {
                                if (num == null || num.isEmpty()) {
                                    num = ProfileServiceImpl.getDisplayNameOrDefault(profile, num);
                                }
                                if (!(profile.getImg() == null || profile.getImg().isEmpty())) {
                                    largeIcon = toCircleBitmap(BitmapFactory.decodeFile(getProfileService().getAvatarPath(jid), new BitmapFactory.Options()));
                                }
                            }
                        }
                    }

                    if (largeIcon != null) {
                        // Whichever lookup produced it, the profile avatar ends at 40dp square.
                        largeIcon = Bitmap.createScaledBitmap(largeIcon, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
                    }
                }

                ZangiContact zangiContact = null;
                if (getContactService() != null) {
                    // First tries the contact cache by number without its "+" together with the
                    // email, then the contacts manager by normalised number.
                    zangiContact = NotificationHelper.getInstance().getContactService().getContactCache().findContactByNumbers(notification.getDisplayNumber().replace("+", ""), notification.getDisplayEmail());
                }

                if (zangiContact == null) {
                    zangiContact = ContactsManager.INSTANCE.getContactByNumber(PhoneUtils.normalizeNumber(notification.getDisplayNumber(), PhoneUtils.getCountryCode(), true));
                }

                // Only device-linked contacts (with an ext id) get this chain: their downloaded
                // avatar file, then the device contact's photo, then a generated avatar from first
                // and last name.
                if (largeIcon == null && zangiContact != null && zangiContact.getExtId() != null) {
                    if (zangiContact.getPpUriSuffix() != null) {
                        largeIcon = BitmapFactory.decodeFile(getProfileService().getAvatarPath(zangiContact.getPpUriSuffix()), new BitmapFactory.Options());
                    }

                    if (largeIcon == null) {
                        largeIcon = loadContactPhoto(context, zangiContact.getExtId());
                    }

                    if (largeIcon != null) {
                        largeIcon = toCircleBitmap(largeIcon);
                    } else {
                        largeIcon = getContactAvatar(zangiContact.getFirstName(), zangiContact.getLastName(), zangiContact.getExtId());
                        largeIcon = Bitmap.createScaledBitmap(largeIcon, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
                    }
                }
                // A null email becomes empty so the equals checks below do not have to test for
                // null.
                if (notification.getDisplayEmail() == null) {
                    notification.setDisplayEmail("");
                }
                // A generated avatar from the title is made only when the title is a real name,
                // not the number or email repeated.
                if (largeIcon == null && !notification.getDisplayNumber().equals(num) && !notification.getDisplayEmail().equals(num)) {
                    largeIcon = getContactAvatar(num, null, 0);
                    if (largeIcon != null) {
                        largeIcon = toCircleBitmap(largeIcon);
                    }
                }

                if (largeIcon == null) {
                    // Last fallback is the default contact drawable at 40dp.
                    largeIcon = ChatDrawables.INSTANCE.getBitmap(context, R.drawable.ic_default_contact_avatar);
                    if (largeIcon != null) {
                        largeIcon = Bitmap.createScaledBitmap(largeIcon, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
                    }
                }

                Boolean showMessage = true;

                // group messages show their own text without the sender prefix, unless the preview is hidden
                String displayText;
                if (previewEnabled && notification.isGroup() && (displayText = ChatMessageUtils.getMessageText(context, notification.getRealMessage())) != null) {
                    Logger.log(TAG, "NT -> display second 1");

                    showMessage = false;
                } else {
                    // Used for one-to-one chats, hidden previews, and groups whose message yields
                    // no text; in the last case showMessage stays true and the sender name is put
                    // in front.
                    displayText = messageText;
                }
                if(displayText != null) {
                    Logger.log(TAG, "NT -> display second = " + displayText);
                } else {
                    Logger.log(TAG, "NT -> display second = null");
                }

                // The typed reply is delivered under the RemoteInput key
                // "com.atomcall.atom.REPLY_MESSAGE_TEXT"; generated replies let the system offer
                // suggested answers.
                NotificationCompat.Action replyNotificationAction = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, replyLabel, replyIntentReply).addRemoteInput
                        (remoteInput).setAllowGeneratedReplies(true).build();
                NotificationCompat.Action callNotificationAction = new NotificationCompat.Action.Builder(R.drawable.notifications_call_button, context.getString(R.string.titel_call), startCI).build();

                NotificationCompat.Builder messageBuilder;
                String channelId;
                // The reserved sender gets a message-channel notification with no actions and an
                // inbox of its unread lines, added whatever the preview setting.
                if (notification.getDisplayNumber().equalsIgnoreCase("atom call")) {
                    channelId = smsNotificationChanelId;
                    messageBuilder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(iconResId)
                            .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
                            .setColor(context.getResources().getColor(R.color.app_main_color))
                            .setTicker("Sample Messenger: " + displayText)
                            .setAutoCancel(true)
                            .setContentIntent(startPI)
                            .setContentTitle("Sample Messenger")
                            .setContentText(displayText)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setLights(Color.BLUE, 100, 3000)
                            .setNumber(messageCount)
                            .setLargeIcon(largeIcon);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    if (message != null) {
                        for (int i = 0; i < message.size(); i++) {
                            inboxStyle.addLine(message.get(i));
                        }
                        messageBuilder.setStyle(inboxStyle);
                    }
                } else if (notification.isGroup()) {
                    // The group's sender is read from the conversation's stored message: its email
                    // if set, otherwise "+" and its from number.
                    ZangiMessage zangiMessage = getStorageService().getConversation(notification.getJid()).getZangiMessages();
                    String displayName = TextUtils.isEmpty(zangiMessage.getEmail()) ? "+" + zangiMessage.getFrom() : zangiMessage.getEmail();
                    // Name order: synced contact name, then the profile's first and last name,
                    // then the email or "+number" fallback.
                    ZangiContact con = ContactSyncService.getInstance().getContactByNumber(zangiMessage.getFrom());
                    if (con == null) {
                        Profile p = getProfileService().getProfile(zangiMessage.getFrom());
                        if (p == null) {
                            groupSenderName = displayName;
                        } else {
                            // Joins first and last name: first "Sam" and last "Lee" give "Sam
                            // Lee"; a blank first name gives just "Lee"; both blank fall back to
                            // displayName.
                            groupSenderName = p.getFirstName() == null ? "" : p.getFirstName();
                            String lastName = p.getLastName() == null ? "" : p.getLastName();
                            if (TextUtils.isEmpty(groupSenderName.trim())) {
                                groupSenderName = lastName;
                            } else {
                                groupSenderName = groupSenderName + " " + lastName;
                            }
                            if (TextUtils.isEmpty(groupSenderName.trim())) {
                                groupSenderName = displayName;
                            }
                        }
                    } else {
                        groupSenderName = con.getName();
                    }
                    // With showMessage true the text becomes for example "Sam Lee: hello";
                    // otherwise the message text is shown alone.
                    String groupContentText = showMessage ? groupSenderName.concat(": ").concat(displayText) : displayText;
                    channelId = groupNotificationChanelId;
                    messageBuilder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(iconResId)
                            .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
                            .setTicker(num + ": " + displayText)
                            .setAutoCancel(true)
                            .setColor(context.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(startPI)
                            .setContentTitle(num)
                            .setContentText(groupContentText)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(replyNotificationAction)
                            .setNumber(messageCount)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setLargeIcon(largeIcon);
                    // Chats whose jid contains the same reserved name lose the reply action, since
                    // there is no one to answer.
                    if (notification.getJid().contains("atom call")) {
                        messageBuilder.mActions.clear();
                    }
                } else {
                    String newStr = num;
                    // From two unread messages the title gains the count, for example 3 gives
                    // "Name (3 " + the new_message string + ")"; only the branch above API 23 uses
                    // it.
                    if (messageCount > 1) {
                        newStr += " (" + messageCount + " " + context.getString(R.string.new_message) + ")";
                    }

                    channelId = smsNotificationChanelId;
                    // Build the Notification
                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    // Up to API 23 each chat notification is its own group summary with no group
                    // key; above that it joins "SMS_NOTIFICATION_GROUP_KEY" so the summary posted
                    // further down bundles all chats.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                        messageBuilder = new NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(iconResId)
                                .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
                                .setTicker(num + ": " + displayText)
                                .setAutoCancel(true)
                                .setColor(context.getResources().getColor(R.color.app_main_color))
                                .setContentIntent(startPI)
                                .setContentTitle(num)
                                .setContentText(displayText)
                                .setLights(Color.BLUE, 100, 3000)
                                .setNumber(messageCount)
                                .addAction(replyNotificationAction)
                                .setGroupSummary(true)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .addAction(callNotificationAction)
                                .setLargeIcon(largeIcon);
                    } else {
                        messageBuilder = new NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(iconResId)
                                .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
                                .setTicker(num + ": " + displayText)
                                .setAutoCancel(true)
                                .setColor(context.getResources().getColor(R.color.app_main_color))
                                .setContentIntent(startPI)
                                .setContentTitle(newStr)
                                .setContentText(displayText)
                                .setLights(Color.BLUE, 100, 3000)
                                .setNumber(messageCount)
                                .addAction(replyNotificationAction)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .addAction(callNotificationAction)
                                .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                                .setLargeIcon(largeIcon);
                    }
                    // Reply and call actions are removed for the reserved sender's jid.
                    if (notification.getJid().contains("atom call")) {
                        messageBuilder.mActions.clear();
                    }
                    // Unread lines are added only when the preview is shown, so a hidden-preview
                    // chat never exposes message text in the expanded view.
                    if(previewEnabled) {
                        if (message != null) {
                            for (int i = 0; i < message.size(); i++) {
                                style.addLine(message.get(i));
                            }
                        }
                        messageBuilder.setStyle(style);
                    }
                }
                if (!getSoundService().isOnCall() && !getSoundService().isRinging()) {
                    // Picks the group or message sound per getNotificationSound, again skipped
                    // during a call or while ringing.
                    messageBuilder.setSound(getNotificationSound(notification));
                }
                if (notification.isGroup()) {
                    // A vibrate setting turned off replaces the earlier lights-and-vibrate
                    // defaults with lights only.
                    if (!PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_VIBRATE", true)) {
                        messageBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    if (!PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_VIBRATE", true)) {
                        messageBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }
                // The sound switches are applied to the built notification, after the builder, so
                // they override whatever sound the builder set.
                result = messageBuilder.build();
                if (notification.isGroup()) {
                    if (!PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_SOUND", true)) {
                        result.sound = Uri.parse("");
                    }
                } else {
                    if (!PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND", true)) {
                        result.sound = Uri.parse("");
                    }
                }
                try {
                    // Sets the legacy priority field from the IS_CHECKED preference: true gives
                    // default priority, false gives high.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        if (PreferenceUtils.getBoolean(AppConstants.IS_CHECKED, false))
                            result.priority = Notification.PRIORITY_DEFAULT;
                        else
                            result.priority = Notification.PRIORITY_HIGH;
                } catch (Exception e) {
                    String errorMessage = "error message = " + e.getMessage();
                }

                // From API 24 every one-to-one message build also posts the group summary
                // directly, even when reached through createNotification.
                if (android.os.Build.VERSION.SDK_INT > 23 && !notification.isGroup()) {
                    Intent emptyIntent;
                    // With a home screen already present the summary reopens HomeActivity at tab 0
                    // without stacking a new copy; otherwise it starts MainActivity.
                    if (homeScreen != null) {
                        emptyIntent = new Intent(context, HomeActivity.class);
                        emptyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        emptyIntent.putExtra("com.atomcall.atom.TAB_POSITION_WITH_NOTIFICATION", 0);
                    } else {
                        emptyIntent = new Intent(context, MainActivity.class);
                    }
                    // Same request code as the chat's intents but a different component, so it
                    // does not overwrite them.
                    PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, requestCode, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification summaryNotification =
                            new NotificationCompat.Builder(context, channelId)
                                    //a string to describe the group
                                    .setContentTitle("")
                                    //a string to describe the group
                                    .setContentText("")
                                    //notification icon
                                    .setColor(getContext().getResources().getColor(R.color.app_main_color))
                                    .setSmallIcon(R.drawable.join_icon_notification)
                                    .setContentIntent(emptyPendingIntent)
                                    //notifications grouping key
                                    .setGroup("SMS_NOTIFICATION_GROUP_KEY")
                                    //enable auto cancel
                                    .setAutoCancel(true)
                                    //create this notification as summary
                                    .setGroupSummary(true)
                                    .setLargeIcon(largeIcon)
                                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN).build();
                    // One fixed id shared by every chat, so there is a single summary;
                    // cancelGroupSummaryIfSingle removes it.
                    SystemServiceManager.INSTANCE.getNotificationManager().notify(111111, summaryNotification);
                    SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
                }
                return result;
            }
            case 19833894:
                return result;
            // Opens MainActivity with the contact-share action ordinal as its "action" extra;
            // auto-cancels when tapped and shows only a title and ticker.
            case 19833895: {
                mainIntent.putExtra("action", ActionType.ACTION_SHOW_CONTSHARE_SCREEN.ordinal());
                result.defaults |= Notification.DEFAULT_SOUND;
                PendingIntent contactSharePI = PendingIntent.getActivity(context, type, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                return new NotificationCompat.Builder(context, smsNotificationChanelId)
                        .setContentIntent(contactSharePI)
                        .setSmallIcon(iconResId)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(true)
                        .setContentTitle("Sample Messenger")
                        .setTicker(text)
                        .build();
            }
            case 19833897: {
                // Contact-event notifications can be turned off through a stored boolean; when
                // off, null is returned and nothing is posted.
                boolean meshow = getStorageService().getBoolean(AppConstants.CONTACTEVENTMESSAGES, Boolean.valueOf(AppConstants.CONTACTEVENTMESSAGES_DEFAULT));
                if (!meshow) {
                    return null;
                }
                Intent contactIntent = new Intent(context, NavigationManagerActivity.class);
                ZangiContact con = (ZangiContact) data;
                // Opens the navigation screen with fragment 3 and, when a contact is given, its
                // ext id so that contact can be selected.
                contactIntent.putExtra(AppConstants.NAVIGATION_FRAGMENT, 3);
                if(con != null)
                    contactIntent.putExtra("com.atomcall.atom.selectedcontactextid", con.getExtId());
                PendingIntent contactPI = PendingIntent.getActivity(context, type, contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder contactBuilder = new NotificationCompat.Builder(context, smsNotificationChanelId)
                        .setTicker(text)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Sample Messenger")
                        .setAutoCancel(true)
                        .setSmallIcon(iconResId)
                        .setContentIntent(contactPI)
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setLights(Color.BLUE, 100, 3000);
                if (!getSoundService().isOnCall() && !getSoundService().isRinging()) {
                    contactBuilder.setSound(getMessageSoundUri());
                }
                // Records the contact as the latest notified one, not yet opened, for
                // ContactsManager's later use.
                ContactsManager.INSTANCE.setNotifiedContact(con);
                if (con != null)
                    ContactsManager.INSTANCE.setNotifiedContactExtId(con.getExtId());
                ContactsManager.INSTANCE.setNotifiedContactOpened(false);
                if (con != null)
                    getAudioPlayer().onContactJoined(extra, con.getName());

                return contactBuilder.build();
            }
            case 19833899: {
                Intent missedCallIntent = new Intent(context, NavigationManagerActivity.class);
                RecentInfo recentInfo = (RecentInfo) data;
                // Without RecentInfo data the bare notification is returned.
                if (recentInfo == null) {
                    return result;
                }
                if (getConfigurationService().getBoolean(AppConstants.NOTIFICATION_SOUND_ENABLED_BOOL, true)) {
                    result.defaults |= Notification.DEFAULT_SOUND;
                }
                String displayId = recentInfo.getNumber();
                if (recentInfo.getNumber() != null && recentInfo.getNumber().isEmpty()) {
                    displayId = recentInfo.getEmail();
                } else if (recentInfo.getEmail() != null && recentInfo.getEmail().isEmpty()) {
                    displayId = recentInfo.getNumber();
                }
                if (displayId == null || displayId.equals("")) {
                    recentInfo.getNumber();
                }
                // Finds the caller first in the contact cache by number without "+", then through
                // the contact service's general search.
                ZangiContact contact = getContactService().getContactCache().findContactByNumbers(recentInfo.getNumber().replace("+", ""), null);
                if (contact == null) {
                    contact = getContactService().findContact(recentInfo.getNumber());
                }
                String callerName;
                String title;
                // The recent entry's name picks the form: exactly "Missed call" is a single call;
                // text before "(" equal to "Missed calls " is a counted group. For example "Missed
                // calls (3)" has "(" at index 13, so the prefix matches and the count "3" is taken
                // from between the brackets.
                if (recentInfo.getName().equals("Missed call")) {
                    callerName = "";
                    if (contact != null) {
                        callerName = contact.getName();
                    }
                    // The caller name falls back from contact name to profile display name, then
                    // to "+number" (or the email when set) if any conversation or message with
                    // that number exists, else the email, and finally the raw number.
                    if (callerName == null || callerName.equals("")) {
                        Profile profile = getProfileService().getProfile(recentInfo.getNumber());
                        if (profile != null) {
                            callerName = profile.getDisplayName();
                        } else if (recentInfo.getNumber() != null) {
                            if (getStorageService().getConversation(recentInfo.getNumber()) != null || getStorageService().getMessages(recentInfo.getNumber(), 1, 0).size() > 0) {
                                if (TextUtils.isEmpty(recentInfo.getEmail())) {
                                    callerName = "+" + recentInfo.getNumber();
                                } else callerName = recentInfo.getEmail();
                            } else {
                                callerName = recentInfo.getEmail();
                            }
                        } else if (recentInfo.getEmail() != null && !recentInfo.getEmail().equals("")) {
                            callerName = recentInfo.getEmail();
                        }
                        if (callerName == null || callerName.equals("")) {
                            callerName = recentInfo.getNumber();
                        }
                    }
                    title = context.getString(R.string.missed_call_title);
                } else if (recentInfo.getName().substring(0, recentInfo.getName().indexOf("(")).equals("Missed calls ")) {
                    callerName = "";
                    if (contact != null) {
                        callerName = contact.getName();
                    }
                    if (callerName == null || callerName.equals("")) {
                        Profile profile = getProfileService().getProfile(recentInfo.getNumber());
                        if (profile != null) {
                            callerName = profile.getDisplayName();
                        } else if (recentInfo.getNumber() != null) {
                            if (getStorageService().getConversation(recentInfo.getNumber()) != null || getStorageService().getMessages(recentInfo.getNumber(), 1, 0).size() > 0) {
                                callerName = "+" + recentInfo.getNumber();
                            } else callerName = recentInfo.getEmail();
                        } else if (recentInfo.getEmail() != null && !recentInfo.getEmail().equals("")) {
                            callerName = recentInfo.getEmail();
                        }
                        if (callerName == null || callerName.equals("")) {
                            callerName = recentInfo.getNumber();
                        }
                    }
                    if (callerName != null) {
                        String l;
                        l = recentInfo.getName().substring(recentInfo.getName().indexOf("(") + 1, recentInfo.getName().indexOf(")"));
                        l += " " + context.getString(R.string.missed_calls_title);
                        title = l;
                    } else {
                        // The title is the bracketed count followed by the missed_calls_title
                        // string, for example "3 " + missed_calls_title.
                        title = recentInfo.getName().substring(recentInfo.getName().indexOf("(") + 1, recentInfo.getName().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    }
                } else {
                    // Any other name format keeps the bracketed count as title and leaves the
                    // caller name empty, which selects the plain form without actions below.
                    title = recentInfo.getName().substring(recentInfo.getName().indexOf("(") + 1, recentInfo.getName().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    callerName = "";
                }
                // Tapping the notification opens navigation fragment 7 with the caller's number as
                // the missed-call jid.
                missedCallIntent.putExtra(AppConstants.NAVIGATION_FRAGMENT, 7);
                missedCallIntent.putExtra(AppConstants.MISSED_CALL_JID, recentInfo.getNumber());
                missedCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent openPI = PendingIntent.getActivity(context, type, missedCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder missedCallBuilder = null;
                // A known caller name adds Call and Message actions; the Message action opens the
                // chat through a MsgNotification built here from the recent entry.
                if (callerName != null && callerName.length() > 0) {

                    MsgNotification chatNotification = new MsgNotification();
                    if (recentInfo.getEmail().length() == 0) {
                        chatNotification.setDisplayName(recentInfo.getNumber());
                    } else {
                        chatNotification.setDisplayName(recentInfo.getEmail());
                    }
                    chatNotification.setDisplayNumber(recentInfo.getNumber());
                    String jid = "";

                    // For a known contact the number always gets exactly one leading "+": "123"
                    // and "+123" both become "+123".
                    if (contact != null) {
                        jid = recentInfo.getNumber();
                        chatNotification.setDisplayName(contact.getName());
                        chatNotification.setDisplayNumber("+" + recentInfo.getNumber().replace("+", ""));
                        chatNotification.setDisplayEmail(recentInfo.getEmail());
                    } else if (recentInfo.getNumber() != null) {
                        if (getStorageService().getConversation(recentInfo.getNumber()) != null || getStorageService().getMessages(recentInfo.getNumber(), 1, 0).size() > 0) {
                            jid = recentInfo.getNumber();
                            chatNotification.setDisplayNumber("+" + recentInfo.getNumber());
                            if (TextUtils.isEmpty(recentInfo.getEmail())) {
                                chatNotification.setDisplayName("+" + recentInfo.getNumber());
                            } else chatNotification.setDisplayName(recentInfo.getEmail());
                        } else {
                            // With no conversation, the jid is the number with any leading "+"
                            // removed, for example "+123" gives "123".
                            if (recentInfo.getEmail().length() == 0) {
                                if (recentInfo.getNumber().substring(0, 1).equals("+")) {
                                    jid = recentInfo.getNumber().substring(1, recentInfo.getNumber().length());
                                } else jid = recentInfo.getNumber();
                            } else {
                                if (recentInfo.getEmail().substring(0, 1).equals("+")) {
                                    jid = recentInfo.getEmail().substring(1, recentInfo.getEmail().length());
                                } else jid = recentInfo.getNumber();
                            }
                        }
                    } else {
                        if (recentInfo.getEmail().length() == 0) {
                            if (recentInfo.getNumber().substring(0, 1).equals("+")) {
                                jid = recentInfo.getNumber().substring(1, recentInfo.getNumber().length());
                            } else jid = recentInfo.getNumber();
                        } else {
                            if (recentInfo.getEmail().substring(0, 1).equals("+")) {
                                jid = recentInfo.getNumber().substring(1, recentInfo.getNumber().length());
                            } else jid = recentInfo.getNumber();
                        }
                    }

                    chatNotification.setJid(jid);

                    Intent i = new Intent(context, NavigationManagerActivity.class);
                    Intent call = new Intent(context, CallActivity.class);
                    // The message action is keyed by the jid hash like chat notifications, while
                    // the call-back action uses the type, so successive missed-call notifications
                    // share and update one call-back PendingIntent.
                    int requestCode = jid.hashCode();

                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    call.putExtra(AppConstants.CALL_BACK_DISPLAY_NUMBER, chatNotification.getDisplayNumber());
                    call.putExtra(AppConstants.CALL_BACK_DISPLAY_NAME, chatNotification.getDisplayName());
                    call.putExtra(AppConstants.CALL_BACK_DISPLAY_EMAIL, recentInfo.getEmail());
                    i.putExtra(AppConstants.CALL_BACK_DISPLAY_NAME, chatNotification.getDisplayName());
                    i.putExtra(AppConstants.CALL_BACK_DISPLAY_EMAIL, recentInfo.getEmail());

                    i.putExtra(AppConstants.NAVIGATION_FRAGMENT, 4);
                    i.putExtra(AppConstants.MESSAGE_NOTIFICATION_DATA, chatNotification);
                    i.putExtra(AppConstants.MISSED_CALL_OPEN_CHAT, true);
                    call.putExtra(AppConstants.MISSED_CALL_CALL_BACK, true);

                    PendingIntent startPI = PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent startCI = PendingIntent.getActivity(context, type, call, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Both forms use the missed-call channel and auto-cancel when tapped.
                    missedCallBuilder = new NotificationCompat.Builder(context, inCallAppNotificationChanelId)
                            .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
                            .setTicker(title)
                            .setSmallIcon(iconResId)
                            .setAutoCancel(true)
                            .setColor(context.getResources().getColor(R.color.app_main_color))
                            .setContentTitle(title)
                            .setContentIntent(openPI)
                            .setContentText(callerName)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), startCI)
                            .addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), startPI);

                } else {
                    missedCallBuilder = new NotificationCompat.Builder(context, inCallAppNotificationChanelId)
                            .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE)
                            .setTicker(title)
                            .setSmallIcon(iconResId)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setColor(context.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(openPI)
                            .setContentText("")
                            .setLights(Color.BLUE, 100, 3000);
                }
                // Same rule as the other types: no sound while a call is active or ringing.
                if (!getSoundService().isOnCall() && !getSoundService().isRinging()) {
                    missedCallBuilder.setSound(getMessageSoundUri());
                }

                return missedCallBuilder.build();
            }
            default:
                return result;
        }
    }

    /**
     * Fills the in_call layout with the current session's caller name and photo and wires the
     * answer and decline buttons to their broadcasts.
     */
    private RemoteViews buildCallRemoteViews(Context context, PendingIntent answerCallActionIntent, PendingIntent declineCallActionIntent) {
        RemoteViews inCallRemoteViews = new RemoteViews(context.getPackageName(), R.layout.in_call);
        String callerName = getCallerName();
        Bitmap bitmap = getContactBitmap(callerName);
        inCallRemoteViews.setTextViewText(R.id.tv_name, callerName);
        inCallRemoteViews.setImageViewBitmap(R.id.photo, bitmap);
        inCallRemoteViews.setOnClickPendingIntent(R.id.answer_btn, answerCallActionIntent);
        inCallRemoteViews.setOnClickPendingIntent(R.id.decline_btn, declineCallActionIntent);
        return inCallRemoteViews;

    }

    /**
     * Returns "" with no current session; otherwise tries the contact by remote number, then by
     * the session's display name. With no contact, a non-empty display name is used as is;
     * otherwise the profile name, or the caller number when there is no profile name.
     */
    private String getCallerName() {
        String callerName = "";
        BaseCallSession session = AvSession.getCurrentSession();
        if (session != null) {
            String jid = session.getRemoteNumber();
            String email = session.getDisplayName();

            ZangiContact contact = getContactService().findContact(jid);
            if (contact == null && email != null && !email.isEmpty()) {
                contact = getContactService().findContact(email);
            }
            if (contact == null) {
                if (session.getDisplayName() == null || session.getDisplayName().length() == 0) {
                    Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(jid);
                    if (profile == null) {
                        profile = NotificationHelper.getInstance().getProfileService().getProfile(email);
                    }
                    if (profile == null || profile.getDisplayName() == null || profile.getDisplayName().isEmpty()) {
                        callerName = session.getCallerNumber();
                    } else {
                        callerName = profile.getDisplayName();
                    }
                } else {
                    callerName = session.getDisplayName();
                }
            } else {
                callerName = contact.getName();
            }
        }
        return callerName;
    }

    /**
     * Needs a current session, else null. Order: profile avatar by remote number (with "+"
     * stripped for the file path), or, only when that profile is missing, by the display name;
     * then the device-linked contact chain; then a generated avatar from contactName; then the
     * default drawable at 40dp.
     */
    private Bitmap getContactBitmap(String contactName) {
        Bitmap bitmap = null;
        BaseCallSession session = AvSession.getCurrentSession();
        if (session != null) {
            String jid = session.getRemoteNumber();
            String email = session.getDisplayName();

            Profile p = NotificationHelper.getInstance().getProfileService().getProfile(jid);
            if(p != null) {
                if(p.getImg() != null && !p.getImg().isEmpty()) {
                    String number = jid.startsWith("+") ? jid.replace("+", "") : jid;
                    bitmap = toCircleBitmap(BitmapFactory.decodeFile(getProfileService().getAvatarPath(number), new BitmapFactory.Options()));
                }
            } else if(email != null && !email.isEmpty()){
                Profile emailProfile = NotificationHelper.getInstance().getProfileService().getProfile(email);
                if(emailProfile != null && emailProfile.getImg() != null && !emailProfile.getImg().isEmpty()) {
                    bitmap = toCircleBitmap(BitmapFactory.decodeFile(getProfileService().getAvatarPath(email), new BitmapFactory.Options()));
                }
            }
            if (bitmap == null) {

                ZangiContact con = getContactService().findContact(jid);
                if (con == null && email != null && !email.isEmpty()) {
                    con = getContactService().findContact(email);
                }
                if (con != null && con.getExtId() != null) {
                    if (con.getPpUriSuffix() != null) {
                        bitmap = BitmapFactory.decodeFile(getProfileService().getAvatarPath(con.getPpUriSuffix()), new BitmapFactory.Options());
                    }

                    if (bitmap == null) {
                        bitmap = loadContactPhoto(MainApplication.Companion.getMainContext(), con.getExtId());
                    }

                    if (bitmap != null) {
                        bitmap = toCircleBitmap(bitmap);
                    } else {
                        bitmap = getContactAvatar(con.getFirstName(), con.getLastName(), con.getExtId());
                        bitmap = Bitmap.createScaledBitmap(bitmap, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
                    }
                }
            }
            if (bitmap == null) {
                bitmap = getContactAvatar(contactName, null, 0);
                if (bitmap != null) {
                    bitmap = toCircleBitmap(bitmap);
                }
            }
            if (bitmap == null) {
                bitmap = ChatDrawables.INSTANCE.getBitmap(MainApplication.Companion.getMainContext() , R.drawable.ic_default_contact_avatar);
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
                }
            }
        }
        return bitmap;
    }

    /**
     * Ongoing, so the user cannot swipe it away while the call lasts; tapping it opens the call
     * screen through pendingIntent.
     */
    private NotificationCompat.Builder buildOngoingCallNotification(Context mainContext, String channelId, PendingIntent pendingIntent,
                                                                    int resId, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext, channelId);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(resId)
                .setAutoCancel(false)
                .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                .setContentTitle("Sample Messenger")
                .setTicker(text)
                .setContentText(text)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE);
        return builder;
    }

    /**
     * Has no content intent: the given PendingIntent becomes the full-screen intent, the custom
     * in-call view shows answer and decline, and the decorated style keeps the system header
     * around it.
     */
    private NotificationCompat.Builder buildIncomingCallNotification(Context mainContext, String channelId, PendingIntent pendingIntent,
                                                                     int resId, String text, int notificationType) {
        PendingIntent answerIntent = buildCallActionIntent(mainContext, text, resId, "action_answer");
        PendingIntent declineIntent = buildCallActionIntent(mainContext, text, resId, "action_decline");
        RemoteViews inCallRemoteViews = buildCallRemoteViews(mainContext, answerIntent, declineIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext, channelId);
        builder.setSmallIcon(resId)
                .setAutoCancel(false)
                .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true)
                .setCustomContentView(inCallRemoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    private PendingIntent buildCallActionIntent(Context mainContext, String text, int resId, String action) {
        Intent incallActionIntent = new Intent(mainContext, CallActionReceiver.class);
        // The action name itself is the boolean extra key, so the receiver can tell answer from
        // decline.
        incallActionIntent.putExtra(action, true);
        incallActionIntent.putExtra("ticker_text", text);
        incallActionIntent.putExtra("drawable_id", resId);
        // Intents that differ only in extras count as equal for PendingIntent, so the distinct
        // request codes 0 and 1 keep answer and decline from collapsing into one PendingIntent.
        return PendingIntent.getBroadcast(mainContext, action.equals("action_decline") ? 1 : 0, incallActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Builds with an empty extra, then posts like showNotification: message data under its jid
     * hash, anything else under the type, followed by the short wake lock.
     */
    private void postNotification(int type, int iconResId, String text, Object data) {
        Notification not = buildNotification(type, iconResId, text, data, "");
        if (not == null) {
            return;
        }
        if (type == 19833893) {
            type = ((MsgNotification) data).getJid().hashCode();
        }
        SystemServiceManager.INSTANCE.getNotificationManager().notify(type, not);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
    }

    public void cancelGroupSummaryIfSingle(String jid) {
        int summaryId = 111111;
        if (jid != null && !"".equals(jid)) {
            // getActiveNotifications needs API 23, so older versions leave the summary alone.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                return;
            }
            NotificationManager manager = SystemServiceManager.INSTANCE.getNotificationManager();
            if (manager != null && manager.getActiveNotifications() != null) {
                // Removes this chat's notification before counting the group.
                manager.cancel(jid.hashCode());
                try {
                    StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                    int index = 0;
                    // Counts group members other than this chat's id, so an entry still listed
                    // right after the cancel is not counted; the summary carries the same group
                    // key and counts too. For example, summary plus chats A and B: cancelling A
                    // counts 2 and keeps the summary; cancelling B later counts 1 and removes it.
                    int groupedCount = 0;
                    int length = activeNotifications.length;
                    while (index < length) {
                        StatusBarNotification active = activeNotifications[index];
                        if (active.getNotification().getGroup() != null && active.getNotification().getGroup().equals("SMS_NOTIFICATION_GROUP_KEY") && active.getId() != jid.hashCode()) {
                            ++groupedCount;
                        }
                        ++index;
                    }
                    // only the summary would remain
                    if (groupedCount != 1) {
                        return;
                    }
                    manager.cancel(summaryId);
                } catch (Exception e) {
                    Logger.log(TAG, e.getMessage());
                }
            }
        }
    }

    public void showMessageNotification(int iconResId, Object data) {
        // Removes any notification posted with tag "0" and id 0, then posts the message
        // notification, which lands under the jid's hash.
        SystemServiceManager.INSTANCE.getNotificationManager().cancel("0", 0);
        postNotification(19833893, iconResId, null, data);
    }

    /**
     * Groups follow GROUP_SOUND_TYPE and chats MESSAGE_SOUND_TYPE: true with a device default
     * available gives that default, anything else gives the app's fixed resource sound.
     */
    private Uri getNotificationSound(MsgNotification msNotify) {
        Uri res = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean messageSoundType = PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND_TYPE", false);
        boolean groupSoundType = PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_SOUND_TYPE", false);
        if (msNotify.isGroup()) {
            if (groupSoundType && res != null) {
                return res;
            } else {
                return Uri.parse("android.resource://com.zalrebex.zangi/2131623953");
            }
        } else {
            if (messageSoundType && res != null) {
                return res;
            } else {
                return Uri.parse("android.resource://com.zalrebex.zangi/2131623953");
            }
        }
    }

    /**
     * Null in gives null out. The bitmap is first scaled to a 40dp square; for a side of s pixels
     * the circle has centre (s/2, s/2) and radius s/2 in integer division, so s = 81 gives 40 for
     * both.
     */
    private Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), true);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() , bitmap.getHeight() , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth() , bitmap.getHeight() );

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2  , bitmap.getHeight() / 2 , bitmap.getWidth() / 2 , paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, so the grey paint
        // colour never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Posts under the fixed id and request code 19833893, so a new postman message replaces the
     * previous one; it uses the system default sound and opens the navigation screen with no
     * extras.
     */
    public void showPostmanNotification(String title, String message) {
        Intent intent = new Intent(getContext(), NavigationManagerActivity.class);
        PendingIntent p = PendingIntent.getActivity(getContext(), 19833893, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder messageBuilder = new NotificationCompat.Builder(getContext(), "APP_NOTIFICATION_POSTMAN")
                .setTicker(title)
                .setColor(getContext().getResources().getColor(R.color.app_main_color))
                .setContentTitle(title)
                .setSmallIcon(R.drawable.join_icon_notification)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(p)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setLights(Color.BLUE, 100, 3000);
        Notification rc = messageBuilder.build();
        SystemServiceManager.INSTANCE.getNotificationManager().notify(19833893, rc);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
    }

    public Bitmap getContactAvatar(String firstName, String lastName, long id) {
        // Draws a generated avatar from the given names and id and converts it to a bitmap;
        // callers pass 0 as id when there is no contact.
        return ScreenUtils.toBitmap(new ContactAvatarLoader(getContext(), true).createAvatar(firstName, lastName, id));
    }

    /**
     * Reads the device contact's thumbnail from its photo sub-directory; returns null when the
     * query gives no cursor, no row or no blob, and the cursor is closed in every case once
     * obtained.
     */
    public Bitmap loadContactPhoto(Context context, long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Builds type 19833892 without posting it; from API 29, with the app in the background, this
     * is the full-screen incoming-call form.
     */
    public Notification createInCallNotification(int iconResId, String text) {
        return buildNotification(19833892, iconResId, text, null, "");
    }

    public void showCallNotification(String text) {
        // Posted under id 1 with the call notification icon and no data.
        postNotification(1, R.drawable.call_notification_icon, text, null);
    }

    public void showContactNotification(int iconResId, String text, ZangiContact contact, String jid) {
        // The jid travels as the extra, which the contact case hands to the audio player.
        showNotification(19833897, iconResId, text, contact, jid);
    }

    public void showMissedCallNotification(int iconResId, Object data) {
        // Removes any notification tagged "1" with id 0, then posts the missed call under its own
        // type id, replacing an earlier missed-call notification.
        SystemServiceManager.INSTANCE.getNotificationManager().cancel("1", 0);
        postNotification(19833899, iconResId, null, data);
    }

    /**
     * The program's engine also starts its background service, which registers the receivers.
     */
    @Override
    public synchronized boolean startFullEngine() {
        // The engine is started first; the service start that follows does not change the returned
        // result.
        boolean result = super.startFullEngine();
        Context context = getContext();
        try {
            context.startService(new Intent(context, NativeService.class));
        } catch (IllegalStateException e) {
            // From API 26 no service starts while the app is in the background (a start from push).
            Logger.error(TAG, "NativeService not started: " + e.getMessage());
        }
        return result;
    }

    public static void refreshTabs() {
        // Wires the chat navigator and signalling manager singletons into the helper's audio
        // player and signalling service; getAudioPlayer creates the player when none exists yet.
        getInstance().getAudioPlayer().setNavigator(ChatNavigator.Navigator);
        getInstance().getSignallingService().setSignalingManager(SignalingManager.INSTANCE);
    }

    @Override
    public synchronized void setAppActive(boolean appActive) {
        // Compared before super updates the field, so the signalling service hears only real
        // changes and repeated calls with the same state send nothing.
        if (this.appActive != appActive) {
            getSignallingService().setAppState(appActive);
            getSignallingService().onBackgroundModeChanged(!appActive);
        }
        super.setAppActive(appActive);
    }

}
