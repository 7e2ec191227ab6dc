/*
 * Keeps user profiles (names plus an avatar and a full-size picture) in step between local
 * storage, per-number picture files and the server, and announces each change through broadcasts
 * and the NotificationCenter event bus. A profile's integer state records pending work: download
 * paths set it to 1 and then to 2 once the transfer finishes or fails, the upload chain moves the
 * own profile through 3, 4 and 5, and editOrAddProfile stores 4 to 7 by outcome. start() waits
 * five seconds and then re-runs the work for stored states 0, 1, 3, 4 and 6. Server lookups,
 * picture processing and name edits run on the main application executor, while imageTransfer
 * callbacks finish transfers by updating storage and the shared id collections. Per-number guards
 * (pendingNumbers for lookups, downloadingNumbers for downloads) and the
 * cancelRequested/cancelNumber pair are shared between callers and those callbacks.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.interfaces.ProfileCallback;
import com.zalrebex.zangi.core.call.ProfileManager;
import com.zalrebex.zangi.core.filetransfer.BaseTransfer;
import com.zalrebex.zangi.core.filetransfer.ImageTransferImpl;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.utils.ThumbnailCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton reached through getInstance(); ZangiServiceBase supplies getStorageService() for
 * persistence and getContext() for most of the broadcasts sent here.
 */
public class ProfileServiceImpl extends ZangiServiceBase implements ProfileManager {
    /**
     * Worker created by start() for the resume pass; start() replaces it only when it is null or
     * has already finished.
     */
    private Thread serviceThread;
    private final String logTag = ProfileServiceImpl.class.getCanonicalName();
    /**
     * Set by start() and cleared by stop(); the resume thread checks it after its delay and again
     * before each profile.
     */
    private boolean running = false;
    /**
     * Transfer ids reported by the download listeners' onStart and removed on completion; its size
     * tells a finishing avatar download whether other tracked downloads are still running.
     */
    private CopyOnWriteArrayList<Integer> downloadIds = new CopyOnWriteArrayList<>();
    /**
     * Maps a profile key to the id of its current upload, filled by the upload listener's onStart
     * and emptied in its onComplete.
     */
    private Map<String, Integer> uploadIdMap = new ConcurrentHashMap<>();
    /**
     * Numbers whose server profile lookup is in flight; loadProfileFromServer and
     * fetchProfileFromServer skip a number already listed here.
     */
    private CopyOnWriteArrayList<String> pendingNumbers = new CopyOnWriteArrayList<>();
    /**
     * In-memory profile cache keyed by the number without '+'; every access synchronizes on the
     * map itself because HashMap is not thread-safe.
     */
    private final Map<String, Profile> profileMap = new HashMap<>();
    /**
     * Numbers with a downloadProfileImage transfer in progress; guarded by synchronizing on the
     * list, added before the transfer starts and removed again by the listener callbacks.
     */
    private ArrayList downloadingNumbers = new ArrayList<>();
    /**
     * Cancel request set through setCancelState and read by download callbacks on other threads,
     * hence volatile; the callback whose profile key matches cancelNumber clears it, so one
     * request covers one finished or failed transfer.
     */
    private volatile boolean cancelRequested = false;
    private volatile String cancelNumber = "";
    /**
     * Performs the actual uploads, downloads and remote deletes; results come back through
     * DownloadProgressListener callbacks.
     */
    private BaseTransfer<Profile, String> imageTransfer = new ImageTransferImpl();

    /**
     * Returns the lazily created single instance held by InstanceHolder.
     */
    public static ProfileServiceImpl getInstance() {
        return ProfileServiceImpl.InstanceHolder.INSTANCE;
    }

    /**
     * Tells listeners that the full-size picture of userNumber has been downloaded.
     */
    private void sendFullImageUpdateBroadcast(String userNumber) {
        Intent intent = new Intent("com.atomcall.atom.UPDATE_PROFILE_FULL_IMAGE");
        intent.putExtra("com.atomcall.atom.PROFILE_FULL_IMAGE_KEY", userNumber);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Sent after an avatar download or removal; isRemoveFromMap is passed through for receivers,
     * and the same intent is posted on the event bus so in-process subscribers get it too.
     */
    private void sendRemoveAvatarBroadcast(String userNumber, boolean isRemoveFromMap) {
        Logger.debug(this.logTag, "PROF_ILE  sendBroadcastUpdateSingleItem " + userNumber);
        Intent intent = new Intent("com.atomcall.atom.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER", userNumber);
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_IS_REMOVE_FROM_MAP", isRemoveFromMap);
        this.getContext().sendBroadcast(intent);
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.PROFILE_CHANGED, intent);
    }

