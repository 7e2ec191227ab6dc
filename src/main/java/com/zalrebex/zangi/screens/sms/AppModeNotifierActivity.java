package com.zalrebex.zangi.screens.sms;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.SettingsService;
import com.zalrebex.zangi.core.services.impl.SignallingService;
import com.zalrebex.zangi.services.ScreenService;

/**
 * Base of the app's own screens: ForegroundTracker counts the started ones to tell foreground from
 * background. Key presses go to processKeyDown first, and the engine's services are reached from
 * here.
 */
public abstract class AppModeNotifierActivity extends AppCompatActivity {

    /**
     * Incoming-call screens that are started; the calling screen keeps it.
     */
    public static int inst = 0;

    /**
     * A true result consumes the key; false lets the default handling run (back closes the screen).
     */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (processKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public NotificationHelper getEngine() {
        return NotificationHelper.getInstance();
    }

    public ScreenService getScreenService() {
        return getEngine().getAudioPlayer();
    }

    public SettingsService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    public SignallingService getSignallingService() {
        return getEngine().getSignallingService();
    }

    public ContactSyncService getContactService() {
        return getEngine().getContactService();
    }

    public CoreServiceImpl getStorageService() {
        return getEngine().getStorageService();
    }
}
