package com.zalrebex.zangi.items

import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.contact.ZangiContact

/**
 * A contact of a multi-select list and whether it is picked.
 */
class MultiSelectListItem {
    var contact: ZangiContact? = null
    var isSelected = false

    /**
     * Takes the contact again from the contact cache, so a row shows its latest name and numbers.
     */
    fun refresh() {
        val extId = contact?.extId ?: return
        NotificationHelper.getInstance().contactService.getContactByExtId(extId)?.let { contact = it }
    }
}
