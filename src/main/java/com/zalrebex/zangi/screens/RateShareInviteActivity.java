package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * The prompt after a long call (CallingFragmentActivity.closeActivity): rate the app first, then
 * share it, then invite friends. The step reached and the time of the last answer are stored
 * under the keys the call screen reads before prompting again; past the invite no prompt comes.
 */
public class RateShareInviteActivity extends AppModeNotifierActivity implements ScreenStateSaver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.main_layout_general);
        setContentView(root);
        int state = Integer.parseInt(getConfigurationService().getString(AppConstants.missedCallDisplayNumberAction, "0"));
        Fragment fragment;
        if (state == 0) {
            RateFragment rate = new RateFragment();
            rate.setStateListener(this);
            fragment = rate;
        } else if (state == 1) {
            ShareFragment share = new ShareFragment();
            share.setStateListener(this);
            fragment = share;
        } else if (state == 2) {
            InviteFragment invite = new InviteFragment();
            invite.setInviteState(this);
            fragment = invite;
        } else {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commit();
    }

    /**
     * state is the next step to prompt for; close only tells that the prompt was dismissed rather
     * than answered, which leaves the step as it was.
     */
    @Override
    public void saveState(int state, long timestamp, boolean close) {
        getConfigurationService().putString(AppConstants.missedCallDisplayNumberAction, String.valueOf(state));
        getConfigurationService().putString(AppConstants.rateShareInviteLastTime, String.valueOf(timestamp));
    }
}
