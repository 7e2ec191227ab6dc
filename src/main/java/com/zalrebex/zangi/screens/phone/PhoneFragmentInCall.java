/*
 * Runs the audio in-call screen against AvSession.getCurrentSession(), which every action fetches
 * anew rather than keeping. onAttach and onDetach register the fragment with the sound service's
 * audio route notifier, whose callbacks update the speaker button. A self-reposting tick updates
 * the status line each second between onResume and onPause. Button handlers call the session or
 * sound service, then updateButtons redraws mute, hold and route. processUiEvent redraws on hold
 * changes and sets ended when the call ends, which stops the tick and disables hang-up.
 */
package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.headset.HeadsetEventListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.CallAudioManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ProximityBaseScreen;
import com.zalrebex.zangi.screens.phone.CallListeners.CallInfoListener;
import com.zalrebex.zangi.utils.DialpadBinder;

import java.util.concurrent.TimeUnit;

/**
 * The audio call in progress: who is on the line, the call's time, and mute, speaker (and the
 * Bluetooth or headset route), hold, keypad, video and hang-up.
 */
public class PhoneFragmentInCall extends ProximityBaseScreen implements HeadsetEventListener {
    private static final String TAG = PhoneFragmentInCall.class.getCanonicalName();

    private ImageView avatarImage;
    private ImageView backgroundImage;
    private TextView displayName;
    private CallTimer callTimer;
    private ImageView muteButton;
    private ImageView speakerButton;
    private TextView speakerLabel;
    private ImageView holdButton;
    private View keypadLayout;
    private TextView keypadDigits;
    private ImageView hangupButton;
    private ToneGenerator toneGenerator;
    /**
     * Set once the call ends; the tick then stops reposting, and the status line keeps the end
     * text.
     */
    private boolean ended;

