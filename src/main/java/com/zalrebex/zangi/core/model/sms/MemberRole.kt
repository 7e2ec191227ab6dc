package com.zalrebex.zangi.core.model.sms

/**
 * A member's role in a group. The ordinal is stored in t_chat_members.m_memberrole and sent to the
 * server, so the order is fixed (see the role remapping in ZangiDatabaseHelper).
 */
enum class MemberRole {
    OWNER, ADMIN, MEMBER, DELETED
}
