package com.zalrebex.zangi.actions;

/**
 * What a launch intent asks the app to show, sent as the ordinal under "action". The ordinals are
 * the values NavigationManagerActivity reads under AppConstants.zangiAction.
 */
public enum ActionType {
    ACTION_NONE,
    ACTION_RESTORE_LAST_STATE,
    ACTION_SHOW_AVSCREEN,
    ACTION_SHOW_CONTSHARE_SCREEN,
    ACTION_SHOW_SMS,
    ACTION_SHOW_VIRTUAL_NETWORK_SCREEN,
    ACTION_SHOW_SERVICES_SCREEN,
    ACTION_SHOW_MISSED_CALL
}
