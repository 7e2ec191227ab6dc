package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * Profiles are addressed by number, by key, by address or by Profile object, depending on the
 * method.
 */
public interface ProfileManager extends ServiceCallback {

    void setProfileImage(String fileURI);

    String getProfileValue(String key);

    void setProfileValue(String key, String value);

    void setProfileName(String name);

    String getProfileKey();

    String getProfileText();

    Profile getMyProfile();

    void setProfileStatus(String text);

    void clearProfile();

    void setProfileEmail(String email);

    String getProfileImage(String address);

    /**
     * Takes a String like getProfileByKey, but the two are separate lookups.
     */
    Profile getProfileByNumber(String number);

    void setProfileLang(String language);

    void updateProfile(Profile profile, String number);

    void setProfileFor(String number, Profile profile);

    void deleteProfileFor(String number);

    void updateProfileField(String number, String key, String value);
    
    void updateProfileFlag(String number, String imagePath, String name, boolean inviteSendStatus);

    void updateProfileFields(String number, String name, String status, String email);

    void updateProfileNames(Profile profile, String firstName, String lastName);

    void updateProfileFull(Profile profile, String number, String name, String status);

    void updateProfileKeys(Profile profile, String number, String name);

    void saveProfile();

    void updateProfiles(List<ZangiContact> contacts);

	Profile getProfileByKey(String number);

	void setProfileLoaded(boolean b, String address);
	
	/**
	 * The save flag is passed with the check, so one call both tests for a change and may record
	 * it.
	 */
	boolean isNameChanged(String fromJid, boolean save);
	
	boolean isImageChanged(String fromJid, boolean save);

	boolean isProfileValid(Profile object);

	/**
	 * id is a boxed Long and may be null.
	 */
	void updateNumberProfile(ZangiNumber zNumber,
			Long id);

}
