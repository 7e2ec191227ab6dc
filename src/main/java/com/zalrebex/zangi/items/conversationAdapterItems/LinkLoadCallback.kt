/*
 * Receives the AvatarLoadTask result for one message and list position, and hands it to
 * UpdateLinkRunnable on the activity's UI thread; nothing runs if mActivity is null.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.AvatarLoadTask

internal class LinkLoadCallback(
    val view: ConversationItemView,
    val message: ZangiMessage,
    val position: Int
) : (AvatarLoadTask) -> Unit {

    override fun invoke(item: AvatarLoadTask) {
        onLinkLoaded(item)
    }

    fun onLinkLoaded(item: AvatarLoadTask) {
        view.mActivity?.runOnUiThread(UpdateLinkRunnable(this, item))
    }
}