    /**
     * Fires three notifications in order: an image-cache refresh, a picture intent carrying uri
     * and status, then a contact-list change with an empty intent.
     */
    private void sendProfileImageChanged(String userNumber, String uri, ProfileServiceImpl.ProfileStatusType status) {
        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.atomcall.atom.updateImageCache"));
        this.sendProfilePictureIntent(userNumber, uri, null, status, false);
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.CONTACT_LIST_CHANGED, new Intent());
    }

    /**
     * Hash and status extras are added only when non-null, so receivers find them absent rather
     * than holding null.
     */
    private void sendProfilePictureIntent(String userNumber, String uri, String hash, ProfileServiceImpl.ProfileStatusType status, boolean isDelete) {
        Logger.debug(this.logTag, "PROF_ILE  sendBroadcast " + hash);
        Intent intent = new Intent("com.atomcall.atom.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER", userNumber);
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_IS_REMOVE_FROM_MAP", isDelete);
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_URI", uri);
        if (status != null) {
            intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_TYPE", status);
        }

        if (hash != null) {
            intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_HASH", hash);
        }

        this.getContext().sendBroadcast(intent);
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.PROFILE_CHANGED, intent);
    }

    /**
     * Refreshes the contact cache entry for the number before broadcasting the edit outcome;
     * isDeleted carries the isAdd flag from editOrAddProfile.
     */
    private void sendProfileResultBroadcast(String userNumber, ProfileServiceImpl.ProfileStatusType status, boolean isDeleted) {
        ZangiEngine.getInstance().getContactService().cacheContactByKey(userNumber);
        Logger.debug(this.logTag, "PROF_ILE  sendBroadcast " + status);
        Intent intent = new Intent("com.atomcall.atom.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER", userNumber);
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_TYPE", status);
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_IS_DELETEED", isDeleted);
        this.getContext().sendBroadcast(intent);
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.PROFILE_CHANGED, intent);
    }

    /**
     * Reads the EXIF Orientation tag as text. The result is "0" only when opening the file throws
     * IOException; ExifInterface.getAttribute returns null when the tag is absent, so callers must
     * handle null, as saveImageFromStorage does.
     */
    public static String getImageOrientation(String filePath) {
        String orientation = "0";

        try {
            ExifInterface ex = new ExifInterface(filePath);
            orientation = ex.getAttribute("Orientation");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Maps EXIF orientation codes to a matrix: 2 mirrors horizontally, 3 rotates 180 degrees, 6
     * rotates 90 and 8 rotates -90, while 4, 5 and 7 combine a rotation with a mirror. Code 1 or
     * any other value returns the source untouched.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        switch(orientation) {
            case 1:
                return source;
            case 2:
                matrix.setScale(-1.0F, 1.0F);
                break;
            case 3:
                matrix.setRotate(180.0F);
                break;
            case 4:
                matrix.setRotate(180.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 5:
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 6:
                matrix.setRotate(90.0F);
                break;
            case 7:
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 8:
                matrix.setRotate(-90.0F);
                break;
            default:
                return source;
        }

        try {
            // On success the source is recycled, so callers must use only the returned bitmap; a
            // 400x300 source with code 6 becomes 300x400. If memory runs out, the unrotated source
            // is returned and stays usable.
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return source;
        }
    }

    /**
     * Idempotent: a second call while running returns true without another thread. If stop() and
     * start() come while the old thread is still sleeping, no new thread is made and the old one
     * carries on because running is true again.
     */
    @Override
    public boolean start() {
        if (this.running) {
            return true;
        } else {
            Logger.info(this.logTag, "PROF_ILE  !!!!!Start");
            this.running = true;
            if (this.serviceThread == null || !this.serviceThread.isAlive()) {
                this.serviceThread = new Thread(() -> {
                    try {
                        // An interrupt only cuts the five-second wait short; the resume pass still
                        // runs if running is set.
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!this.running) {
                        Logger.debug(this.logTag, "PROF_ILE profile service is not started");
                    } else {
                        // Loads every stored profile and dispatches by state; stop() ends the loop
                        // at the next profile but does not abort a call already made.
                        List<Profile> profileList = this.getAllProfiles();
                        if (profileList == null) {
                            return;
                        }

                        for (Profile profile : profileList) {
                            if (!this.running) {
                                return;
                            }

                            // resume the pending work recorded in each stored profile's state
                            switch(profile.getState()) {
                                case 0:
                                    this.loadProfileFromServer(profile.getKey());
                                    break;
                                case 1:
                                    this.downloadProfileImage(profile, profile.getKey(), "avatar");
                                    break;
                                case 3:
                                    // Retries the full-image upload from the temp image path;
                                    // uploadProfileImage saves state 5 and stops if that file is
                                    // gone.
                                    this.uploadProfileImage(profile, this.getTempImagePath(), profile.getKey(), "image");
                                    break;
                                case 4:
                                    // State 4 is what editOrAddProfile stores when an edit fails,
                                    // and also what the avatar upload stores before sending the
                                    // edit; the edit is resent with the stored image hash.
                                    this.editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                                    break;
                                case 6:
                                    // State 6 is the failed add from editOrAddProfile with isAdd
                                    // true, resent with no image.
                                    this.editOrAddProfile(profile.getFirstName(), profile.getLastName(), null, true);
                            }
                        }
                    }
                });
                // At the lowest priority this resume pass yields to foreground threads.
                this.serviceThread.setPriority(Thread.MIN_PRIORITY);
                this.serviceThread.start();
            }

            return true;
        }
    }

    /**
     * Only clears the flag; transfers already handed to imageTransfer keep running.
     */
    @Override
    public boolean stop() {
        Logger.info(this.logTag, "PROF_ILE  Stop");
        this.running = false;
        return true;
    }

    public List<Profile> getAllProfiles() {
        return this.getStorageService().getAllProfiles();
    }

    @Override
    public String getTempDir() {
        return CoreServiceImpl.profilePictureDir + "temp";
    }

    /**
     * saveBitmap and saveAndHashBitmap write into getTempDir(), so this path names the file that
     * setProfileFromFacebook stores as image.png.
     */
    @Override
    public String getTempImagePath() {
        return this.getTempDir() + "/image.png";
    }

    /**
     * Matches the avatar.png written by saveAndHashBitmap; uploadProfileImage copies it into the
     * user's folder and uploads it as the avatar.
     */
    public String getAvatarTempPath() {
        return this.getTempDir() + "/avatar.png";
    }

    /**
     * Runs on the main executor; a null path does nothing. Any exception, including a non-numeric
     * orientation tag, is logged and ends the task without an avatar.
     */
    @Override
    public void saveImageFromStorage(String path) {
        if (path != null) {
            MainApplication.Companion.getMainExecutor().execute(() -> {
                try {
                    MediaUtils.copyFile(path, this.getTempDir(), "image");
                    // Decoded at about 250x250 and, after rotation, scaled to exactly 250x250
                    // before being saved as the temp avatar, which also sends a picture intent for
                    // the current number.
                    Bitmap the_bitmap = MediaUtils.decodeScaledBitmap(path, 250, 250);
                    String orientationString = getImageOrientation(path);

                    // A missing orientation tag leaves 0, which rotateBitmap treats as no change.
                    int orientation = 0;
                    if (orientationString != null) {
                        orientation = Integer.parseInt(orientationString);
                    }
                    the_bitmap = rotateBitmap(the_bitmap, orientation);
                    if (the_bitmap != null) {
                        saveAndHashBitmap(Bitmap.createScaledBitmap(the_bitmap, 250, 250, true), "avatar.png");
                    }
                } catch (Exception e) {
                    Logger.error(this.logTag, "downloadImageFromStorage crash" + e.getLocalizedMessage());
                }

            });
        }
    }

    /**
     * Starts the full-image upload for the own profile unless it is stored with state 5, the state
     * written when an edit is saved or when the temp image is missing.
     */
    @Override
    public void saveProfile() {
        Profile uProfile = ZangiEngine.getInstance().getProfileService().getMyProfile();
        if (uProfile != null && uProfile.getState() != 5) {
            uploadProfileImage(uProfile, this.getTempImagePath(), uProfile.getKey(), "image");
        }
    }

    /**
     * Fetches one number's profile on the main executor and merges it into storage. For an
     * existing profile: an empty server image gives state 2 and needDeleteImage; the same
     * non-empty hash with avatar.png present gives state 2; anything else gives state 1. State 2
     * never overwrites an existing 1, so a pending download survives.
     */
    @Override
    public void loadProfileFromServer(String number) {
        if (!this.pendingNumbers.contains(number)) {
            MainApplication.Companion.getMainExecutor().execute(() -> {
                this.pendingNumbers.add(number);
                Logger.debug(this.logTag, "PROF_ILE getUserProfile from Server" + number);
                // A null result or null body only logs; the number is still removed from
                // pendingNumbers at the end.
                ServiceResult serverresult = ContactsApi.getInstance().getUserProfile(number, false);
                if (serverresult != null && serverresult.getBody() != null) {
                    UserProfileObject object = (UserProfileObject)serverresult.getBody();
                    Profile profile = this.getProfile(number);
                    Boolean needUpdateInDatabase = false;
                    Boolean needDeleteImage = false;
                    // Unknown number: stored as new with state 1, so the avatar download below is
                    // requested.
                    if (profile == null) {
                        profile = new Profile(number);
                        profile.setImg(object.getImg());
                        profile.setFirstName(object.getFirstName());
                        profile.setLastName(object.getLastName());
                        profile.setState(1);
                        this.saveUserProfileValues(profile, number);
                        needUpdateInDatabase = true;
                        needDeleteImage = true;
                    } else {
                        // Example: local hash "ab" equal to server "ab" with avatar.png present
                        // keeps the picture; "ab" against "cd", or a missing avatar file, sets
                        // state 1 and re-downloads.
                        String localHash = profile.getImg();
                        if (TextUtils.isEmpty(object.getImg())) {
                            if (profile.getState() != 1) {
                                profile.setState(2);
                            }

                            needDeleteImage = true;
                        } else if (!TextUtils.isEmpty(localHash) && localHash.equals(object.getImg()) && this.profileImageExists(number, true)) {
                            if (profile.getState() != 1) {
                                profile.setState(2);
                            }
                        } else {
                            profile.setState(1);
                            needDeleteImage = true;
                        }

                        // A name change is flagged only when the stored name is non-null; a null
                        // stored name never flags an update, though the server names are still
                        // written below.
                        if (profile.getFirstName() != null && !profile.getFirstName().equals(object.getFirstName())) {
                            needUpdateInDatabase = true;
                        }

                        if (profile.getLastName() != null && !profile.getLastName().equals(object.getLastName())) {
                            needUpdateInDatabase = true;
                        }

                        profile.setFirstName(object.getFirstName());
                        profile.setLastName(object.getLastName());
                        profile.setImg(object.getImg());
                        this.updateProfile(profile, number);
                    }

                    Logger.debug(this.logTag, "PROF_ILE  profile.getState() = " + profile.getState());
                    // State 1 goes to downloadProfileImage, whose callbacks send the
                    // notifications; otherwise a picture intent is sent only when a name changed
                    // or the profile was new.
                    if (profile.getState() == 1) {
                        this.downloadProfileImage(profile, number, "avatar");
                    } else if (needUpdateInDatabase) {
                        this.sendProfilePictureIntent(number, this.getAvatarPath(number), null, null, needDeleteImage);
                    }
                } else {
                    Logger.debug(this.logTag, "PROF_ILE serverresult = " + serverresult);
                }

                this.pendingNumbers.remove(number);
            });
        } else {
            Logger.debug(this.logTag, "PROF_ILE servergetlist.contains" + number);
        }

    }

    /**
     * Lighter refresh for stored profiles only; unknown numbers are ignored. State 1 is set only
     * when a non-empty local hash differs from the server's or the full image file is missing, and
     * then the full image (type image) is downloaded, not the avatar.
     */
    @Override
    public void fetchProfileFromServer(String number) {
        if (!this.pendingNumbers.contains(number)) {
            MainApplication.Companion.getMainExecutor().execute(() -> {
                this.pendingNumbers.add(number);
                Logger.debug(this.logTag, "PROF_ILE getUserProfile from Server" + number);
                ServiceResult serverresult = ContactsApi.getInstance().getUserProfile(number, false);
                if (serverresult != null && serverresult.getBody() != null) {
                    UserProfileObject object = (UserProfileObject)serverresult.getBody();
                    Profile profile = this.getProfile(number);
                    if (profile != null) {
                        String localHash = profile.getImg();
                        if (localHash != null && !localHash.isEmpty()) {
                            if (!localHash.equals(object.getImg()) || !this.profileImageExists(number, false)) {
                                profile.setState(1);
                            }
                        }

                        profile.setFirstName(object.getFirstName());
                        profile.setLastName(object.getLastName());
                        profile.setImg(object.getImg());
                        this.updateProfile(profile, number);
                        Logger.debug(this.logTag, "PROF_ILE  profile.getState() = " + profile.getState());
                        if (profile.getState() == 1) {
                            this.downloadProfileImage(profile, number, "image");
                        }
                    }
                } else {
                    Logger.debug(this.logTag, "PROF_ILE serverresult = " + serverresult);
                }

                this.pendingNumbers.remove(number);
            });
        } else {
            Logger.debug(this.logTag, "PROF_ILE servergetlist.contains" + number);
        }

    }

    /**
     * Downloads and decodes the large picture for userId; BitmapFactory.decodeStream returns null
     * when the data cannot be decoded. The stream is closed by try-with-resources and an HTTP
     * connection is disconnected in finally, also on failure.
     */
    public Bitmap downloadFacebookPicture(String userId) throws IOException {
        String imageURLTemplate = "https://graph.facebook.com/" + userId + "/picture?type=large&width=9999";
        URL url = new URL(imageURLTemplate);
        URLConnection connection = url.openConnection();
        try (InputStream inputStream = connection.getInputStream()) {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * synchronized covers only queuing the task; the work runs later on the main executor. On
     * success the own profile is stored with state 3 and the full-image upload starts, which
     * chains into the avatar upload.
     */
    @Override
    public synchronized void setProfileFromFacebook(String userId, String firstName, String lastName) {
        MainApplication.Companion.getMainExecutor().execute(() -> {
            Bitmap the_bitmap;
            try {
                the_bitmap = this.downloadFacebookPicture(userId);
                if (the_bitmap == null) {
                    return;
                }

                // Example: an 800x600 picture gives minSide 600, a centred 600x600 crop, then a
                // 250x250 avatar.
                int minSide = getMinSide(the_bitmap);
                // Must come before extractThumbnail: option 2 is OPTIONS_RECYCLE_INPUT, which
                // recycles the input bitmap, so the_bitmap is unusable after the next line.
                saveBitmap(the_bitmap, "image.png");
                Bitmap small_the_bitmap = ThumbnailUtils.extractThumbnail(the_bitmap, minSide, minSide, 2);
                small_the_bitmap = ThumbnailUtils.extractThumbnail(small_the_bitmap, 250, 250, 2);
                // Null when saving fails or the bitmap is null; whatever is returned is stored as
                // the profile's image hash.
                String hashMd5 = this.saveAndHashBitmap(small_the_bitmap, "avatar.png");
                Profile profile = new Profile(PhoneUtils.getCurrentNumber());
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(hashMd5);
                profile.setState(3);
                this.saveMyProfile(profile);
                this.uploadProfileImage(profile, this.getTempImagePath(), PhoneUtils.getCurrentNumber(), "image");
            } catch (IOException e) {
                e.printStackTrace();
            }

        });
    }

    public int getMinSide(Bitmap the_bitmap) {
        return Math.min(the_bitmap.getWidth(), the_bitmap.getHeight());
    }

    /**
     * Only userNumber, uri and the names go into the intent; the first-name key string ends with a
     * space, so receivers must read it with that exact key.
     */
    private void sendLoadProfileAtFirst(String userNumber, String uri, String filePath, ProfileServiceImpl.ProfileStatusType status, String fname, String lname) {
        Logger.debug(this.logTag, "PROF_ILE  sendBroadcast " + filePath);
        Intent intent = new Intent("com.atomcall.atom.LOAD_PROFILE_AT_FIRST");
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER", userNumber);
        intent.putExtra("com.atomcall.atom.PROFILE_PICTURE_URI", uri);
        intent.putExtra("com.atomcall.atom.LOAD_PROFILE_AT_FIRST_NAME ", fname);
        intent.putExtra("com.atomcall.atom.LOAD_PROFILE_AT_FIRST_LAST_NAME", lname);
        this.getContext().sendBroadcast(intent);
    }

    /**
     * Starts at most one download per number: requests are ignored for a null profile or number,
     * or while the number is in downloadingNumbers. Type avatar or image chooses which remote path
     * is set (userNumber/type) and the local target profilePictureDir/userNumber/type.png.
     */
    @Override
    public synchronized void downloadProfileImage(Profile profile, String userNumber, String type) {
        if (profile != null && !this.isDownloading(userNumber) && userNumber != null) {
            profile.setKey(userNumber);
            if ("avatar".equalsIgnoreCase(type)) {
                profile.setSmallImageAwsRemotePath(userNumber + "/" + type);
                profile.setOriginalImageAwsRemotePath(null);
            } else if ("image".equalsIgnoreCase(type)) {
                profile.setOriginalImageAwsRemotePath(userNumber + "/" + type);
                profile.setSmallImageAwsRemotePath(null);
            }

            Logger.debug(this.logTag, "PROF_ILE downloadProfileImageFromAmazon " + userNumber);
            final String filePath = CoreServiceImpl.profilePictureDir + userNumber + "/" + type + ".png";
            // Registered before the transfer begins so a concurrent call for the same number sees
            // it; the listener callbacks below remove it again.
            synchronized (this.downloadingNumbers) {
                this.downloadingNumbers.add(userNumber);
            }
            this.imageTransfer.download(profile, new DownloadProgressListener() {
                @Override
                public void onProgress(int id, long speeds) {
                    Logger.info(ProfileServiceImpl.this.logTag, "PROF_ILE onProgressChanged ========== " + speeds + " and  id  =========  " + id);
                    Logger.info(ProfileServiceImpl.this.logTag, "PROF_ILE onProgressChanged   =========  " + speeds);
                }

                @Override
                public void onStart(int id) {
                    ProfileServiceImpl.this.downloadIds.add(Integer.valueOf(id));
                }

                @Override
                public void onComplete(int id, String hash) {
                    Logger.debug(ProfileServiceImpl.this.logTag, "PROF_ILE onStateChanged COMPLETED " + userNumber + " id = " + id);
                    // A pending cancel for this profile's key swallows the result: nothing is
                    // saved or broadcast and the cancel flag is cleared for the next transfer.
                    if (ProfileServiceImpl.this.cancelRequested && ProfileServiceImpl.this.cancelNumber != null && ProfileServiceImpl.this.cancelNumber.equals(profile.getKey())) {
                        ProfileServiceImpl.this.downloadIds.remove(Integer.valueOf(id));
                        ProfileServiceImpl.this.removeDownloadingNumber(userNumber);
                        ProfileServiceImpl.this.cancelRequested = false;
                    } else {
                        // State 2 marks the picture as current, so the resume pass in start() will
                        // not download it again.
                        profile.setState(2);
                        ProfileServiceImpl.this.updateProfile(profile, userNumber);
                        boolean isAvatar = "avatar".equalsIgnoreCase(type);
                        if ("image".equalsIgnoreCase(type)) {
                            ProfileServiceImpl.this.sendFullImageUpdateBroadcast(userNumber);
                        }

                        // This id is still in downloadIds here, so size 1 means no other tracked
                        // download is running; with two parallel avatar downloads only the one
                        // finishing last sends the image-changed broadcast.
                        if (isAvatar && ProfileServiceImpl.this.downloadIds.size() <= 1) {
                            ProfileServiceImpl.this.sendProfileImageChanged(userNumber, filePath, (ProfileServiceImpl.ProfileStatusType)null);
                        }

                        if (isAvatar) {
                            // A new avatar makes the stored full image stale, so it is deleted;
                            // fetchProfileFromServer downloads it again because the file is then
                            // missing.
                            ProfileServiceImpl.this.deleteImage(userNumber, false);
                            ProfileServiceImpl.this.sendRemoveAvatarBroadcast(userNumber, true);
                        }

                        ProfileServiceImpl.this.sendLoadProfileAtFirst(userNumber, ProfileServiceImpl.this.getAvatarPath(userNumber), null, null, profile.getFirstName(), profile.getLastName());
                        ProfileServiceImpl.this.downloadIds.remove(Integer.valueOf(id));
                        ProfileServiceImpl.this.removeDownloadingNumber(userNumber);
                    }
                }

                @Override
                public void onFailed(int id) {
                    if (ProfileServiceImpl.this.cancelRequested && ProfileServiceImpl.this.cancelNumber != null && ProfileServiceImpl.this.cancelNumber.equals(profile.getKey())) {
                        ProfileServiceImpl.this.downloadIds.remove(Integer.valueOf(id));
                        ProfileServiceImpl.this.cancelRequested = false;
                    } else {
                        // Failure also stores state 2, so the resume pass does not retry; a later
                        // server refresh with a differing hash or a missing avatar file sets 1
                        // again.
                        profile.setState(2);
                        ProfileServiceImpl.this.updateProfile(profile, userNumber);
                        ProfileServiceImpl.this.removeDownloadingNumber(userNumber);
                    }
                }

                @Override
                public void onCanceled() {
                    // Clears any cancel request regardless of its number and frees the number for
                    // a new download.
                    if (ProfileServiceImpl.this.cancelRequested) {
                        ProfileServiceImpl.this.cancelRequested = false;
                    }

                    ProfileServiceImpl.this.removeDownloadingNumber(userNumber);
                }
            });
        }
    }

    /**
     * Keys drop every '+', so "+12345" and "12345" share one entry in all the cache methods.
     */
    @Override
    public void cacheProfile(String number, Profile profile) {
        synchronized(this.profileMap) {
            String key = number.replace("+", "");
            this.profileMap.put(key, profile);
        }
    }

    @Override
    public Profile getCachedProfile(String number) {
        synchronized(this.profileMap) {
            String key = number.replace("+", "");
            return this.profileMap.containsKey(key) ? this.profileMap.get(key) : null;
        }
    }

    @Override
    public void removeCachedProfile(String number) {
        synchronized(this.profileMap) {
            String key = number.replace("+", "");
            if (this.profileMap.containsKey(key)) {
                this.profileMap.remove(key);
            }

        }
    }

    @Override
    public void clearProfile() {
        synchronized(this.profileMap) {
            if (this.profileMap.size() > 0) {
                Logger.debug(this.logTag, "PROF_ILE clearProfileMap");
                this.profileMap.clear();
            }

        }
    }

    /**
     * Removes the number's whole local folder, then sends the profile with no image through
     * editOrAddProfile as an add, and finally asks imageTransfer to delete userNumber/fileName
     * remotely; profile must be non-null.
     */
    @Override
    public void deleteProfileImage(Profile profile, String userNumber, String fileName) {
        MediaUtils.deleteRecursive(new File(CoreServiceImpl.profilePictureDir + userNumber));
        Logger.debug(this.logTag, "PROF_ILE deleteProfileImage userNumber = " + userNumber + " fileName = " + fileName);
        this.editOrAddProfile(profile.getFirstName(), profile.getLastName(), null, true);
        this.imageTransfer.deleteFile("atomprofile", userNumber + "/" + fileName);
    }

    /**
     * Joins first and last name with one space, using whichever exists. ("Ann", null) gives "Ann",
     * (null, "Lee") gives "Lee", and (" ", "") gives defaultName because the name is blank once
     * spaces are removed. p must not be null.
     */
    public static String getDisplayName(Profile p, String defaultName) {
        String fName = p.getFirstName();
        String lName = p.getLastName();
        if (fName == null || fName.isEmpty()) {
            fName = "";
        }

        String fullName = lName == null || lName.isEmpty() ? fName : (!fName.isEmpty() ? fName + " " + lName : lName);
        String displayName;
        if (fullName.replaceAll(" ", "").isEmpty()) {
            displayName = defaultName;
        } else {
            displayName = fullName;
        }

        return displayName;
    }

    /**
     * Null-safe form of getDisplayName: a null profile yields defaultName.
     */
    public static String getDisplayNameOrDefault(Profile p, String defaultName) {
        String displayName;
        if (p != null) {
            displayName = getDisplayName(p, defaultName);
        } else {
            displayName = defaultName;
        }

        return displayName;
    }

    /**
     * Reads the own profile from storage by the current number; null when none has been saved.
     */
    @Override
    public Profile getMyProfile() {
        return this.getStorageService().getProfile(PhoneUtils.getCurrentNumber());
    }

    /**
     * Sends the own name and image hash to the server on the main executor and stores the outcome
     * as the own profile's state: success gives 5 for an edit and 7 for an add, while a false or
     * missing answer gives 4 or 6, the two states start() resends.
     */
    @Override
    public void editOrAddProfile(final String firstName, final String lastName, final String img, final boolean isAdd) {
        (new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> serviceResult;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                Logger.debug(ProfileServiceImpl.this.logTag, "PROF_ILE editOrAddProfile fName = " + firstName + " lName = " + lastName + " img = " + img);
                // isAdd does not reach the server call; it only selects the stored state and the
                // broadcast flag.
                this.serviceResult = ContactsApi.getInstance().editOrAddProfile(firstName, lastName, img, false);
                // A fresh Profile is built from the arguments, so only names, image and state are
                // set on the object passed to saveMyProfile.
                Profile profile = new Profile(PhoneUtils.getCurrentNumber());
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                if (this.serviceResult != null && this.serviceResult.getBody() != null) {
                    if (this.serviceResult.getBody().toString().equalsIgnoreCase("true")) {
                        // Storage is marked saved and synced only when the body reads "true",
                        // ignoring case.
                        ProfileServiceImpl.this.getStorageService().markProfileSaved();
                        ProfileServiceImpl.this.getStorageService().markProfileSynced();
                        if (!isAdd) {
                            profile.setState(5);
                        } else {
                            profile.setState(7);
                        }
                    } else if (!isAdd) {
                        profile.setState(4);
                    } else {
                        profile.setState(6);
                    }
                } else if (!isAdd) {
                    profile.setState(4);
                } else {
                    profile.setState(6);
                }

                ProfileServiceImpl.this.saveMyProfile(profile);
                return this.serviceResult;
            }

            // Runs on the UI thread after doInBackground: a "true" body sends result_ok, any other
            // body result_nok, and a null result or body offline.
            @Override
            protected void onPostExecute(ServiceResult<Boolean> serviceResult) {
                super.onPostExecute(serviceResult);
                if (serviceResult != null && serviceResult.getBody() != null) {
                    if (serviceResult.getBody().toString().equalsIgnoreCase("true")) {
                        ProfileServiceImpl.this.sendProfileResultBroadcast(PhoneUtils.getCurrentNumber(), ProfileServiceImpl.ProfileStatusType.result_ok, isAdd);
                    } else {
                        ProfileServiceImpl.this.sendProfileResultBroadcast(PhoneUtils.getCurrentNumber(), ProfileServiceImpl.ProfileStatusType.result_nok, isAdd);
                    }
                } else {
                    ProfileServiceImpl.this.sendProfileResultBroadcast(PhoneUtils.getCurrentNumber(), ProfileServiceImpl.ProfileStatusType.offline, isAdd);
                }
            }
        }).executeOnExecutor(MainApplication.Companion.getMainExecutor(), new Void[0]);
    }

    /**
     * Applies names and image hash already known to the caller, with the same state rules as
     * loadProfileFromServer. When the state ends at 1, both local picture files are deleted and a
     * picture intent is sent before the avatar download; an empty image also forces the intent
     * even with unchanged names.
     */
    @Override
    public void updateUserProfile(String firstName, String lastName, String img, String userNumber) {
        MainApplication.Companion.getMainExecutor().execute(() -> {
            Boolean needUpdateInDatabase = false;
            Boolean needDeleteImage = false;
            Profile profile = this.getProfile(userNumber);
            if (profile == null) {
                profile = new Profile(userNumber);
                profile.setImg(img);
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setState(1);
                this.saveUserProfileValues(profile, userNumber);
                needDeleteImage = true;
                needUpdateInDatabase = true;
            } else {
                String localHash = profile.getImg();
                if (TextUtils.isEmpty(img)) {
                    if (profile.getState() != 1) {
                        profile.setState(2);
                    }

                    needDeleteImage = true;
                    needUpdateInDatabase = true;
                } else if (!TextUtils.isEmpty(localHash) && localHash.equals(img) && this.profileImageExists(userNumber, true)) {
                    if (profile.getState() != 1) {
                        profile.setState(2);
                    }

                    needDeleteImage = false;
                } else {
                    profile.setState(1);
                    needDeleteImage = true;
                }

                if (profile.getFirstName() != null && !profile.getFirstName().equals(firstName)) {
                    needUpdateInDatabase = true;
                }

                if (profile.getLastName() != null && !profile.getLastName().equals(lastName)) {
                    needUpdateInDatabase = true;
                }

                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                this.updateProfile(profile, userNumber);
            }

            Logger.debug(this.logTag, "PROF_ILE  profile.getState() = " + profile.getState());
            if (profile.getState() == 1) {
                getInstance().deleteImage(userNumber, true);
                getInstance().deleteImage(userNumber, false);
                this.sendProfilePictureIntent(userNumber, this.getAvatarPath(userNumber), null, null, needDeleteImage);
                this.downloadProfileImage(profile, userNumber, "avatar");
            } else if (needUpdateInDatabase) {
                this.sendProfilePictureIntent(userNumber, this.getAvatarPath(userNumber), null, null, needDeleteImage);
            }

        });
    }

    /**
     * Runs each number of every non-null contact through updateNumberProfile, then stores all
     * numbers that carry a profile in one saveProfiles call, each keyed by its full number.
     */
    @Override
    public void updateProfilesFromServer(List<ZangiContact> result) {
        Logger.debug(this.logTag, "PROF_ILE profileFromServer ");
        long time1 = System.currentTimeMillis();
        Collection<Profile> profiles = new ArrayList<>();

        for (ZangiContact constact : result) {
            if (constact != null) {
                Long extId = constact.getExtId();

                for (ZangiNumber number : constact.getNumbers()) {
                    this.updateNumberProfile(number, extId);
                    if (number != null && number.getProfile() != null) {
                        number.getProfile().setKey(number.getFullNumber());
                        profiles.add(number.getProfile());
                    }
                }
            }
        }

        this.saveProfiles(profiles);
        Logger.debug(this.logTag, "PROF_ILE  TIME = " + (System.currentTimeMillis() - time1));
    }

    void saveProfiles(Collection<Profile> profiles) {
        this.getStorageService().saveProfiles(profiles);
    }

    /**
     * Inserts the own profile when none is stored, otherwise updates it; the result is always
     * true.
     */
    @Override
    public boolean saveMyProfile(Profile profile) {
        Profile cProfile = this.getMyProfile();
        if (cProfile == null) {
            this.getStorageService().saveUserProfileValues(profile, PhoneUtils.getCurrentNumber());
        } else {
            this.getStorageService().updateProfile(profile, PhoneUtils.getCurrentNumber());
        }

        return true;
    }

    /**
     * isSmall picks avatar.png, otherwise image.png, inside the number's folder; only existence is
     * checked, not content.
     */
    @Override
    public boolean profileImageExists(String userNumber, boolean isSmall) {
        String path = isSmall ? this.getAvatarPath(userNumber) : this.getImagePath(userNumber);
        File file = new File(path);
        return file.exists();
    }

    @Override
    public Profile getProfile(String number) {
        return this.getStorageService().getProfile(number);
    }

    @Override
    public String getAvatarPath(String number) {
        // Example: number "12345" gives profilePictureDir + "12345/avatar.png"; getImagePath
        // differs only in the file name.
        return CoreServiceImpl.profilePictureDir + number + "/avatar.png";
    }

    @Override
    public String getImagePath(String number) {
        return CoreServiceImpl.profilePictureDir + number + "/image.png";
    }

    /**
     * Writes the bitmap as PNG into the temp directory under fileName, replacing any older file,
     * then recycles it, so callers must not use the bitmap afterwards. The returned hash is the
     * bitmap's hashCode as text, or null when the bitmap is null or writing fails.
     */
    private String saveAndHashBitmap(Bitmap the_bitmap, String fileName) {
        if (the_bitmap == null) {
            return null;
        } else {
            String hashMd5 = null;

            try {
                File dir = new File(this.getTempDir());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, fileName);
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 does not change the output.
                the_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                hashMd5 = String.valueOf(the_bitmap.hashCode());
                this.recycleBitmap(the_bitmap);
                // Saving avatar.png announces the current number's new avatar with its file path
                // and hash.
                if (fileName.equals("avatar.png")) {
                    this.sendProfilePictureIntent(PhoneUtils.getCurrentNumber(), file.getAbsolutePath(), hashMd5, null, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return hashMd5;
        }
    }

    /**
     * Same file handling as saveAndHashBitmap but without hashing, recycling or broadcasting, so
     * the bitmap stays usable afterwards.
     */
    private void saveBitmap(Bitmap the_bitmap, String fileName) {
        Logger.debug(this.logTag, "saveLargeImageToStorage");
        long time1 = System.currentTimeMillis();
        if (the_bitmap == null) {
            return;
        }

        try {
            File dir = new File(this.getTempDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, fileName);
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(file);
            the_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.debug(this.logTag, "saveLargeImageToStorage DURATION = " + (System.currentTimeMillis() - time1));
    }

    void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }

    }

    /**
     * Returns whether the file existed beforehand, not whether the delete succeeded.
     */
    @Override
    public boolean deleteImage(String userNumber, boolean isSmall) {
        String path = isSmall ? this.getAvatarPath(userNumber) : this.getImagePath(userNumber);
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            file.delete();
        }

        return exists;
    }

    @Override
    public boolean isDownloading(String userNumber) {
        synchronized (this.downloadingNumbers) {
            return this.downloadingNumbers.contains(userNumber);
        }
    }

    private void removeDownloadingNumber(String userNumber) {
        synchronized (this.downloadingNumbers) {
            this.downloadingNumbers.remove(userNumber);
        }
    }

    /**
     * Both fields are read by download callbacks on transfer threads; a callback whose profile key
     * equals number consumes the request.
     */
    @Override
    public void setCancelState(boolean canceled, String number) {
        this.cancelRequested = canceled;
        this.cancelNumber = number;
    }

    @Override
    public void deleteProfileFolder(String key) {
        MediaUtils.deleteRecursive(new File(CoreServiceImpl.profilePictureDir + key));
    }

    @Override
    public void stopUpload(String key) {
        Logger.debug(this.logTag, "PROF_ILE stopupload num = " + key);
        Integer id = this.uploadIdMap.get(key);
    }

    /**
     * Stores a new profile with only a first name and state 1, then sends a picture intent with
     * the delete flag; no download starts here, though start() requests the avatar for state-1
     * profiles on its next pass.
     */
    @Override
    public void createProfile(String key, String name) {
        Profile profile = new Profile(key);
        profile.setFirstName(name);
        profile.setState(1);
        this.saveUserProfileValues(profile, key);
        this.sendProfilePictureIntent(key, this.getAvatarPath(key), null, null, true);
    }

    /**
     * Merges the profile carried by a server contact number into storage. Numbers that are empty
     * or start with "87" are left alone; a number without a profile has its stored profile and
     * picture folder deleted.
     */
    @Override
    public synchronized void updateNumberProfile(ZangiNumber number, Long extId) {
        String fullNumber = number.getFullNumber();
        if (!TextUtils.isEmpty(fullNumber) && !fullNumber.startsWith("87")) {
            Logger.debug(this.logTag, "PROF_ILE  ok = " + fullNumber);
            Profile zangiProfile = number.getProfile();
            if (zangiProfile != null) {
                zangiProfile.setContExtId(extId);
                Profile dbProfile = this.getStorageService().getProfile(fullNumber);
                // New profiles are stored with state 1; for stored ones this is overwritten by the
                // stored state, so the existing state is kept.
                zangiProfile.setState(1);
                boolean needDownload = false;
                boolean needDelete = false;
                if (dbProfile == null) {
                    needDownload = zangiProfile.getImg() != null && !zangiProfile.getImg().isEmpty();
                    this.getStorageService().saveUserProfileValues(zangiProfile, fullNumber);
                } else {
                    zangiProfile.setState(dbProfile.getState());
                    String oldImg = dbProfile.getImg();
                    String newImg = zangiProfile.getImg();
                    // Image comparison, old to new: null to "ab" downloads; "ab" to "" deletes;
                    // "ab" to "cd" downloads; "" to "ab" also downloads since the strings differ;
                    // a null new hash deletes whenever the old hash is non-null, even "".
                    if (newImg != null) {
                        if (oldImg == null && !newImg.isEmpty()) {
                            needDownload = true;
                        } else if (newImg.isEmpty()) {
                            if (oldImg != null && !oldImg.isEmpty()) {
                                needDelete = true;
                            }
                        } else if (!newImg.equals(oldImg)) {
                            needDownload = true;
                        }
                    } else if (oldImg != null) {
                        needDelete = true;
                    }

                    if (needDelete) {
                        Logger.debug(this.logTag, "PROF_ILE  delete =  " + needDelete);
                    }

                    this.getStorageService().updateProfile(zangiProfile, fullNumber);
                }

                if (needDownload) {
                    Logger.debug(this.logTag, "PROF_ILE  downloading  number = " + fullNumber);
                    this.downloadProfileImage(zangiProfile, fullNumber, "avatar");
                } else if (needDelete) {
                    Logger.debug(this.logTag, "PROF_ILE  delete  =  number = " + fullNumber);
                    MediaUtils.deleteRecursive(new File(CoreServiceImpl.profilePictureDir + fullNumber));
                    this.sendRemoveAvatarBroadcast(fullNumber, true);
                }
            } else {
                try {
                    // Storage errors here are caught and logged, so one failing number does not
                    // stop the loop in updateProfilesFromServer.
                    int result = this.getStorageService().deleteProfile(fullNumber);
                    MediaUtils.deleteRecursive(new File(CoreServiceImpl.profilePictureDir + fullNumber));
                    Logger.debug(this.logTag, "PROF_ILE  deleteProfileById IF_EXIST = " + fullNumber + " result = " + result);
                } catch (Exception e) {
                    Logger.debug(this.logTag, "PROF_ILE  profileFromServer ex = " + extId + " " + e.getLocalizedMessage());
                }
            }

        }
    }

    @Override
    public void saveUserProfileValues(Profile profile, String userNumber) {
        Logger.info(this.logTag, "PROF_ILE saveUserProfileValues " + userNumber);
        this.getStorageService().saveUserProfileValues(profile, userNumber);
    }

    /**
     * Besides writing to storage, asks the engine's profile service to drop the number's cache
     * entry; saveUserProfileValues does not do this.
     */
    public void updateProfile(Profile profile, String userNumber) {
        Logger.info(this.logTag, "PROF_ILE updateProfile " + userNumber);
        this.getStorageService().updateProfile(profile, userNumber);
        if (userNumber != null) {
            ZangiEngine.getInstance().getProfileService().removeCachedProfile(userNumber);
        }

    }

    /**
     * Uploads one picture of a profile. The own profile's usual chain: the full image (fileName
     * image) goes first, its completion stores state 3 and uploads the temp avatar, and the avatar
     * completion stores state 4, broadcasts upload_ok and sends the name edit, which moves the
     * state to 5 or leaves it at 4.
     */
    @Override
    public void uploadProfileImage(final Profile profile, final String filePath, final String userNumber, final String fileName) {
        // Without storage nothing is done and the state is left as it is, so a later resume pass
        // can retry.
        if (!MediaUtils.isStorageAvailable()) {
            return;
        }

        // A missing source file is treated as finished: state 5 is saved, which stops both
        // saveProfile and the resume pass from retrying.
        if (!(new File(filePath)).exists()) {
            Logger.error(this.logTag, "file in  _filePath is not exist");
            profile.setState(5);
            this.saveMyProfile(profile);
            return;
        }

        // The temp avatar and the source file are both passed to MediaUtils.copyFile with the
        // number's folder as target before the upload starts.
        MediaUtils.copyFile(this.getAvatarTempPath(), CoreServiceImpl.profilePictureDir + userNumber, "avatar");
        MediaUtils.copyFile(filePath, CoreServiceImpl.profilePictureDir + userNumber, fileName);
        Logger.debug(this.logTag, "PROF_ILE uploadProfileImage filePath = " + filePath + " userNumber = " + userNumber + " fileName = " + fileName);
        profile.setKey(userNumber);
        // Only the remote path for this file name is set and the other one cleared, so
        // imageTransfer handles one file: key/avatar or key/image.
        if ("avatar".equalsIgnoreCase(fileName)) {
            profile.setSmallFilePathInStorage(filePath);
            profile.setOriginalFilePathInStorage(null);
            profile.setSmallImageAwsRemotePath(profile.getKey() + "/" + fileName);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(fileName)) {
            profile.setOriginalFilePathInStorage(filePath);
            profile.setSmallFilePathInStorage(null);
            profile.setOriginalImageAwsRemotePath(profile.getKey() + "/" + fileName);
            profile.setSmallImageAwsRemotePath(null);
        }

        this.imageTransfer.upload(profile, new DownloadProgressListener() {
            @Override
            public void onComplete(int id, String uri) {
                // A completion is handled only if its id was registered through onStart.
                // uploadIdMap holds one id per profile key, so a newer upload for the same number
                // replaces the older id.
                if (ProfileServiceImpl.this.uploadIdMap.values().contains(id)) {
                    ProfileServiceImpl.this.uploadIdMap.remove(profile.getKey());
                    if ("avatar".equalsIgnoreCase(fileName)) {
                        if (profile != null) {
                            profile.setState(4);
                            ProfileServiceImpl.this.updateProfile(profile, profile.getKey());
                            if ((fileName + ".png").equalsIgnoreCase("avatar.png")) {
                                ProfileServiceImpl.this.sendProfileImageChanged(profile.getKey(), uri, ProfileServiceImpl.ProfileStatusType.upload_ok);
                                ProfileServiceImpl.this.editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                            }
                        }
                    } else if ("image".equalsIgnoreCase(fileName)) {
                        profile.setState(3);
                        ProfileServiceImpl.this.updateProfile(profile, profile.getKey());
                        ProfileServiceImpl.this.uploadProfileImage(profile, ProfileServiceImpl.this.getAvatarTempPath(), profile.getKey(), "avatar");
                    }
                }

            }

            @Override
            public void onStart(int id) {
                // Recorded per key; onComplete acts only on ids found in this map.
                ProfileServiceImpl.this.uploadIdMap.put(profile.getKey(), id);
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onFailed(int id) {
            }

            @Override
            public void onProgress(int id, long speeds) {
            }
        }, 0);
    }

    /**
     * Downloads from an explicit location remoteDir + remoteName, joined without a separator, so
     * "dir/" + "avatar" needs the slash in remoteDir. Unlike downloadProfileImage it neither
     * checks nor updates downloadingNumbers and ignores cancel requests.
     */
    public synchronized void downloadProfileImageWithHash(Profile profile, String number, String type, String remoteDir, String remoteName, String img) {
        profile.setKey(number);
        if ("avatar".equalsIgnoreCase(type)) {
            profile.setSmallImageAwsRemotePath(remoteDir + remoteName);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(type)) {
            profile.setOriginalImageAwsRemotePath(remoteDir + remoteName);
            profile.setSmallImageAwsRemotePath(null);
        }

        Logger.debug(this.logTag, "PROF_ILE downloadProfileImageFromAmazon " + number);
        final String filePath = CoreServiceImpl.profilePictureDir + number + "/" + type + ".png";
        this.imageTransfer.download(profile, new DownloadProgressListener() {
            @Override
            public void onProgress(int id, long speeds) {
                Logger.info(ProfileServiceImpl.this.logTag, "PROF_ILE onProgressChanged ========== " + speeds + " and  id  =========  " + id);
                Logger.info(ProfileServiceImpl.this.logTag, "PROF_ILE onProgressChanged   =========  " + speeds);
            }

            @Override
            public void onStart(int id) {
                ProfileServiceImpl.this.downloadIds.add(Integer.valueOf(id));
            }

            @Override
            public void onComplete(int id, String hash) {
                Logger.debug(ProfileServiceImpl.this.logTag, "PROF_ILE onStateChanged COMPLETED " + number + " id = " + id);
                // The new hash img is stored only once the file has arrived, so a failed download
                // keeps the profile's earlier hash.
                profile.setImg(img);
                profile.setState(2);
                ProfileServiceImpl.this.updateProfile(profile, number);
                boolean isAvatar = "avatar".equalsIgnoreCase(type);
                if ("image".equalsIgnoreCase(type)) {
                    ProfileServiceImpl.this.sendFullImageUpdateBroadcast(number);
                }

                if (isAvatar && ProfileServiceImpl.this.downloadIds.size() <= 1) {
                    ProfileServiceImpl.this.sendProfileImageChanged(number, filePath, (ProfileServiceImpl.ProfileStatusType)null);
                }

                if (isAvatar) {
                    ProfileServiceImpl.this.deleteImage(number, false);
                    ProfileServiceImpl.this.sendRemoveAvatarBroadcast(number, true);
                }

                // Sends the path of the downloaded type, whereas downloadProfileImage always sends
                // the avatar path.
                ProfileServiceImpl.this.sendLoadProfileAtFirst(number, CoreServiceImpl.profilePictureDir + number + "/" + type + ".png", null, null, profile.getFirstName(), profile.getLastName());
                ProfileServiceImpl.this.downloadIds.remove(Integer.valueOf(id));
            }

            @Override
            public void onFailed(int id) {
                profile.setState(2);
                ProfileServiceImpl.this.updateProfile(profile, number);
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ProfileServiceImpl INSTANCE = new ProfileServiceImpl();
    }

    /**
     * Refreshes one number and reports completion through callback. The number sits in
     * pendingNumbers while it runs, so executor lookups skip it meanwhile, and a null server
     * answer clears the local pictures, the thumbnail and the stored names and image.
     */
    public static class ProfileFromServerTask extends AsyncTask {
        private String userNumber;
        private ProfileCallback callback;

        public ProfileFromServerTask(String number, ProfileCallback callback) {
            this.userNumber = number;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            ProfileServiceImpl imple = ProfileServiceImpl.getInstance();
            imple.pendingNumbers.add(this.userNumber);
            Logger.debug(imple.logTag, "PROF_ILE getUserProfile from Server" + this.userNumber);
            ServiceResult serverresult = ContactsApi.getInstance().getUserProfile(this.userNumber, false);
            Boolean needDeleteImage = true;
            if (serverresult != null && serverresult.getBody() != null) {
                UserProfileObject object = (UserProfileObject)serverresult.getBody();
                Profile profile = imple.getProfile(this.userNumber);
                Boolean needUpdateInDatabase = false;
                if (profile == null) {
                    profile = new Profile(this.userNumber);
                    profile.setImg(object.getImg());
                    profile.setFirstName(object.getFirstName());
                    profile.setLastName(object.getLastName());
                    profile.setState(1);
                    imple.saveUserProfileValues(profile, this.userNumber);
                } else {
                    // Non-empty server image: state 1 when the stored hash is empty, differs, or
                    // avatar.png is missing. Empty server image while a local hash exists: both
                    // files and the thumbnail are dropped.
                    if (object.getImg() != null && !object.getImg().isEmpty()) {
                        String oldImg = profile.getImg();
                        if (oldImg != null && !oldImg.isEmpty()) {
                            if (!oldImg.equals(object.getImg()) || !imple.profileImageExists(this.userNumber, true)) {
                                profile.setState(1);
                            }
                        } else {
                            profile.setState(1);
                            needUpdateInDatabase = true;
                        }
                    } else if (profile.getImg() != null && !profile.getImg().equals("")) {
                        imple.deleteImage(this.userNumber, true);
                        imple.deleteImage(this.userNumber, false);
                        ThumbnailCache.INSTANCE.removeBitmap(this.userNumber);
                        needUpdateInDatabase = true;
                    }

                    if (profile.getFirstName() != null && !profile.getFirstName().equals(object.getFirstName())) {
                        needUpdateInDatabase = true;
                    }

                    // needDeleteImage starts true and becomes needUpdateInDatabase only if the
                    // last name is unchanged or null and no download is pending. Example: same
                    // names and same existing image with state 2 leave it false, so no removal
                    // broadcast is sent.
                    if ((profile.getLastName() == null || profile.getLastName().equals(object.getLastName())) && profile.getState() != 1) {
                        needDeleteImage = needUpdateInDatabase;
                    }

                    profile.setFirstName(object.getFirstName());
                    profile.setLastName(object.getLastName());
                    profile.setImg(object.getImg());
                    imple.updateProfile(profile, this.userNumber);
                }

                Logger.debug(imple.logTag, "PROF_ILE  profile.getState() = " + profile.getState());
                if (profile.getState() == 1) {
                    imple.downloadProfileImage(profile, this.userNumber, "avatar");
                    imple.downloadProfileImage(profile, this.userNumber, "image");
                }

                if (needDeleteImage) {
                    imple.sendRemoveAvatarBroadcast(this.userNumber, false);
                }
            } else {
                // A null answer writes a blank profile under the number through updateProfile.
                Profile uProfile = new Profile();
                imple.deleteImage(this.userNumber, true);
                imple.deleteImage(this.userNumber, false);
                ThumbnailCache.INSTANCE.removeBitmap(this.userNumber);
                uProfile.setFirstName("");
                uProfile.setLastName("");
                uProfile.setImg("");
                imple.updateProfile(uProfile, this.userNumber);
                imple.sendRemoveAvatarBroadcast(this.userNumber, false);
                Logger.debug(imple.logTag, "PROF_ILE serverresult = " + serverresult);
            }

            imple.pendingNumbers.remove(this.userNumber);
            return null;
        }

        /**
         * Runs on the UI thread once doInBackground returns; a null callback is allowed.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (this.callback != null) {
                this.callback.onFinished();
            }

        }
    }

    /**
     * Outcome codes put into the PROFILE_PICTURE_TYPE extra of the picture and result broadcasts.
     */
    public enum ProfileStatusType {
        offline,
        result_nok,
        result_ok,
        upload_ok,
        upload_nok
    }
}
