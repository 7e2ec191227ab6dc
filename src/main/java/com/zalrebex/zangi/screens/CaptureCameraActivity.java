/*
 * Shows CameraScanFragment under a toolbar titled for the web desk scan. Up and the Back key both
 * go through back(), which pops the fragment back stack, and Up finishes the activity once back()
 * reports nothing left to pop.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.camera.CameraScanFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

public class CaptureCameraActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.web_desk_scan_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a second one.
        if (savedInstanceState == null) {
            CameraScanFragment imagePickerFragment = new CameraScanFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, imagePickerFragment).commitAllowingStateLoss();
            // Runs the add at once instead of on the next loop.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * popBackStack only queues the pop, so the count read next still includes the entry being
     * popped: with 0 entries this returns true, and with 1 it queues a pop and returns false.
     */
    public boolean back() {
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            getSupportFragmentManager().popBackStack();
        }
         if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (back()) {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        // Returns true while entries were present and false once the stack is empty; every other
        // key gives false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return !back();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }
}
