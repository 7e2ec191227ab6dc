package com.zalrebex.zangi.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.gallery.DestinationType;

/**
 * Opens the app's screens from anywhere, also from code without an activity. The arguments
 * bundle is shared: what is put there before a screen is shown is read by that screen (for
 * example the tab the home screen opens on).
 */
public interface ScreenService {

    Bundle getArguments();

    void showHomeScreen();

    void showRegistrationScreen(RegistrationActivity.StackEnum stack);

    /**
     * Starts the launcher screen in a new task, which opens home or registration as the engine's
     * state asks.
     */
    void startMainScreen(boolean fromLogin);

    boolean isMainScreenShown();

    void showCallScreen();

    void showActivity(Class<?> activity, Intent intent, Bundle options, boolean newTask);

    /**
     * Shows a fragment screen in the fragment host activity; single asks for the host that is
     * kept once.
     */
    void showFragment(Class<?> fragment, Intent intent, Bundle options, boolean single);

    /**
     * The name of a screen shown before: 0 is the last one.
     */
    String getScreenName(int index);

    void restoreScreen(String name);

    void setFromNotification(boolean fromNotification);

    /**
     * The chat navigator, told about what concerns an open chat.
     */
    void setNavigator(ChatNavigator.Navigator navigator);

    void onContactJoined(String jid, String name);

    /**
     * Opens the gallery for a pick of the given kind; its result comes back to the caller under
     * requestCode. extras (may be null) go to the gallery as they are.
     */
    void openGalleryForResult(Activity activity, DestinationType type, int requestCode, Bundle extras);

    void openGalleryForResult(Fragment fragment, DestinationType type, int requestCode, Bundle extras);

    /**
     * Opens the image edit screen on the items the gallery picked; extras name the destination
     * chat.
     */
    void openImageEditScreen(Activity activity, Bundle extras);
}
