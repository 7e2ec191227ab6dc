/*
 * Runs the screen shown while an outgoing call is being placed: it shows who is being called,
 * writes the call status into a CallTimer, and lets the user hang up or switch the audio route.
 * Listeners registered in onAttach push headset, Bluetooth and route changes into the
 * headsetConnected and bluetoothConnected flags and the speaker icon, and onDetach removes them
 * again. The call engine drives progress through processUiEvent, which can set ringing, disable
 * buttons or open no-credit dialogs. The call order matters: onAttach snapshots device state
 * before onCreateView picks the first icon, onCreate reads any RINGING state, and onResume calls
 * updateCallerInfo only after the views exist.
 */
package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.headset.BluetoothStateListener;
import com.zalrebex.zangi.core.media.headset.HeadsetEventListener;
import com.zalrebex.zangi.core.media.headset.HeadsetPlugListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ProximityBaseScreen;
import com.zalrebex.zangi.screens.phone.CallListeners.HeadsetListener;
import com.zalrebex.zangi.calls.CallLauncher;

/**
 * Implements the four listener interfaces so the sound service can call back directly into this
 * screen when audio devices or routes change.
 */
public class OutgoingCallFragment extends ProximityBaseScreen implements HeadsetListener, BluetoothStateListener, HeadsetPlugListener, HeadsetEventListener {
    protected static final String TAG = OutgoingCallFragment.class.getCanonicalName();
    /**
     * Holds the dialog most recently shown by showAddCreditDialog or showErrorDialog; each new
     * dialog replaces the reference, and onDestroy dismisses only that one.
     */
    AlertDialog alertDialog;
    private ImageView avatarImage;
    private ImageView backgroundImage;
    private CallTimer callTimer;
    private TextView displayName;
    private TextView displayNumber;
    private TextView speakerLabel;
    private ImageView speakerButton;
    private ImageView hangupButton;
    /**
     * Seeded in onAttach from the headset manager and then kept current by the plug callbacks; the
     * speaker button reads it to choose between the headset and speaker icons.
     */
    private boolean headsetConnected;
    private boolean bluetoothConnected;
    /**
     * Set in onCreate when the session is already RINGING, or by a RINGING event; it chooses
     * between "calling" and "ringing" status text.
     */
    private boolean ringing = false;
    /**
     * Result of loadContactAvatar in updateCallerInfo; when true, the separate number line is
     * hidden because the contact already identifies the callee.
     */
    private boolean contactFound;

    /**
     * Remote number taken in updateCallerInfo; the NOCREDIT and RINGING branches test it with
     * isZangiNumber. It stays null until a session has been found.
     */
    private String peerNumber;
    /**
     * Set through setCallSessionUi, and replaced by any UI event that carries its own session UI.
     */
    private ZangiAVSessionUI callSessionUi;
    /**
     * Read once at construction; onCreateView uses it to choose between the video and the
     * non-video layout.
     */
    private boolean videoEnabled;

    public OutgoingCallFragment() {
        super();
        setScreenTag(TAG);
        super.setCurrentScreen(BaseScreenFragment.ScreenName.OUTGOING_CALL);
        videoEnabled = AppConstants.isVideoCallEnabled;
    }

