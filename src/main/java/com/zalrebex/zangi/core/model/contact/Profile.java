/*
 * Contact profile model bound by Jackson. The name fields and img carry no @JsonIgnore, while the
 * image remote paths, local file paths, state, contact ext id, key and storage path are marked as
 * ignored. getDisplayName builds one display string from the two name parts.
 */
package com.zalrebex.zangi.core.model.contact;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Profile {
    private String firstName;
    private String lastName;
    private String img;
    @JsonIgnore
    private String smallImageAwsRemotePath = null;
    @JsonIgnore
    private String originalImageAwsRemotePath = null;
    @JsonIgnore
    private String smallFilePath = null;
    @JsonIgnore
    private String originalFilePath = null;
    /**
     * state and contactExtId start at 0, so a new profile has non-null values for them;
     * setContExtId(null) can still make getContExtId return null.
     */
    @JsonIgnore
    private int state = 0;
    @JsonIgnore
    private Long contactExtId = 0L;
    @JsonIgnore
    private String key;
    /**
     * Starts empty rather than null, so getPath() returns "" until setPath is called.
     */
    @JsonIgnore
    private String storagePath = "";


    public Long getContExtId() {
        return contactExtId;
    }

    /**
     * Marked as ignored so the derived name is not written as a JSON property of its own.
     */
    @JsonIgnore
    public String getDisplayName() {
        String displayName = null;
        // Joins first and last name with one space and skips any part that is null or empty: "Ann"
        // and "Lee" give "Ann Lee", only "Lee" gives "Lee", and neither gives "", never null.
        if (firstName != null && !TextUtils.isEmpty(firstName)) {
            displayName = firstName;
        }
        if (lastName != null && !TextUtils.isEmpty(lastName)) {
            if (displayName != null) {
                displayName += " " + lastName;
            } else {
                displayName = lastName;
            }
        }
        return displayName != null ? displayName : "";
    }

    public String  getFirstName() {
        return firstName;
    }

    public  String getImg() {
        return img;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePath;
    }

    @JsonIgnore
    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    public String getPath() {
        return storagePath;
    }

    public String getSmallFilePathInStorage() {
        return smallFilePath;
    }

    @JsonIgnore
    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    @JsonIgnore
    public int getState() {
        return this.state;
    }

    public void setContExtId(Long contExtId) {
        this.contactExtId = contExtId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePath = originalFilePathInStorage;
    }

    @JsonIgnore
    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    public void setPath(String path) {
        this.storagePath = path;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePath = smallFilePathInStorage;
    }

    @JsonIgnore
    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    @JsonIgnore
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sets only the key; every other field keeps its default.
     */
    @JsonIgnore
    public Profile(String key) {
        this.key = key;
    }

    /**
     * No-argument constructor lets Jackson create an instance before it fills in the name and
     * image fields.
     */
    public Profile() {
    }
}
