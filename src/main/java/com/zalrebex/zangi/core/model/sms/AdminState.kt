package com.zalrebex.zangi.core.model.sms

/**
 * Whether every member of a group is an admin. The ordinal is the server's "allAdmins" value.
 */
enum class AdminState {
    NONE, ALL_ADMIN;

    companion object {
        fun valueOf(value: Int?): AdminState = if (value == ALL_ADMIN.ordinal) ALL_ADMIN else NONE
    }
}