    /**
     * Opens a non-cancelable three-button dialog, and every button ends the call. The invite
     * button reads callSessionUi, which handleNoCredit only reaches when that field is non-null.
     * The width is set after show() to the shared dialog width, with the height wrapping the
     * content.
     */
    private void showAddCreditDialog() {
        alertDialog = DialogUtils.createBuilder(getActivity()).create();
        alertDialog.setTitle(R.string.call_out_add_credit);
        alertDialog.setMessage(getString(R.string.send_invitation));
        alertDialog.setCancelable(false);

        // Sends the invitation email before closeCall, while the session UI still supplies the
        // number.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), (dialog, which) -> {
            sendInvitationEmail(callSessionUi.getNumber());
            closeCall();
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), (dialog, which) -> {
            closeCall();
            openBuyCredit();
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
            alertDialog.cancel();
            closeCall();
        });
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each view is null-checked because processUiEvent can call this before onCreateView has bound
     * the fields.
     */
    private void disableCallButtons() {
        if (hangupButton != null) {
            hangupButton.setEnabled(false);
        }
        if (speakerButton != null) {
            speakerButton.setEnabled(false);
        }
    }

    /**
     * Clears the call-in-progress flag, then picks a dialog. A non-VoIP session gets one of two
     * error dialogs. A null session or a VoIP call gets the add-credit dialog. A null
     * callSessionUi gets the timeout dialog. For example, a non-VoIP call with CALL_OUT_ACTION
     * true shows the call-out message and resets the flag.
     */
    private void handleNoCredit() {
        CallLauncher.setCallInProgress(false);
        if (callSessionUi != null) {
            if (callSessionUi.getSession() != null && !callSessionUi.getSession().isVoipCall()) {
                // The flag is consumed here, so only the first no-credit event after it is set
                // shows the call-out text; later ones fall through to the timeout dialog.
                if (BaseScreenFragment.getConfigurationService().getBoolean("CALL_OUT_ACTION", false)) {
                    BaseScreenFragment.getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
                    showErrorDialog(R.string.call_out_text, R.string.call_out_add_credit);
                } else {
                    showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
                }
            } else {
                showAddCreditDialog();
            }
        } else {
            showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
        }
    }

    /**
     * Acts only when codecRestricted is true; the unrestricted text is written by
     * updateCallerInfo. The status reads "<calling or ringing> <text>", with the call_out string
     * used when text is empty. For example, not ringing with an empty network name gives "Calling"
     * + " " + the call_out string.
     */
    private void updateCallStatus(boolean codecRestricted, String text) {
        if (!ringing && codecRestricted) {
            if (contactFound) {
                this.displayNumber.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(text)) {
                callTimer.setCallText((getText(R.string.calling).toString()) + " " + text);
            } else {
                callTimer.setCallText((getText(R.string.calling).toString())
                        + " " + getText(R.string.call_out).toString());
            }
        } else if (ringing && codecRestricted) {
            if (contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            if (callTimer != null) {
                if (!TextUtils.isEmpty(text)) {
                    callTimer.setCallText((getText(R.string.ringing_txt).toString() + " " + text));
                } else {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + getText(R.string.call_out).toString());
                }
            }
        }
    }

    @Override
    public void onHeadsetPlugged() {
        headsetConnected = true;
        // The flag is recorded on every plug, but the icon changes only when the sound service
        // reports the headset route as active.
        if (getEngine().getSoundService().isHeadsetRouteActive()) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
        }
    }

    @Override
    public void onHeadsetDisconnected() {

    }

    @Override
    public void onHeadsetConnected() {

    }

    @Override
    public void onHeadsetUnplugged() {
        // Reverts to the plain speaker icon only when the headset route is still reported active;
        // otherwise the current icon is left alone.
        headsetConnected = false;
        if (getEngine().getSoundService().isHeadsetRouteActive()) {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onAudioConnected() {
        // Only the flag is recorded here; the Bluetooth icon itself is set by
        // audioRoutedToBluetooth.
        bluetoothConnected = true;
    }

    /**
     * Clears both connection flags. The icon then depends on whether the sound service still
     * reports the speaker route as active.
     */
    @Override
    public void onAudioDisconnected() {
        bluetoothConnected = false;
        headsetConnected = false;
        // The label reads speaker in both branches; only the icon's selected state differs.
        if (getEngine().getSoundService().isSpeakerRouteOn()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Called from onResume. With no current session it shows the busy text, turns proximity mode
     * on and returns, leaving peerNumber unchanged. Otherwise it looks up a contact in three steps
     * (contact service by number, ContactsManager by display name, then ContactsManager by
     * number), and the first non-null result is used.
     */
    public void updateCallerInfo() {
        String ownNumber;
        ZangiContact zangiContact;
        BaseCallSession callSession = AvSession.getCurrentSession();
        if (callSession == null) {
            Logger.info(OutgoingCallFragment.TAG, "AVSession NULL!!!!!");
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.user_busy));
            }
            setProximityMode(true);
            return;
        }
        peerNumber = callSession.getRemoteNumber();
        ownNumber = PhoneUtils.getCurrentUserNumber();
        zangiContact = BaseScreenFragment.getContactService().getContactByNumber(peerNumber);
        if (zangiContact == null) {
            zangiContact = ContactsManager.INSTANCE.getContactByNumber(callSession.getDisplayName());
        }
        if (zangiContact == null) {
            zangiContact = ContactsManager.INSTANCE.getContactByNumber(peerNumber);
        }
        // The number line shows the session's display name when one exists, and the raw remote
        // number otherwise.
        if (TextUtils.isEmpty(callSession.getDisplayName())) {
            displayNumber.setText(peerNumber);
        } else {
            displayNumber.setText(callSession.getDisplayName());
        }
        boolean codecRestricted = false;
        String displayText = PhoneUtils.formatNumber(peerNumber, ownNumber, true);
        // The formatted number is passed in as the fallback display text; the returned flag
        // records whether a contact was found and is later used to hide the number line.
        contactFound = loadContactAvatar(zangiContact, avatarImage, backgroundImage, null, displayName, displayText, 0, false, callSession.getDisplayName());
        // Posted so the text size is fitted after layout has measured the view; isAdded skips the
        // work if the fragment was detached before the runnable ran.
        displayName.post(() -> {
            if (isAdded()) {
                fitTextSize(displayName, displayName.getTextSize());
            }
        });

        AvSession avSession = AvSession.getCurrentSession();

        // Restricted only when all three hold: a session exists, the peer is not a Zangi number,
        // and the call is VoIP.
        if (avSession != null && !PhoneUtils.isZangiNumber(peerNumber) && avSession.isVoipCall()) {
            codecRestricted = true;
        }
        // Renders once with the current network name, then re-renders on each change; the fragment
        // is the lifecycle owner, so updates stop with it. The final copy exists because the
        // lambda can capture only an effectively final local.
        updateCallStatus(codecRestricted, UserSettings.NetworkStateHolder.getNetworkName().getValue());
        boolean finalCodecRestricted = codecRestricted;
        UserSettings.NetworkStateHolder.getNetworkName().observe(OutgoingCallFragment.this, value -> {
            updateCallStatus(finalCodecRestricted, value);
        });
        // Covers the unrestricted cases, so for any given codecRestricted value exactly one of
        // this block and updateCallStatus writes the status text.
        if (!ringing && !codecRestricted) {
            if (contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            callTimer.setCallText(getString(R.string.calling));
        } else if (ringing && !codecRestricted) {
            if (contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.ringing_txt));
            }
        }
    }

    public void setCallSessionUi(ZangiAVSessionUI callSessionUi) {
        this.callSessionUi = callSessionUi;
    }

    @Override
    public void audioRoutedToSpeakerPhone() {
        speakerButton.setImageResource(R.drawable.speaker_select);
        speakerLabel.setText(getString(R.string.calling_label_speaker));
    }

    /**
     * Acts only while the Bluetooth flag is set: it then shows the headset icon if a wired headset
     * is plugged and the speaker icon otherwise; with the flag false nothing changes.
     */
    @Override
    public void audioRoutedToHeadset() {
        if (bluetoothConnected) {
            if (headsetConnected) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerLabel.setText(getString(R.string.calling_label_headset));
            } else {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
            }
        }
    }

    @Override
    public void audioRoutedToBluetooth() {
        if (speakerButton != null) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
        }
        speakerLabel.setText(getString(R.string.calling_label_bluetooth));
    }

    /**
     * Registers with the Bluetooth controller, headset manager and route notifier, then snapshots
     * their current state so onCreateView, which runs later, can draw the correct starting icon.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getEngine().getSoundService().getBluetoothController().addListener(this);
        getEngine().getSoundService().getHeadsetManager().addListener(this);
        getEngine().getSoundService().getAudioRouteNotifier().addListener(this);
        bluetoothConnected = getEngine().getSoundService().getBluetoothController().isAudioConnected();
        headsetConnected = getEngine().getSoundService().getHeadsetManager().isPlugged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets ringing when the session is already in RINGING state, so a screen created after the
        // RINGING event still shows ringing text on resume.
        super.onCreate(savedInstanceState);
        Intent proximityIntent = new Intent("com.atomcall.atom.PROXIMITY_SENSOR_UNREGISTER");
        BaseCallSession callSession = AvSession.getCurrentSession();
        if (callSession != null) {
            if (callSession.getState() != null && callSession.getState().equals(BaseCallSession.State.RINGING)) {
                ringing = true;
            }

        }
        Logger.info(OutgoingCallFragment.TAG, "OnCreate session=!!!!!" + callSession);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Only the video layout contains the camera button, and it is drawn at quarter opacity.
        if (videoEnabled) {
            view = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ((ImageView) view.findViewById(R.id.video_phone_camera)).setAlpha(.25f);
        } else {
            view = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }
        // The hint is shown when the WiWi flag is set and the type is 1, when the cellular flag is
        // set and the type is 0, or whenever the type is 9, whatever the flags say.
        View hintLayout = view.findViewById(R.id.low_bandwidth_info);
        boolean lowBandWiWiMode = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeWiWiUri, false);
        boolean lowBandMobileMode = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeCellularUri, false);
        int networkType = ZangiEngine.getInstance().getNetworkService().getConnectionType();

        if (lowBandWiWiMode && networkType == 1) {
            hintLayout.setVisibility(View.VISIBLE);
        } else if ((lowBandMobileMode && networkType == 0) || networkType == 9) {
            hintLayout.setVisibility(View.VISIBLE);
        } else {
            hintLayout.setVisibility(View.GONE);

        }
        hangupButton = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        displayName = (TextView) view.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) view.findViewById(R.id.dial_display_number);
        speakerButton = (ImageView) view.findViewById(R.id.video_phone_speaker);
        speakerLabel = (TextView) view.findViewById(R.id.video_phone_speaker_text);
        avatarImage = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        callTimer = (CallTimer) view.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) view.findViewById(R.id.calling_screen_bg);
        // The message, mute, keypad and hold icons below are drawn at quarter opacity; no click
        // listeners are attached to them here.
        ViewUtils.enableMarquee(displayName);
        ((ImageView) view.findViewById(R.id.video_phone_call_message)).setAlpha(.25f);
        ((ImageView) view.findViewById(R.id.video_phone_mute)).setAlpha(.25f);
        ((ImageView) view.findViewById(R.id.video_phone_keypad)).setAlpha(.25f);
        ((ImageView) view.findViewById(R.id.video_phone_hold)).setAlpha(.25f);

        // When both flags are true, the headset check runs second, so its icon and label win.
        if (bluetoothConnected) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerLabel.setText(getString(R.string.calling_label_bluetooth));
        }

        if (headsetConnected) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
        }

        // The button is disabled first to block repeated taps, and re-enabled only when hangUpCall
        // reports failure.
        hangupButton.setOnClickListener(v -> {
            hangupButton.setEnabled(false);
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.call_end));
            }
            if (!hangUpCall()) {
                hangupButton.setEnabled(true);
            }
        });

        // On tablets, taps are ignored while the label reads speaker. Otherwise the route advances
        // from its current state: headset goes to speaker, speaker goes to headset, and Bluetooth
        // retries Bluetooth or falls back to headset. The session's speakerphone flag is kept in
        // step whenever a session exists.
        speakerButton.setOnClickListener(v -> {
            if (getContext() != null && isTablet(getContext())) {
                if (speakerLabel.getText().equals(getString(R.string.calling_label_speaker))) {
                    return;
                }
            }
            AvSession avSession = AvSession.getCurrentSession();
            if (getEngine().getSoundService().isHeadsetRouteActive()) {
                if (avSession != null) {
                    avSession.setSpeakerphone(true);
                }
                getEngine().getSoundService().setSpeakerPhoneOn();
                speakerButton.setImageResource(R.drawable.speaker_select);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
            } else if (getEngine().getSoundService().isSpeakerRouteOn()) {
                if (avSession != null) {
                    avSession.setSpeakerphone(false);
                }
                // After leaving the speaker route, the headset icon is shown only if a wired
                // headset is plugged; otherwise the plain speaker icon marks the earpiece route.
                getEngine().getSoundService().setHeadsetOn();
                if (headsetConnected) {
                    speakerButton.setImageResource(R.drawable.headset_select);
                    speakerLabel.setText(getString(R.string.calling_label_headset));
                } else {
                    speakerButton.setImageResource(R.drawable.speaker);
                    speakerLabel.setText(getString(R.string.calling_label_speaker));
                }
            } else if (getEngine().getSoundService().isBluetoothRouteOn()) {
                // If the Bluetooth route cannot be set up, it falls back to the headset route,
                // with the same icon choice as the branch above.
                if (getEngine().getSoundService().tryBluetoothRoute()) {
                    if (avSession != null) {
                        avSession.setSpeakerphone(false);
                    }
                    speakerButton.setImageResource(R.drawable.bluetooth_select);
                    speakerLabel.setText(getString(R.string.calling_label_bluetooth));
                } else {
                    getEngine().getSoundService().setHeadsetOn();
                    if (headsetConnected) {
                        speakerButton.setImageResource(R.drawable.headset_select);
                        speakerLabel.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerButton.setImageResource(R.drawable.speaker);
                        speakerLabel.setText(getString(R.string.calling_label_speaker));
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Dismisses the last dialog so it does not remain on screen once the fragment is
        // destroyed.
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        // Removes the three listeners added in onAttach, so no callbacks reach a detached
        // fragment.
        super.onDetach();
        getEngine().getSoundService().getBluetoothController().removeListener(this);
        getEngine().getSoundService().getHeadsetManager().removeListener(this);
        getEngine().getSoundService().getAudioRouteNotifier().removeListener(this);
        Logger.debug(OutgoingCallFragment.TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the caller details and status text each time the screen comes back to the
        // foreground.
        updateCallerInfo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void onConnectionStatusChanged(boolean isOnline, Boolean isResume) {
        // Forwarded only once onCreateView has created the timer view.
        if (callTimer != null) {
            callTimer.connectionStatusChanged(isOnline, isResume);
        }
    }

    @Override
    public void processUiEvent(ZangiUIEventArgs e) {
        // An event that carries a session UI replaces the stored one before the switch, so
        // handleNoCredit sees the latest session.
        ZangiAVSessionUI eventSessionUi = e.getSessionUI();
        if (eventSessionUi != null) {
            callSessionUi = eventSessionUi;
        }
        switch (e.getEventType()) {
            case NOCREDIT:
                // With call-out enabled, a peer that is a Zangi number gets a single-button alert
                // that ends the call, and any other peer goes through handleNoCredit. With
                // call-out disabled, the flag is cleared and the calling activity is closed.
                if (AppConstants.callOutEnabled) {
                    if (PhoneUtils.isZangiNumber(peerNumber)) {
                        DialogUtils.showAlertDialog(getActivity(), 0, R.string.not_zangi_user, R.string.ok, (dialog, which) -> {
                            closeCall();
                        }, false);
                    } else {
                        handleNoCredit();
                    }
                } else {
                    CallLauncher.setCallInProgress(false);
                    closeCallingActivity();
                }
                break;
            case INCOMING:
                // An incoming call only clears the call-in-progress flag; this screen stays as it
                // is.
                CallLauncher.setCallInProgress(false);
                break;
            case RINGING:
                if (AvSession.getCurrentSession() != null) {
                    if (callTimer != null) {
                        if (AvSession.getCurrentSession() != null && AvSession.getCurrentSession().isVoipCall()) {
                            // For VoIP calls the call_out text is appended when the peer is not a
                            // Zangi number; for a Zangi peer the result is the ringing text plus a
                            // trailing space.
                            callTimer.setCallText((getText(R.string.ringing_txt).toString()) + " " + (!PhoneUtils.isZangiNumber(peerNumber) ? getText(R.string.call_out).toString() : ""));
                        } else {
                            callTimer.setCallText(getString(R.string.ringing_txt));
                        }
                    }
                    // Marking the session and the flag keeps a later updateCallerInfo on the
                    // ringing text instead of falling back to "calling".
                    AvSession.getCurrentSession().setState(BaseCallSession.State.RINGING);
                    ringing = true;
                }
                break;
            case TERMWAIT:
            case TERMINATED:
                Logger.info(TAG, "!!!!!TERMINATED");
                Logger.info(TAG, "PING-PONG processUIEvent TERMINATED");
                // The buttons are disabled before the text update; the end text is written only
                // while a context is available.
                disableCallButtons();
                if (getContext() != null)
                    callTimer.setCallText(getContext().getResources().getString(R.string.call_end));
                break;
            case CLOSE_CALL_RESULT:
                Logger.info(TAG, "!!!!!TERMINATED");
                Logger.info(TAG, "PING-PONG processUIEvent TERMINATED");
                if (isAdded())
                    callTimer.setCallText(getString(R.string.call_failed));
                disableCallButtons();
                break;
            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                Logger.info(TAG, "UNAVAILABLE");
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                disableCallButtons();
                break;
            case INFO:
                Logger.info(TAG, "INFO");
                break;
            default:
                break;
        }
    }

    /**
     * Returns without doing anything when no activity is attached. Otherwise it shows a
     * non-cancelable two-button dialog: both buttons close the call, and the positive one also
     * opens the credit purchase screen. The dialog replaces the alertDialog reference.
     */
    protected void showErrorDialog(int msgID, int titleID) {
        if (getActivity() == null) return;

        alertDialog = DialogUtils.createBuilder(getActivity()).create();
        alertDialog.setTitle(titleID);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(msgID));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
            alertDialog.cancel();
            closeCall();
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), (dialog, which) -> {
            closeCall();
            openBuyCredit();
        });

        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
