/*
 * Holds the app's shared settings as public static fields: feature switches and numbered flags,
 * notification ids, intent action and extra names, stored-value keys, resource URIs and an email
 * pattern. Apart from publicKey and emailPattern, none of the fields is final, so any class can
 * reassign them at run time and every later reader sees the new value. Several fields near the end
 * are assigned from earlier ones. Java runs static initializers in textual order, so each such
 * alias copies its source's value once, when the class loads, and does not follow later
 * reassignments of that source.
 */
package com.zalrebex.zangi.core.utils;

import java.util.regex.Pattern;

public class AppConstants {
    static {
        new StringBuilder().append("ACCESS_KEY_ID_PLACEHOLDER").toString();
        new StringBuilder().append("SECRET_ACCESS_KEY_PLACEHOLDER").toString();
    }

    /**
     * Built through a StringBuilder, so the value is not a compile-time constant and callers read
     * it from this field at run time.
     */
    public static final String publicKey = new StringBuilder().append("BASE64_PUBLIC_KEY_PLACEHOLDER").toString();

    /**
     * Numbered flags without an initializer start false, the Java default for a static boolean,
     * and the others start as written; since none is final, code elsewhere may flip any of them.
     */
    public static boolean flagOne;
    public static boolean flagTwo = true;
    public static boolean flagThree = true;
    public static boolean flagFour = true;
    public static boolean flagFive = true;
    public static boolean flagSix = true;
    public static boolean flagSeven;
    /**
     * Explicitly false, which gives the same start value as an unset flag such as flagOne.
     */
    public static boolean flagEight = false;
    public static boolean flagNine = true;
    public static boolean flagTen = true;
    public static boolean flagEleven;
    public static boolean flagTwelve;
    public static boolean flagThirteen = true;
    public static boolean flagFourteen = true;
    public static boolean flagFifteen;
    public static int defaultStickerBucketId = 1001;
    public static boolean flagSixteen;
    /**
     * timestamp and retryCount below have no initializer, so they hold 0 until some caller assigns
     * them.
     */
    public static long timestamp;
    public static boolean flagSeventeen;
    public static boolean flagEighteen;
    public static boolean flagNineteen = true;
    public static boolean flagTwenty;
    public static boolean flagTwentyOne = true;
    public static boolean flagTwentyTwo = true;
    public static boolean flagTwentyThree;
    public static boolean flagTwentyFour = true;
    public static boolean flagTwentyFive = true;
    public static boolean flagTwentySix;
    public static boolean flagTwentySeven;
    public static boolean flagTwentyEight;
    public static boolean flagTwentyNine;
    public static int retryCount;
    public static boolean flagThirty = true;
    public static boolean flagThirtyOne;
    public static boolean flagThirtyTwo = true;
    public static boolean flagThirtyThree;
    public static boolean flagThirtyFour = true;
    public static boolean flagThirtyFive = true;
    public static boolean flagThirtySix;
    public static boolean flagThirtySeven = true;
    public static boolean flagThirtyEight = true;
    public static boolean flagThirtyNine;
    public static boolean flagForty = true;
    public static boolean flagFortyOne = true;
    public static boolean flagFortyTwo;
    public static boolean flagFortyThree = true;
    public static boolean flagFortyFour = false;

    /**
     * Mutable, so a caller may replace this title and later readers get the replacement.
     */
    public static String missedCallsTitle = "MISSED CALLS";
    /**
     * The three notification ids differ. Android's NotificationManager replaces a posted
     * notification that has the same id and tag, so giving two kinds the same number would make
     * one overwrite the other.
     */
    public static int missedCallNotificationId = 4004;
    public static int callNotificationId = 4005;
    public static int chatNotificationId = 4114;


    /**
     * Each action name joins the literal prefix com.atomcall.atom with a suffix, so
     * unreadMsgAction becomes com.atomcall.atom.unreadMsg. Senders and receivers match these names
     * as exact, case-sensitive strings, so a changed value must match on both sides.
     */
    public static String unreadMsgAction = "com.atomcall.atom" + ".unreadMsg";

    public static String callingAction = "com.atomcall.atom" + ".CALLING_ACTION";

    /**
     * Plain keys such as this one have no package prefix, unlike the action names. Values are
     * compared exactly, so the text must stay as it is wherever something is already stored under
     * it.
     */
    public static String stickersGroupIdKey = "STICKERS_GROUP_ID";

    public static String hideMsgNotificationFromMissedAction = "com.atomcall.atom" + ".HIDE_MSG_NOTIFICATION_FROM_MISSED";

