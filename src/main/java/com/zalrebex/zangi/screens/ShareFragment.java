/*
 * Share prompt screen laid out like the rate prompt, with its states one higher. Share and "no
 * thanks" save state 2 with close false, while close and later save state 1 with close true, and
 * each button then finishes the host activity. The share button also sends an invitation before
 * finishing. The constructor marks the current screen as R_SH_IN_SHARE, and setStateListener must
 * be called before any click.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;

public class ShareFragment extends BaseScreenFragment {

    private String tag = ShareFragment.class.getCanonicalName();
    private ScreenStateSaver stateListener;

    public ShareFragment() {
        super();
        onRegistrationChanged(tag);
        setCurrentScreen(ScreenName.R_SH_IN_SHARE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_share_fragment, container, false);
        View btn_share_screen = view.findViewById(R.id.btn_functional);
        btn_share_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateListener.saveState(2, System.currentTimeMillis(), false);
                // The invitation is sent with the fragment's context and the label "Share" before
                // finish, while the context is still attached.
                shareInvitation(getContext(), "Share");
                getActivity().finish();
            }
        });

        View close_share_screen = view.findViewById(R.id.close_rate_share_invite_screen);
        close_share_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and later record the same value as each other, so the saver cannot tell
                // them apart.
                stateListener.saveState(1, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        View btn_later_share_screen = view.findViewById(R.id.btn_later);
        btn_later_share_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateListener.saveState(1, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        View btn_notanks_share_screen = view.findViewById(R.id.no_tanks);
        btn_notanks_share_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateListener.saveState(2, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Must be set before the view can be clicked; every handler above calls this listener without
     * a null check.
     */
    public void setStateListener(ScreenStateSaver stateListener) {
        this.stateListener = stateListener;
    }
}
