/*
 * Builds the chat settings screen: it inflates the layout, loads each toggle's stored value into
 * its switch, and wires row taps and switch changes to write the value back. The values live in
 * several stores: the engine configuration service for auto-save to gallery,
 * LayoutDirectionManager for the left/right swap, the contact repository and PreferenceUtils for
 * quick chat and chat sound, and a private shared-preferences file for GIF autoplay. A row tap
 * flips its switch with setChecked, and that also fires the switch's checked-change listener, so
 * one tap can write through both paths. The background and personal-chat rows open other screens
 * instead of toggling a value.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;

/**
 * At construction, before any view exists, it passes TAG to onRegistrationChanged and sets the
 * current screen to MORE_T.
 */
public class ChatSettingsFragment extends BaseScreenFragment {

    private static final String TAG = ChatSettingsFragment.class.getCanonicalName();

    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;
    private SwitchCompat saveToGallerySwitch;
    private SwitchCompat gifsSwitch;
    private SwitchCompat chatSoundSwitch;
    /**
     * The editor and the prefs below are assigned only when gifsAutoPlayEnabled is set.
     * setGifAutoplay depends on the editor, so it may only run under that flag.
     */
    private SharedPreferences.Editor gifPrefsEditor;
    private SharedPreferences gifPrefs;

    public ChatSettingsFragment() {
        onRegistrationChanged(TAG);
        setCurrentScreen(ScreenName.MORE_T);
    }