    public static String hideMsgNotificationAction = "com.atomcall.atom" + ".HIDE_MSG_NOTIFICATION";

    public static String hideCallNotificationAction = "com.atomcall.atom" + ".HIDE_CALL_NOTIFICATION";

    public static String callingActionDisplayName = "com.atomcall.atom" + ".CALLING_ACTION_DISPLAY_NAME";

    public static String callingActionDisplayEmail = "com.atomcall.atom" + ".CALLING_ACTION_DISPLAY_EMAIL";

    public static String rateShareInviteScreenState = "com.atomcall.atom" + ".RATE_SHARE_INVITE_SCREEN_STATE";

    public static String rateShareInviteLastTime = "com.atomcall.atom" + ".RATE_SHARE_INVITE_LAST_TIME";

    public static String rateShareInviteLaterIncrement = "com.atomcall.atom" + ".RATE_SHARE_INVITE_LATER_INCREMENT";

    public static String callScreenAction = "com.atomcall.atom" + ".callScreen";

    public static String keyboardHeightKey = "KEYBOARD_HEIGHT";

    public static String quickChatEnableKey = "QUICK_CHAT_ENABLE";

    public static String switchToLeftKey = "SWITCH_TO_LEFT";

    public static String joinPushKey = "JOIN_PUSH";

    public static String lastSyncTimeKey = "lastSyncTime";

    public static String syncDoneKey = "SyncDone";

    public static String syncingKey = "Syncing";

    public static String pinCodeFromSmsAction = "com.atomcall.atom" + ".pin_code_from_sms";

    public static String chatSettingsSoundKey = "CHAT_SETTINGS_SOUND";

    public static String chatNotificationSoundKey = "CHAT_NOTIFICATION_SOUND";


    public static String currentTabAction = "com.atomcall.atom" + ".CURRENT_TAB";

    public static String turnOnLocalVideoAction = "com.atomcall.atom" + ".TURN_ON_LOCAL_VIDEO";

    /**
     * The string value is what gets matched, not the field name. Renaming the field is harmless,
     * but editing the text separates it from anything already sent or stored under the old text.
     */
    public static String afterCountryItemClickAction = "com.atomcall.atom" + ".AFTER_COUNTRY_ITEM_CKICK";

    public static String countryItemClickAction = "com.atomcall.atom" + ".COUNTRY_ITEM_CKICK";

    public static String showChatInVideoCallAction = "com.atomcall.atom" + ".SHOW_CHAT_IN_VIDEO_CALL";

    public static String missedPushNotifyAction = "com.atomcall.atom" + ".MISSED_PUSH_NOTIFY";

    public static String missedCallDisplayNumberAction = "com.atomcall.atom" + ".MISSED_CALL_DISPLAY_NUMBER";

    public static String missedCallAliasNumberAction = "com.atomcall.atom" + ".MISSED_CALL_ALIAS_NUMBER";

    /**
     * callVideoKey and callVideoAction hold different strings, so one cannot stand in for the
     * other.
     */
    public static String callVideoKey = "CAll_VIDEO";

    public static String callVideoAction = "CAll_VIDEO_ACTION";

    public static String currentCountryKey = "CURRENT_COUNTRY";

    public static String zangiAction = "com.atomcall.atom" + ".zangiAction";

    public static String firstLoginSuccessKey = "FIRST_LOGIN_SUCCSES";

    public static String missedCallMapKey = "MISSED_CALL_MAP";

    public static String hashMapInPreferenceKey = "HASH_MAP_IN_PREFERANCE";

    public static String hashMapFromPreferenceKey = "HASH_MAP_FROM_PREFERANCE";

    public static String stickerFeaturedBucketCompleteAction = "com.atomcall.atom" + ".STICKER_FEATURED_BUCKET_COMPLETE";

    public static String stickerBucketIsReadyAction = "com.atomcall.atom" + ".STICKER_BUCKET_IS_READY";

    public static String stickerBucketIsFailedAction = "com.atomcall.atom" + ".STICKER_BUCKET_IS_FAILED";

    public static String updateViewAfterDownloadAction = "com.atomcall.atom" + ".UPDATE_VIEW_AFTER_DOWNLOAD";

    /**
     * Though named as a key, this value uses the same com.atomcall.atom prefix as the action
     * names, as purchasedBucketIdKey does below.
     */
    public static String downloadedBucketIdKey = "com.atomcall.atom" + ".DOWNLOADED_BUCKET_ID";

    public static String stickerDownloadBroadcastAction = "com.atomcall.atom" + ".sticker_download_broadcast";

