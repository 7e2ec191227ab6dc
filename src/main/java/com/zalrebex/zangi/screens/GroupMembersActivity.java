/*
 * Shows group details chosen by the "ABC" intent extra. The value FROM_HOME_ACTIVITY, in any
 * letter case, adds GroupMembersFragment under a toolbar titled info_title; any other value adds
 * GroupInfoFragmentView with the toolbar hidden. While the info view is present, Back is routed to
 * its handleBackPress whenever the back stack is empty. Screen transitions are turned off on
 * create and pause, and the activity hands a weak reference of itself to ChatNavigator.
 */
package com.zalrebex.zangi.screens;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.sms.groupchat.GroupMembersFragment;

import java.lang.ref.WeakReference;

public class GroupMembersActivity extends AppModeNotifierActivity {
    /**
     * Set only on the info-view path; stays null for the members list, so onBackPressed then falls
     * through to the default.
     */
    private GroupInfoFragmentView groupInfoFragmentView = null;
    /**
     * popBackStack only queues the pop, so the count checked after it is unchanged; the result is
     * true only when the stack was already empty.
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
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GroupInfoFragmentView) {
            // From Lollipop, lets the attached info view lay out under the status bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (groupInfoFragmentView != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            groupInfoFragmentView.handleBackPress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0,0);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.info_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        GroupMembersFragment imagePickerFragment;
        // With no "ABC" extra no fragment is added, leaving the container empty.
        if (getIntent() != null && getIntent().getStringExtra("ABC") != null) {

            if (getIntent().getStringExtra("ABC").equalsIgnoreCase("FROM_HOME_ACTIVITY")) {
                imagePickerFragment = new GroupMembersFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, imagePickerFragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
            else {
                groupInfoFragmentView = new GroupInfoFragmentView();
                getSupportActionBar().hide();
                toolbar.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, groupInfoFragmentView).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        // The navigator's reference is replaced only when it already holds one; when the getter
        // returns null, this activity is not registered. A weak reference does not keep the
        // activity alive.
        if (ChatNavigator.Navigator.getGroupMembersActivity() != null) {
            ChatNavigator.Navigator.setGroupMembersActivity(new WeakReference<>(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only pops the back stack and never finishes the activity here.
                back();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        // Same rule as the key handler in CaptureCameraActivity: true while entries were present,
        // false once the stack is empty, and false for every other key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return !back();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }
}
