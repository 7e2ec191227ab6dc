/*
 * Plain holder of a recent entry's name, number, email and label, with a getter and setter for
 * each; the fields are package-private, so other classes in this package can also read and write
 * them directly.
 */
package com.zalrebex.zangi.core.model.recent;

public class RecentInfo {
    String name;
    String number;
    String email;
    String label;

    public String getLabel() {
        return label;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getEmail() {
        return email;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