    /**
     * Sends the userIndividualBackgroundAction extra with an empty string as its value, rather
     * than with a contact identifier.
     */
    private void openBackgroundChooser(){
        final Intent chooseImageInChatIntent = new Intent(getActivity(), ScreenChooseBackground.class);
        chooseImageInChatIntent.putExtra(AppConstants.userIndividualBackgroundAction, "");
        startActivity(chooseImageInChatIntent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.chat_settings_fragment, container, false);

        RelativeLayout changeFontSize = (RelativeLayout) rootView.findViewById(R.id.change_font_size);

        changeFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontScaleDialog();
            }
        });

        RelativeLayout chatBackgroundLayout = (RelativeLayout) rootView.findViewById(R.id.chat_background);
        RelativeLayout chatPersonalLayout = (RelativeLayout) rootView.findViewById(R.id.chat_personal);
        RelativeLayout showQuickChatDialog = (RelativeLayout) rootView.findViewById(R.id.show_quick_chat_dialog);
        // The quick chat row is hidden, so its click handler further down runs only if something
        // makes the row visible again.
        showQuickChatDialog.setVisibility(View.GONE);
        RelativeLayout switchleftRightLayout = (RelativeLayout) rootView.findViewById(R.id.switch_left_right);
        RelativeLayout autoSaveToGalleryLayout = (RelativeLayout) rootView.findViewById(R.id.autosave_to_gallery_layout);
        RelativeLayout chatSoundLayout = (RelativeLayout) rootView.findViewById(R.id.chat_in_app_sounds_chat_settings);


        RelativeLayout gifLayout = (RelativeLayout) rootView.findViewById(R.id.gifs_autoPlay);
        gifsSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_for_gifs);

        chatSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_chat_in_app_sounds_chat_settings);

        quickDialogSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat) rootView.findViewById(R.id.check_switch_left_right);
        saveToGallerySwitch = (SwitchCompat) rootView.findViewById(R.id.check_switch_save_to_gallery);

        // Opens the background chooser right away if permission is already granted, otherwise after it is granted
        chatBackgroundLayout.setOnClickListener(v -> {
            boolean isStoragePermissionGranted = PermissionUtils.checkPermission(getActivity(), 1007, true, (permissions, isGrantedSuccess) -> {
                if (!isGrantedSuccess) {
                    return;
                }
                openBackgroundChooser();
            });
            if (isStoragePermissionGranted) {
                openBackgroundChooser();
            }
        });

        if (AppConstants.PERSONAL_CHAT_ENABLED) {
            chatPersonalLayout.setVisibility(View.VISIBLE);
            chatPersonalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no profile of its own loaded, the tap does nothing.
                    Profile profile = NotificationHelper.getInstance().getProfileService().getMyProfile();
                    if (profile == null) {
                        return;
                    }
                    openConversation(profile.getKey(), null, null, false, false);
                    // The host is closed only when it is a BaseFragmentActivity, so the opened
                    // conversation replaces the settings screen.
                    if (getActivity() instanceof BaseFragmentActivity) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            chatPersonalLayout.setVisibility(View.GONE);
        }

        PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false);
        // Defaults to true when nothing is stored. The key must be spelled exactly as in the
        // putBoolean calls below, or reads and writes would go to different entries.
        boolean autosaveToGalleryValue = ZangiEngine.getInstance().getConfigurationService().getBoolean("AUSTOSAVE_SETTINGS", true);
        saveToGallerySwitch.setChecked(autosaveToGalleryValue);
        boolean isLeftRight = LayoutDirectionManager.Companion.isLeftRightSwitched();

        leftRightSwitch.setChecked(isLeftRight);
        // A value in the contact repository wins. Otherwise the settings-store value is used, and
        // otherwise false. For example, if the repository has no entry and the settings store
        // holds true, the switch starts checked.
        quickDialogSwitch.setChecked(getContactRepository().getBoolean(AppConstants.quickChatEnableKey, getSettingsStore().getBoolean(AppConstants.quickChatEnableKey, false)));
        // Same lookup order as the quick chat value: contact repository, then settings store, then
        // true.
        chatSoundSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.CHAT_SOUND", getSettingsStore().getBoolean("com.atomcall.atom.CHAT_SOUND", true)));

        if (AppConstants.gifsAutoPlayEnabled) {
            gifLayout.setVisibility(View.VISIBLE);
            gifPrefsEditor = getActivity().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
            gifPrefs = getActivity().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to true, so autoplay shows as on until the user turns it off.
            gifsSwitch.setChecked(gifPrefs.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true));
            // By the time a click listener on the switch runs, the switch has already toggled
            // itself, so isChecked() is the new state; setGifAutoplay then persists it.
            gifsSwitch.setOnClickListener(v -> setGifAutoplay(gifsSwitch.isChecked()));
        } else {
            gifLayout.setVisibility(View.GONE);
        }

        // Besides the PreferenceUtils write here, setChecked fires the listener registered at the
        // end of this method, which writes the same key to the contact repository.
        showQuickChatDialog.setOnClickListener((v) -> {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                NotificationHelper.getInstance().updateQuickChatSettings();
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                NotificationHelper.getInstance().updateQuickChatSettings();
            }
        });

        // setChecked also fires the checked-change listener for this switch, so
        // setLeftRightSwitched receives the same value a second time.
        switchleftRightLayout.setOnClickListener((v) -> {
            if (leftRightSwitch.isChecked()) {
                leftRightSwitch.setChecked(false);
                LayoutDirectionManager.Companion.setLeftRightSwitched(false);
            } else {
                leftRightSwitch.setChecked(true);
                LayoutDirectionManager.Companion.setLeftRightSwitched(true);
            }
        });

        // As with the other rows, setChecked also triggers the switch listener, which stores the
        // same value under the same key.
        autoSaveToGalleryLayout.setOnClickListener((v) -> {
            if (saveToGallerySwitch.isChecked()) {
                saveToGallerySwitch.setChecked(false);
                ZangiEngine.getInstance().getConfigurationService().putBoolean("AUSTOSAVE_SETTINGS", false);
            } else {
                saveToGallerySwitch.setChecked(true);
                ZangiEngine.getInstance().getConfigurationService().putBoolean("AUSTOSAVE_SETTINGS", true);
            }
        });

        // The listener on chatSoundSwitch writes the same key through PreferenceUtils again when
        // setChecked changes the state.
        chatSoundLayout.setOnClickListener((v) -> {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(true));
            }
        });

        if (AppConstants.gifsAutoPlayEnabled) {
            // Sets the opposite of the current switch state. For example, if the switch is
            // checked, autoplay becomes false.
            gifLayout.setOnClickListener((v) -> {
                if (gifsSwitch.isChecked()) {
                    setGifAutoplay(false);
                } else {
                    setGifAutoplay(true);
                }
            });
        }

        // These listeners are attached only after the initial setChecked calls above, so loading
        // the saved values does not write them back.
        chatSoundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(isChecked)));

        quickDialogSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> getContactRepository().putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked)));

        leftRightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> LayoutDirectionManager.Companion.setLeftRightSwitched(isChecked));

        saveToGallerySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> ZangiEngine.getInstance().getConfigurationService().putBoolean("AUSTOSAVE_SETTINGS", isChecked));

        return rootView;
    }

    /**
     * Updates the switch and then the private GIF prefs file. apply() saves the change
     * asynchronously.
     */
    private void setGifAutoplay(Boolean value) {
        gifsSwitch.setChecked(value);
        gifPrefsEditor.putBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", value);
        gifPrefsEditor.apply();
    }
}
