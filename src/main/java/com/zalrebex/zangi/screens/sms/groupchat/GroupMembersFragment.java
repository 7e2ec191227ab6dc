/*
 * Shows a group chat's info screen (name, avatar, member list, shared-media entry, mute setting,
 * add and leave actions) and also serves as the last step of creating a new group. onCreateView
 * picks the mode from the hosting intent: a passed conversation is reloaded from the repository
 * and edited in place, while its absence builds an unsaved group from the passed number list and
 * opens name editing at once. The confirm menu item drives edits: for a new group it stores the
 * group, sends its creation and closes the hosting screens; for an existing one it toggles edit
 * mode and sends a rename and any cropped avatar. Avatar changes flow from camera or gallery
 * through onActivityResult into the crop step, which leaves a pending path that saveGroupChanges
 * writes to the group's directory and uploads. Broadcast receivers and notification observers
 * registered in onCreateView refresh members, name, avatar and mute label, and onDestroyView
 * removes them.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ProfileImageActivity;
import com.zalrebex.zangi.screens.contacts.ActionSheetDialog;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity;
import com.zalrebex.zangi.screens.sms.gallery.DestinationType;
import com.zalrebex.zangi.screens.utils.AvatarInitialLoader;
import com.zalrebex.zangi.listeners.BottomSheetItemClickListener;
import com.zalrebex.zangi.utils.ChatMemberComparator;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.ThumbnailCache;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class GroupMembersFragment extends BaseScreenFragment {

    /**
     * Serves as the screen tag set in the constructor, as the log tag, and as the fragment tag for
     * the leave-group action sheet.
     */
    private static String TAG = GroupMembersFragment.class.getCanonicalName();
    /**
     * Numbers queued by tapping the single-contact row; when the confirm item reaches
     * onOptionsItemSelected, each entry is passed in order to addMemberToGroup.
     */
    List<String> pendingNumbers = new ArrayList<>();
    public LinearLayout contactListHolder;
    MenuItem.OnMenuItemClickListener menuItemClickListener;
    /**
     * Set by handleCropResult once a crop succeeds; saveGroupChanges deletes the temporary cropped
     * file only when this is true.
     */
    boolean avatarChanged = false;
    private MenuItem confirmMenuItem;
    private TextView groupNameText;
    private EditText groupNameEdit;
    private TextView memberSizeText;
    private ImageView groupImage;
    private LinearLayout addMemberLayout;
    private LinearLayout groupContactsLayout;
    private LinearLayout leaveGroupLayout;
    /**
     * Refilled by searchTextWatcher on every text change in the contact search field.
     */
    private List<ZangiContact> contactsSearchResults;
    /**
     * Holds the conversation reloaded from the repository for an existing group, or a fresh
     * in-memory one for a new group; createGroup replaces the latter with the stored conversation.
     */
    protected Conversation conversation;
    /**
     * The group whose members are drawn; the broadcast receiver swaps in the stored copy when an
     * event for this group arrives, and the leave listener re-reads it from the conversation.
     */
    private ZangiGroup zangiGroup;
    private BroadcastReceiver groupChatReceiver;
    private TextView editPhotoText;
    /**
     * Path of a cropped image waiting to be saved; handleCropResult sets it, enterEditMode clears
     * it, and saveGroupChanges acts only when it is non-empty.
     */
    private String pendingAvatarPath;
    private EditText contactsSearchEdit;
    private LinearLayout membersLayout;
    private LinearLayout sharedMediaHolder;
    private RelativeLayout muteLayout;
    private TextView muteTillText;
    /**
     * Absolute path of the file the camera app is told to write; onActivityResult reads it back
     * when the camera request returns.
     */
    private String currentPhotoPath;
    private TextView singleContactNumber;
    private RelativeLayout singleContactLayout;
    /**
     * Numbers of the current members, rebuilt by updateMembersView through createMemberView and
     * handed to the contact picker through addZangiNumbers.
     */
    private List<ZangiNumber> selectedNumbers = new ArrayList<>();
    /**
     * Starts true; onCreateView sets it to false when the intent carries an existing conversation,
     * and most visibility and lifecycle branches test it.
     */
    private boolean isNewGroup = true;
    /**
     * Sheet positions follow the order the items are added: position 0 is the keep-history entry
     * and passes false as leaveGroup's second argument, position 1 is the delete entry and passes
     * true. In both cases the screen is closed first and the request is sent only while the
     * current user is still a member.
     */
    protected View.OnClickListener leaveGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheetDialog sheet = new ActionSheetDialog();
            sheet.setCancelVisible(false);
            List<BottomSheetAdapter.SheetItem> items = new java.util.ArrayList<>();
            items.add(new BottomSheetAdapter.SheetItem(0, R.string.leave_and_keep_history));
            items.add(new BottomSheetAdapter.SheetItem(0, R.string.leave_and_delete_group));
            BottomSheetAdapter adapter = new BottomSheetAdapter(getActivity(), items);
            sheet.setAdapter(adapter);
            sheet.setItemClickListener(new BottomSheetItemClickListener() {
                @Override
                public void onItemClick(int which) {
                    if (which != 0) {
                        if (which == 1) {
                            // Re-reads the group from the conversation so the membership check
                            // sees the conversation's current group rather than whatever the field
                            // last held.
                            zangiGroup = conversation.getZangiGroup();
                            if (zangiGroup.containsMember(getIdentityUsername())) {
                                goBack();
                                ZangiEngine.getInstance().getMessagingService().leaveGroup(conversation, true);
                            }
                        }
                    } else {
                        zangiGroup = conversation.getZangiGroup();
                        if (zangiGroup.containsMember(getIdentityUsername())) {
                            goBack();
                            ZangiEngine.getInstance().getMessagingService().leaveGroup(conversation, false);
                        }
                    }
                }
            });
            // Skips showing the sheet when the fragment is detached or its activity is finishing,
            // so no dialog is attached to a screen that is going away.
            if (getActivity() != null && !getActivity().isFinishing()) {
                sheet.show(getChildFragmentManager(), TAG);
            }
        }
    };
    /**
     * checkPermission returns true when the permission is already held, which opens the picker at
     * once; otherwise the callback opens it only after the user grants it.
     */
    private View.OnClickListener addMemberClickListener = view -> {
        if (PermissionUtils.checkPermission(view.getContext(), 1006, true, (list, granted) -> {
            if (granted) {
                openContactPicker();
            }
        })) {
            openContactPicker();
        }
    };
    /**
     * Searches contacts with the whole current field text on each change rather than with the
     * changed span.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String pattern = contactsSearchEdit.getText().toString();
            contactsSearchResults = ZangiEngine.getInstance().getContactService().searchContacts(pattern, 1, true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Registers TAG as this screen's tag.
     */
    public GroupMembersFragment() {
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMemberInput();
            }
        };
        setScreenTag(TAG);
    }

    /**
     * Replaces the main layout with the contact picker in group-info mode and adds the transaction
     * to the back stack, so pressing back returns to this screen; the current members' numbers go
     * along with the conversation.
     */
    private void openContactPicker() {
        ContactsFragment contactsFr = new ContactsFragment();
        contactsFr.setScreenType(ContactsFragment.ContactsScreenType.GROUP_INFO, conversation);
        contactsFr.addZangiNumbers(selectedNumbers);
        FragmentManager frMgr = getActivity().getSupportFragmentManager();

        frMgr.beginTransaction().replace(R.id.main_layout_general, contactsFr).addToBackStack("").commit();
    }

    /**
     * The request code handed to the camera intent is the one onActivityResult tests to treat the
     * result as a fresh capture.
     */
    private void takePhoto() {
        openCamera(1955);
    }

    /**
     * Normalizes the number typed into the single-contact row. A null result shows the
     * invalid-number toast; a number isValidNumber rejects returns silently because that method
     * has already shown its own toast. On success a placeholder contact named after the number
     * joins the pending strip and the number is queued for confirm.
     */
    private View.OnClickListener singleContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String normalizeNumber = normalizeNumber(singleContactNumber.getText().toString());
            if (normalizeNumber != null) {
                if (isValidNumber(normalizeNumber)) {
                    ZangiContact contact = new ZangiContact();
                    List<ZangiNumber> list = new ArrayList<>();
                    ZangiNumber number = new ZangiNumber();
                    number.setNumber(normalizeNumber);
                    number.setFullNumber(normalizeNumber);
                    list.add(number);
                    contact.setNumbers(list);
                    contact.setName(normalizeNumber);
                    // Chip ids are the strip's child count plus 100, so the third chip added to an
                    // empty strip gets id 102.
                    membersLayout.addView(createContactView(contact, membersLayout.getChildCount() + 100));
                    pendingNumbers.add(normalizeNumber);
                    contact.setAddGroup(true);
                    // Clearing the search field refreshes the search results through
                    // searchTextWatcher.
                    contactsSearchEdit.setText("");
                } else {
                    return;
                }
            } else {
                showToastRes(R.string.invalid_number);
            }
        }
    };

    /**
     * The gallery result comes back under this request code and onActivityResult reads the chosen
     * file path from an intent extra.
     */
    private void pickImageFromGallery() {
        getNavigator().openGalleryForResult(this, DestinationType.SELECT_IMAGE_FOR_PROFILE, 1946, null);
    }

    /**
     * Rebuilds the member rows from scratch: the members are sorted with ChatMemberComparator, and
     * each row's position in the sorted list becomes its view id.
     */
    private void updateMembersView() {
        groupContactsLayout.removeAllViews();

        final boolean isRtlDirection = LayoutDirectionManager.Companion.isRtl() ? true : false;

        // createMemberView appends to selectedNumbers, so the list must be emptied before the
        // rebuild; without this each refresh would add the same numbers again.
        selectedNumbers.clear();
        List<ChatMember> sortedMembers = zangiGroup.getActualMembers();
        Collections.sort(sortedMembers, new ChatMemberComparator());
        for (int i = 0; i < sortedMembers.size(); i++) {
            groupContactsLayout.addView(createMemberView(sortedMembers.get(i), i, isRtlDirection));
        }
    }

    /**
     * Shows the shared-media row only when the group has a uid and storage reports at least one
     * media item for it; a missing group or uid hides the row.
     */
    private void updateSharedMediaVisibility() {
        if (zangiGroup == null || zangiGroup.getFiledUid() == null) {
            sharedMediaHolder.setVisibility(View.GONE);
            return;
        }
        String conversationJid = zangiGroup.getFiledUid();
        int mediaKeyCount = NotificationHelper.getInstance().getStorageService().getMediaCount(conversationJid);
        if (mediaKeyCount > 0) {
            sharedMediaHolder.setVisibility(View.VISIBLE);
        } else {
            sharedMediaHolder.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener editPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showAvatarDialog();
        }
    };

    private boolean isEditingName = false;

    /**
     * Compares the trimmed edit text with the shown name. The shown name is kept untrimmed when it
     * starts with a space, so a label " Team" against an edit "Team" counts as changed, while a
     * label "Team " trims to "Team" and matches.
     */
    private boolean hasGroupNameChanged() {
        String nameToSave = groupNameEdit.getText().toString().trim();
        String orgName = groupNameText.getText().toString().startsWith(" ") ? groupNameText.getText().toString() : groupNameText.getText().toString().trim();
        return !nameToSave.equals(orgName);
    }

    /**
     * A new group hides leave and add but shows confirm. An existing group shows all three only
     * while the current user is a member and hides all three otherwise. confirmMenuItem is null
     * until onCreateOptionsMenu runs, hence the checks.
     */
    private void updateMenuVisibility() {
        if (isNewGroup) {
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            if (confirmMenuItem != null) {
                confirmMenuItem.setVisible(true);
            }
        } else {
            if (zangiGroup.containsMember(getIdentityUsername())) {
                leaveGroupLayout.setVisibility(View.VISIBLE);
                addMemberLayout.setVisibility(View.VISIBLE);
                if (confirmMenuItem != null) {
                    confirmMenuItem.setVisible(true);
                }
            } else {
                leaveGroupLayout.setVisibility(View.GONE);
                addMemberLayout.setVisibility(View.GONE);
                if (confirmMenuItem != null) {
                    confirmMenuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Follows the same rule as the menu: hidden for a new group, and shown for an existing one
     * only while the current user is a member.
     */
    private void updateMuteVisibility() {
        if (isNewGroup) {
            muteLayout.setVisibility(View.GONE);
        } else {
            if (zangiGroup.containsMember(getIdentityUsername())) {
                muteLayout.setVisibility(View.VISIBLE);
            } else {
                muteLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the label before sending the rename, so the screen shows the new name straight away.
     */
    private void saveGroupName() {
        String newName = groupNameEdit.getText().toString().trim();
        groupNameText.setText(newName);
        getMessagingService().changeGroupName(conversation, newName);
    }

    /**
     * Needs a non-blank trimmed name; otherwise only a toast is shown and nothing is created. The
     * group is stored first, so the conversation found or made for its uid comes with it; its stored id and configuration are
     * copied into the in-memory group, and every member is stamped with that id. That way the
     * following updateGroup calls write the same row.
     */
    private void createGroup() {
        if (groupNameEdit.getText().toString().trim().length() > 0) {
            zangiGroup.setFiledName(groupNameEdit.getText().toString().trim());
            getContactRepository().saveGroup(zangiGroup);
            conversation = getContactRepository().getOrCreateConversation(zangiGroup.getFiledUid());
            if (conversation != null) {
                zangiGroup.setFiledId(conversation.getZangiGroup().getFiledId());
                zangiGroup.setConfiguration(conversation.getZangiGroup().getConfiguration());
                for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                    zangiGroup.getAllMembers().get(i).setGroupId(conversation.getZangiGroup().getFiledId());
                }
                // Marks the group as created before the avatar is handled and before the group row
                // is updated.
                zangiGroup.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                // Passing true tells uploadGroupAvatar that the avatar belongs to a newly created
                // group.
                saveGroupChanges(true);
                // Reads the size of the avatar file saveGroupChanges may just have written;
                // getAvatarSize returns 0 when the directory or file is missing, and then no size
                // is recorded.
                long imageSize = getAvatarSize(zangiGroup);
                if (imageSize > 0) {
                    zangiGroup.setAvatarSize(imageSize);
                    getContactRepository().updateGroup(zangiGroup);
                }
                getContactRepository().updateGroup(zangiGroup);
                conversation.setZangiGroup(zangiGroup);
                conversation.setLastUpdateDate(System.currentTimeMillis());
                conversation.setGroup(true);
                getContactRepository().updateConversation(conversation);
            }

            Logger.info("GOUP_CREATE","     MEMBERS_FRAGMENT_JID ==== " + conversation.getConversationJid());
            // The creation request is sent only after the conversation and group rows have been
            // stored.
            getMessagingService().createGroup(conversation);
            // Asks conversation lists to reload so the new group appears.
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.UPDATE_ALL_CONVERSATIONS, null);
            // Closes the hosting activities. A missing instance surfaces as a
            // NullPointerException, which is logged and ignored so group creation still completes.
            try {
                EmptyActivity.Companion.getSInstance().get().finish();
            } catch (NullPointerException e) {
                Logger.info(TAG, e.toString());
            }
            try {
                BaseFragmentActivity.sInstance.finish();
            } catch (NullPointerException e) {
                Logger.info(TAG, e.toString());
            }
        } else {
            showToastRes(R.string.set_group_name_text);
        }
    }

    /**
     * Removes the cropped image that getCroppedFile pointed the cropper at, when the temp
     * directory and file exist.
     */
    private void deleteCroppedImage() {
        String dir = CoreServiceImpl.tempDir;
        File tempDirectory = new File(dir);
        if (tempDirectory.exists()) {
            File croppedAvatar = new File(tempDirectory.getPath() + "/cropped");
            if (croppedAvatar.exists()) {
                croppedAvatar.delete();
            }
        }
    }

    /**
     * Item 0 takes a photo and item 1 picks one from the gallery, each behind its own permission
     * check. The window width comes from DialogUtils, and the -2 height is WRAP_CONTENT.
     */
    private void showAvatarDialog() {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);
        builder.setItems(new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_photo)}, (dialog, which) -> {
            switch (which) {
                case 0:
                    takePhotoWithPermission();
                    break;
                case 1:
                    pickImageWithPermission();
                    break;
                default:
                    break;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), -2);
        DialogUtils.styleDialog(dialog);
    }

    /**
     * Clears pendingAvatarPath so that only a crop made during this edit session is saved on
     * confirm. The edit field starts with the current label, fully selected, and with the keyboard
     * shown.
     */
    private void enterEditMode() {
        isEditingName = true;
        pendingAvatarPath = null;
        groupNameText.setVisibility(View.GONE);
        groupNameEdit.setVisibility(View.VISIBLE);
        groupNameEdit.setText(groupNameText.getText());
        groupNameEdit.requestFocus();
        groupNameEdit.selectAll();
        if (confirmMenuItem != null) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }
        focusAndShowKeyboard(groupNameEdit);
    }

    /**
     * Creates the temp directory when it is missing so the cropper can write its output;
     * deleteCroppedImage removes the same file later.
     */
    private File getCroppedFile() {
        String dir = CoreServiceImpl.tempDir;
        File tempDirectory = new File(dir);
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
        return new File(tempDirectory.getPath() + "/cropped");
    }

    /**
     * Restores the read-only label, hides the edit-photo hint and deletes any camera capture left
     * in the shared temp folder that openCamera writes to.
     */
    private void exitEditMode() {
        isEditingName = false;
        groupNameText.setVisibility(View.VISIBLE);
        editPhotoText.setVisibility(View.INVISIBLE);
        groupNameEdit.setVisibility(View.GONE);
        hideKeyboardForView(groupNameEdit);
        if (confirmMenuItem != null) {
            confirmMenuItem.setIcon(R.drawable.edit_profile);
        }
        String avatarTempDir = CoreServiceImpl.groupChatDir + "temp";
        File groupDirectory = new File(avatarTempDir);
        if (groupDirectory.exists()) {
            File avatarFile = new File(groupDirectory.getPath() + "/avatar.png");
            if (avatarFile.exists()) {
                avatarFile.delete();
            }
        }
    }

    /**
     * Same permission pattern as adding members: an immediate call when already granted, otherwise
     * a call from the grant callback.
     */
    private void takePhotoWithPermission() {
        if (PermissionUtils.checkPermission(getActivity(), 1011, true, (list, granted) -> {
            if (granted) {
                takePhoto();
            }
        })) {
            takePhoto();
        }
    }

    /**
     * Uses the same pattern with its own request code before opening the gallery.
     */
    private void pickImageWithPermission() {
        if (PermissionUtils.checkPermission(getActivity(), 1007, true, (list, granted) -> {
            if (granted) {
                pickImageFromGallery();
            }
        })) {
            pickImageFromGallery();
        }
    }

    /**
     * Returns null for null or empty input without calling PhoneUtils; otherwise returns whatever
     * PhoneUtils.normalizeNumber gives, which may also be null.
     */
    private String normalizeNumber(String num) {
        if (num == null || num.length() == 0) {
            return null;
        }
        return PhoneUtils.normalizeNumber(num, PhoneUtils.getCountryCode(), false);
    }

    /**
     * Stores the same string as both the number and the full number.
     */
    private ZangiNumber createNumber(String num) {
        ZangiNumber number = new ZangiNumber();
        number.setNumber(num);
        number.setFullNumber(num);
        return number;
    }

    /**
     * Decodes the image scaled to about 250 by 250 pixels, rotates it by the orientation read for
     * the file (parsed as an int), then centre-crops it to exactly 250 by 250 and recycles the
     * rotated input.
     */
    private Bitmap createThumbnail(String path) {
        Bitmap bmp = ProfileServiceImpl.rotateBitmap(MediaUtils.decodeScaledBitmap(path, 250, 250), Integer.parseInt(ProfileServiceImpl.getImageOrientation(path)));
        return ThumbnailUtils.extractThumbnail(bmp, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * The thumbnail is built from the same file path that is then copied as the full-size image.
     */
    private void saveAvatar(String filePath) {
        Bitmap bmp = createThumbnail(filePath);
        saveGroupAvatar(zangiGroup, bmp, filePath);
    }

    /**
     * Returns false silently for empty input, and shows a toast when the number can't be
     * normalized or equals the registered number of this device.
     */
    private boolean isValidNumber(String num) {
        if (num == null || num.length() == 0) {
            return false;
        }
        String normalizedNum = PhoneUtils.normalizeNumber(num, PhoneUtils.getCountryCode(), false);
        if (normalizedNum == null) {
            showToastRes(R.string.invalid_number);
            return false;
        }
        if (normalizedNum.equals(PhoneUtils.getCurrentNumber())) {
            showToastRes(R.string.same_number_as_registred);
            return false;
        }
        return true;
    }

    /**
     * Has the camera app write into avatar.png in the group temp folder, recording that path for
     * onActivityResult. When storage is unavailable only an error is logged and no camera is
     * opened.
     */
    private void openCamera(int requestCode) {
        if (MediaUtils.isStorageAvailable()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String avatarTempDir = CoreServiceImpl.groupChatDir + "temp";
            File groupDirectory = new File(avatarTempDir);
            if (!groupDirectory.exists()) {
                groupDirectory.mkdirs();
            }
            File file = new File(groupDirectory.getPath() + "/avatar.png");
            currentPhotoPath = file.getAbsolutePath();
            // From API 24 on, file URIs can't be passed to other apps, so a FileProvider content
            // URI is used there; older versions get a plain file URI.
            Uri photoURI = Build.VERSION.SDK_INT <= 23 ? Uri.fromFile(file) :
                FileProvider.getUriForFile(getActivity(),
                    "com.atomcall.atom.provider",
                    file);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, requestCode);
        } else {
            Logger.error(TAG, "CAN NOT ACCESS STORAGE");
        }
    }

    /**
     * For a new group goBack is called first, and the method still goes on. While the name is
     * being edited it only leaves edit mode. Otherwise it hides confirm, empties the search field,
     * hides the contact list and clears the pending chip strip.
     */
    public void resetMemberInput() {
        if (isNewGroup) {
            goBack();
        }

        if (isEditingName) {
            exitEditMode();
            return;
        }
        confirmMenuItem.setVisible(false);
        contactsSearchEdit.setText("");
        hideKeyboardForView(contactsSearchEdit);
        contactListHolder.setVisibility(View.GONE);
        membersLayout.removeAllViews();
    }

    /**
     * Routes three results: a camera capture goes to cropping when OK and its file is deleted
     * otherwise; the crop result goes to handleCropResult; an OK gallery pick is cropped when the
     * returned path exists. Any exception is logged and a camera-error toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult");
        try {
            if (requestCode == 1955) {
                File f = new File(currentPhotoPath);
                Uri contentUri = Uri.fromFile(f);
                if (resultCode == Activity.RESULT_OK) {
                    Logger.info(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                    Logger.info(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                    cropImage(contentUri);
                } else {
                    if (f.exists()) {
                        f.delete();
                    }
                }
            } else if (requestCode == 6709) {
                handleCropResult(resultCode, data);
            } else if (requestCode == 1946 && resultCode == Activity.RESULT_OK) {
                // The gallery returns a file path string in this extra, not a content URI, so it
                // is wrapped in a File.
                String URI = data.getStringExtra("com.atomcall.atom.PHOTO_URI");
                Logger.debug(TAG, "onActivityResult URI = " + URI);
                File f = new File(URI);
                if (f.exists()) {
                    Uri contentUri = Uri.fromFile(f);
                    cropImage(contentUri);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error during capture from camera e = " + e.getMessage());
            Toast.makeText(MainApplication.Companion.getMainContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the edit and leave items, makes confirm visible and then lets updateMenuVisibility
     * hide it where needed. While the name is being edited confirm shows the confirm icon. The
     * click listener attached here is the one onCreateView assigns.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_member_menu, menu);
        confirmMenuItem = menu.findItem(R.id.confirm_button);
        confirmMenuItem.setVisible(true);
        menu.findItem(R.id.edit_contact_button).setVisible(false);
        menu.findItem(R.id.leaveGroup_button).setVisible(false);

        if (isEditingName) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }
        confirmMenuItem.setOnMenuItemClickListener(menuItemClickListener);
        updateMenuVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View groupContactList = inflater.inflate(R.layout.group_chat_contacts_info_screen, container, false);
        setHasOptionsMenu(true);

        groupNameText = (TextView) groupContactList.findViewById(R.id.group_name);
        groupNameEdit = (EditText) groupContactList.findViewById(R.id.group_name_edit);
        memberSizeText = (TextView) groupContactList.findViewById(R.id.member_size);
        groupImage = (ImageView) groupContactList.findViewById(R.id.group_image);
        groupImage.setBackgroundResource(R.drawable.add_contact_background);
        // Opens the full-screen viewer when the group's avatar.png exists and isn't empty;
        // otherwise offers the camera-or-gallery dialog.
        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversation != null) {
                    String groupUid = conversation.getZangiGroup().getFiledUid();
                    String groupAvatarPath = CoreServiceImpl.groupChatDir + groupUid + "/avatar.png";
                    File f = new File(groupAvatarPath);
                    if (f.exists() && f.length() > 0) {
                        Intent intent = new Intent(getActivity(), ProfileImageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("FiledUid", groupUid);
                        startActivity(intent);
                    } else {
                        showAvatarDialog();
                    }
                }
            }
        });
        addMemberLayout = (LinearLayout) groupContactList.findViewById(R.id.add_group_member);
        groupContactsLayout = (LinearLayout) groupContactList.findViewById(R.id.group_contacts_layout);
        leaveGroupLayout = (LinearLayout) groupContactList.findViewById(R.id.leave_group_layout);
        contactListHolder = (LinearLayout) groupContactList.findViewById(R.id.contact_list_holder);
        editPhotoText = (TextView) groupContactList.findViewById(R.id.edit_photo);
        editPhotoText.setText(R.string.my_account_photo_edit);
        contactsSearchEdit = (EditText) groupContactList.findViewById(R.id.contacts_search_et);
        membersLayout = (LinearLayout) groupContactList.findViewById(R.id.group_chat_members_layout);
        sharedMediaHolder = (LinearLayout) groupContactList.findViewById(R.id.shared_media_holder);

        HorizontalScrollView scrollView = (HorizontalScrollView) groupContactList.findViewById(R.id.members_horizontal_scroll_view);
        RelativeLayout contactListLayout = (RelativeLayout) groupContactList.findViewById(R.id.contact_list_layout);

        singleContactNumber = (TextView) groupContactList.findViewById(R.id.single_contact_number);
        singleContactLayout = (RelativeLayout) groupContactList.findViewById(R.id.single_message_contact_layout);
        new AvatarInitialLoader(getActivity(), R.drawable.ic_default_contact_avatar);
        muteLayout = (RelativeLayout) groupContactList.findViewById(R.id.mute_layout);
        muteTillText = (TextView) groupContactList.findViewById(R.id.mute_layout_till_text);
        // A conversation extra selects the existing-group mode; its absence selects the new-group
        // mode.
        conversation = (Conversation) getActivity().getIntent().getSerializableExtra("com.atomcall.atom.GET_GROUP_CHAT");

        // The number list is used only in the new-group branch.
        List<ZangiNumber> qbContacts = (List<ZangiNumber>) getActivity().getIntent().getSerializableExtra("com.atomcall.atom.GET_GROUP_CHAT_NUMBERS");
        if (conversation != null) {
            // Reloads the conversation by its stored id so the screen works with current data
            // rather than the copy passed in the intent.
            conversation = getContactRepository().getConversationById(conversation.getConversationFildId());
            zangiGroup = conversation.getZangiGroup();
            groupNameText.setText(zangiGroup.getFiledName());
            memberSizeText.setText(String.valueOf(zangiGroup.getActualMembers().size()));
            ThumbnailCache.INSTANCE.loadImage(getContext(), groupImage, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);

            leaveGroupLayout.setOnClickListener(leaveGroupClickListener);
            addMemberLayout.setOnClickListener(addMemberClickListener);
            isNewGroup = false;
            updateSharedMediaVisibility();
            // Shows the mute label only when mute information exists for this conversation.
            ConversationMute mute = getMuteService().getMuteInfo(conversation);
            if (mute != null) {
                updateMuteLabel(mute.getMuteOption(), mute.getTillWhen(), muteTillText, false);
            }
            muteLayout.setVisibility(View.VISIBLE);
        } else {
            isNewGroup = true;
            // A new group opens directly in name editing, since confirm creates the group from
            // that name.
            enterEditMode();
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            sharedMediaHolder.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);

            conversation = new Conversation();
            zangiGroup = new ZangiGroup();
            zangiGroup.createGroupChat(qbContacts, "", "");
            // The count adds one for the current user, so three picked contacts show 4.
            memberSizeText.setText(String.valueOf(qbContacts.size() + 1));
            conversation.setConversationJid(zangiGroup.getFiledUid());
            conversation.setZangiGroup(zangiGroup);

            Conversation temp = conversation;
            if (temp != null) {
                zangiGroup.setFiledId(conversation.getZangiGroup().getFiledId());
                for (int i = 0; i < zangiGroup.getAllMembers().size(); i++) {
                    zangiGroup.getAllMembers().get(i).setGroupId(conversation.getZangiGroup().getFiledId());
                }
                conversation.setZangiGroup(zangiGroup);
                conversation.setLastUpdateDate(System.currentTimeMillis());
                conversation.setGroup(true);
            }

            Logger.info("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + conversation.getConversationJid());
        }

        // Runs for both modes after zangiGroup is set, drawing the rows and filling
        // selectedNumbers.
        updateMembersView();
        updateMuteVisibility();
        editPhotoText.setOnClickListener(editPhotoClickListener);
        singleContactLayout.setOnClickListener(singleContactClickListener);

        contactsSearchEdit.addTextChangedListener(searchTextWatcher);

        // Looks up the stored conversation for the room id in the broadcast and ignores events
        // with no stored conversation or for another group. For this group it swaps in the stored
        // group and redraws the members. A creation event matching this conversation closes this
        // screen and opens the conversation.
        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newGroupJid = intent.getStringExtra("com.atomcall.atom.GROUP_CHAT_ROOMID");
                Conversation receivedCon = getContactRepository().getConversation(newGroupJid);
                if (receivedCon == null) return;

                if (zangiGroup == null || !zangiGroup.getFiledUid().equals(newGroupJid))
                    return;
                ZangiGroup receivedGroup = receivedCon.getZangiGroup();
                if (receivedGroup != null) {
                    zangiGroup = receivedGroup;
                    updateMembersView();
                }

                // Join and leave events need nothing beyond the redraw above; the kick action
                // registered below has no case and so also gets only the redraw.
                switch (intent.getAction()) {
                    case "com.atomcall.atom.GROUP_CHAT_JOIN_ROOM":
                        break;
                    case "com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM":
                        break;
                    case "com.atomcall.atom.GROUP_CHAT_CREATED":
                        if (conversation.getConversationJid().equals(receivedCon.getConversationJid())) {
                            ChatNavigator.Navigator.setOpenedFromGroupInfo(false);
                            getActivity().onBackPressed();
                            ChatNavigator.Navigator.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
                        }
                        break;
                }
            }
        };

        // New groups are created on confirm. For existing groups the item toggles edit mode.
        // Blank text is rejected with a toast and editing stays open. Rename is sent
        // only when the text differs, while a pending avatar is saved either way. Always returns
        // true.
        menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                hideKeyboardForView(groupNameEdit);

                if (isNewGroup) {
                    // Scrolls the home screen to the chat list before creating, when a home screen
                    // instance exists.
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().scrollToChatScreen();
                    }
                    createGroup();
                } else {
                    if (isEditingName) {
                        if (groupNameEdit.getText().toString().trim().length() == 0) {
                            showToastRes(R.string.set_group_name_text);
                            return true;
                        } else if (hasGroupNameChanged()) {
                            saveGroupName();
                        }

                        saveGroupChanges(false);
                        exitEditMode();

                    } else enterEditMode();
                }
                return true;
            }
        };

        // Opens shared media for this group alone by passing an array holding just its uid.
        sharedMediaHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zangiGroup == null || zangiGroup.getFiledUid() == null) {
                    return;
                }
                String[] cons = new String[]{zangiGroup.getFiledUid()};
                Intent intent = new Intent(getActivity(), SharedMediaActivity.class);
                intent.putExtra(AppConstants.SHARED_MEDIA_UIDS, cons);
                startActivity(intent);
            }
        });

        // Registers one receiver for four actions; the single unregisterReceiver call in
        // onDestroyView removes all four registrations.
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.atomcall.atom.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.atomcall.atom.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.atomcall.atom.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.atomcall.atom.GROUP_CHAT_KICK_USER"));
        // Sets the label from the group currently held, so it shows the name from the last refresh
        // of that object.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.GROUP_CHANGED, (o) -> {
            groupNameText.setText(zangiGroup.getFiledName());
            return Unit.INSTANCE;
        });
        // The cached bitmap is evicted first, so the reload decodes the new avatar instead of
        // returning the cached one.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.GROUP_AVATAR_CHANGED, (o) -> {
            ThumbnailCache.INSTANCE.removeBitmap(zangiGroup.getFiledUid());
            ThumbnailCache.INSTANCE.loadImage(getContext(), groupImage, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            return Unit.INSTANCE;
        });

        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuteOptions(conversation, null);
            }

        });
        // The payload is an Intent carrying the mute option and the end time; a missing end time
        // defaults to 0.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.MUTE_CHANGED, (o) -> {
            Intent intent = (Intent) o;
            updateMuteLabel((ConversationMute.MuteOption) intent.getSerializableExtra("com.atomcall.atom.MUTE_CHANGED_TYPE"), intent.getLongExtra("com.atomcall.atom.MUTE_CHANGED_TILL_WHEN", 0L), muteTillText, false);
            return Unit.INSTANCE;
        });
        return groupContactList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pairs with the registrations in onCreateView, so each created view has its receiver and
     * observers removed once.
     */
    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(groupChatReceiver);
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroyView();
    }

    /**
     * Adds every queued number, then resets the input strip through resetMemberInput.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.confirm_button:
                for (int i = 0; i < pendingNumbers.size(); i++) {
                    addMemberToGroup(pendingNumbers.get(i));
                }
                resetMemberInput();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only existing groups run the mute timer; a new group has no stored conversation to time.
     */
    @Override
    public void onPause() {
        if (!isNewGroup) {
            getMuteService().stopMuteTimer();
        }
        super.onPause();
    }

    /**
     * Restarts the timer stopped in onPause for the same conversation.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isNewGroup) {
            getMuteService().startMuteTimerFor(conversation);
        }
    }

    /**
     * Builds one member row holding a divider line and a photo-plus-name line. The current user is
     * found by a substring match of the identity username in the member jid. Other members are
     * looked up first through the contact importer, then by the jid part before the first '|'.
     * Rows for others in existing groups get a long-press remove action.
     */
    private LinearLayout createMemberView(ChatMember inputMember, int id, boolean isRtl) {
        LinearLayout rootLayout = new LinearLayout(getActivity());
        LinearLayout userLayout = new LinearLayout(getActivity());
        TextView member = new TextView(getActivity());
        member.setMaxLines(1);
        member.setEllipsize(TextUtils.TruncateAt.END);
        member.setPadding(0, 0, ScreenUtils.dpToPx(20), 0);
        ImageView memberPhoto = new ImageView(getActivity());
        ImageView line = new ImageView(getActivity());

        rootLayout.setId(id);
        String userJid = inputMember.getMemberJid();
        ZangiContact contact = null;
        boolean isThisUser = inputMember.getMemberJid().contains(getIdentityUsername()) ? true : false;
        if (!isThisUser) {
            contact = getContactImporter().findContact(userJid);
            if (contact == null) contact = ContactsManager.INSTANCE.getContactByNumber(userJid.split("\\|")[0]);
        }
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setClickable(true);
        // No remove action for the current user's own row, or while the group is still unsaved.
        if (!isThisUser && !isNewGroup) {
            rootLayout.setOnLongClickListener(v -> {
                confirmRemoveMember(inputMember, member.getText());
                return true;
            });
        }
        LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        rootLayoutParams.gravity = Gravity.CENTER;
        line.setBackgroundColor(Color.parseColor("#E8E9F0"));
        LayoutParams memberParams = new LayoutParams(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));
        LayoutParams userParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        userParams.gravity = Gravity.CENTER_VERTICAL;

        // The margins are mirrored for right-to-left layouts: there the photo gets 20dp and the
        // name 12dp on the end side, while left-to-right uses 12dp and 10dp.
        if (isRtl) {  memberParams.setMargins(0, ScreenUtils.dpToPx(4), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(4)); userParams.setMargins(0, 0, ScreenUtils.dpToPx(12), 0); }
        else  { userParams.setMargins(ScreenUtils.dpToPx(10), 0, 0, 0); memberParams.setMargins(0, ScreenUtils.dpToPx(4), ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(4));}

        member.setLayoutParams(userParams);
        memberPhoto.setLayoutParams(memberParams);
        rootLayoutParams.gravity = Gravity.CENTER;

        member.setTextColor(Color.BLACK);
        member.setTextSize(16);
        if (isThisUser) {
            member.setText(R.string.you);
            loadOwnAvatar(memberPhoto);
        }
        else if (contact != null) {
            contact.setAddGroup(true);
            // Formats the jid's number the same way as each contact number, so only the contact's
            // numbers that match this member are added to selectedNumbers.
            String currentUser = PhoneUtils.formatNumber(PhoneUtils.getNumberFromJid(userJid), PhoneUtils.getCountryCode(), false);
            List<ZangiNumber> numberList = contact.getOnlyZangiNumbersList();
            for (ZangiNumber gotNumber : numberList) {
                String normNumber = PhoneUtils.formatNumber(gotNumber.getNumber(), PhoneUtils.getCountryCode(), false);
                if (normNumber != null && normNumber.equals(currentUser)) {
                    gotNumber.setContactExtId(contact.getExtId());
                    selectedNumbers.add(gotNumber);
                }
            }
            member.setText(contact.getName());
            // Uses the contact's first number as the avatar key, preferring the E.164 form, then
            // the full number, then a formatted plain number.
            ZangiNumber number = contact.getNumbers().get(0);
            String numberString = null;
            if (number.getE164Number() != null) {
                numberString = number.getE164Number();
            } else if (number.getFullNumber() != null) {
                numberString = number.getFullNumber();
            } else {
                numberString = PhoneUtils.formatNumber(number.getNumber(), PhoneUtils.getCountryCode(), false);
            }
            ThumbnailCache.INSTANCE.loadImage(getContext(), memberPhoto, numberString, contact.getName(), false, R.drawable.ic_default_contact_avatar, null);
        } else {
            // Members with no contact add their raw jid as a number; the name is the profile's
            // display name when a profile exists, otherwise the extracted number.
            selectedNumbers.add(createNumber(userJid));
            Profile profileName = ZangiEngine.getInstance().getProfileService().getProfile(ScreenUtils.extractNumber(userJid));
            String formattedName = profileName == null ? ScreenUtils.extractNumber(userJid) : ProfileServiceImpl.getDisplayName(profileName, ScreenUtils.extractNumber(userJid));
            member.setText(formattedName);
            ThumbnailCache.INSTANCE.loadImage(getContext(), memberPhoto, ScreenUtils.extractNumber(userJid), null, false, R.drawable.ic_default_contact_avatar, null);
        }
        userLayout.addView(memberPhoto);
        userLayout.addView(member);
        rootLayout.addView(line);
        rootLayout.addView(userLayout);
        rootLayoutParams.setMargins(ScreenUtils.dpToPx(11), 0, 0, 0);
        rootLayout.setLayoutParams(rootLayoutParams);
        return rootLayout;
    }

    /**
     * The owner and the admins may remove any member but the owner.
     */
    private void confirmRemoveMember(ChatMember chatMember, CharSequence name) {
        ChatMember me = conversation.getMe();
        // Returns without showing anything when this user's own membership is unknown or is a
        // plain member, or when the target is the owner.
        if (me == null || me.getMemberType() == MemberRole.MEMBER || chatMember.getMemberType() == MemberRole.OWNER) {
            return;
        }
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setMessage(name);
        // The dialog shows the member's displayed name; only the positive button sends the kick
        // request, and the negative button just dismisses.
        builder.setPositiveButton(R.string.remove, (dialog, which) -> getMessagingService().kickMember(conversation, chatMember));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Decodes the account image only when the profile has a non-empty image value and the image
     * file exists; when either check fails or decoding returns null, the default avatar is shown
     * instead.
     */
    private void loadOwnAvatar(ImageView memberPhoto) {
        String accountImagePath = NotificationHelper.getInstance().getProfileService().getAvatarPath(getIdentityUsername());
        Profile me = ZangiEngine.getInstance().getProfileService().getMyProfile();
        if (me != null && me.getImg() != null && (!me.getImg().isEmpty()) && ZangiEngine.getInstance().getProfileService().profileImageExists(getIdentityUsername(), true)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            Bitmap m = BitmapFactory.decodeFile(accountImagePath, options);
            if (m != null) {
                memberPhoto.setImageBitmap(MediaUtils.getRoundedBitmap(m, 0));
            } else {
                memberPhoto.setImageResource(R.drawable.ic_default_contact_avatar);
            }
        } else {
            memberPhoto.setImageResource(R.drawable.ic_default_contact_avatar);
        }
    }

    /**
     * Builds a small chip for a number waiting to be added: a 40dp photo keyed by the contact's
     * display number above a 12sp name.
     */
    private LinearLayout createContactView(ZangiContact contact, int id) {
        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setId(id);
        rootLayout.setClickable(true);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView memberPhoto = new ImageView(getActivity());
        TextView member = new TextView(getActivity());
        member.setTextSize(12);
        LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rootLayoutParams.gravity = Gravity.CENTER;
        rootLayoutParams.setMargins(ScreenUtils.dpToPx(3), 0, ScreenUtils.dpToPx(3), 0);
        RelativeLayout.LayoutParams memberParams = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40));

        member.setText(contact.getName());
        ThumbnailCache.INSTANCE.loadImage(getContext(), memberPhoto, contact.getDisplayNumber(), contact.getName(), false, R.drawable.ic_default_contact_avatar, null);
        memberPhoto.setLayoutParams(memberParams);
        rootLayout.addView(memberPhoto);
        rootLayout.addView(member);
        rootLayout.setLayoutParams(rootLayoutParams);
        return rootLayout;
    }

    /**
     * A null normalization shows the invalid-number toast. Otherwise the number is normalized
     * again in full form, given the group's default role and the group's uid and id, and sent as a
     * join request. resetMemberInput runs in both cases.
     */
    private void addMemberToGroup(String number) {
        String normalizeNumber = normalizeNumber(number);
        MemberRole role = MemberRole.ADMIN;
        if (normalizeNumber != null) {
            String fullNumber = PhoneUtils.normalizeNumber(normalizeNumber, PhoneUtils.getCountryCode(), true);
            if (zangiGroup != null) role = zangiGroup.getDefaultMemberRole();
            ChatMember newMember = new ChatMember(fullNumber, role);
            newMember.setGroupUid(zangiGroup.getFiledUid());
            newMember.setGroupId(zangiGroup.getFiledId());
            ZangiEngine.getInstance().getMessagingService().joinGroup(conversation, newMember);
        } else
            showToastRes(R.string.invalid_number);
        resetMemberInput();
    }

    /**
     * Rejects unsupported image types with a toast; otherwise starts a square crop into the temp
     * cropped file, whose result returns through onActivityResult to handleCropResult.
     */
    private void cropImage(Uri source) {
        if (!MediaUtils.isSupportedImageType(source.getPath())) {
            showToastMessage(getContext().getString(R.string.not_supported_image_type));
            return;
        }

        Crop cropper = Crop.of(source, Uri.fromFile(getCroppedFile()));
        cropper.asSquare();
        cropper.start(getActivity(), this);
    }

    /**
     * Acts only on an OK result: it keeps the cropped path as pending, shows a rounded preview,
     * reveals the edit-photo hint and marks the avatar as changed. Nothing is written to the group
     * until confirm.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri croppedUri = Crop.getOutput(result);
            pendingAvatarPath = croppedUri.getPath();
            Bitmap bmp = createThumbnail(pendingAvatarPath);
            bmp = MediaUtils.getRoundedBitmap(bmp, 0);
            groupImage.setImageBitmap(bmp);
            editPhotoText.setVisibility(View.VISIBLE);
            avatarChanged = true;
        }
    }

    /**
     * Returns true when the group directory exists. When it is missing, true comes back only if
     * creation is allowed, once mkdir has been called, and false otherwise.
     */
    private boolean ensureGroupDirectory(ZangiGroup group, Boolean canCreate) {
        String groupDirectoryPath = CoreServiceImpl.groupChatDir + group.getFiledUid();
        String groupAvatarPath = CoreServiceImpl.groupChatDir + group.getFiledUid() + "/avatar.png";
        File groupDirectory = new File(groupDirectoryPath);
        if (!groupDirectory.exists()) {
            if (canCreate) {
                groupDirectory.mkdir();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the byte length of the group's avatar.png, or 0 when the directory or file is
     * missing; it never creates the directory.
     */
    private long getAvatarSize(ZangiGroup group) {
        if (ensureGroupDirectory(group, false)) {
            String path = CoreServiceImpl.groupChatDir + group.getFiledUid() + "/avatar.png";
            File f = new File(path);
            if (f.exists()) return f.length();
        }

        return 0l;
    }

    /**
     * Replaces the group's avatar.png with the thumbnail and copies the full-size source into the
     * group directory under the name image. An IOException or unavailable storage returns false.
     */
    private boolean saveGroupAvatar(ZangiGroup group, Bitmap avatar, String path) {
        if (MediaUtils.isStorageAvailable()) {
            ensureGroupDirectory(group, true);

            String groupAvatarPath = CoreServiceImpl.groupChatDir + group.getFiledUid() + "/avatar.png";
            File avatarFile = new File(groupAvatarPath);
            if (avatarFile.exists()) {
                Logger.info(TAG,"Avatar overwritten");
                avatarFile.delete();
            }
            try {
                avatarFile.createNewFile();
                MediaUtils.saveBitmap(groupAvatarPath, avatar, true);
                MediaUtils.copyFile(path, CoreServiceImpl.groupChatDir + group.getFiledUid(), "image");
                Logger.info(TAG,"Avatar created");
            } catch (IOException e) {
                Logger.error(TAG,"Couldnt create file");
                return false;
            }
            return true;
        } else {
            Logger.error(TAG, "CAN NOT ACCESS STORAGE");
            return false;
        }
    }

    /**
     * The parameter is forwarded to uploadGroupAvatar and says whether the group is new. Nothing
     * happens when no cropped image is pending.
     */
    private void saveGroupChanges(boolean isNewGroup) {
        if (pendingAvatarPath != null && !StringUtils.isNullOrEmpty(pendingAvatarPath)) {
            saveAvatar(pendingAvatarPath);
            // The cached thumbnail is evicted before reloading, so the image view shows the file
            // just saved.
            ThumbnailCache.INSTANCE.removeBitmap(zangiGroup.getFiledUid());
            ThumbnailCache.INSTANCE.loadImage(getContext(), groupImage, zangiGroup.getFiledUid(), null, true, R.drawable.group_chat_default_avatar_info, null);
            conversation.setZangiGroup(zangiGroup);
            getMessagingService().uploadGroupAvatar(conversation, isNewGroup);

            // The temporary cropped file is removed only when a crop happened in this session.
            if (avatarChanged)
                deleteCroppedImage();
        }
    }
}
