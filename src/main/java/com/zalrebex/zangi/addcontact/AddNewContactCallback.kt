/*
 * Continues a contact save whose first permission check was deferred. When the result flag is
 * true, it runs a second check with request code 1006; once that passes, it registers the contact
 * observer and calls AddContact._addNewContact with the stored name, ids and mode.
 */
package com.zalrebex.zangi.addcontact

import android.util.Pair

import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.ZangiEngine

import java.util.ArrayList

internal class AddNewContactCallback(val activity: AddContact, val contactName: String, val contactIds: ArrayList<Int>, val mode: Int) : PermissionUtils.PermissionCallback {
    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, showRationale: Boolean) {
        if (showRationale) {
            if (PermissionUtils.checkPermissions(this@AddNewContactCallback.activity, 1006, true, object : PermissionUtils.PermissionCallback {
                        override fun onResult(permission: ArrayList<Pair<String, Boolean>>, showRationale: Boolean) {
                            if (showRationale) {
                                val engine = ZangiEngine.getInstance();
                                engine.contactService.registerContactObserver();
                                this@AddNewContactCallback.contactName.let { this@AddNewContactCallback.activity._addNewContact(it, this@AddNewContactCallback.contactIds, this@AddNewContactCallback.mode) };
                            }
                        }
                    })) {
                // This branch runs when the second check returns true at once; the inner callback
                // repeats the same steps for a later result. A false flag at either stage saves
                // nothing.
                val engine = ZangiEngine.getInstance();
                engine.contactService.registerContactObserver();
                this@AddNewContactCallback.contactName.let { this@AddNewContactCallback.activity._addNewContact(it, this@AddNewContactCallback.contactIds, this@AddNewContactCallback.mode) };
            }
        }
    }
}
