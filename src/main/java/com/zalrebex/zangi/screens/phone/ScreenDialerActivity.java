/*
 * Builds a bare frame as the content view, gives it the id that the fragment transaction targets,
 * and places a DialerFragment in it on first creation only. The up arrow closes the activity.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * The dialer screen: hosts the dialer opened from the home screen's button on the recent tab.
 */
public class ScreenDialerActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.main_layout_general);
        setContentView(root);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On a recreation the fragment manager restores the dialer by itself. Replacing it again
        // here would throw away the restored dialer and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout_general, new DialerFragment(), DialerFragment.class.getCanonicalName())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
