/*
 * Keeps chat conversation rows in the SQLite table t_conversation and mirrors them in an in-memory
 * list and a jid-keyed map. Reads join each row with its group, its last message and, in most
 * queries, a mute item, then fill display fields through setDisplayInfo or setGroupDisplayInfo.
 * Writes go to the database first and then patch the cached object held in the map for the same
 * jid. The cache loads lazily the first time conversations is read, and the insert and find
 * methods add to it. Every database error is logged and swallowed, so callers get empty lists,
 * null or a boolean instead of an exception.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.Html
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.mute.model.ConversationMute
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import java.util.Date

class ConversationDao(private val context: Context) {

    /**
     * Log tag passed to Logger.error in every catch block of this class.
     */
    private val tag = ConversationDao::class.java.simpleName
    /**
     * Helper DAOs built on the same context: groupDao resolves group rows by id or jid, unreadDao
     * supplies unread counts, and membersDao loads the members of a group.
     */
    private val groupDao = RecentDao(context)
    private val unreadDao = MessageDao(context)
    private val membersDao = ChatMemberDao(context)

    /**
     * Projection used only by findConversationInDb. It reads t_conversation columns alone, so
     * conversations built from it carry no joined group or message data, and the group is fetched
     * separately.
     */
    private val columns = arrayOf(
        "c_conversation_id",
        "c_incomplete_text",
        "c_background",
        "c_last_message_id",
        "c_last_update_date",
        "c_group_id",
        "c_conv_pinned",
        "c_conv_pin_date",
        "is_outgoing_sms",
        "c_conversation_jid",
        "c_conversation_email",
        "c_conversation_last_message"
    )

    /**
     * Builds the row used by both insert methods. c_conversation_id is left out so SQLite assigns
     * the row id that insert returns, and the pinned columns are not set here.
     */
    private fun toContentValues(conversation: Conversation): ContentValues {
        val values = ContentValues()
        values.put("c_incomplete_text", conversation.incompleteText)
        values.put("c_background", conversation.backgroundPath)
        values.put("c_last_message_id", conversation.lastMessageId)
        values.put("c_last_update_date", conversation.lastUpdateDate)
        values.put("c_group_id", conversation.groupId)
        values.put("c_conversation_jid", conversation.conversationJid)
        values.put("c_conversation_email", conversation.displayEmail)
        // A null last message is stored as an empty string. The loaders treat an empty value like
        // a missing one and rebuild it from the joined message.
        if (conversation.lastMessage != null) {
            values.put("c_conversation_last_message", conversation.lastMessage)
        } else {
            values.put("c_conversation_last_message", "")
        }
        // Booleans are written as the integers 1 and 0.
        values.put("is_outgoing_sms", if (conversation.isOutgoingSMS()) 1 else 0)
        values.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
        return values
    }

    /**
     * Looks a conversation up by jid and creates and inserts one when no row exists. Rows are
     * ordered newest first, so if several rows share the jid, the most recently updated one is
     * used. Returns null when no readable database is available or the cursor is null.
     */
    fun findOrCreateConversation(jid: String, displayEmail: String?, matchWithExisting: Boolean, isFromServer: Boolean): Conversation? {
        var conversation: Conversation? = null
        var cursor: Cursor? = null
        try {
            // The early return still runs the finally block, where the cursor is still null.
            val sqLiteDatabase = DatabaseManager.getReadableDatabase(context) ?: return null
            cursor = sqLiteDatabase.rawQuery(
                "SELECT * FROM t_conversation" +
                        " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                        " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                        " WHERE c_conversation_jid = ?" +
                        " ORDER BY c_last_update_date DESC ", arrayOf(jid))
            if (cursor != null) {
                // Only the first, newest row is read, and any further rows for the jid are
                // ignored.
                if (cursor.moveToFirst()) {
                    conversation = Conversation(cursor)
                    if (conversation.groupId != null) {
                        // The group is fetched again by id through groupDao and replaces whatever
                        // the cursor gave.
                        conversation.zangiGroup = groupDao.getGroupById(conversation.groupId)
                    }
                } else {
                    conversation = Conversation()
                    conversation.conversationJid = jid
                    conversation.displayEmail = displayEmail
                    conversation.backgroundPath = ""
                    conversation.isFromServer = isFromServer
                    // insertConversation also adds the new object to the list and map, so the
                    // cache block below finds the jid already present and skips it.
                    insertConversation(conversation, matchWithExisting)
                }
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        // The result is added to the cached list and map unless its jid is already cached. This
        // reads conversations first, which may trigger its first load.
        conversation?.let {
            val cachedList = conversations
            if (!conversationsMap.containsKey(it.conversationJid!!)) {
                cachedList.add(it)
                conversationsMap[it.conversationJid!!] = it
            }
        }
        return conversation
    }

    /**
     * Writes the editable columns onto the row with this conversation's id, using a database the
     * caller supplies. Pin columns, the outgoing flag and the server flag are not written, and the
     * cache is not touched.
     */
    fun updateConversation(conversation: Conversation, db: SQLiteDatabase) {
        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            // The update returns the number of rows changed. That count is ignored, so an unknown
            // id is a silent no-op.
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * The INNER JOIN on t_group returns only conversations that have a matching group row, while
     * the message join stays optional. The result is a fresh list that is not cached and does not
     * change the map.
     */
    fun getAllConversations(): List<Conversation> {
        val conversationList = ArrayList<Conversation>()
        var cursor: Cursor? = null
        try {
            val sqLiteDatabase = DatabaseManager.getReadableDatabase(context) ?: return conversationList
            val zipCode = PhoneUtils.getZipCode()
            cursor = sqLiteDatabase.rawQuery(
                "SELECT * FROM t_conversation" +
                        " INNER JOIN t_group ON c_group_id = g_group_id" +
                        " LEFT JOIN message ON c_last_message_id = message_id" +
                        " ORDER BY c_last_update_date DESC", null
            )
            // Covers both a null cursor and an empty result, returning the empty list in either
            // case.
            if (cursor?.moveToFirst() != true) {
                return conversationList
            }

            do {
                val zangiConversation = Conversation(cursor)
                val zangiMessage = ZangiMessage(cursor)
                // With the LEFT JOIN, a conversation with no matching message row has null message
                // columns. A null msgId therefore means there is no last message to attach.
                if (zangiMessage.msgId != null) {
                    zangiConversation.zangiMessages = zangiMessage
                }
                if (zangiConversation.zangiGroup != null) {
                    // Group members are loaded with one extra query for each group conversation in
                    // the result.
                    zangiConversation.zangiGroup?.allMembers = membersDao.getGroupMembers(zangiConversation.groupId)
                    setGroupDisplayInfo(zangiConversation, zipCode, zangiMessage)
                } else {
                    setDisplayInfo(zangiConversation, zangiMessage)
                }
                conversationList.add(zangiConversation)
            } while (cursor.moveToNext())

            return conversationList
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return conversationList
    }

    /**
     * Reads only the jid column of every row, in the order the table returns them. A jid stored in
     * several rows appears once per row.
     */
    fun getConversationJids(): List<String> {
        val list = ArrayList<String>()
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableDatabase(context) ?: return list
            cursor = db.query("t_conversation",
                arrayOf("c_conversation_jid"),
                null, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex("c_conversation_jid")))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Maps a jid to its cached Conversation. It holds the same objects as the conversations list,
     * so patching a map entry also changes the list entry.
     */
    private val conversationsMap = HashMap<String, Conversation>()
    /**
     * A Kotlin lazy initializer is synchronized by default, so the first load runs once. Rows come
     * newest first and each row overwrites the map entry for its jid. If two rows share a jid,
     * both objects stay in the list, but the map keeps the later-loaded one, which is the older
     * row.
     */
    val conversations: ArrayList<Conversation> by lazy {
        val conversationList = loadConversations()
        for (conversation in conversationList) {
            conversationsMap[conversation.conversationJid!!] = conversation
        }
        conversationList
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect the cache.
     */
    fun getConversationsMap(): HashMap<String, Conversation> {
        return conversationsMap
    }

    /**
     * Loads every conversation joined with its group, last message and mute item,
     * filling in the last message text where it is missing.
     * @return List<Conversation>
     */
    fun loadConversations(): ArrayList<Conversation> {
        // For each row this builds the conversation, its message and mute state, its display
        // fields and its unread count, then adds it to the list. Only then does it rebuild a
        // missing last message from the message text and hand the result to the storage service.
        // The unread count costs one query per conversation.
        val list = ArrayList<Conversation>()
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableDatabase(context) ?: return list
            val zipCode = PhoneUtils.getZipCode()
            val sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' " +
                    " ORDER BY c_last_update_date DESC "
            cursor = db.rawQuery(sql, null)
            // Returns the empty list for a null cursor or an empty result.
            if (cursor?.moveToFirst() != true) {
                return list
            }
            do {
                val conversation = Conversation(cursor)
                val message = ZangiMessage(cursor)
                conversation.currentMute = ConversationMute(cursor)
                conversation.zangiMessages = message
                if (conversation.zangiGroup != null) {
                    setGroupDisplayInfo(conversation, zipCode, message)
                } else {
                    setDisplayInfo(conversation, message)
                }
                conversation.unreadSmsCount = unreadDao.getUnreadCountForChat(conversation.conversationJid)
                list.add(conversation)
                // In a Kotlin do-while loop, continue jumps to the moveToNext condition, so
                // skipping this step still moves on to the next row.
                if (conversation.lastMessage?.isNotEmpty() == true) {
                    continue
                }
                val messageStr = message.msg
                if (messageStr == null || messageStr == "") {
                    continue
                }
                val stringBuilder = StringBuilder()
                // The text produced by parseEmojisResult becomes both the plain last message and
                // the HTML source for the spanned form.
                SmileGetterItem.parseEmojisResult(messageStr, stringBuilder)
                conversation.lastMessage = stringBuilder.toString()
                // The three-argument Html.fromHtml asks the SmileGetterItem image getter to
                // resolve each img tag in the parsed text.
                conversation.lastMessageSpanable = Html.fromHtml(stringBuilder.toString(), SmileGetterItem(MainApplication.getMainContext().resources, false), null)
                SmileGetterItem.setCentredSpan(stringBuilder, conversation.lastMessageSpanable!!)
                // Passes the conversation, now carrying the filled-in last message, to the engine
                // singleton's storage service.
                ZangiEngine.getInstance().getStorageService().updateConversation(conversation)
            } while (cursor.moveToNext())
            return list
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return list
    }
    /**
     * Follows the same query and per-row steps as loadConversations. Unread counts come from a
     * single map fetched before the query instead of one query per row. It does not touch the
     * cache.
     */
    fun loadConversationsWithUnread(): List<Any> {
        val recentArrayList: ArrayList<Conversation> = ArrayList<Conversation>()
        // The map is keyed by the conversation row id, whereas getUnreadCountForChat takes a jid.
        val unreadSmsCountMap = unreadDao.getUnreadCountsByConversation()
        var cursor: Cursor? = null
        try {
            val sqLiteDatabase: SQLiteDatabase? = DatabaseManager.getReadableDatabase(context)
            if (sqLiteDatabase != null) {
                val zipCode = PhoneUtils.getZipCode()
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ", null)
                if (cursor?.moveToFirst() == true) {
                    do {
                        val zangiConversation: Conversation = Conversation(cursor)
                        val zangiMessage: ZangiMessage = ZangiMessage(cursor)
                        zangiConversation.currentMute = ConversationMute(cursor)
                        zangiConversation.zangiMessages = zangiMessage
                        if (zangiConversation.zangiGroup != null) {
                            setGroupDisplayInfo(zangiConversation, zipCode, zangiMessage)
                        } else {
                            setDisplayInfo(zangiConversation, zangiMessage)
                        }
                        // A row id missing from the map means zero unread. For example, if
                        // conversation 7 has no entry, its count is 0.
                        var unreadCount: Int? = unreadSmsCountMap[zangiConversation.conversationFildId]
                        if (unreadCount == null) {
                            unreadCount = 0
                        }
                        zangiConversation.unreadSmsCount = unreadCount
                        recentArrayList.add(zangiConversation)
                        if (zangiConversation.lastMessage != null && zangiConversation.lastMessage!!.isNotEmpty()) {
                            continue
                        }
                        val stringBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
                        val msg: String? = zangiMessage.msg
                        if (msg != null && msg != "") {
                            SmileGetterItem.parseEmojisResult(msg, stringBuilder)
                        }
                        // Unlike loadConversations, the last message and its spanned form are set
                        // before the text check. A conversation whose message has no text ends up
                        // with "" and an empty spanned value, and only non-empty text goes on to
                        // the storage service.
                        zangiConversation.lastMessage = stringBuilder.toString()
                        zangiConversation.lastMessageSpanable = Html.fromHtml(stringBuilder.toString(), SmileGetterItem(MainApplication.getMainContext().resources, false), null)
                        if (msg == null || msg == "") {
                            continue
                        }
                        SmileGetterItem.setCentredSpan(stringBuilder, zangiConversation.lastMessageSpanable!!)
                        ZangiEngine.getInstance().getStorageService().updateConversation(zangiConversation)
                    } while (cursor!!.moveToNext())
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error(tag, e.message)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        return recentArrayList
    }
    /**
     * Works like findOrCreateConversation but on a database the caller supplies, using the fixed
     * projection with no joins. A new row gets only the jid and an empty background, with no
     * display email and no server flag. Returns null when the database is null.
     */
    fun findConversationInDb(jid: String, matchWithExistingR: Boolean, sqLiteDatabase: SQLiteDatabase?): Conversation? {
        var conversation: Conversation? = null
        if (sqLiteDatabase != null) {
            var cursor: Cursor? = null
            try {
                val condition = "(c_conversation_jid = ?)"
                // The query has no ORDER BY, so when several rows share the jid, the query does
                // not define which one is read.
                cursor = sqLiteDatabase.query("t_conversation", columns, condition, arrayOf(jid), null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        conversation = Conversation(cursor)
                        if (conversation.groupId != null) {
                            conversation.zangiGroup = groupDao.getGroupById(conversation.groupId)
                        }
                    } else {
                        conversation = Conversation()
                        conversation.conversationJid = jid
                        conversation.backgroundPath = ""
                        // insertConversationInDb does not touch the cache, so the block below is
                        // what registers a newly created conversation.
                        insertConversationInDb(conversation, matchWithExistingR, sqLiteDatabase)
                    }
                }
            } catch (e: Exception) {
                Logger.error(tag, e.message)
            } finally {
                cursor?.close()
            }
        }
        conversation?.let {
            val cachedList = conversations
            if (!conversationsMap.containsKey(it.conversationJid!!)) {
                cachedList.add(it)
                conversationsMap[it.conversationJid!!] = it
            }
        }
        return conversation
    }

    @Synchronized
    fun insertConversation(conversation: Conversation?, matchWithExistingR: Boolean) {
        if (conversation == null) return
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            // When matching is requested, the group is looked up by the conversation jid and its
            // filedId becomes groupId. If no group is found, both are set to null.
            if (matchWithExistingR) {
                conversation.zangiGroup = groupDao.getGroupByJid(conversation.conversationJid)
                conversation.groupId = conversation.zangiGroup?.filedId
            }
            // SQLiteDatabase.insert returns the new row id, or -1 on failure without throwing. A
            // failed insert therefore leaves conversationFildId at -1.
            val conversationFildId = db.insert("t_conversation", null, toContentValues(conversation))
            conversation.conversationFildId = conversationFildId
            Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + conversationFildId)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        // This runs after the try block, so the object is cached even when the insert failed.
        conversations.add(conversation)
        conversationsMap[conversation.conversationJid!!] = conversation
    }

    /**
     * The id is joined into the SQL text. A null id produces "c_conversation_id =null", which
     * never matches, so the method returns null.
     */
    fun getConversationById(conversationId: Long?): Conversation? {
        var conversation: Conversation? = null
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableDatabase(context) ?: return null
            val zipCode = PhoneUtils.getZipCode()
            val sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' " +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " WHERE c_conversation_id =" + conversationId
            cursor = db.rawQuery(sql, null)
            if (cursor?.moveToFirst() != true) {
                return conversation
            }
            // Each row replaces the previous result. When several mute items match, the
            // conversation from the last row is returned.
            do {
                conversation = Conversation(cursor)
                val message = ZangiMessage(cursor)
                // A message whose type has ordinal 15 is not attached as the last message, but
                // display info is still built from it. Ordinals follow the enum's declaration
                // order, so reordering that enum changes which type is filtered.
                if (message.msgType.ordinal != 15) {
                    conversation.zangiMessages = message
                }
                conversation.currentMute = ConversationMute(cursor)
                if (conversation.zangiGroup != null) {
                    conversation.zangiGroup?.allMembers = membersDao.getGroupMembers(conversation.groupId)
                    setGroupDisplayInfo(conversation, zipCode, message)
                } else {
                    setDisplayInfo(conversation, message)
                }
                conversation.unreadSmsCount = unreadDao.getUnreadCountForChat(conversation.conversationJid)
            } while (cursor.moveToNext())

            return conversation
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return conversation
    }

    /**
     * Runs the same joined query as loadConversations on a database the caller supplies and also
     * loads group members. It neither rebuilds missing last messages nor touches the cache.
     */
    fun loadConversationsFromDb(sqLiteDatabase: SQLiteDatabase?): List<Conversation> {
        val list = ArrayList<Conversation>()
        var cursor: Cursor? = null
        if (sqLiteDatabase == null) return list

        try {
            val zipCode = PhoneUtils.getZipCode()
            val sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' " +
                    " ORDER BY c_last_update_date DESC "
            cursor = sqLiteDatabase.rawQuery(sql, null)
            if (cursor?.moveToFirst() != true) {
                return list
            }
            do {
                val conversation = Conversation(cursor)
                val message = ZangiMessage(cursor)
                conversation.currentMute = ConversationMute(cursor)
                conversation.zangiMessages = message
                if (conversation.zangiGroup != null) {
                    conversation.zangiGroup?.allMembers = membersDao.getGroupMembers(conversation.groupId)
                    setGroupDisplayInfo(conversation, zipCode, message)
                } else {
                    setDisplayInfo(conversation, message)
                }
                conversation.unreadSmsCount = unreadDao.getUnreadCountForChat(conversation.conversationJid)
                list.add(conversation)
            } while (cursor.moveToNext())
            return list
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Returns null for a null jid, a missing database or no matching row. When several rows match,
     * for example through several mute items, the last row wins. Unread counts use the jid
     * argument directly.
     */
    fun loadConversationByJid(conversationJid: String?): Conversation? {
        var cursor: Cursor? = null
        var conversation: Conversation? = null
        try {
            if (conversationJid == null) return null
            val db = DatabaseManager.getReadableDatabase(context) ?: return null
            val zipCode = PhoneUtils.getZipCode()
            val sql = "SELECT * FROM t_conversation" +
                    " LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                    " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' " +
                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                    " WHERE c_conversation_jid = ?"
            cursor = db.rawQuery(sql, arrayOf(conversationJid))
            if (cursor?.moveToFirst() != true) {
                return null
            }
            do {
                conversation = Conversation(cursor)
                val message = ZangiMessage(cursor)
                conversation.zangiMessages = message
                conversation.currentMute = ConversationMute(cursor)

                if (conversation.zangiGroup != null) {
                    conversation.zangiGroup?.allMembers = membersDao.getGroupMembers(conversation.groupId)
                    setGroupDisplayInfo(conversation, zipCode, message)
                } else {
                    setDisplayInfo(conversation, message)
                }
                conversation.unreadSmsCount = unreadDao.getUnreadCountForChat(conversationJid)
            } while (cursor.moveToNext())

        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return conversation
    }

    /**
     * Same steps as insertConversation, but on a database the caller supplies and without updating
     * the cache. findConversationInDb adds the result to the cache afterwards.
     */
    @Synchronized
    fun insertConversationInDb(conversation: Conversation?, matchWithExistingR: Boolean, db: SQLiteDatabase) {
        try {
            if (conversation == null) return
            if (matchWithExistingR) {
                conversation.zangiGroup = groupDao.getGroupByJid(conversation.conversationJid)
                conversation.groupId = conversation.zangiGroup?.filedId
            }
            val conversationFildId = db.insert("t_conversation", null, toContentValues(conversation))
            conversation.conversationFildId = conversationFildId
            Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + conversationFildId)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Writes every stored column, including pin data and both flags, to the row with this id, then
     * copies the same fields into the cached object for the jid. Returns false only for null input
     * and true otherwise, even when the update threw.
     */
    fun saveConversation(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)

            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }

            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put("is_outgoing_sms", if (conversation.isOutgoingSMS()) 1 else 0)
            values.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
            // The row is matched by id, and an id with no row updates nothing without raising an
            // error.
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        // Only an existing map entry is patched, so a conversation that is not already cached is
        // not added here.
        conversation.conversationJid?.let {
            conversationsMap[it]?.run {
                incompleteText = conversation.incompleteText
                backgroundPath = conversation.backgroundPath
                lastMessageId = conversation.lastMessageId
                lastUpdateDate = conversation.lastUpdateDate
                groupId = conversation.groupId
                displayEmail = conversation.displayEmail
                lastMessage = conversation.lastMessage
                lastMessageSpanable = conversation.lastMessageSpanable
                isPinned = conversation.isPinned
                pinnedDate = conversation.pinnedDate
                setOutgoingSMS(conversation.isOutgoingSMS())
                isFromServer = conversation.isFromServer
            }
        }
        return true
    }

    /**
     * Only c_conversation_last_message is written to the row. The cached entry receives both the
     * text and lastMessageId.
     */
    fun updateLastMessage(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            val values = ContentValues()
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        conversationsMap[conversation.conversationJid]?.run {
            lastMessage = conversation.lastMessage
            lastMessageId = conversation.lastMessageId
        }
        return true
    }

    /**
     * The draft text is written by row id but patched in the cache by jid, so the caller must pass
     * an id and a jid from the same conversation. Returns true whenever the update did not throw,
     * even if no row matched.
     */
    fun updateIncompleteText(conversationId: Long, incompleteText: String, jid: String): Boolean {
        var isUpdated: Boolean
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            val values = ContentValues()
            values.put("c_incomplete_text", incompleteText)
            db.update("t_conversation", values, "c_conversation_id='" + conversationId + "'", null)
            isUpdated = true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
            isUpdated = false
        }
        conversationsMap[jid]?.run {
            this.incompleteText = incompleteText
        }
        return isUpdated
    }

    /**
     * Changes the passed object first: a null pinned value becomes false, and the pin date is set
     * to the current time in milliseconds whether pinning or unpinning. For example,
     * updatePinned(c, null) stores 0 and a fresh date. Returns true only when the update did not
     * throw.
     */
    fun updatePinned(conversation: Conversation?, pinned: Boolean?): Boolean {
        var isUpdated = false
        if (conversation == null) {
            return false
        }
        conversation.isPinned = pinned ?: false
        conversation.pinnedDate = System.currentTimeMillis()
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            val values = ContentValues()
            values.put("c_conv_pinned", if (pinned == true) 1 else 0)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
            isUpdated = true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        conversationsMap[conversation.conversationJid]?.run {
            isPinned = conversation.isPinned
            pinnedDate = conversation.pinnedDate
        }
        return isUpdated
    }

    /**
     * Lets SQLite drop the page cache it holds for this process.
     */
    fun releaseCache() {
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Deletes every row and then empties the list and map. Reading conversations here loads the
     * cache first if it was never loaded, and that load reads the table just emptied.
     */
    fun clearConversations() {
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            db?.delete("t_conversation", null, null)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        conversations.clear()
        conversationsMap.clear()
    }

    /**
     * Builds display fields for a one-to-one conversation. The name comes from the message email
     * and the date from the message time.
     */
    private fun setDisplayInfo(conversation: Conversation, message: ZangiMessage) {
        var number: String? = PhoneUtils.getNumberFromJid(conversation.conversationJid)

        // A number that parses as a long gets a leading plus sign, so "37412345678" becomes
        // "+37412345678". Because -1 is the parse fallback, a number that really is "-1" is
        // treated as non-numeric and left unchanged.
        if (StringUtils.parseLong(number, -1L) != -1L && number != null && !number.contains("atom call")) {
            number = "+$number"
        } else if (number?.startsWith("atom call", true) == true) {
            conversation.isSystemMessage = true
            number = "Atom Call"
        }

        val displayName = message.email
        conversation.displayName = displayName
        conversation.displayNumber = number
        conversation.displayDate = Date(message.time!!)
        conversation.isComplete = true
    }

    /**
     * Unlike setDisplayInfo, any non-null number gets a plus sign without a numeric check. The
     * display name is taken from the group, contactExtId is set to -1, and the date is set only
     * when a message is given.
     */
    private fun setGroupDisplayInfo(conversation: Conversation, zipCode: String, message: ZangiMessage?) {
        var groupPhoneNumber: String? = PhoneUtils.getNumberFromJid(conversation.conversationJid)

        if (groupPhoneNumber?.startsWith("atom call", true) == true) {
            conversation.isSystemMessage = true
            groupPhoneNumber = "Atom Call"
        } else if (groupPhoneNumber != null) {
            groupPhoneNumber = "+$groupPhoneNumber"
        }

        val displayName = conversation.zangiGroup?.filedName
        conversation.contactExtId = -1L
        conversation.displayName = displayName
        conversation.displayNumber = groupPhoneNumber
        if (message != null) conversation.displayDate = Date(message.time!!)
        conversation.isComplete = true
    }

    /**
     * Deletes every row with this jid, then removes the cached object mapped to the jid from both
     * the list and the map. Removing through map values drops the first entry that holds that
     * object.
     */
    fun deleteConversation(conversationJid: String?) {
        if (conversationJid == null) return
        try {
            val db = DatabaseManager.getWritableDatabase(context)
            db?.delete("t_conversation", "c_conversation_jid = ?", arrayOf(conversationJid))
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        conversations.remove(conversationsMap[conversationJid])
        conversationsMap.values.remove(conversationsMap[conversationJid])
    }

    /**
     * Returns every row id for the jid in ascending order, so rows 9 and 4 come back as [4, 9]. A
     * null database yields an empty list.
     */
    fun getConversationIds(jid: String, sqLiteDatabase: SQLiteDatabase?): List<Long> {
        val ids = ArrayList<Long>()
        var cursor: Cursor? = null
        if (sqLiteDatabase == null) return ids

        try {
            cursor = sqLiteDatabase.rawQuery(
                "SELECT * FROM t_conversation" +
                        " WHERE c_conversation_jid = ?" +
                        " ORDER BY c_conversation_id ASC ", arrayOf(jid))
            if (cursor?.moveToFirst() != true) {
                return ids
            }
            do {
                ids.add(cursor.getLong(cursor.getColumnIndex("c_conversation_id")))
            } while (cursor.moveToNext())
            return ids
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cursor?.close()
        }
        return ids
    }

    /**
     * Like saveConversation but on a database the caller supplies. The TABLE_CONVERSATION_SERVER
     * column is not written, although the cache still copies isFromServer. Returns false only for
     * null input.
     */
    fun saveConversationToDb(conversation: Conversation?, _db: SQLiteDatabase): Boolean {
        if (conversation == null) {
            return false
        }
        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)

            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }

            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put("is_outgoing_sms", if (conversation.isOutgoingSMS()) 1 else 0)
            _db.update("t_conversation", values, "c_conversation_id='" + conversation.conversationFildId + "'", null)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }

        conversation.conversationJid?.let {
            conversationsMap[it]?.run {
                incompleteText = conversation.incompleteText
                backgroundPath = conversation.backgroundPath
                lastMessageId = conversation.lastMessageId
                lastUpdateDate = conversation.lastUpdateDate
                groupId = conversation.groupId
                displayEmail = conversation.displayEmail
                lastMessage = conversation.lastMessage
                lastMessageSpanable = conversation.lastMessageSpanable
                isPinned = conversation.isPinned
                pinnedDate = conversation.pinnedDate
                setOutgoingSMS(conversation.isOutgoingSMS())
                isFromServer = conversation.isFromServer
            }
        }
        return true
    }
}
