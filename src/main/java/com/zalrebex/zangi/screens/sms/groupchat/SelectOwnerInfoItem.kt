/*
 * Row data for one owner candidate; ordering compares name only, and isLoading marks a pending
 * owner change.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole

data class SelectOwnerInfoItem(
    val number: String,
    val email: String?,
    val name: String,
    val extId: String? = null,
    val role: MemberRole,
    var isLoading: Boolean = false
) :
    Comparable<SelectOwnerInfoItem> {

    override fun compareTo(other: SelectOwnerInfoItem): Int {
        return name.compareTo(other.name)
    }
}
