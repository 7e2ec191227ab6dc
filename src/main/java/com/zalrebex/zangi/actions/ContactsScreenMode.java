package com.zalrebex.zangi.actions;

/**
 * What the contacts screen is opened for.
 */
public enum ContactsScreenMode {
    INVITE_FRIENDS, ADD_TO_FAVORITES_ZANGI, ADD_TO_FAVORITES_All
}
