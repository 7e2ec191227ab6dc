/*
 * Stores a file transfer id for a message and refreshes that message's row once the id is saved.
 * The repository is updated and read back on the thread running this task. The in-memory message
 * and the view are updated on the main thread.
 */
package com.zalrebex.zangi.utils

import android.view.View
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator

class TransferIdRunnable constructor(private val message: ZangiMessage, private val transferId: Int, private val view: View) : Runnable {

    override fun run() {
        BaseScreenFragment.getContactRepository().updateFileTransferId(message.msgId, transferId)
        val updatedMessage = BaseScreenFragment.getContactRepository().getMessageById(message.msgId)
        // When the message can't be read back, nothing on screen changes.
        if (updatedMessage != null) {
            MainApplication.mainHandler.post(Runnable {
                Logger.info("NEW_ANIM", "btransfer id created = $transferId message status = ${message.msgStatus} mgs type = ${message.msgType}")
                message.fileTransferId = transferId
                    // The row is redrawn only while a chat is open and only if the view is a
                    // ConversationItemView. It is rebuilt from the reread message, keeping the
                    // view's last-message flag, type, position and search key.
                    if (ChatNavigator.isChatOpen()) {
                        if (view is ConversationItemView) {
                            view.updateItem(updatedMessage, view.isLastMessage(), view.viewType, view.position, view.searchKey)
                        }
                    }
            })
        }
    }
}
