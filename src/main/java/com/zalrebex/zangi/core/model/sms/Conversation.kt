/*
 * Conversation models one chat entry, either a one-to-one chat or a group chat backed by a
 * ZangiGroup. It is built either from a database cursor row or empty and then filled by
 * createSingleChat or createSingleChatWithContact. The cursor constructor reads the row, renders
 * the last message as a Spanned, builds the group when the group id is positive, and links the
 * conversation to a ZangiNumber in the contact service's shared cache, keyed by the jid. Group
 * getters and mutators pass through to zangiGroup and return fixed defaults when there is no
 * group. Some mutators also persist the group through storageService.updateGroup when their flag
 * asks for it.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.mute.model.ConversationMute
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.utils.MediaEntry
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.UserSettings
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable
import java.util.Date

class Conversation : Serializable, Comparable<Conversation>, MediaEntry {
    var conversationName: String? = null
    var lastMessage: String? = null
    var currentMute: ConversationMute? = null
    var isNew: Boolean = false

    // A literal "null" or empty text is stored as an empty string, anything else is trimmed
    var incompleteText: String? = null
        set(value) {
            // Whitespace-only input also ends up empty, because trimming drops every char up to '
            // ', control chars included; for example "  hi\n" is stored as "hi".
            if (value != null && value != "null" && value.length > 0) {
                field = value.trim { it <= ' ' }
            } else {
                field = ""
            }
        }

    /**
     * Nullable, but every write in this class stores a non-null value, which isOutgoingSMS relies
     * on when it unwraps with !!.
     */
    private var outgoingSMS: Boolean? = false
    var isComplete: Boolean = false
    var conversationFildId: Long = 0
    var backgroundPath: String? = null
    var zangiGroup: ZangiGroup? = null
    var displayName: String? = null
    var displayEmail: String? = null
    var displayNumber: String? = null
    var zangiMessages: ZangiMessage? = null
    /**
     * Skipped by both JSON and Java serialization. Only the cursor constructor builds it, so it is
     * null after deserialization or when the row had no last message.
     */
    @JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    @Transient
    var lastMessageSpanable: Spanned? = null
    var conversationJid: String? = null
    var lastMessageId: Long? = null
    var lastUpdateDate: Long = 0
    /**
     * Derived on every read: true exactly when zangiGroup is set, whatever was assigned.
     */
    var isGroup: Boolean = false
        get() = zangiGroup != null
    var displayDate: Date = Date()
    var pinnedDate: Long = 0
    var isPinned: Boolean = false
    var contactExtId: Long = 0
    /**
     * Not serialized. Set by the cursor constructor from the shared number cache, or to a
     * placeholder number it creates there.
     */
    @JsonIgnore @get:JsonIgnore @set:JsonIgnore @Transient var contactNumber: ZangiNumber? = null
    /**
     * Filled by the addMember overloads. A second member under the same key replaces the first.
     */
    private val members = HashMap<String, ZangiContact>()
    // Falls back to the number taken from the conversation jid when empty
    var e164number: String? = null
        get() {
            // The derived value is written back into the field, so a later change to
            // conversationJid does not change an e164number that was already filled.
            if (field == null || field!!.length == 0) {
                field = PhoneUtils.getNumberFromJid(conversationJid)
            }
            return field
        }
    var groupId: Long? = null
    var isFromServer: Boolean = false
    var isSystemMessage: Boolean = false
    var unreadSmsCount: Int = 0
    var zangiContact: ZangiContact? = null
    override val type: MediaType
        get() = MediaType.CHAT_CONTACTS

    override fun toString(): String {
        return "{" +
                "\n" + " conversationJid = " + conversationJid +
                "\n" + " displayName = " + displayName +
                "\n" + " displayEmail = " + displayEmail +
                "\n" + " displayNumber = " + displayNumber +
                "\n" + " e164number = " + e164number +
                "\n" + " groupId = " + groupId +
                "\n" + " outgoingSMS = " + outgoingSMS +
                "\n" + " }"
    }

    constructor() {
    }

    /**
     * The cursor must be positioned on a row that has every column named below. The pinned,
     * outgoing and server columns are read as ints and treated as flags.
     */
    constructor(cursor: Cursor) : this() {
        val c_conversation_id = cursor.getColumnIndex("c_conversation_id")
        val c_incomplete_text = cursor.getColumnIndex("c_incomplete_text")
        val c_background = cursor.getColumnIndex("c_background")
        val c_last_message_id = cursor.getColumnIndex("c_last_message_id")
        val c_last_update_date = cursor.getColumnIndex("c_last_update_date")
        val c_group_id = cursor.getColumnIndex("c_group_id")
        val c_conversation_jid = cursor.getColumnIndex("c_conversation_jid")
        val c_conversation_email = cursor.getColumnIndex("c_conversation_email")
        val c_pinned = cursor.getColumnIndex("c_conv_pinned")
        val c_pin_date = cursor.getColumnIndex("c_conv_pin_date")
        val c_outgoing_sms = cursor.getColumnIndex("is_outgoing_sms")
        val c_conversation_last_message = cursor.getColumnIndex("c_conversation_last_message")
        val c_conversation_server = cursor.getColumnIndex("TABLE_CONVERSATION_SERVER")

        conversationFildId = cursor.getLong(c_conversation_id)
        // Goes through the incompleteText setter, so a null column or the text "null" becomes an
        // empty string.
        incompleteText = cursor.getString(c_incomplete_text)
        backgroundPath = cursor.getString(c_background)
        lastMessageId = cursor.getLong(c_last_message_id)
        lastUpdateDate = cursor.getLong(c_last_update_date)
        groupId = cursor.getLong(c_group_id)
        conversationJid = cursor.getString(c_conversation_jid)
        displayEmail = cursor.getString(c_conversation_email)
        pinnedDate = cursor.getLong(c_pin_date)
        var i = cursor.getInt(c_outgoing_sms)
        // Any positive value counts as outgoing. The server flag further down needs exactly 1.
        outgoingSMS = i > 0

        val message = cursor.getString(c_conversation_last_message)
        if (message != null) {
            this.lastMessage = message
            val spannableMessage = StringBuilder(message)
            // Html.fromHtml uses SmileGetterItem as the image getter for img tags and no tag
            // handler.
            lastMessageSpanable = Html.fromHtml(message, SmileGetterItem(MainApplication.getContext().resources, false), null)
            SmileGetterItem.setCentredSpan(spannableMessage, lastMessageSpanable!!)
        } else {
            // With no message, lastMessage is empty and lastMessageSpanable stays null.
            this.lastMessage = ""
        }

        if (groupId != null) {
            if (groupId!! > 0) {
                // Must run before the cache lookup, because the isGroup check below depends on
                // zangiGroup being set.
                zangiGroup = ZangiGroup(cursor)
            }
        }

        i = cursor.getInt(c_pinned)
        isPinned = i != 0
        val service = ZangiEngine.getInstance().contactService
        // The jid column must not be null, or the !! throws. Conversations with the same jid share
        // one cached ZangiNumber.
        contactNumber = service.contactCache.numbersByKey[conversationJid!!]
        if (contactNumber != null) {
            // A number already in the cache is told about this conversation.
            contactNumber!!.addConversation(this)
        } else {
            if (!isGroup) {
                // For a one-to-one chat missing from the cache, a placeholder number is stored
                // under the jid so later rows with that jid reuse it. A group missing from the
                // cache keeps contactNumber null.
                val number = ZangiNumber()
                contactNumber = number
                number.number = conversationJid
                number.email = displayEmail
                number.fullNumber = conversationJid
                number.isZangi = true
                ZangiEngine.getInstance().contactService.contactCache.numbersByKey[conversationJid!!] = number
            }
        }

        i = cursor.getInt(c_conversation_server)
        isFromServer = (i == 1)
    }

    /**
     * For a chat without a group, a new empty list is returned.
     */
    fun getMembers(): List<ChatMember> {
        if (zangiGroup != null) {
            return zangiGroup!!.actualMembers
        } else {
            return ArrayList()
        }
    }

    fun createSingleChat(incomingE164number: String) {
        // replace removes every '+', not only a leading one; for example "+37455" becomes "37455".
        this.e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        // If StringUtils.parseLong gives the -1 fallback, the value is shown as is; for example
        // "alice" stays "alice", while "37455" is shown as "+37455".
        if (StringUtils.parseLong(e164number, -1L) == -1L) {
            displayNumber = e164number
            displayName = displayNumber
        } else {
            displayNumber = "+" + e164number!!
            displayName = displayNumber
        }
        // The jid is the number without the '+'.
        conversationJid = e164number!!
        isComplete = true
    }

    fun createSingleChatWithContact(contact: ZangiContact, incomingE164number: String) {
        this.e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        zangiContact = contact
        // The contact must have an extId, or the !! throws.
        contactExtId = contact.extId!!
        displayName = contact.name
        displayNumber = "+" + e164number
        val numbers = contact.numbers
        if (numbers != null && !numbers.isEmpty()) {
            for (numberObj in numbers) {
                // Reads as (number matches) or (fullNumber matches) against the stripped number.
                // When several entries match with an email, the last one in the list wins.
                if (numberObj.number != null && numberObj.number == e164number || numberObj.fullNumber != null && numberObj.fullNumber == e164number) {
                    if (!TextUtils.isEmpty(numberObj.email)) {
                        displayEmail = numberObj.email
                    }
                }
            }
        }
        conversationJid = e164number
        isComplete = true
    }

    fun isOutgoingSMS(): Boolean {
        return this.outgoingSMS!!
    }

    fun setOutgoingSMS(outgoingSMS: Boolean) {
        this.outgoingSMS = outgoingSMS
    }

    /**
     * Orders by lastMessageId ascending; for example 5 against 9 gives -1. Both sides must have
     * lastMessageId set. The cursor constructor sets it, but the createSingleChat methods do not.
     */
    override fun compareTo(other: Conversation): Int {
        val lhs = lastMessageId!!
        val rhs = other.lastMessageId!!
        return if (lhs < rhs) -1 else if (lhs == rhs) 0 else 1
    }

    fun isPersonal(): Boolean {
        // Uses the e164number getter, so an empty number falls back to the one taken from the jid.
        return PhoneUtils.getCurrentUserNumber() == e164number
    }

    fun addMember(member: ZangiContact) {
        // The key is the member's displayNumber plus a fixed domain suffix; a null displayNumber
        // yields a key that starts with "null".
        addMember(member.displayNumber + "@msg.chat.example", member)
    }

    fun addMember(key: String, member: ZangiContact) {
        members.put(key, member)
    }

    fun addMember(number: String) {
        // If no contact is known for the number, a dummy contact named after the number is made,
        // with that number as its only entry.
        var zangiContact: ZangiContact? = ZangiEngine.getInstance().contactService.getContactByNumber(number)
        if (zangiContact == null) {
            zangiContact = ZangiContact()
            zangiContact.isDummy = true
            zangiContact.name = number
            val zangiNumber = ZangiNumber()
            zangiNumber.number = number
            val l = ArrayList<ZangiNumber>()
            l.add(zangiNumber)
            zangiContact.numbers = l
        }
        addMember(zangiContact)
    }

    fun getMemberType(number: String?): MemberRole {
        // A null number and any chat without a group both count as OWNER.
        if (number == null) {
            return MemberRole.OWNER

        }

        if (zangiGroup != null) {
            // A group with an empty member list makes every number DELETED, as does a number that
            // matches no member.
            if (zangiGroup!!.actualMembers != null && zangiGroup!!.actualMembers.isEmpty()) {
                return MemberRole.DELETED

            }

            for (chatMember in zangiGroup!!.actualMembers) {
                if (chatMember.number == number) {
                    return chatMember.memberType
                }
            }
        } else {
            return MemberRole.OWNER
        }

        return MemberRole.DELETED
    }

    val owner: ChatMember?
        get() = if (zangiGroup != null) zangiGroup!!.owner else null

    val me: ChatMember?
        get() = if (zangiGroup != null) zangiGroup!!.me else null

    val isGroupAvatarExist: Boolean
        get() = if (zangiGroup == null) {
            false
        } else zangiGroup!!.isAvatarExist

    /**
     * Looks the user up by UserSettings.getUserNumber(), not by the PhoneUtils number that
     * isPersonal uses. Without a group or a match the result is DELETED.
     */
    val myState: MemberRole
        get() {
            if (zangiGroup != null) {
                if (zangiGroup!!.actualMembers != null) {
                    for (chatMember in zangiGroup!!.actualMembers) {
                        if (chatMember.number == UserSettings.getUserNumber()) {
                            return chatMember.memberType
                        }
                    }
                }
            }

            return MemberRole.DELETED
        }

    fun removeMember(memberNumber: String, updateChatMember: Boolean) {
        if (zangiGroup != null) {
            // The member to remove is passed as a fresh ChatMember with role MEMBER. The group is
            // persisted only when it exists and updateChatMember is true.
            zangiGroup!!.removeMember(ChatMember(memberNumber, MemberRole.MEMBER))

            if (updateChatMember) {
                ZangiEngine.getInstance().storageService.updateGroup(zangiGroup)
            }
        }

    }

    fun removeGroupAvatar() {
        if (zangiGroup != null) {
            zangiGroup!!.removeAvatar()
        }
    }

    fun changeGroupState(state: ZangiGroup.GroupState, updateOnServer: Boolean) {
        if (zangiGroup != null) {
            zangiGroup!!.addToStateSet(state)
        }
        // Unlike removeGroupState, this storage update runs whenever updateOnServer is true, even
        // when zangiGroup is null.
        if (updateOnServer) {
            ZangiEngine.getInstance().storageService.updateGroup(zangiGroup)
        }
    }

    fun removeGroupState(state: ZangiGroup.GroupState, updateOnServer: Boolean) {
        if (zangiGroup != null) {
            zangiGroup!!.removeFromStateSet(state)
            if (updateOnServer) {
                ZangiEngine.getInstance().storageService.updateGroup(zangiGroup)
            }
        }
    }

    val adminState: AdminState get() {
        return if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // A missing group, configuration or configured adminState all read as ALL_ADMIN.
            zangiGroup!!.configuration.adminState ?: AdminState.ALL_ADMIN
        } else {
            AdminState.ALL_ADMIN
        }
    }

    val addMemberState: MemberConfigeState get() {
        return if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // This checks the stored adminState directly, so a null stored value falls through to
            // the configured addMember value instead of taking the ALL_ADMIN branch that
            // adminState would report. ALL_ADMIN gives ALL_MEMBERS; otherwise a null addMember
            // gives ONLY_ADMINS.
            if (zangiGroup!!.configuration.adminState == AdminState.ALL_ADMIN) {
                MemberConfigeState.ALL_MEMBERS
            } else {
                zangiGroup!!.configuration.addMember
                        ?: MemberConfigeState.ONLY_ADMINS
            }
        } else {
            MemberConfigeState.ONLY_ADMINS
        }
    }

    val editNameState: MemberConfigeState get() {
        return if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // Same pattern as addMemberState, except that ALL_ADMIN maps to ONLY_ADMINS here.
            if (zangiGroup!!.configuration.adminState == AdminState.ALL_ADMIN) {
                MemberConfigeState.ONLY_ADMINS
            } else {
                zangiGroup!!.configuration.editName ?: MemberConfigeState.ONLY_ADMINS
            }
        } else {
            MemberConfigeState.ONLY_ADMINS
        }
    }

    val editPhotoState: MemberConfigeState get() {
        return if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // ALL_ADMIN, a null editPhoto value and a missing group or configuration all give
            // ONLY_ADMINS.
            if (zangiGroup!!.configuration.adminState == AdminState.ALL_ADMIN) {
                MemberConfigeState.ONLY_ADMINS
            } else {
                zangiGroup!!.configuration.editPhoto ?: MemberConfigeState.ONLY_ADMINS
            }
        } else {
            MemberConfigeState.ONLY_ADMINS
        }
    }

    val adminsCount: Int get() {
        var adminCount = 0
        if (zangiGroup != null && zangiGroup!!.actualMembers != null) {
            for (chatMember in zangiGroup!!.actualMembers) {
                if (chatMember.memberType == MemberRole.ADMIN) {
                    adminCount++
                }
            }
        }
        // One is added to the count of ADMIN-role members; for example two admins give 3, and a
        // chat without a group gives 1. OWNER-role members are not counted by the loop.
        return adminCount + 1
    }

    fun getMembersCount(): Int {
        if (zangiGroup != null && zangiGroup!!.actualMembers != null) {
            return zangiGroup!!.actualMembers.size
        }
        // A chat without a group counts as 0 members.
        return 0
    }

    fun getConversationGroupName(): String? {
        return if (zangiGroup != null) zangiGroup!!.filedName else null
    }

    fun getConversationSyncProfile(): Boolean {
        if (isGroup) {
            // With no group, or no contact number for a one-to-one chat, syncing defaults to true.
            return if (zangiGroup != null) zangiGroup!!.isSyncProfile else true
        } else {
            return if (contactNumber != null) contactNumber!!.isSyncProfile else true
        }
    }

    fun getConversationMembersString(additionalText: String, deletedText: String): String {
        if (isDeletedGroup) {
            return deletedText
        }
        // For a chat without a group the size is null, so the text begins with "null". For
        // example, 4 members and "members" give "4 members".
        val size = zangiGroup?.actualMembers?.size
        return size.toString() + " " + additionalText
    }

    val isDeletedGroup: Boolean
        get() = if (isGroup && zangiGroup != null) {
            zangiGroup!!.isDeleted
        } else false


    val isKicked: Boolean
        get() = if (isGroup && zangiGroup != null) {
            zangiGroup!!.isKicked
        } else false
}
