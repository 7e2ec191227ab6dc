package com.zalrebex.zangi.core;

/**
 * The kinds of instant messages: seen receipts, typing, online status and group commands.
 */
public enum InstMessageType {
    ZLMessage_SEEN,
    ZLMessage_COMPOSING,
    ZLUser_ONLINESTATUS,
    ZLChatGroup_CREATE,
    ZLChatGroup_CREATE_INFO,
    ZLChatGroup_INFO,
    ZLChatGroup_MEMBER_ADD_MEMBER,
    ZLChatGroup_MEMBER_EDIT_NAME,
    ZLChatGroup_MEMBER_EDIT_AVATAR,
    ZLChatGroup_CHANGE_ROLE,
    ZLChatGroup_CHANGE_ROLE_ALL,
    ZLChatGroup_CHANGE_ROLE_LEAVE,
    ZLChatGroup_DELETE_ROOM,
    ZLChatGroup_INVITE,
    ZLChatGroup_JOIN,
    ZLChatGroup_LEAVE,
    ZLChatGroup_KICK,
    ZLChatGroup_CHANGENAME,
    ZLChatGroup_CHANGE_GROUP_AVATAR
}
