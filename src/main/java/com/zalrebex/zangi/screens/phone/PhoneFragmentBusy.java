/*
 * Shows the end of an unanswered outgoing call and closes the call screen on a timer. Subclasses
 * choose the status text and whether the invite button is shown. processUiEvent stores the ending
 * type and session, and updateStatus writes the text once the view exists. onResume starts the
 * close timer and onPause cancels it, so the full delay starts over after each resume.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ProximityBaseScreen;

/**
 * How a placed call ended without being answered: busy, an invalid number or a failure. It shows
 * whom the call was for and closes the call screen after CLOSE_DELAY, or at once for the called
 * side, which has nothing to show.
 */
public class PhoneFragmentBusy extends ProximityBaseScreen {
    private static final String TAG = PhoneFragmentBusy.class.getCanonicalName();
    /**
     * The busy tone plays for four seconds.
     */
    static final long CLOSE_DELAY = 4000;

    protected ZangiAVSessionUI callSessionUi;
    private UiEventType eventType;
    private CallTimer statusText;
    /**
     * Posted on the fragment's view; the isAdded check skips closing once the fragment is no
     * longer attached.
     */
    private final Runnable closeTask = () -> {
        if (isAdded()) {
            closeCall();
        }
    };

    public PhoneFragmentBusy() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenName.SCREEN_BUSY);
    }

    public void setCallSessionUi(ZangiAVSessionUI callSessionUi) {
        this.callSessionUi = callSessionUi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_call_result, container, false);
        statusText = (CallTimer) view.findViewById(R.id.view_call_trying_textView_info);
        TextView displayName = (TextView) view.findViewById(R.id.dial_display_name);
        // Without a session, the avatar and name stay as the layout has them.
        if (callSessionUi != null) {
            String number = callSessionUi.getNumber();
            ZangiContact contact = BaseScreenFragment.getContactService().getContactByNumber(number);
            loadContactAvatar(contact, (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar),
                    (ImageView) view.findViewById(R.id.calling_screen_bg), null, displayName, number,
                    R.drawable.default_contact_avatar_big, true, null);
        }
        View invite = view.findViewById(R.id.call_result_invite);
        invite.setVisibility(showInvite() ? View.VISIBLE : View.GONE);
        invite.setOnClickListener(v -> {
            // With no session, the invitation is sent with an empty number.
            sendInvitationEmail(callSessionUi != null ? callSessionUi.getNumber() : "");
            closeCall();
        });
        view.findViewById(R.id.call_result_close).setOnClickListener(v -> closeCall());
        // Shows any event type that arrived before the view was created.
        updateStatus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (callSessionUi == null || !callSessionUi.isOutgoing()) {
            closeCall();
        } else if (view != null) {
            // An offer to invite waits longer for the user.
            view.removeCallbacks(closeTask);
            // The delay is 3 × 4000 = 12000 ms with the invite and 4000 ms without; removing the
            // task just before keeps only one close pending.
            view.postDelayed(closeTask, showInvite() ? 3 * CLOSE_DELAY : CLOSE_DELAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            // Cancelled so that no close runs while the screen is paused.
            getView().removeCallbacks(closeTask);
        }
    }

    /**
     * The text for the way the call ended.
     */
    protected int getStatusText(UiEventType type) {
        if (type == UiEventType.INCOMPLETEADDRESS) {
            return R.string.invalid_number;
        } else if (type == UiEventType.FAILED) {
            return R.string.call_failed;
        }
        // Any other type, including null before any event has arrived, reads as busy.
        return R.string.user_busy;
    }

    protected boolean showInvite() {
        return false;
    }

    private void updateStatus() {
        // Events can arrive before onCreateView or after detach; in that case only eventType is
        // kept, for a later call.
        if (statusText != null && isAdded()) {
            statusText.setCallText(getString(getStatusText(eventType)));
        }
    }

    @Override
    public void processUiEvent(ZangiUIEventArgs e) {
        eventType = e.getEventType();
        if (e.getSessionUI() != null) {
            // An event without a session keeps the earlier session.
            callSessionUi = e.getSessionUI();
        }
        updateStatus();
    }
}
