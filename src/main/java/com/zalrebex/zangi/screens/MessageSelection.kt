/*
 * Tracks which chat messages are selected, with a parallel list of their type ordinals and a list
 * of positive indexes, and reports the count and an on/off state to a SelectionListener. All three
 * lists are created lazily by their getters. Each add or remove updates the lists first and then
 * notifies the listener. canEdit combines the selection with the disabled flag given at
 * construction.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.ClockUtils

class MessageSelection(private val allowMultiple: Boolean, private val disabled: Boolean) {

    /**
     * Left null until first use, which lets isEmpty answer without allocating.
     */
    private var messages: ArrayList<ZangiMessage>? = null
    /**
     * Holds one entry per added message with a non-null ordinal; duplicates are kept and remove
     * drops a single occurrence, so the state follows whatever remains.
     */
    private var messageTypes: ArrayList<Int>? = null
    private var listener: SelectionListener? = null
    private var extraIds: ArrayList<Int>? = null

    val isEmpty: Boolean
        get() = messages == null || getMessages().isEmpty()

    private fun areAllRecent(messages: List<ZangiMessage>): Boolean {
        val length = messages.size
        for (i in 0 until length) {
            val message = messages[i]
            // A message with a null time throws here and in isRecent.
            if (!ClockUtils.isRecent(message.time!!)) {
                return false
            }
        }
        return true
    }

    fun containsIncoming(zangiMessageList: List<ZangiMessage>): Boolean {
        for (message in zangiMessageList) {
            if (message.isIncoming) {
                return true
            }
        }
        return false
    }

    fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    fun clearSelection() {
        getMessages().clear()
        getMessageTypes().clear()
        // Reports a count of 0 and then the off state; the index list is kept and is cleared only
        // by clearIndexes.
        listener?.onCountChanged(getMessages().size)
        listener?.onSelectionToggled(false)
    }

    fun isRecent(message: ZangiMessage): Boolean {
        return ClockUtils.isRecent(message.time!!)
    }

    fun clearIndexes() {
        extraIds?.clear()
    }

    fun isAllowMultiple(): Boolean {
        return allowMultiple
    }

    fun getIndexes(): ArrayList<Int> {
        if (extraIds == null) extraIds = ArrayList()
        return extraIds!!
    }

    fun getMessages(): ArrayList<ZangiMessage> {
        if (messages == null) messages = ArrayList()
        return messages!!
    }

    // Message type ordinals that toggle the selection state on.
    private fun notifySelectionChanged() {
        // On while any listed ordinal is still present; an empty list, or one holding only other
        // ordinals, reports off.
        if (getMessageTypes().contains(3)
            || getMessageTypes().contains(1)
            || getMessageTypes().contains(2)
            || getMessageTypes().contains(5)
            || getMessageTypes().contains(6)
            || getMessageTypes().contains(4)
        ) {
            listener?.onSelectionToggled(true)
        } else {
            listener?.onSelectionToggled(false)
        }
    }

    fun addMessage(message: ZangiMessage, index: Int) {
        // Only positive indexes are recorded, and removeMessage likewise skips 0 and negatives.
        if (index > 0) getIndexes().add(index)
        getMessages().add(message)
        addMessageType(message.msgTypeOrdinal)
        listener?.onCountChanged(getMessages().size)
    }

    fun removeMessage(message: ZangiMessage, extraId: Int) {
        if (extraId > 0) extraIds?.remove(extraId)
        getMessages().remove(message)
        removeMessageType(message.msgTypeOrdinal)
        listener?.onCountChanged(getMessages().size)
    }

    fun canEdit(): Boolean {
        // An empty selection passes both list checks, so it is editable unless disabled; a single
        // incoming message or an older message makes it false.
        return !containsIncoming(getMessages()) && areAllRecent(getMessages()) && !disabled
    }

    fun removeMessageType(typeOrdinal: Int?) {
        if (typeOrdinal == null) return
        getMessageTypes().remove(typeOrdinal)
        notifySelectionChanged()
    }

    fun addMessageType(typeOrdinal: Int?) {
        if (typeOrdinal == null) return
        getMessageTypes().add(typeOrdinal)
        notifySelectionChanged()
    }

    fun getMessageTypes(): ArrayList<Int> {
        if (messageTypes == null) messageTypes = ArrayList<Int>()
        return messageTypes!!
    }

    interface SelectionListener {
        fun onSelectionToggled(selected: Boolean)
        fun onCountChanged(count: Int)
    }

}
