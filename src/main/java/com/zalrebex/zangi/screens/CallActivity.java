/*
 * Starts a call from an intent after the needed permissions are granted. makeCall first looks for
 * a number in the callingAction extra and calls it at once through CallLauncher. Otherwise it
 * reads the intent's data URI: for a logged-in user it opens the home screen and stores the number
 * in the configuration service, and for a logged-out user it opens MainActivity. Each handled path
 * finishes the activity; with neither the extra nor a data URI, makeCall does nothing.
 */
package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.managers.AuthManager;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

public class CallActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result means the call can be placed now; otherwise the callback runs on the later
        // answer to request 1009 and either calls or shows a toast and closes.
        if (PermissionUtils.checkPermissions(this, 1009, true, (permissions, isGranted) -> {
            if (isGranted) {
                makeCall();
            } else {
                BaseScreenFragment.showToastById(this, R.string.permission_camera_microphone_title);
                finish();
            }
        })) {
            makeCall();
        }
    }

    private void makeCall() {
        Intent intent = getIntent();

        Bundle b = getIntent().getExtras();

        if (b != null) {
            // Missing keys give the empty string, so the isEmpty test decides whether the extra
            // path or the URI path runs.
            String callingAction = b.getString(AppConstants.callingAction, "");
            String callingActionDisplayName = b.getString(AppConstants.callingActionDisplayEmail, "");
            
            if (callingAction != null && !callingAction.isEmpty()) {
                boolean extraM = getIntent().getBooleanExtra(AppConstants.hideMsgNotificationAction, false);
                if (extraM) {
                    // Drops a leading plus if present. For example "+123" becomes "123".
                    NotificationHelper.getInstance().cancelGroupSummaryIfSingle(callingAction.startsWith("+") ? callingAction.substring(1, callingAction.length()) : callingAction);
                }
                boolean extraFromMissed = getIntent().getBooleanExtra(AppConstants.hideMsgNotificationFromMissedAction, false);
                if (extraFromMissed) {
                    NotificationHelper.getInstance().cancelMissedCallNotification();
                }
                
                // Adds the plus back for dialing, so "123" and "+123" both become "+123".
                String number = callingAction;
                if (!number.startsWith("+")) {
                    number = "+" + number;
                }
                CallLauncher.startCall(this, number, callingActionDisplayName);
                // Returning here keeps the URI below from being read.
                finish();
                return;
            }
        }
        
        Uri u = intent.getData();

        if (u != null) {
            String s = u.toString();
            AvSession session = AvSession.getCurrentSession();
            String scheme = u.getScheme();

            if (scheme != null && scheme.equals("tel")) {
                // Strips the 4-character "tel:" prefix, decodes percent escapes, and then strips
                // spaces, dashes and parentheses. For example "tel:+1 (23) 4-5" becomes "+12345".
                String number = Uri.decode(s.substring(4, s.length()));
                number = number.replace(" ", "");
                number = number.replace("-", "");
                number = number.replace("(", "");
                number = number.replace(")", "");
                Logger.debug("Call_Activity", number);
                // A logged-in user with a call already in progress gets a toast instead, and the
                // number is dropped.
                if (AuthManager.INSTANCE.isLoggedIn()) {
                    if (session != null) {
                        BaseScreenFragment.showToastById(this,R.string.is_on_anoter_call);
                        finish();
                    } else {
                        // Puts tab position 1 in the audio player's arguments bundle, opens home,
                        // then stores the flag and the cleaned number in the configuration
                        // service.
                        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 1);
                        getScreenService().showHomeScreen();
                        getConfigurationService().putBoolean("FROM_CALL_ACTIVITY", true);
                        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number);
                    }
                } else {
                    // Logged-out users only reach MainActivity; the number is not kept.
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                finish();
            }
            else {
                // URIs with another scheme, or none, skip the active-call check and store the
                // whole URI text, scheme included, instead of a cleaned number.
                if (AuthManager.INSTANCE.isLoggedIn()) {
                    NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 1);
                    getScreenService().showHomeScreen();
                    getConfigurationService().putBoolean("FROM_CALL_ACTIVITY", true);
                    getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", s);
                } else {
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                finish();
            }
        }
    }
}
