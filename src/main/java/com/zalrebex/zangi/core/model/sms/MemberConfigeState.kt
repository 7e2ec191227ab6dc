package com.zalrebex.zangi.core.model.sms

/**
 * Who may add members, edit the name or edit the photo of a group. The ordinal is the server value.
 */
enum class MemberConfigeState {
    ONLY_ADMINS, ALL_MEMBERS;

    companion object {
        fun valueOf(value: Int?): MemberConfigeState = if (value == ALL_MEMBERS.ordinal) ALL_MEMBERS else ONLY_ADMINS
    }
}
