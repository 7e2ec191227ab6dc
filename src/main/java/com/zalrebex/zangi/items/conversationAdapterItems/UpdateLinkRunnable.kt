/*
 * Runs on the UI thread after a link load finishes, storing the task's result on the message and
 * refreshing the conversation item. It first makes sure the message has a ZangiMessageInfo. If the
 * task is not retryable, it stores hasLink 0 and stops. Otherwise it copies and persists the link
 * fields, then checks for a bitmap, then inProgress, then a key, to choose how the message is
 * saved. Every path except the non-retryable one reloads the message by id and passes it to
 * updateLinkItem at the stored position.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.AvatarLoadTask

internal class UpdateLinkRunnable(
    private val callback: LinkLoadCallback,
    private val item: AvatarLoadTask
) : Runnable {

    override fun run() {
        var zangiMessageInfo: ZangiMessageInfo?

        val message = callback.message
        zangiMessageInfo = message.zangiMessageInfo
        // A missing info record is created with -1 markers, saved, and attached to the message, so
        // the hasLink updates below have a stored record to change.
        if (zangiMessageInfo == null) {
            zangiMessageInfo = ZangiMessageInfo()
            zangiMessageInfo.hasSmile = -1
            zangiMessageInfo.hasLink = -1
            zangiMessageInfo.msgId = message.msgId
            zangiMessageInfo.setlWidth((-1).toFloat())
            zangiMessageInfo.width = (-1).toFloat()
            BaseScreenFragment.getContactRepository().saveMessageInfo(zangiMessageInfo)

            message.zangiMessageInfo = zangiMessageInfo
            BaseScreenFragment.getContactRepository().updateMessage(message)

        } else {
            // An existing record is reset to -1 until the outcome below sets it to 0 or 1.
            zangiMessageInfo.hasLink = -1
        }

        if (item.isRetryable) {
            if (TextUtils.isEmpty(item.cachePath)) {
                // Empty task fields fall back to the view's none value: cachePath fills
                // cannonicalUrl, localPath fills title, and url fills description.
                message.cannonicalUrl = callback.view.none
            } else {
                message.cannonicalUrl = item.cachePath
            }
            if (TextUtils.isEmpty(item.localPath)) {
                message.title = callback.view.none
            } else {
                message.title = item.localPath
            }
            if (TextUtils.isEmpty(item.url)) {
                message.description = callback.view.none
            } else {
                message.description = item.url
            }
            message.isVideoUrl = item.isCacheable
            BaseScreenFragment.getContactRepository().updateCannonicalUrl(message)
            BaseScreenFragment.getContactRepository().updateTitle(message)
            BaseScreenFragment.getContactRepository().updateDescription(message)
            BaseScreenFragment.getContactRepository().updateVideoUrlFlag(message)
            if (item.bitmap != null) {
                // The aspect ratio comes from the bitmap via MediaUtils, and imageUrl becomes
                // linkThumbDir + msgId + ".jpg".
                val aspectRatio = MediaUtils.getOrientationCode(item.bitmap!!)
                message.aspectRatio = aspectRatio
                BaseScreenFragment.getContactRepository().updateAspectRatio(message)
                message.imageUrl = CoreServiceImpl.linkThumbDir + message.msgId + ".jpg"
                ZangiEngine.getInstance().getStorageService().updateMessage(message)
            } else if (item.inProgress.get()) {
                ZangiEngine.getInstance().getStorageService().updateMessage(message)
                // This branch persists hasLink as -1 and returns early, skipping the hasLink = 1
                // step at the end.
                BaseScreenFragment.getContactRepository().updateMessageInfo(zangiMessageInfo)
                val updatedMessage = ZangiEngine.getInstance().getStorageService().getMessageById(message.msgId)
                callback.view.updateLinkItem(updatedMessage, callback.position)
                return
            } else if (item.key != null) {
                // A key with no bitmap overwrites all three link fields with the view's faild
                // value before the update.
                message.description = callback.view.faild
                message.title = callback.view.faild
                message.cannonicalUrl = callback.view.faild
                ZangiEngine.getInstance().getStorageService().updateMessage(message)
            } else {
                // With no bitmap, no progress and no key, the message goes through saveMessage
                // instead of updateMessage.
                ZangiEngine.getInstance().getStorageService().saveMessage(message)
            }
        } else {
            zangiMessageInfo.hasLink = 0
            BaseScreenFragment.getContactRepository().updateMessageInfo(zangiMessageInfo)
            return
        }
        // Reached after the bitmap, key and fallback branches; hasLink 1 is stored, then a fresh
        // copy of the message from storage is sent to the item.
        zangiMessageInfo.hasLink = 1
        BaseScreenFragment.getContactRepository().updateMessageInfo(zangiMessageInfo)
        val updatedMessage = ZangiEngine.getInstance().getStorageService().getMessageById(message.msgId)
        callback.view.updateLinkItem(updatedMessage, callback.position)
    }
}