    /**
     * Each second the status line shows the call's time, or that it is held on either side.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            AvSession session = AvSession.getCurrentSession();
            if (ended || session == null || callTimer == null || !isAdded()) {
                return;
            }
            if (session.isLocalHeld()) {
                callTimer.setCallText(getString(R.string.call_on_hold));
            } else if (session.isRemoteHeld()) {
                callTimer.setCallText(getString(R.string.is_on_anoter_call_hold));
            } else {
                // Measured on the elapsedRealtime clock against the session's start time. For
                // example, 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as 02:05.
                // Minutes do not wrap at the hour, so 65 minutes shows 65:00.
                long duration = SystemClock.elapsedRealtime() - session.getStartTime();
                callTimer.setCallText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) % 60));
            }
            // Reposts itself on the timer view, so only one chain should run; onResume removes any
            // pending one before starting.
            callTimer.postDelayed(this, 1000);
        }
    };

    private final View.OnClickListener digitClickListener = v -> {
        // The tag is read as the key's index, matching the star and hash positions in the keys
        // array. 10 gives * with the DTMF S tone, 11 gives # with DTMF P, and 0 to 9 give their
        // digit, whose ToneGenerator DTMF constants are those same numbers. Each tone lasts 150
        // ms.
        int digit = (Integer) v.getTag();
        String text = digit == 10 ? "*" : digit == 11 ? "#" : Integer.toString(digit);
        keypadDigits.append(text);
        if (toneGenerator != null) {
            toneGenerator.startTone(digit == 10 ? ToneGenerator.TONE_DTMF_S : digit == 11 ? ToneGenerator.TONE_DTMF_P : digit, 150);
        }
    };

    public PhoneFragmentInCall() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenName.IN_CALL);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getEngine().getSoundService().getAudioRouteNotifier().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getEngine().getSoundService().getAudioRouteNotifier().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_in_call, container, false);
        avatarImage = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        backgroundImage = (ImageView) view.findViewById(R.id.calling_screen_bg);
        displayName = (TextView) view.findViewById(R.id.dial_display_name);
        callTimer = (CallTimer) view.findViewById(R.id.view_call_trying_textView_info);
        muteButton = (ImageView) view.findViewById(R.id.video_phone_mute);
        speakerButton = (ImageView) view.findViewById(R.id.video_phone_speaker);
        speakerLabel = (TextView) view.findViewById(R.id.video_phone_speaker_text);
        holdButton = (ImageView) view.findViewById(R.id.video_phone_hold);
        keypadLayout = view.findViewById(R.id.main_dialer_layout);
        keypadDigits = (TextView) view.findViewById(R.id.screen_tab_dialer_editText_number);
        hangupButton = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);

        // keys and digits are parallel arrays: index i names a button and its label, and i is also
        // the index handed to the binder along with the shared click listener.
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button_star, R.id.button_shape};
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
        for (int i = 0; i < keys.length; i++) {
            DialpadBinder.bindDialButton(view, keys[i], digits[i], "", i, digitClickListener);
        }

        muteButton.setOnClickListener(v -> toggleMute());
        speakerButton.setOnClickListener(v -> nextAudioRoute());
        holdButton.setOnClickListener(v -> toggleHold());
        view.findViewById(R.id.video_phone_keypad).setOnClickListener(v ->
                keypadLayout.setVisibility(keypadLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        view.findViewById(R.id.video_phone_camera).setOnClickListener(v -> {
            // When checkPermissions returns true, video starts at once; otherwise the callback
            // starts it only if the request is granted.
            if (PermissionUtils.checkPermissions(getActivity(), 1009, true, (permissions, granted) -> {
                if (granted) startVideo();
            })) {
                startVideo();
            }
        });
        hangupButton.setOnClickListener(v -> {
            // Disabled at once so that further taps are ignored while hanging up; it is enabled
            // again if hangUpCall reports failure.
            hangupButton.setEnabled(false);
            callTimer.setCallText(getString(R.string.call_end));
            if (!hangUpCall()) {
                hangupButton.setEnabled(true);
            }
        });
        // Creating a ToneGenerator can throw a RuntimeException; the keypad then works without
        // tones, since the click listener checks for null. The volume is 80 on the 0 to 100 scale.
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        } catch (RuntimeException e) {
            toneGenerator = null;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCallerAvatar();
        updateButtons();
        // Removing first keeps a resume from starting a second tick; run() draws the line now and
        // schedules the next second.
        callTimer.removeCallbacks(tick);
        tick.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (callTimer != null) {
            callTimer.removeCallbacks(tick);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (toneGenerator != null) {
            // Released with the view because the generator holds native audio resources;
            // onCreateView creates a new one.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void updateCallerAvatar() {
        AvSession session = AvSession.getCurrentSession();
        // displayName is null until onCreateView, so calls before then do nothing.
        if (session == null || displayName == null) {
            return;
        }
        String number = session.getRemoteNumber();
        ZangiContact contact = BaseScreenFragment.getContactService().getContactByNumber(number);
        loadContactAvatar(contact, avatarImage, backgroundImage, null, displayName, number,
                R.drawable.default_contact_avatar_big, true, session.getDisplayName());
    }

    private void toggleMute() {
        AvSession session = AvSession.getCurrentSession();
        if (session != null) {
            session.setAudioMutedState(!session.isAudioMuted());
            updateButtons();
        }
    }

    private void toggleHold() {
        AvSession session = AvSession.getCurrentSession();
        if (session != null) {
            // Holding or resuming is decided by the session's local hold flag, which the button
            // shows after updateButtons.
            if (session.isLocalHeld()) {
                session.resumeCall();
            } else {
                session.holdCall();
            }
            updateButtons();
        }
    }

    /**
     * Speaker, then Bluetooth when a headset is there, then the earpiece or wired headset; the
     * icon follows the route the sound service reports.
     */
    private void nextAudioRoute() {
        CallAudioManager sound = getEngine().getSoundService();
        AvSession session = AvSession.getCurrentSession();
        // The session's speakerphone flag changes alongside the sound service route; with no
        // session, only the route changes. The button is not redrawn here.
        if (sound.isSpeakerRouteOn()) {
            if (session != null) {
                session.setSpeakerphone(false);
            }
            if (!sound.tryBluetoothRoute()) {
                sound.setHeadsetOn();
            }
        } else if (sound.isBluetoothRouteOn()) {
            sound.setHeadsetOn();
        } else {
            if (session != null) {
                session.setSpeakerphone(true);
            }
            sound.setSpeakerPhoneOn();
        }
    }

