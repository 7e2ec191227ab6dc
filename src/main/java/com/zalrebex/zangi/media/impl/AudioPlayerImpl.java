/*
 * Starts every screen's activity from the application's main context and keeps a history of screen
 * class names for restoring a screen later. Activity, fragment, gallery and image-edit launches
 * all pass through remember, which keeps history newest first, holds each name once and keeps at
 * most ten. Fragments are shown inside a host activity that gets the fragment class as an extra.
 * restoreScreen reads a name back out of history and chooses the activity or fragment path by the
 * class's type. The chat navigator set through setNavigator is only used when a contact joins.
 */
package com.zalrebex.zangi.media.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.gallery.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.services.ScreenService;

import java.util.LinkedList;

/**
 * The screen service: starts the screens' activities with the shared arguments and remembers the
 * names of the screens shown, last first.
 */
public class AudioPlayerImpl implements ScreenService {

    /**
     * The cap on remembered names: when an eleventh distinct name is added, the oldest one is
     * dropped.
     */
    private static final int HISTORY_SIZE = 10;

    /**
     * A single bundle shared by every caller of getArguments; nothing here clears it.
     */
    private final Bundle arguments = new Bundle();
    /**
     * Newest first. Every access holds this list's lock, because screens can be started from more
     * than one thread.
     */
    private final LinkedList<String> history = new LinkedList<>();
    private volatile boolean fromNotification;
    private ChatNavigator.Navigator navigator;

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public void showHomeScreen() {
        showActivity(HomeActivity.class, null, null, true);
    }

    @Override
    public void showRegistrationScreen(RegistrationActivity.StackEnum stack) {
        Intent intent = new Intent();
        intent.putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, stack);
        // Registration answers the launcher, which opens home once it has finished.
        Activity main = ZangiEngine.getInstance().getMainActivity();
        // A main activity that is finishing cannot start another activity, so registration then
        // takes the general path below without a result code.
        if (main != null && !main.isFinishing()) {
            remember(RegistrationActivity.class);
            main.startActivityForResult(intent.setClass(main, RegistrationActivity.class), RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
            return;
        }
        showActivity(RegistrationActivity.class, intent, null, true);
    }

    @Override
    public void startMainScreen(boolean fromLogin) {
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.fromLogin", fromLogin);
        // Together with the FLAG_ACTIVITY_NEW_TASK that showActivity always adds, this clears the
        // task, so the main screen starts with no screens behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showActivity(MainActivity.class, intent, null, true);
    }

    @Override
    public boolean isMainScreenShown() {
        return HomeActivity.getInstance() != null;
    }

    @Override
    public void showCallScreen() {
        showActivity(CallingFragmentActivity.class, null, null, true);
    }

    @Override
    public void showActivity(Class<?> activity, Intent intent, Bundle options, boolean newTask) {
        Context context = MainApplication.getMainContext();
        // The caller's intent is copied, so the class and flags set here are not written into it.
        Intent i = intent != null ? new Intent(intent) : new Intent();
        i.setClass(context, activity);
        // Without an activity to start from, a new task is needed.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // newTask only decides whether FLAG_ACTIVITY_SINGLE_TOP is added; restoring a screen and
        // showing a fragment pass false, so an instance already on top is reused.
        if (!newTask) {
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        remember(activity);
        context.startActivity(i, options);
    }

    @Override
    public void showFragment(Class<?> fragment, Intent intent, Bundle options, boolean single) {
        Intent i = intent != null ? new Intent(intent) : new Intent();
        // The fragment class travels as a Serializable extra, and the host activity builds the
        // fragment from it.
        i.putExtra("com.atomcall.atom.FragmentName", fragment);
        showActivity(single ? BaseFragmentActivitySingle.class : BaseFragmentActivity.class, i, options, false);
        // This runs after showActivity has remembered the host activity, so the fragment's name
        // ends up first in history and the host's name second.
        remember(fragment);
    }

    @Override
    public void openGalleryForResult(Activity activity, DestinationType type, int requestCode, Bundle extras) {
        activity.startActivityForResult(galleryIntent(activity, type, extras), requestCode);
    }

    @Override
    public void openGalleryForResult(Fragment fragment, DestinationType type, int requestCode, Bundle extras) {
        fragment.startActivityForResult(galleryIntent(fragment.getActivity(), type, extras), requestCode);
    }

    private Intent galleryIntent(Context context, DestinationType type, Bundle extras) {
        Intent intent = new Intent(context, ZangiFileGalleryActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The destination type is put after the caller's extras, so it overrides an extra stored
        // under the same key.
        intent.putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, type);
        remember(ZangiFileGalleryActivity.class);
        return intent;
    }

    @Override
    public void openImageEditScreen(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, ZangiImageEditActivity.class);
        intent.putExtras(extras);
        remember(ZangiImageEditActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public String getScreenName(int index) {
        synchronized (history) {
            // Index 0 is the screen shown most recently; an index at or past the size gives null
            // instead of throwing.
            return index < history.size() ? history.get(index) : null;
        }
    }

    @Override
    public void restoreScreen(String name) {
        // With no name to restore, the home screen is shown.
        if (name == null) {
            showHomeScreen();
            return;
        }
        try {
            Class<?> screen = Class.forName(name);
            // Only subclasses of the support Fragment go through a host activity; any other class
            // is started directly as an activity. A name that does not load as a class also falls
            // back to home.
            if (Fragment.class.isAssignableFrom(screen)) {
                showFragment(screen, null, null, false);
            } else {
                showActivity(screen, null, null, false);
            }
        } catch (ClassNotFoundException e) {
            showHomeScreen();
        }
    }

    @Override
    public void setFromNotification(boolean fromNotification) {
        this.fromNotification = fromNotification;
    }

    @Override
    public void setNavigator(ChatNavigator.Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * The open chat of a contact who just joined is redrawn, so it shows the contact as a user.
     */
    @Override
    public void onContactJoined(String jid, String name) {
        // Until setNavigator has been called, a joined contact changes nothing on screen.
        if (navigator != null && navigator.isOpenedChat(jid)) {
            navigator.refresh();
        }
    }

    private void remember(Class<?> screen) {
        synchronized (history) {
            // Removing the name before adding it keeps a single copy. For example, with [B, A],
            // showing A again gives [A, B] and not [A, B, A].
            history.remove(screen.getName());
            history.addFirst(screen.getName());
            if (history.size() > HISTORY_SIZE) {
                history.removeLast();
            }
        }
    }
}
