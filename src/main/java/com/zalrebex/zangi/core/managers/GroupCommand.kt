package com.zalrebex.zangi.core.managers

/**
 * A group request that RoomManager sends and waits for. The ordinal travels as "command" in the
 * request JSON.
 */
enum class GroupCommand {
    CHANGE_ROLE_ALL,
    CHANGE_ROLE,
    CHANGE_ROLE_LEAVE,
    MEMBER_ADD,
    MEMBER_EDIT_NAME,
    MEMBER_EDIT_AVATAR,
    DELETE
}