    public static String updateRecentStickerListAction = "com.atomcall.atom" + ".UPDATE_RECENT_STICKER_LIST";

    public static String bucketRedownloadShownKey = "BUCKET_REDOWNLOAD_SHOWN";

    public static String stickerBucketPurchasedAction = "com.atomcall.atom" + ".STICKER_BUCKET_PURCHASED";

    public static String purchasedBucketIdKey = "com.atomcall.atom" + ".PURCHASED_BUCKET_ID";

    public static String forwardMessageObjectAction = "com.atomcall.atom" + ".FORWARD_MESSAGE_OBJECT";

    public static String forwardMessageObjectsAction = "com.atomcall.atom" + ".FORWARD_MESSAGE_OBJECTS";

    public static String forwardMessageObjectIdsListAction = "com.atomcall.atom" + ".FORWARD_MESSAGE_OBJECT_IDS_LIST";

    public static String forwardMessageTitleAction = "com.atomcall.atom" + ".FORWARD_MESSAGE_TITLE";

    public static String currentJidFromQuickChatAction = "com.atomcall.atom" + ".CURRENTJID_FROM_QUICK_CHAT";

    public static String languageCodeAction = "com.atomcall.atom" + ".LANGUAGE_CODE";

    public static String stickerCountryCodeAction = "com.atomcall.atom" + ".STICKER_COUNTRY_CODE";

    public static String isLanguageChangeAction = "com.atomcall.atom" + ".IS_LANGUAGE_CHANGE";

    public static String loadOnlyNotZangiContactsAction = "com.atomcall.atom" + ".LOAD_ONLY_NOT_ZANGI_CONTACTS";

    public static String minInvitationCountAction = "com.atomcall.atom" + ".MIN_INVITATION_COUNT";

    public static String invitationGiftCodeAction = "com.atomcall.atom" + ".INVITATION_GIFT_CODE";

    public static String invitationGiftMessageIdAction = "com.atomcall.atom" + ".INVITATION_GIFT_MESSAGE_ID";

    public static String sharingStickerIdAction = "com.atomcall.atom" + ".SHARING_STICKER_ID";

    public static String stickerShareAvailableAction = "com.atomcall.atom" + ".STICKER_SHARE_AVAILABLE";

    public static String stickerInviteAvailableAction = "com.atomcall.atom" + ".STICKER_INVITE_AVAILABLE";

    public static String callBackCallOutReceiverAction = "com.atomcall.atom" + ".CALL_BACK_CALL_OUT_RECIVER";

    public static String callBackCallOutEventAction = "com.atomcall.atom" + ".CALL_BACK_CALL_OUT_EVENT";

    public static String currencyCodeValueAction = "com.atomcall.atom" + ".CURRENCY_CODE_VALUE";

    public static String backgroundsVersionLocaleValueAction = "com.atomcall.atom" + ".BACKGROUNDS_VERSION_LOCALE_VALUE";

    public static String userPhoneNumberForMediaAction = "com.atomcall.atom" + ".USER_PHONE_NUMBER_FOR_MEDIA";

    public static String zangiFileMessagesArrayAction = "com.atomcall.atom" + ".ZANGI_FILE_MESSAGES_ARRAY";

    public static String isFromSharedMediaAction = "com.atomcall.atom" + ".IS_FROM_SHARED_MEDIA";

    public static String pagerAdapterPositionAction = "com.atomcall.atom" + ".PADGER_ADAPTER_POSITION";

    public static String userIndividualBackgroundAction = "com.atomcall.atom" + ".USER_INDIVIDUAL_BACKGROUND";

    /**
     * These four build android.resource URIs under com.zalrebex.zangi, a different prefix from the
     * action strings; the whole URI string is the value.
     */
    public static String turnOnLowBandwidthModeUri = "android.resource://com.zalrebex.zangi/" + "TURN_ON_LOW_BANDWIDTH_MODE";

    public static String turnOnLowBandwidthModeWiWiUri= "android.resource://com.zalrebex.zangi/" + "TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";

    public static String turnOnLowBandwidthModeCellularUri= "android.resource://com.zalrebex.zangi/" + "TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";

    public static String turnOnVoipBlockingUri = "android.resource://com.zalrebex.zangi/" + "TURN_ON_VOIP_BLOCKING";

    public static String isFacebookShareCompleteForStickerAction = "com.atomcall.atom" + ".IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";

