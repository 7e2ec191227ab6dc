package com.zalrebex.zangi.core.enums;

/**
 * Which contacts a list shows; stored by value.
 */
public enum ContactFilterType {
    ALL(0), ZANGI(1), NON_ZANGI(2);

    private final int value;

    ContactFilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The filter stored under value; ALL for an unknown value.
     */
    public static ContactFilterType fromValue(int value) {
        for (ContactFilterType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return ALL;
    }
}
