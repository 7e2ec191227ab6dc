package com.zalrebex.zangi.core.model.contact;

import java.io.Serializable;

/**
 * An email of a contact being added or edited, with its label and whether it is an app account.
 */
public class ContactEmail implements Serializable {

    private String email;
    private String label;
    private boolean zangi;

    public ContactEmail(String email, String label, boolean zangi) {
        this.email = email;
        this.label = label;
        this.zangi = zangi;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isZangi() {
        return zangi;
    }
}
