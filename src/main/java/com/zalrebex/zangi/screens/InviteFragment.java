/*
 * Shows the invite prompt and records the user's choice through a ScreenStateSaver before closing
 * the host activity. The constructor registers the screen under its canonical class name.
 * onCreateView wires four buttons. setInviteState must supply the saver before any button is
 * tapped, because every click handler calls it.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;

public class InviteFragment extends BaseScreenFragment {

    private String screenTag = InviteFragment.class.getCanonicalName();
    private ScreenStateSaver inviteState;

    public InviteFragment() {
        onRegistrationChanged(screenTag);
        setCurrentScreen(ScreenName.R_SH_IN_INVITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.screen_invite_fragment, container, false);

        result.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting stores code 3 with the current time and false, then starts an
                // invitation email with an empty string argument before closing the activity.
                inviteState.saveState(3, System.currentTimeMillis(), false);

                sendInvitationEmail("");
                getActivity().finish();
            }
        });
        result.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close and later buttons both store code 2 with true, unlike the accept and
                // decline buttons, which store 3 with false.
                inviteState.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });
        result.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteState.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });
        result.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteState.saveState(3, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });
        return result;
    }

    public void setInviteState(ScreenStateSaver inviteState) {
        this.inviteState = inviteState;
    }
}