    private void startVideo() {
        CallLauncher.setVideoActive(true);
        getActivityArgs().putBoolean(AppConstants.turnOnLocalVideoAction, true);
        // The activity is told only when it implements CallInfoListener; the video flag and the
        // argument are set either way.
        if (getActivity() instanceof CallInfoListener) {
            ((CallInfoListener) getActivity()).processVideoCall("true");
        }
    }

    private void updateButtons() {
        AvSession session = AvSession.getCurrentSession();
        // muteButton is null before onCreateView. The route checks follow the same order as
        // nextAudioRoute, so speaker wins over Bluetooth.
        if (session == null || muteButton == null) {
            return;
        }
        muteButton.setImageResource(session.isAudioMuted() ? R.drawable.mic_select : R.drawable.mic_icon);
        holdButton.setSelected(session.isLocalHeld());
        CallAudioManager sound = getEngine().getSoundService();
        if (sound.isSpeakerRouteOn()) {
            audioRoutedToSpeakerPhone();
        } else if (sound.isBluetoothRouteOn()) {
            audioRoutedToBluetooth();
        } else {
            audioRoutedToHeadset();
        }
    }

    @Override
    public void audioRoutedToSpeakerPhone() {
        setRouteIcon(R.drawable.speaker_select, R.string.calling_label_speaker);
    }

    @Override
    public void audioRoutedToHeadset() {
        // The headset route without a plugged wired headset is the earpiece, shown with the plain
        // speaker icon and the speaker label.
        if (getEngine().getSoundService().getHeadsetManager().isPlugged()) {
            setRouteIcon(R.drawable.headset_select, R.string.calling_label_headset);
        } else {
            setRouteIcon(R.drawable.speaker, R.string.calling_label_speaker);
        }
    }

    @Override
    public void audioRoutedToBluetooth() {
        setRouteIcon(R.drawable.bluetooth_select, R.string.calling_label_bluetooth);
    }

    private void setRouteIcon(int icon, int label) {
        if (speakerButton == null || getActivity() == null) {
            return;
        }
        // Posted to the UI thread so the icon can be set whichever thread calls this; the isAdded
        // check drops a post that runs after the fragment has left.
        getActivity().runOnUiThread(() -> {
            if (isAdded()) {
                speakerButton.setImageResource(icon);
                speakerLabel.setText(label);
            }
        });
    }

    public void onConnectionStatusChanged(boolean isOnline, boolean isResume) {
        if (callTimer != null) {
            // Forwards the connection state to the status view; before onCreateView it is dropped.
            callTimer.connectionStatusChanged(isOnline, isResume);
        }
    }

    /**
     * Hold changes refresh the buttons; at the end the timer stops and the buttons go.
     */
    @Override
    public void processUiEvent(ZangiUIEventArgs e) {
        switch (e.getEventType()) {
            case LOCAL_HOLD_OK:
            case LOCAL_RESUME_OK:
            case REMOTE_HOLD:
            case REMOTE_RESUME:
                updateButtons();
                break;
            case TERMWAIT:
            case TERMINATED:
            case CLOSE_CALL_RESULT:
            case NO_AUDIO:
                // Set even without a view, so the tick started by a later onResume stops at once.
                ended = true;
                // Checking hangupButton also covers callTimer, since onCreateView sets both
                // together.
                if (hangupButton != null && isAdded()) {
                    hangupButton.setEnabled(false);
                    callTimer.setCallText(getString(R.string.call_end));
                }
                break;
            case FAILED:
                // Only a failure that the session does not show as an error closes the screen
                // here.
                if (e.getSessionUI() != null && !e.getSessionUI().shouldShowError()) {
                    closeCall();
                }
                break;
            default:
                break;
        }
    }
}
