package com.zalrebex.zangi.core.model.http;

/**
 * A user's profile as the server keeps it: names and the avatar image name.
 */
public class UserProfileObject {

    private String firstName;
    private String lastName;
    private String img;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
