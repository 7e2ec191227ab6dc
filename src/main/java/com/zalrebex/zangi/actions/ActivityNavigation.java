package com.zalrebex.zangi.actions;

/**
 * Where the home screen goes after it opens, handed on in a bundle or an activity result.
 */
public enum ActivityNavigation {
    SHOW_HOME_SCREEN, SHOW_CHAT, SHOW_CONTACT, VIRTUAL_NETWORK_SIGN_IN, SHOW_SERVICES_FRAGMENT
}
