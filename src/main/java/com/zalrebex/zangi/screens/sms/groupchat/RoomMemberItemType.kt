package com.zalrebex.zangi.screens.sms.groupchat

/**
 * View types of the admins list. The ordinal is the view type, and ADMIN_TYPE's ordinal is also the
 * position of the all-admins row.
 */
enum class RoomMemberItemType {
    ADMIN_TYPE,
    MEMBER_TYPE
}
