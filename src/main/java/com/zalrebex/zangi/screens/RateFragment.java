/*
 * Rating prompt screen. Each of its four buttons records a state through the ScreenStateSaver and
 * then finishes the host activity. The constructor registers the class name as the tag and marks
 * the current screen as R_SH_IN_RATE. setStateListener must be called before any button is
 * clicked, because every handler calls the listener directly.
 */
package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.Logger;

public class RateFragment extends BaseScreenFragment {

    private ScreenStateSaver stateListener;
    private String tag = RateFragment.class.getCanonicalName();

    public RateFragment() {
        super();
        onRegistrationChanged(tag);
        setCurrentScreen(ScreenName.R_SH_IN_RATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_rate_fragment, container, false);

        View btn_rate_screen = view.findViewById(R.id.btn_functional);
        btn_rate_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating and "no thanks" both store state 1 with close false. The close and later
                // buttons store state 0 with close true.
                stateListener.saveState(1, System.currentTimeMillis(), false);
                // The store page is opened before finish, while the activity is still available to
                // start it.
                openPlayStore(getActivity());
                getActivity().finish();
            }
        });

        View close_rate_screen = view.findViewById(R.id.close_rate_share_invite_screen);
        close_rate_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateListener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        View btn_later_rate_screen = view.findViewById(R.id.btn_later);
        btn_later_rate_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateListener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        View btn_notanks_rate_screen = view.findViewById(R.id.no_tanks);
        btn_notanks_rate_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateListener.saveState(1, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return view;
    }

    public void setStateListener(ScreenStateSaver stateListener) {
        this.stateListener = stateListener;
    }

    private void openPlayStore(Activity activity) {
        // The link carries this app's own package name, e.g. package com.example gives
        // ...details?id=com.example.
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // The request code is 100. If no app can open the link, the exception is only logged,
            // and the click handler still finishes the activity.
            activity.startActivityForResult(goToMarket, 100);
        } catch (ActivityNotFoundException e) {
            Logger.debug(tag, e.getMessage());
        }
    }

}