    /**
     * Extras the notifications put, under the names their readers take them by.
     */
    public static String NAVIGATION_FRAGMENT = zangiAction;
    public static String MESSAGE_NOTIFICATION_DATA = unreadMsgAction;
    public static String CALL_BACK_DISPLAY_NUMBER = callingAction;
    public static String CALL_BACK_DISPLAY_NAME = callingActionDisplayName;
    public static String CALL_BACK_DISPLAY_EMAIL = callingActionDisplayEmail;
    /**
     * MISSED_CALL_JID and the two entries after it reuse strings defined above, so an extra put
     * under one name is read back under the other. For example, MISSED_CALL_OPEN_CHAT has the same
     * value as hideCallNotificationAction.
     */
    public static String MISSED_CALL_JID = missedCallDisplayNumberAction;
    public static String MISSED_CALL_OPEN_CHAT = hideCallNotificationAction;
    public static String MISSED_CALL_CALL_BACK = hideMsgNotificationFromMissedAction;
    /**
     * START_ACTIVITY_NEW_TASK and homeScreenAction are new strings rather than aliases of earlier
     * fields.
     */
    public static String START_ACTIVITY_NEW_TASK = "com.atomcall.atom" + ".START_ACTIVITY_NEW_TASK";
    public static String CONTACTS_SCREEN_MODE = loadOnlyNotZangiContactsAction;
    public static String SHARED_MEDIA_UIDS = userPhoneNumberForMediaAction;
    public static String homeScreenAction = "com.atomcall.atom" + ".HOME_SCREEN";

    /**
     * Stored values: the sticker share and invite offers the server sends are read under the
     * sticker names.
     */
    public static String stShareKey = stickerShareAvailableAction;
    public static String stInviteKey = stickerInviteAvailableAction;
    /**
     * Unlike the action names, this value uses the com.zalrebex.zangi prefix.
     */
    public static String sharedPrefsName = "com.zalrebex.zangi.core.c.b";
    public static String IS_CHECKED = "com.atomcall.atom" + ".IS_CHECKED";
    public static String NOTIFICATION_SOUND_ENABLED_BOOL = "NOTIFICATION_SOUND_ENABLED";
    public static String CONTACTEVENTMESSAGES = "CONTACT_EVENT_MESSAGES";
    /**
     * Start values that share names with CONTACTEVENTMESSAGES and joinPushKey above; both begin
     * true.
     */
    public static boolean CONTACTEVENTMESSAGES_DEFAULT = true;
    public static boolean joinPushDefault = true;

    /**
     * Features. End-to-end encryption is off: it needs keys exchanged through the server.
     */
    public static boolean callOutEnabled = true;
    public static boolean CALL_BACK_ENABLED = true;
    public static boolean isVideoCallEnabled = true;
    public static boolean ENCRYPTION_ENABLED = false;
    public static boolean PERSONAL_CHAT_ENABLED = true;
    public static boolean FORCE_SIGN_IN_WITH_PASSWORD = false;
    public static boolean GETTING_STARTED_ENABLED = true;
    public static boolean USE_IDENTITY_PASSWORD = true;
    public static boolean useCheckNumberV3 = true;
    public static boolean FREE_MINUTES_ENABLED = false;
    public static boolean IS_LICENSE_VERSION = false;
    public static boolean THUMBNAIL_ENABLED = true;
    public static boolean SKIP_MESSAGE_THUMBNAIL = false;
    public static boolean gifEnabled = true;
    public static boolean gifsAutoPlayEnabled = true;
    public static boolean extraTabEnabled = false;
    public static boolean recentEnabled = true;
    public static boolean stickerMarketEnabled = true;
    public static boolean stickerSettingsEnabled = true;
    public static boolean isIabEnabled = true;
    public static boolean isRateShareInviteEnabled = true;
    public static boolean joinNotificationEnabled = true;
    public static boolean featureEnabled = true;
    /**
     * flagE starts true, while flagG has no initializer and starts false.
     */
    public static boolean flagE = true;
    public static boolean flagG;

    /**
     * Set while the app runs: a chat being opened from the home screen, and the one-shot member
     * count a new group's toolbar shows.
     */
    public static boolean isNewChatOpening;
    public static boolean showMembersStatus;

    /**
     * Compiled once at class load and shared; Pattern objects are immutable, so they can be
     * shared. CASE_INSENSITIVE lets the A-Z classes accept lowercase letters too. The anchors
     * require the whole input to match: one or more letters, digits or ._%+- characters, a single
     * @, then letters, digits, dots or hyphens, then a final dot and 2 to 6 letters. An input with
     * no dot after the @, or ending in a seven-letter label, fails.
     */
    public static final Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
}
