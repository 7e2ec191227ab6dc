/*
 * Builds a settings screen of notification switches and sound pickers, each bound to a preference
 * key. onCreateView inflates the layout, seeds the switches from getContactRepository() and gives
 * each on/off option two paths: a listener on the switch itself and a click listener on its
 * surrounding row that flips the switch and writes the key. Switch listeners and pickers raise
 * change flags in the private "NOTIFICATION" preferences for the call, message or group groups.
 * Sound type rows share showSoundTypeDialog, which routes by key to one of three pickers that
 * store a boolean where true means the phone default. Reset restores all switches and sound types,
 * and the join setting is also sent to ContactsApi off the main thread.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.items.SoundItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ActivityHelper;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.WindowHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends BaseScreenFragment {

    /**
     * Used only as the log tag when the background join notification update throws.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();

    /**
     * Assigned in onCreateView; the listeners below dereference these views, so they only work
     * once the view has been created.
     */
    private SwitchCompat showPreviewSwitch;
    private SwitchCompat messageSoundSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat messageVibrateSwitch;
    private TextView messageSoundText;
    private SwitchCompat groupSoundSwitch;
    private SwitchCompat groupVibrateSwitch;
    private TextView groupSoundText;
    /**
     * Cached sound types where true means the phone default; they are refreshed by the
     * update*SoundText methods and by the pickers, and handed to showSoundTypeDialog.
     */
    private boolean messageSoundType;
    private boolean groupSoundType;
    private SwitchCompat callSoundSwitch;
    private SwitchCompat callVibrateSwitch;
    private TextView callSoundText;
    /**
     * Starts true to match the default used when CALL_SOUND_TYPE is missing, while the message and
     * group types start false like their keys.
     */
    private boolean callSoundType = true;
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat joinNotificationSwitch;
    /**
     * Read once when the fragment is constructed; onCreateView uses it to decide whether the join
     * row is shown and wired at all.
     */
    private boolean joinNotificationVisible = AppConstants.joinNotificationEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.notification_settings_layout, container, false);

        RelativeLayout showPreviewLayout = rootView.findViewById(R.id.show_preview_layout);
        showPreviewLayout.setOnClickListener(showPreviewClickListener);
        showPreviewSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_show_preview_status);
        // A missing key reads as true, so previews start enabled.
        showPreviewSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.SHOW_PREVIEW", true));
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as the string "true" or "false"; every key written on this screen uses
                // the same form.
                PreferenceUtils.putString("com.atomcall.atom.SHOW_PREVIEW", String.valueOf(isChecked));
                // Quick chat needs the preview, so it is turned off together with it
                if (!isChecked) {
                    // setChecked fires quickDialogSwitch's own listener when the state changes,
                    // which already writes the key and raises the message change flag, so the
                    // write below stores the same value again.
                    quickDialogSwitch.setChecked(isChecked);
                    PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                }
            }
        });

        // This row is wired to messageSoundClickListener, which flips messageSoundSwitch, while
        // the switch looked up next is chatSoundSwitch; chatSoundSwitch is flipped by the
        // chat_in_app_sounds row further down.
        RelativeLayout messageInAppSoundLayout = rootView.findViewById(R.id.message_inapp_sound_layout);
        messageInAppSoundLayout.setOnClickListener(messageSoundClickListener);
        chatSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_chat_in_app_sounds);
        // Unlike the message, group and call switches, this listener raises no change flag.
        chatSoundSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout chatInAppSoundsLayout = rootView.findViewById(R.id.chat_in_app_sounds);
        chatInAppSoundsLayout.setOnClickListener(chatSoundClickListener);
        messageSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_message_inapp_sound_status);
        messageSoundSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is raised before the key is written, and both happen on every real
                // state change, including ones caused by the row click listener or by
                // resetToDefaults.
                markSmsSettingsChanged();
                PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout messageInAppVibrateLayout = rootView.findViewById(R.id.message_inapp_vibrate_layout);
        messageInAppVibrateLayout.setOnClickListener(messageVibrateClickListener);
        messageVibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markSmsSettingsChanged();
                PreferenceUtils.putString("com.atomcall.atom.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout messageSoundLayout = rootView.findViewById(R.id.message_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundTypeClickListener);
        // Filled with its label by updateMessageSoundText at the end of onCreateView.
        messageSoundText = (TextView) rootView.findViewById(R.id.choosen_message_sound_text);

        RelativeLayout groupInAppSoundLayout = rootView.findViewById(R.id.group_inapp_sound_layout);
        groupInAppSoundLayout.setOnClickListener(groupSoundClickListener);
        groupSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markGroupSettingsChanged();
                PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout groupInAppVibrateLayout = rootView.findViewById(R.id.group_inapp_vibrate_layout);
        groupInAppVibrateLayout.setOnClickListener(groupVibrateClickListener);
        groupVibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markGroupSettingsChanged();
                PreferenceUtils.putString("com.atomcall.atom.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout groupSoundLayout = rootView.findViewById(R.id.group_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundTypeClickListener);
        groupSoundText = (TextView) rootView.findViewById(R.id.choosen_groupsound_text);

        RelativeLayout callInAppSoundLayout = rootView.findViewById(R.id.call_inapp_sound_layout);
        callInAppSoundLayout.setOnClickListener(callSoundClickListener);
        callSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markCallSettingsChanged();
                PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout callInAppVibrateLayout = rootView.findViewById(R.id.call_inapp_vibrate_layout);
        callInAppVibrateLayout.setOnClickListener(callVibrateClickListener);
        callVibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getContactRepository().getBoolean("com.atomcall.atom.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markCallSettingsChanged();
                PreferenceUtils.putString("com.atomcall.atom.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout callSoundLayout = rootView.findViewById(R.id.call_sound_layout);
        callSoundLayout.setOnClickListener(callSoundTypeClickListener);
        callSoundText = (TextView) rootView.findViewById(R.id.choosen_callsound_text);

        RelativeLayout showQuickChatDialog = rootView.findViewById(R.id.show_quick_chat_dialog);
        showQuickChatDialog.setOnClickListener(quickDialogClickListener);
        quickDialogSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_quick_dialog);
        // A missing key in getContactRepository() falls back to the quickChatEnableKey value in
        // getSettingsStore(), and to false if that is missing too.
        quickDialogSwitch.setChecked(getContactRepository().getBoolean(AppConstants.quickChatEnableKey, getSettingsStore().getBoolean(AppConstants.quickChatEnableKey, false)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling quick chat forces the preview on; that fires the preview listener with
                // true, which leaves quick chat alone, so the two listeners don't bounce. Turning
                // quick chat off leaves the preview as it is.
                if (isChecked) showPreviewSwitch.setChecked(isChecked);
                markSmsSettingsChanged();
                // A tap directly on the switch writes the key without calling
                // NotificationHelper.updateQuickChatSettings; only the row click and reset call
                // it.
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
            }
        });

        RelativeLayout show_join_notification = (RelativeLayout) rootView.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_join_notification);
        TextView joinNotificationTextView  = (TextView) rootView.findViewById(R.id.juin_notification_textview);
        ViewUtils.enableMarquee(joinNotificationTextView);

        // When hidden, the row gets no listeners and the switch keeps its layout state, yet
        // resetToDefaults still checks it and calls setJoinNotification.
        if (joinNotificationVisible) {
            show_join_notification.setVisibility(View.VISIBLE);
            // The default is joinNotificationVisible, which is always true inside this branch.
            boolean joinPush = getContactRepository().getBoolean(AppConstants.joinPushKey, joinNotificationVisible);
            joinNotificationSwitch.setChecked(joinPush);
            show_join_notification.setOnClickListener(joinNotificationClickListener);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setJoinNotification(isChecked);
                }
            });
        } else {
            show_join_notification.setVisibility(View.GONE);
        }

        RelativeLayout resetNotificationLayout = rootView.findViewById(R.id.reset_notification_layout);
        resetNotificationLayout.setOnClickListener(resetClickListener);

        // Labels are set last, after every text view has been looked up; each call also reloads
        // the cached type field from preferences.
        updateCallSoundText();
        updateMessageSoundText();
        updateGroupSoundText();
        ActivityHelper.Companion.getInstance().refresh(getActivity());
        WindowHelper.apply(getActivity());
        return rootView;
    }

    /**
     * Row click listeners are field initializers, so they exist from construction and can be
     * attached in onCreateView even though they are declared after it.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setChecked fires the switch's own listener on the state change, so the key is
            // written there first; the explicit write in each branch stores the same value.
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flipping here goes through messageSoundSwitch's listener, so the message change flag
            // is raised even though this method never calls markSmsSettingsChanged.
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener chatSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // chatSoundSwitch's listener raises no flag, so a row tap here only writes CHAT_SOUND.
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the cached type, which marks the matching SoundItem; the picker itself
            // rereads the key to choose its checked row.
            showSoundTypeDialog(messageSoundType, R.string.message_sound_text, "com.atomcall.atom.MESSAGE_SOUND_TYPE");
        }
    };

    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flip runs groupSoundSwitch's listener, which calls markGroupSettingsChanged
            // before the key is written.
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // As with the sound row, the vibrate switch's listener raises the group flag on the
            // flip.
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(groupSoundType, R.string.group_sound_text, "com.atomcall.atom.GROUP_SOUND_TYPE");
        }
    };

    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flip runs callSoundSwitch's listener, which raises the call change flag.
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.atomcall.atom.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.atomcall.atom.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The call type defaults to true, the phone default, when its key is missing, unlike
            // the message and group types.
            showSoundTypeDialog(callSoundType, R.string.call_sound_text, "com.atomcall.atom.CALL_SOUND_TYPE");

        }
    };

    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch listener has already written the same key and raised the message flag by
            // the time updateQuickChatSettings runs, in both branches.
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                NotificationHelper.getInstance().updateQuickChatSettings();
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                NotificationHelper.getInstance().updateQuickChatSettings();
            }
        }
    };

    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // joinNotificationSwitch's listener also calls setJoinNotification on the state
            // change, so each tap writes joinPushKey and queues the server update from both
            // places.
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotification(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotification(true);
            }
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirm routes to resetConfirmListener, which runs resetToDefaults, and cancel
            // routes to resetCancelListener.
            DialogUtils.showConfirmDialog(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel,
                    resetConfirmListener, resetCancelListener, true);
        }
    };

    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            resetToDefaults();
        }
    };

    /**
     * Empty body: cancelling only lets the dialog close, with no setting changed.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * A missing key counts as the phone default.
     */
    private void updateCallSoundText() {
        // true selects the phone_default_text label and false the titel_zangi label; the result
        // also updates callSoundType, which showSoundTypeDialog later receives.
        callSoundType = PreferenceUtils.getBoolean("com.atomcall.atom.CALL_SOUND_TYPE", true);
        if (callSoundType) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    private void updateGroupSoundText() {
        // A missing key reads as false here, so group sounds start on the titel_zangi label,
        // unlike calls.
        groupSoundType = PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_SOUND_TYPE", false);
        if (groupSoundType) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    private void updateMessageSoundText() {
        // Same mapping as for groups: a missing key reads false and shows titel_zangi.
        messageSoundType = PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND_TYPE", false);
        if (messageSoundType) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * type is the cached sound type, text the title string resource, and sound the preference key
     * that selects which picker opens.
     */
    private void showSoundTypeDialog(boolean type, int text, final String sound) {
        String zangiSound = getString(R.string.zangi_sound_text);
        String phoneDefaultSound = getString(R.string.phone_default_sound_text);

        ArrayList<SoundItem> items = new ArrayList<SoundItem>();
        // The two SoundItem entries keep a fixed order and the one matching type gets true; for
        // type true the phone default entry is marked. The picker builds its visible rows from
        // string resources, not from this list.
        if (type) {
            items.add(new SoundItem(zangiSound, false));
            items.add(new SoundItem(phoneDefaultSound, true));
        } else {
            items.add(new SoundItem(zangiSound, true));
            items.add(new SoundItem(phoneDefaultSound, false));
        }
        // Pick the dialog matching the preference key
        switch (sound) {
            case "com.atomcall.atom.CALL_SOUND_TYPE": {
                showCallSoundDialog(items, text);
                break;
            }
            case "com.atomcall.atom.MESSAGE_SOUND_TYPE": {
                showMessageSoundDialog(items, text);
                break;
            }
            case "com.atomcall.atom.GROUP_SOUND_TYPE": {
                showGroupSoundDialog(items, text);
                break;
            }
        }
    }

    /**
     * The choice is saved as soon as a row is tapped, so there is no OK button; tapping the
     * already-checked row still writes the key and dismisses.
     */
    private void showCallSoundDialog(final List<SoundItem> item, int text) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(text);
        builder.setCancelable(true);
        // Picker index 0 is the app sound and index 1 is the phone default. For example, a stored
        // "true" gives checkedItem = 1, so "phone default" opens preselected. The selection is read
        // fresh from preferences, not from callSoundType.
        int checkedItem = 0;
        if (PreferenceUtils.getBoolean("com.atomcall.atom.CALL_SOUND_TYPE", true)) {
            checkedItem = 1;
        }
        // which is the tapped row index; index 0 stores false and shows titel_zangi, any other
        // index stores true. Unlike the message and group pickers, this one raises no change flag.
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, checkedItem, (dialog, which) -> {
            if (which == 0) {
                PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND_TYPE", String.valueOf(false));
                callSoundType = false;
                callSoundText.setText(getString(R.string.titel_zangi));
            } else {
                PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND_TYPE", String.valueOf(true));
                callSoundType = true;
                callSoundText.setText(getString(R.string.phone_default_text));
            }

            dialog.dismiss();
        });

        Dialog dialog = builder.create();
        // Touching outside or pressing back closes the picker without touching the key.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Sized after show(): width from DialogUtils.getDialogWidth, height wrapping the two rows.
        int dialogWidth = DialogUtils.getDialogWidth();
        int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

    private void showMessageSoundDialog(final List<SoundItem> item, int text) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(text);
        builder.setCancelable(true);
        // Read fresh from preferences with default false, so a missing key preselects row 0, the
        // titel_zangi entry.
        boolean type = PreferenceUtils.getBoolean("com.atomcall.atom.MESSAGE_SOUND_TYPE", false);
        int checkedItem = 0;
        if (type) {
            checkedItem = 1;
        }
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Each branch raises the message flag before writing, so the flag is set even
                    // when the tapped row was already selected.
                    markSmsSettingsChanged();
                    PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundType = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    markSmsSettingsChanged();
                    PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundType = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        int dialogWidth = DialogUtils.getDialogWidth();
        int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

    private void showGroupSoundDialog(List<SoundItem> item, int text) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(text);
        builder.setCancelable(true);
        int checkedItem = 0;
        // Default false matches updateGroupSoundText, so the picker and the label agree when the
        // key is missing.
        if (PreferenceUtils.getBoolean("com.atomcall.atom.GROUP_SOUND_TYPE", false)) {
            checkedItem = 1;
        }
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Both branches raise the group flag, whichever row is tapped.
                    markGroupSettingsChanged();
                    PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundType = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    markGroupSettingsChanged();
                    PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundType = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });


        // No setLayout call here, so unlike the call and message pickers this dialog keeps the
        // builder's default window size.
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Writes each default directly and updates switches, cached types and labels together, so the
     * screen matches storage without reloading. Switches already in their default state fire no
     * listener; those that change do and raise their change flags. The sound type resets write
     * keys directly and raise no flags.
     */
    private void resetToDefaults() {
        chatSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.CHAT_SOUND", String.valueOf(true));

        showPreviewSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.SHOW_PREVIEW", String.valueOf(true));

        messageSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND", String.valueOf(true));

        messageVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.MESSAGE_VIBRATE", String.valueOf(true));

        // Message and group types reset to false, the app's own sound, as a missing key reads.
        PreferenceUtils.putString("com.atomcall.atom.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundType = false;
        messageSoundText.setText(R.string.titel_zangi);

        groupSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND", String.valueOf(true));

        groupVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.GROUP_VIBRATE", String.valueOf(true));

        PreferenceUtils.putString("com.atomcall.atom.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundType = false;
        groupSoundText.setText(R.string.titel_zangi);

        callSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND", String.valueOf(true));

        callVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.atomcall.atom.CALL_VIBRATE", String.valueOf(true));
        
        // The call type resets to true, the phone default, matching the default read when the key
        // is missing.
        PreferenceUtils.putString("com.atomcall.atom.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundType = true;
        callSoundText.setText(R.string.phone_default_text);

        // If quick chat was on, its listener also runs with false, which leaves the preview switch
        // set to true above.
        quickDialogSwitch.setChecked(false);
        PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
        NotificationHelper.getInstance().updateQuickChatSettings();

        // Runs whether or not the join row is visible, so every reset queues a server update.
        joinNotificationSwitch.setChecked(true);
        setJoinNotification(true);
    }

    /**
     * Stores the local key first, then sends the value to ContactsApi on MainApplication's
     * executor instead of the UI thread. value can be used by the anonymous task because it is
     * effectively final. A failure is only logged: the local key keeps the new value and the
     * switch is not reverted.
     */
    private void setJoinNotification(boolean value) {
        String _value = String.valueOf(value);
        PreferenceUtils.putString(AppConstants.joinPushKey, _value);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ContactsApi.getInstance().setJoinNotification(value);
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        };
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    // Flags that call notification sound/vibration settings were changed
    private void markCallSettingsChanged() {
        // Sets the flag in the private "NOTIFICATION" preferences and nothing here clears it;
        // apply() writes asynchronously so the UI thread isn't blocked. getContext() must be
        // non-null, which holds while the fragment is attached. Called only from the call sound
        // and call vibrate switch listeners.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    // Flags that message notification sound/vibration settings were changed
    private void markSmsSettingsChanged() {
        // Same pattern with the message flag key; called from the message sound, message vibrate
        // and quick chat switch listeners and from the message picker.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    // Flags that group notification sound/vibration settings were changed
    private void markGroupSettingsChanged() {
        // Same pattern with the group flag key; called from the group sound and group vibrate
        // switch listeners and from the group picker.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }
}
