/*
 * Contract for user profiles and their images: creating, loading from the server, updating,
 * caching and deleting Profile records, and moving profile pictures to and from storage by number.
 * Image methods take a userNumber or key, and several take a small-or-full flag. A cache keyed by
 * number sits beside stored profiles, with its own put, get and remove methods.
 */
package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

public interface ProfileManager extends ZangiService {

    void saveImageFromStorage(String path);

    String getAvatarPath(String number);

    void createProfile(String key, String name);

    void loadProfileFromServer(String number);

    String getTempDir();

    String getTempImagePath();

    Profile getMyProfile();

    void fetchProfileFromServer(String number);

    void clearProfile();

    void removeCachedProfile(String number);

    String getImagePath(String number);

    /**
     * Takes a String like getCachedProfile, but the two are separate lookups: this one reads the
     * stored record.
     */
    Profile getProfile(String number);

    void deleteProfileFolder(String key);

    void updateProfile(Profile profile, String number);

    /**
     * Pairs with getCachedProfile and removeCachedProfile, all keyed by the same number string.
     */
    void cacheProfile(String number, Profile profile);

    void stopUpload(String key);

    void setProfileFromFacebook(String userId, String firstName, String lastName);
    
    void editOrAddProfile(String firstName, String lastName, String img, boolean isAdd);

    void updateUserProfile(String firstName, String lastName, String img, String userNumber);

    void downloadProfileImage(Profile profile, String userNumber, String type);

    void uploadProfileImage(Profile profile, String filePath, String userNumber, String fileName);

    void deleteProfileImage(Profile profile, String userNumber, String fileName);

    void saveProfile();

    void updateProfilesFromServer(List<ZangiContact> contacts);

	Profile getCachedProfile(String number);

	/**
	 * Takes a flag and a number, so a cancel state is set per number; stopUpload takes a key
	 * instead.
	 */
	void setCancelState(boolean canceled, String number);
	
	/**
	 * isSmall picks the avatar rather than the full image.
	 */
	boolean profileImageExists(String userNumber, boolean isSmall);
	
	boolean deleteImage(String userNumber, boolean isSmall);

	/**
	 * True while a picture of the number is being downloaded.
	 */
	boolean isDownloading(String userNumber);

	/**
	 * Returns a boolean for a given Profile, while saveProfile takes no argument and returns void.
	 */
	boolean saveMyProfile(Profile profile);

	void saveUserProfileValues(Profile profile, String userNumber);

	/**
	 * id is a boxed Long and may be null; unboxing it would throw NullPointerException.
	 */
	void updateNumberProfile(ZangiNumber zNumber,
			Long id);

}
