package com.zalrebex.zangi.items;

/**
 * A blocked number as the blocked list shows it: the name, the number, its label, and the value
 * shown (the email of an email account, else the number).
 */
public class BlockedItem {

    private String name;
    private String number;
    private String label;
    private String displayValue;

    public BlockedItem() {
    }

    public BlockedItem(String name, String number, String label, String displayValue) {
        this.name = name;
        this.number = number;
        this.label = label;
        this.displayValue = displayValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
