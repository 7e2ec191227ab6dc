package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ProximityBaseScreen;

/**
 * The incoming call: who calls, and the answer and decline buttons. Answering accepts the call;
 * the call screen then shows the in-call (or video) screen when the call connects. Declining
 * rejects it.
 */
public class PhoneFragmentIncoming extends ProximityBaseScreen {
    private static final String TAG = PhoneFragmentIncoming.class.getCanonicalName();

    private ImageView avatarImage;
    private ImageView backgroundImage;
    private TextView displayName;
    private TextView displayNumber;
    private CallTimer callTimer;
    private View answerButton;
    private View declineButton;

    public PhoneFragmentIncoming() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenName.INCOMING_CALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        avatarImage = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        backgroundImage = (ImageView) view.findViewById(R.id.calling_screen_bg);
        displayName = (TextView) view.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) view.findViewById(R.id.dial_display_number);
        callTimer = (CallTimer) view.findViewById(R.id.view_call_trying_textView_info);
        answerButton = view.findViewById(R.id.answer_btn);
        declineButton = view.findViewById(R.id.decline_btn);
        answerButton.setOnClickListener(v -> answer());
        declineButton.setOnClickListener(v -> decline());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUserInfo("");
    }

    /**
     * Accepts the current call; the ringing stops and the call's audio route is taken. A call that
     * can't be accepted any more closes the screen.
     */
    private void answer() {
        setButtonsEnabled(false);
        getEngine().getSoundService().stopRingtone();
        AvSession session = AvSession.getCurrentSession();
        if (session != null && session.acceptCall()) {
            getEngine().getSoundService().onRouteIncoming();
            callTimer.setCallText(getString(R.string.answering));
        } else {
            Logger.info(TAG, "answer: no call to accept");
            closeCall();
        }
    }

    /**
     * Rejects the call; declining is not a missed call, so no missed-call notification follows.
     */
    private void decline() {
        setButtonsEnabled(false);
        getEngine().getSoundService().stopRingtone();
        AvSession session = AvSession.getCurrentSession();
        if (session != null) {
            session.suppressMissedNotify = true;
        }
        callTimer.setCallText(getString(R.string.call_end));
        hangUpCall();
    }

    private void setButtonsEnabled(boolean enabled) {
        if (answerButton != null) {
            answerButton.setEnabled(enabled);
            declineButton.setEnabled(enabled);
        }
    }

    /**
     * Shows the caller's name, number and avatar; text replaces the status line when given.
     */
    public void updateUserInfo(String text) {
        AvSession session = AvSession.getCurrentSession();
        if (session == null || displayName == null) {
            return;
        }
        String number = session.getRemoteNumber();
        ZangiContact contact = BaseScreenFragment.getContactService().getContactByNumber(number);
        boolean nameFromNumber = loadContactAvatar(contact, avatarImage, backgroundImage, null, displayName, number,
                R.drawable.default_contact_avatar_big, true, session.getDisplayName());
        displayNumber.setText(number);
        displayNumber.setVisibility(nameFromNumber ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(text)) {
            callTimer.setCallText(text);
        } else {
            callTimer.setCallText(getString(session.isVideoCall() ? R.string.string_video_call_incoming : R.string.string_call_incoming));
        }
    }

    public void onConnectionStatusChanged(boolean isOnline, boolean isResume) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(isOnline, isResume);
        }
    }

    /**
     * The call ended before it was answered: the buttons go; a failure that is not shown closes
     * the screen.
     */
    @Override
    public void processUiEvent(ZangiUIEventArgs e) {
        switch (e.getEventType()) {
            case TERMWAIT:
            case TERMINATED:
            case CLOSE_CALL_RESULT:
                setButtonsEnabled(false);
                if (callTimer != null && isAdded()) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                break;
            case FAILED:
                if (e.getSessionUI() != null && !e.getSessionUI().shouldShowError()) {
                    closeCall();
                }
                break;
            default:
                break;
        }
    }
}
