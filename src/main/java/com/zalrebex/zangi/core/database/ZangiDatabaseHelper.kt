/*
 * Manages the app's SQLite schema. On a new file it creates every table at its version-65 shape,
 * and on an older file onUpgrade walks it through each migration step in order. The companion
 * keeps one shared helper, and getInstance first moves a legacy database file to the derived name.
 * Migration steps use columnExists and addColumnIfMissing so that a step meeting a table built by
 * an earlier step skips columns that are already there. Some steps also call ZangiEngine's storage
 * and configuration services, passing this upgrade's db handle. close clears the shared instance.
 */
package com.zalrebex.zangi.core.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.MediaUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.TreeMap

/**
 * The companion's instance field is the only state kept beyond what SQLiteOpenHelper holds.
 * getInstance sets it and close clears it.
 */
class ZangiDatabaseHelper : SQLiteOpenHelper {

    companion object {
        private val TAG: String = ZangiDatabaseHelper::class.java.canonicalName
        /**
         * This is the shared helper handed out by getInstance. close resets it to null so that the
         * next getInstance builds a fresh helper rather than returning a closed one.
         */
        private var instance: ZangiDatabaseHelper? = null

        /**
         * Builds the helper lazily on the first call. Before constructing it, a legacy file named
         * zangi.db is moved to the derived name, so the helper opens the existing data instead of
         * creating an empty database. The move is skipped when a file with the derived name
         * already exists, which leaves both files on disk.
         */
        fun getInstance(context: Context): ZangiDatabaseHelper? {
            if (instance == null) {
                var newDbFile: File = context.getDatabasePath(PhoneUtils.encodeName("zangi") + ".db")
                var oldDbFile: File = context.getDatabasePath("zangi.db")
                if (oldDbFile.exists()) {
                    Logger.info(TAG, "!!!!!App.db exist " + oldDbFile.exists())
                    if (!newDbFile.exists()) {
                        Logger.warn(TAG, "!!!!!newDbFile.getName " + newDbFile.getName())
                        Logger.info(TAG, "!!!!!App.db exist " + newDbFile.exists())
                        // newDbFile and the constructor both build the name from
                        // PhoneUtils.encodeName("zangi") + ".db". They must stay identical for the
                        // renamed file to be the one that gets opened.
                        oldDbFile.renameTo(newDbFile)
                    }
                }
                if (PhoneUtils.encodeName("zangi").equals("zangi")) {
                    ZangiDatabaseHelper(context)
                } else {
                    instance = ZangiDatabaseHelper(context)
                }
            }
            return instance
        }

        /**
         * Wraps Context.deleteDatabase and turns any thrown exception into false. It leaves the
         * cached instance untouched.
         */
        fun deleteDatabase(_context: Context, name: String): Boolean {
            var result = false
            try {
                result = _context.deleteDatabase(name)
            } catch (ex: Exception) {
            }

            return result
        }
    }

    /**
     * SQLiteOpenHelper compares 65 against the version stored in the file. A new file runs
     * onCreate, and a lower stored version runs onUpgrade with that value as oldVersion. The last
     * block in onUpgrade is oldVersion < 65, so raising this number needs a matching block there
     * and the same change in the create methods.
     */
    constructor(context: Context) : super(context, PhoneUtils.encodeName("zangi") + ".db", null, 65)

    /**
     * Gson fills this from the JSON kept in settings. With no naming annotations, the property
     * names are the JSON keys, and a key missing from the JSON leaves its field null.
     */
    class VirtualNetworkRecord(val networkId: Long?, val nickname: String?, val label: String?, val callName: String?)
    /**
     * The subclass captures the full generic type ArrayList<VirtualNetworkRecord>, so Gson builds
     * record objects rather than generic maps.
     */
    private class VirtualNetworkListToken : TypeToken<ArrayList<VirtualNetworkRecord>>()

    /**
     * Remaps roles in two statements, and their order matters. With 0→2 first and 3→0 second, a
     * row holding 0 ends as 2 and a row holding 3 ends as 0. Swapped, a row holding 3 would become
     * 0 and then 2. This runs from the oldVersion < 57 step.
     */
    private fun fixMemberRoles(db: SQLiteDatabase?) {
        db?.execSQL("UPDATE t_chat_members SET m_memberrole = 2 WHERE m_memberrole=0")
        db?.execSQL("UPDATE t_chat_members SET m_memberrole = 0 WHERE m_memberrole=3")
    }

    /**
     * Shifts every positive status up by one, while 0 and negatives stay: 1 becomes 2, 0 stays 0.
     * A second run would shift again, so it depends on the oldVersion < 32 guard to run once.
     */
    private fun incrementMessageStatus(db: SQLiteDatabase?) {
        db?.execSQL("UPDATE message SET status = status + 1 WHERE status>0")
    }

    /**
     * Rewrites each conversation whose jid contains '@' to the value of
     * PhoneUtils.getNumberFromJid, together with its messages' chat and from/to fields. Every read
     * and write goes through the storage service with this upgrade's db handle. It returns the
     * conversations it changed. An exception ends the loop, keeps the writes already made and
     * returns the conversations finished so far.
     */
    private fun migrateConversationJids(db: SQLiteDatabase?): List<Conversation> {
        val updated = ArrayList<Conversation>()
        try {
            val conversations = ZangiEngine.getInstance().storageService.getConversationsFromDb(db)
            for (conv in conversations) {
                val jid = conv.conversationJid
                // Jids without '@' are skipped. A second run, as in the oldVersion < 29 step,
                // therefore only touches rows still holding '@'.
                if (jid == null || !jid.contains("@")) continue
                val messages = ZangiEngine.getInstance().getStorageService().getConversationMessagesFromDb(conv.conversationFildId, db)
                val chat = PhoneUtils.getNumberFromJid(jid)
                for (msg in messages) {
                    // Incoming messages get the peer in from and outgoing ones in to. The other
                    // direction field keeps its stored value.
                    if (msg.isIncoming) {
                        msg.chat = chat
                        msg.from = chat
                    } else {
                        msg.chat = chat
                        msg.to = chat
                    }
                    ZangiEngine.getInstance().getStorageService().updateMessageInDb(msg, db)
                }
                // The conversation is saved only after all its messages. If a message update
                // throws, this conversation keeps its '@' jid and a later run picks it up again.
                conv.conversationJid = chat
                ZangiEngine.getInstance().getStorageService().saveConversationInDb(conv, db)
                updated.add(conv)
            }
        } catch (ex: Exception) {
            Logger.warn(TAG, ex.message)
            Logger.warn(TAG, ex.toString())
        }

        return updated
    }

    /**
     * Has no IF NOT EXISTS, so a second call on the same database throws. Only onCreate and the
     * oldVersion < 15 step call it.
     */
    private fun createBlockedNumbersTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE blocked_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, ext_field TEXT );")
    }

    /**
     * Creating the table tolerates an existing one, but the index statement below does not.
     * onCreate and the oldVersion < 56 step repeat this index with IF NOT EXISTS.
     */
    private fun createContactsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INT, extId INT, name TEXT, firstName TEXT, lastName TEXT, "
                + "name_prefix TEXT, name_suffix TEXT, name_middle TEXT, modifyDate INT ,status INT, contact_pp_uri TEXT, "
                + "zangi INT, favorite INT, version INT);")
        db?.execSQL("CREATE INDEX contacts_name_idx ON contacts (name)")

    }

    /**
     * Rows hold media byte totals keyed by t_c_size_jid, and each size column starts at 0. Tables
     * built before the voice column get it from the oldVersion < 49 step.
     */
    private fun createChatSizeTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_c_size (t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT,t_c_size_jid TEXT,"
                + "t_c_images_size INT DEFAULT 0,t_c_videos_size INT DEFAULT 0,t_c_files_size INT DEFAULT 0,"
                + "t_c_voice_size INT DEFAULT 0);")
    }

    /**
     * Already includes the columns that later steps add, such as pins, email, the outgoing SMS
     * flag and the server flag. On tables built here during the oldVersion < 21 step,
     * addColumnIfMissing finds them and skips.
     */
    private fun createConversationTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_background TEXT, "
                + "c_incomplete_text TEXT, c_last_message_id BIGINT,c_last_update_date BIGINT,c_conversation_jid TEXT,"
                + "c_conversation_email TEXT,c_conversation_last_message TEXT,c_conv_pinned INT DEFAULT 0,"
                + "is_outgoing_sms INT DEFAULT 0,c_conv_pin_date BIGINT,c_group_id BIGINT,TABLE_CONVERSATION_SERVER INT);")
    }

    /**
     * Has no IF NOT EXISTS. It is called from onCreate, from the oldVersion < 52 step, and at < 55
     * only when the key column is not found.
     */
    private fun createEnd2EndSubscriptionTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createEnd2EndSubscriptionTable()")
        db?.execSQL("CREATE TABLE end_to_end_subscription (end_to_end_subscription_id TEXT PRIMARY KEY , "
                + "end_to_end_subscription_status INT DEFAULT 0 );")
    }

    /**
     * IF NOT EXISTS lets the oldVersion < 41 step run without failing on a database that already
     * has gif_Table.
     */
    private fun createGifTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS gif_Table (gif_id TEXT, gif_path TEXT, gif_thumb_path TEXT, "
                + "gif_time BIGINT, gif_height INT, gif_width INT );")
    }

    /**
     * Members point to their chat by m_chatjid or m_chatemail and to a group by m_member_group_id.
     * No foreign keys are declared, so deleting a group or conversation leaves these rows in
     * place.
     */
    private fun createChatMembersTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_chatemail TEXT, "
                + "m_member_group_id BIGINT, m_member_chat_uid TEXT,m_memberrole INT,m_member_configuration_id INT,"
                + "m_memberjid TEXT);")
    }


    private fun createGroupTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT, "
                + "g_state INT, g_status TEXT, g_members TEXT, g_avatar TEXT, g_configuration_id INT, g_syncProfile INT, "
                + "g_type INT);")
    }

    /**
     * Called from onCreate and from the oldVersion < 57 step. AUTOINCREMENT keeps ids from being
     * reused after deletes.
     */
    private fun createMemberConfigurationTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        db?.execSQL("CREATE TABLE t_member_configuration (t_m_c_id INTEGER PRIMARY KEY AUTOINCREMENT, t_m_c_add_member INT, "
                + "t_m_c_admin_state INT, t_m_c_edit_name INT, t_m_c_edit_photo INT, t_m_c_group_id TEXT, "
                + "t_m_c_member_id TEXT );")
    }

    /**
     * Has no key or unique constraint, so the same message id and uri can be stored more than once
     * and readers see every copy.
     */
    private fun createMessageLinksTable(db: SQLiteDatabase?) {
        Logger.info(TAG, "createMessageLinkTable()")
        db?.execSQL("CREATE TABLE table_links (table_links_msg_id TEXT , table_links_conv_jid TEXT , table_links_uri TEXT, "
                + "table_links_uri_status INT DEFAULT 0 , table_links_title TEXT, table_links_description TEXT, "
                + "table_links_image_name TEXT );")
    }

    /**
     * Each row pairs a message id and a user id with a status and a time. Without a key, repeated
     * rows are all kept.
     */
    private fun createMessageStatusTable(db: SQLiteDatabase?) {
        Logger.info(TAG, "createMessageStatusTable()")
        db?.execSQL("CREATE TABLE t_msg_status (t_msg_status_conv_jid TEXT,t_msg_status_msg_id TEXT,"
                + "t_msg_status_msg_status INT,t_msg_status_time INT,t_msg_status_user_id TEXT );")
    }

    /**
     * relID is not in this column list. onCreate adds it right after creating the table, and the
     * oldVersion < 24 step adds it on upgraded files. UNIQUE (msgId) makes inserting a second row
     * with the same msgId fail.
     */
    private fun createMessageTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,"
                + "msgFrom TEXT,msgTo TEXT,message_msg TEXT,extra TEXT,info TEXT,type INT,message_edit INT DEFAULT 0,"
                + "file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT,"
                + "seen INT,seenDelivered INT, conv_id BIGINT, msg_file_transfer_id INT DEFAULT -1, "
                + "msg_byte_data BLOB DEFAULT NULL, msg_calulation_info INT, msg_Live_duration INT, reply_message_id INT, "
                + "ext TEXT, need_to_download INT DEFAULT 0, table_message_aspect_ratio INT, table_message_image_url TEXT, "
                + "table_message_is_outgoing_sms INT DEFAULT 0, table_message_email TEXT,"
                + "table_message_encrypt_thumb BLOB DEFAULT NULL, table_message_encrypt_info TEXT, "
                + "table_message_remote_path TEXT, table_message_encrypt_message TEXT, table_message_resend_count INT, "
                + "table_message_reset INT, table_message_exist_key INT, e2e_encrypt_info INT, TABLE_MESSAGE_VERIFIED INT, "
                + "TABLE_MESSAGE_DESCRIPTION TEXT, TABLE_MESSAGE_TITLE TEXT, TABLE_MESSAGE_CANNONICAL_URL TEXT, "
                + "TABLE_MESSAGE_IS_VIDEO_URL INT, UNIQUE (msgId) );")
    }

    /**
     * mute_item_strid is UNIQUE, so each non-null item id appears at most once.
     */
    private fun createMuteItemsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE mute_items (mute_id INTEGER PRIMARY KEY AUTOINCREMENT, mute_item_strid TEXT UNIQUE, mute_item_convid INT, mute_item_znumid INT, mute_type INT, mute_time INT, mute_delta INT);")
    }

    /**
     * Uses the same index name that onCreate and the oldVersion < 56 step create with IF NOT
     * EXISTS, so those later statements do nothing here.
     */
    private fun createNumbersTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, display_email TEXT, "
                + "e164number TEXT, label TEXT, contact_id INT, is_zangi INT, is_favorite INT, is_syncProfile INT);")
        db?.execSQL("CREATE INDEX numbers_contact_id_idx ON numbers (contact_id)")
    }

    /**
     * Has the column layout of the message table used before version 21. onCreate makes it empty
     * so that a new file has the same table the version-21 step leaves behind after renaming and
     * emptying the old one.
     */
    private fun createZibilConversationsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE zibil_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,"
                + "chatWith TEXT,msgFrom TEXT,msgTo TEXT,message TEXT,extra TEXT,info TEXT,type INT,"
                + "file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,"
                + "isDelivered INT,seen INT,seenDelivered INT, " + "UNIQUE (msgId) " + ");")
    }

    /**
     * call_id is UNIQUE here. The oldVersion < 21 step gives older tables the same rule through
     * the call_id_idx unique index.
     */
    private fun createRecentsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, "
                + "endTime BIGINT, e164number TEXT, number TEXT, email TEXT, call_traffic INT DEFAULT -1, "
                + "call_id TEXT UNIQUE, network_id INT, recent_back_termination INT DEFAULT 0, network_call_name TEXT);")
    }

    /**
     * Keyed by a text id, so inserting a second row with the same id fails.
     */
    private fun createSecurityKeyTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")

        db?.execSQL("CREATE TABLE security_key (security_key_id TEXT PRIMARY KEY , security_key_rec_data_length INTEGER, "
                + "security_key_o_key_public BLOB, security_key_record_data BLOB );")
    }

    /**
     * Creates four tables, none with IF NOT EXISTS, so it runs once per database: from onCreate or
     * from the oldVersion < 12 step.
     */
    private fun createBucketTables(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, "
                + "downloaded INT , fake INT, show INT, sort_id INT, is_sticker_seen INT DEFAULT 1, is_for_info INT DEFAULT 0);")
        db?.execSQL("CREATE TABLE bucket_images (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );")
        db?.execSQL("CREATE TABLE bucket_box (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );")
        db?.execSQL("CREATE TABLE box_images (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, "
                + "y_position INT, file_path TEXT );")
    }

    /**
     * id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so callers may supply their own id.
     */
    private fun createUserProfileTable(db: SQLiteDatabase?) {
        Logger.info(TAG, "PROF_ILE createUserProfileTable()")
        db?.execSQL("CREATE TABLE user_profile (id INTEGER PRIMARY KEY , first_name TEXT, last_name TEXT, photo_hash TEXT, "
                + "profile_state INT, cont_extid INT, TABLE_USER_PROFILE_PATH TEXT );")
    }

    /**
     * importVirtualNetworkList fills t_v_n_id from each record's networkId. A null networkId gets
     * a rowid chosen by SQLite.
     */
    private fun createVirtualNetworkTable(database: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        database?.execSQL("CREATE TABLE t_virtual_network (t_v_n_id INTEGER PRIMARY KEY, t_v_n_nikname TEXT, t_v_n_label TEXT, t_v_n_callname TEXT );")
    }

    /**
     * The width and flag columns default to -1. Rows link to a message through the zangiMessage_id
     * text.
     */
    private fun createMessageInfoTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE message_info (messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "zangiMessageInfo_hasLink INT DEFAULT -1,zangiMessage_id TEXT,zangiMessageInfo_width INT DEFAULT -1,"
                + "zangimessageInfo_lWidth INT DEFAULT -1,zangiMessageInfo_hasSmile INT DEFAULT -1);")
    }

    /**
     * Rows link to a message by message_live_duration_msg_id, and the time starts at 0.
     */
    private fun createMessageLiveDurationTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE message_live_duration (message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "message_live_duration_msg_id TEXT,message_live_duration_time INT DEFAULT 0);")
    }

    // Moves the virtual network list kept as JSON in settings into its own table
    private fun importVirtualNetworkList(db: SQLiteDatabase?) {
        // Settings keys are unique in the table onCreate builds, so at most one row matches. The
        // loop keeps the last value it reads in any case.
        var networkListValue: String? = null
        var cursor: Cursor? = null
        val projection = arrayOf("key", "value")
        try {
            cursor = db?.query("settings", projection, "key='com.atomcall.atom.VIRTUAL_NETWORK_LIST'", null, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val valueColumnIndex = cursor.getColumnIndex("value")
                    do {
                        networkListValue = cursor.getString(valueColumnIndex)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.warn(TAG, e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        // A missing or empty value leaves t_virtual_network untouched. Gson returns null for a
        // JSON null, which the records?. call handles.
        if (networkListValue != null && networkListValue.length > 0) {
            val tokenType = VirtualNetworkListToken().type
            val records = Gson().fromJson<List<VirtualNetworkRecord>>(networkListValue, tokenType)
            val networkList = ArrayList<VirtualNetwork>()
            var networkRecord: VirtualNetwork?
            records?.forEach {
                networkRecord = VirtualNetwork(it.networkId, it.nickname, it.label, it.callName)
                networkList.add(networkRecord!!)
            }
            for (network in networkList) {
                val values = ContentValues()
                values.put("t_v_n_id", network.networkId)
                values.put("t_v_n_nikname", network.nickname)
                values.put("t_v_n_label", network.label)
                values.put("t_v_n_callname", network.callName)
                // SQLiteDatabase.insert returns -1 instead of throwing when a row with the same
                // t_v_n_id exists, so the first record with a given id is the one kept.
                db?.insert("t_virtual_network", null, values)
            }
        }
    }

    /**
     * Clears the shared handle only after the database is closed. The next getInstance then
     * constructs a new helper.
     */
    override fun close() {
        super.close()
        instance = null
    }

    /**
     * Builds every table at its version-65 shape. SQLiteOpenHelper then records version 65, so no
     * onUpgrade step runs for this file. The settings table is created inline because no create
     * method builds it.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);")
        createZibilConversationsTable(db)
        createRecentsTable(db)
        createNumbersTable(db)
        createContactsTable(db)
        createBucketTables(db)
        createBlockedNumbersTable(db)
        createUserProfileTable(db)
        createGifTable(db)
        createMessageTable(db)
        createConversationTable(db)
        createGroupTable(db)
        createChatMembersTable(db)
        createMessageLinksTable(db)
        createMuteItemsTable(db)
        createMessageLiveDurationTable(db)
        createChatSizeTable(db)
        createMessageInfoTable(db)
        createSecurityKeyTable(db)
        createEnd2EndSubscriptionTable(db)
        createMemberConfigurationTable(db)
        createVirtualNetworkTable(db)

        //index
        db?.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)")
        db?.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)")

        //end index
        if (!columnExists(db, "message", "relID")) {
            // createMessageTable leaves out relID, so on a new file the check fails and the column
            // is added here.
            db?.execSQL("ALTER TABLE message ADD COLUMN relID TEXT")
        }
        createMessageStatusTable(db)
        Logger.info(TAG, "Tables created")
    }

    /**
     * Each block is guarded by oldVersion < N, and the blocks run top to bottom. A file at version
     * 20 runs every block from < 21 through < 65 in order, while a file at 64 runs only the last
     * one. SQLiteOpenHelper runs this inside a transaction, so an exception escaping any step
     * rolls back all schema changes. File renames and configuration writes made along the way are
     * not rolled back.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Logger.info(TAG, "Upgrade sqlite to newVersion=" + newVersion)

        if (oldVersion < 4) {
            // Resets the sync-done flag in configurationService. The steps for 5, 13 and 18 reset
            // it again.
            ZangiEngine.getInstance().configurationService.putBoolean(AppConstants.syncDoneKey, false, true)
            db?.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT")
            db?.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT")
            db?.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT")
            Logger.info(TAG, "Upgrade sqlite to version 4")
        }
        if (oldVersion < 5) {
            ZangiEngine.getInstance().configurationService.putBoolean(AppConstants.syncDoneKey, false, true)
            Logger.info(TAG, "Upgrade sqlite to version 5")
        }
        if (oldVersion < 6) {
            db?.execSQL("CREATE INDEX indexextId ON contacts(extId);")
            Logger.info(TAG, "Upgrade sqlite to version 6")
        }
        if (oldVersion < 7) {
            // Renames the custom background to a name built by PhoneUtils.encodeName, and only
            // when the old file exists.
            val oldCustomFile = File(CoreServiceImpl.backgroundsDir + "customBackground.jpg")
            if (oldCustomFile.exists()) {
                val encName = PhoneUtils.encodeName("customBackground") + ".jpg"
                val fileCustomFile = File(CoreServiceImpl.backgroundsDir + encName)
                oldCustomFile.renameTo(fileCustomFile)
            }
            // Copies preferences from configurationService into storageService and the settings
            // table, using the same defaults on both sides. For example, SHOW_TYPING never set is
            // written as "true".
            val defaultBG = ZangiEngine.getInstance().configurationService.getString("DEFAULT_BACKGROUND_PATH", "bg01.jpg")
            ZangiEngine.getInstance().storageService.putString("DEFAULT_BACKGROUND_PATH", defaultBG)
            ZangiEngine.getInstance().storageService.putString("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true).toString())
            insertSetting(AppConstants.switchToLeftKey, false.toString(), db)
            insertSetting(AppConstants.quickChatEnableKey, ZangiEngine.getInstance().configurationService.getBoolean(AppConstants.quickChatEnableKey, false).toString(), db)
            insertSetting("SHOW_TYPING", ZangiEngine.getInstance().configurationService.getBoolean("SHOW_TYPING", true).toString(), db)
            insertSetting("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true).toString(), db)
            // The flag ends up true if configuration already says so or, failing that, if any
            // contact is stored. A false flag with 30 stored contacts writes "true".
            var inserted = ZangiEngine.getInstance().configurationService.getBoolean(AppConstants.syncDoneKey, false)
            if (!inserted) {
                inserted = ZangiEngine.getInstance().storageService.getAllContacts().size > 0
            }
            insertSetting(AppConstants.syncDoneKey, inserted.toString(), db)
        }

        if (oldVersion < 11) {
            // Adds seen columns to the old conversations table, then updateSeenFlags marks every
            // existing row as seen and delivered.
            db?.execSQL("ALTER TABLE conversations ADD COLUMN seen INT")
            db?.execSQL("ALTER TABLE conversations ADD COLUMN seenDelivered INT")
            updateSeenFlags(db)
        }

        if (oldVersion < 12) {
            createBucketTables(db)
            // Rewrites sticker names stored in conversations.info to their ids. Both the info column
            // and the bucket tables must exist before this runs, and the line above creates the bucket
            // tables.
            updateOldStickers(db)
            insertSetting(AppConstants.syncDoneKey, false.toString(), db)
            db?.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT")
        }
        if (oldVersion < 13) {
            ZangiEngine.getInstance().configurationService.putBoolean(AppConstants.syncDoneKey, false, true)
        }

        if (oldVersion < 14) {
            db?.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT")
        }
        if (oldVersion < 15) {
            createBlockedNumbersTable(db)
        }
        if (oldVersion < 16) {
            ZangiEngine.getInstance().storageService.putString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
            // Clears the stored value under this key. The steps for 17, 27 and 31 clear it again,
            // so upgrading from an early version clears it several times.
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 17) {
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        Logger.warn(TAG, "PROF_ILE oldVersion = " + oldVersion)
        if (oldVersion < 18) {
            Logger.warn(TAG, "PROF_ILE createUserProfileTable()")
            createUserProfileTable(db)
            db?.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT")
            ZangiEngine.getInstance().configurationService.putBoolean(AppConstants.syncDoneKey, false, true)
            ZangiEngine.getInstance().backgroundService.downloadScreenAssets(MediaUtils.getDensityName())
        }
        if (oldVersion < 19) {
            ZangiEngine.getInstance().backgroundService.downloadScreenAssets(MediaUtils.getDensityName())
            // The preferences file name includes the current profile's key, so this step reads
            // profileService.myProfile during the upgrade. commit writes synchronously.
            val sharedPreferencesHash = MainApplication.getContext().getSharedPreferences(AppConstants.hashMapFromPreferenceKey + ZangiEngine.getInstance().profileService.myProfile.key, Context.MODE_PRIVATE)
            sharedPreferencesHash.edit().remove(AppConstants.hashMapInPreferenceKey).commit()
        }

        if (oldVersion < 20) {
            db?.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1")
        }
        if (oldVersion < 21) {
            // The rename keeps the old message rows under zibil_conversations while the new tables
            // are built. The copy below goes through the storage service with this db handle, and
            // the old rows are deleted only after it ends. The emptied table is kept, as onCreate
            // also creates it.
            db?.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;")
            createConversationTable(db)
            createGroupTable(db)
            createChatMembersTable(db)
            createMessageTable(db)

            val messages = ZangiEngine.getInstance().storageService.getAllMessages(db)
            for (msg in messages) {
                ZangiEngine.getInstance().storageService.saveConversationMessageInDb(msg, db)
            }

            db?.delete("zibil_conversations", null, null)
            createMessageLinksTable(db)
            createMuteItemsTable(db)

            db?.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT")
            // Copying id gives every existing row a distinct call_id, so the unique index below
            // can be built over them.
            db?.execSQL("UPDATE recents SET call_id=id")
            db?.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)")
        }

        // For files below 21, the step above already built message with this column. The check
        // skips an ALTER that would fail on a duplicate column.
        if (oldVersion < 22 && !columnExists(db, "message", "msg_file_transfer_id")) {
            db?.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1")
        }

        if (oldVersion < 23) {
            // Files below 12 got bucket with both columns from createBucketTables, so each column
            // is checked first.
            if (!columnExists(db, "bucket", "is_for_info")) {
                db?.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0")
            }
            if (!columnExists(db, "bucket", "is_sticker_seen")) {
                db?.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1")
            }
        }

        if (oldVersion < 24) {
            val values = ContentValues()
            // A null where clause blanks c_incomplete_text on every conversation row.
            values.put("c_incomplete_text", "")
            db?.update("t_conversation", values, null, null)
            addColumnIfMissing(db, "message", "relID", ColumnType.DBSTRING)
        }
        if (oldVersion < 25) {
            createMessageStatusTable(db)
        }
        if (oldVersion < 26) {
            addColumnIfMissing(db, "t_conversation", "c_conv_pinned", ColumnType.DBINT_DEFAULT)
            addColumnIfMissing(db, "t_conversation", "c_conv_pin_date", ColumnType.DBBIGINT_DEFAULT)
        }
        if (oldVersion < 27) {
            // Converts '@' jids here. The < 29 step converts again and then removes duplicate
            // conversation rows for what it converted.
            migrateConversationJids(db)
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }

        if (oldVersion < 28) {
            addColumnIfMissing(db, "message", "message_edit", ColumnType.DBINT_DEFAULT)
        }

        if (oldVersion < 29) {
            // Only conversations converted in this second pass are checked for duplicates. Those
            // converted at the < 27 step are not in the list.
            val messages = migrateConversationJids(db)
            deleteDuplicateConversations(db, messages)
        }
        if (oldVersion < 30) {
            addColumnIfMissing(db, "message", "msg_byte_data", ColumnType.DBBLOB_DEFAULT)
        }

        if (oldVersion < 31) {
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 32) {
            addColumnIfMissing(db, "message", "msg_calulation_info", ColumnType.DBINT)
            addColumnIfMissing(db, "message", "reply_message_id", ColumnType.DBINT)
            createMessageInfoTable(db)
            incrementMessageStatus(db)
        }

        if (oldVersion < 33) {
            createMessageLiveDurationTable(db)
            addColumnIfMissing(db, "message", "msg_Live_duration", ColumnType.DBINT)
        }

        if (oldVersion < 34) {
            createChatSizeTable(db)
        }

        if (oldVersion < 36) {
            addColumnIfMissing(db, "message", "need_to_download", ColumnType.DBINT)
        }

        if (oldVersion < 37) {
            addColumnIfMissing(db, "message", "table_message_aspect_ratio", ColumnType.DBINT)
        }

        if (oldVersion < 39) {
            addColumnIfMissing(db, "message", "table_message_image_url", ColumnType.DBSTRING)
        }

        if (oldVersion < 41) {
            createGifTable(db)
            addColumnIfMissing(db, "message", "ext", ColumnType.DBSTRING)
        }
        if (oldVersion < 42) {
            addColumnIfMissing(db, "gif_Table", "gif_path", ColumnType.DBSTRING)
            addColumnIfMissing(db, "gif_Table", "gif_thumb_path", ColumnType.DBSTRING)
        }

        if (oldVersion < 43) {
            addColumnIfMissing(db, "gif_Table", "gif_height", ColumnType.DBSTRING)
        }

        if (oldVersion < 44) {
            addColumnIfMissing(db, "numbers", "display_email", ColumnType.DBSTRING)
        }
        if (oldVersion < 45) {
            addColumnIfMissing(db, "message", "table_message_email", ColumnType.DBSTRING)
        }
        if (oldVersion < 46) {
            addColumnIfMissing(db, "recents", "email", ColumnType.DBSTRING)
        }
        if (oldVersion < 47) {
            addColumnIfMissing(db, "t_conversation", "c_conversation_email", ColumnType.DBSTRING)
        }
        if (oldVersion < 48) {
            addColumnIfMissing(db, "t_chat_members", "m_chatemail", ColumnType.DBSTRING)
        }
        if (oldVersion < 49) {
            addColumnIfMissing(db, "t_c_size", "t_c_voice_size", ColumnType.DBINT)
        }
        if (oldVersion < 50) {
            addColumnIfMissing(db, "contacts", "favorite", ColumnType.DBINT)
        }
        if (oldVersion < 51) {
            addColumnIfMissing(db, "t_conversation", "is_outgoing_sms", ColumnType.DBINT)
            addColumnIfMissing(db, "message", "table_message_is_outgoing_sms", ColumnType.DBINT)
        }
        if (oldVersion < 52) {
            addColumnIfMissing(db, "message", "table_message_encrypt_message", ColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "table_message_encrypt_info", ColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "table_message_remote_path", ColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "table_message_encrypt_thumb", ColumnType.DBINT)
            addColumnIfMissing(db, "message", "table_message_resend_count", ColumnType.DBBLOB_DEFAULT)
            addColumnIfMissing(db, "message", "e2e_encrypt_info", ColumnType.DBINT)
            createSecurityKeyTable(db)
            createEnd2EndSubscriptionTable(db)
        }
        if (oldVersion < 53) {
            addColumnIfMissing(db, "t_conversation", "c_conversation_last_message", ColumnType.DBSTRING)
        }
        if (oldVersion < 54) {
            addColumnIfMissing(db, "message", "table_message_reset", ColumnType.DBINT)
        }
        if (oldVersion < 55) {
            addColumnIfMissing(db, "message", "table_message_exist_key", ColumnType.DBINT)
            // The table has no IF NOT EXISTS, and the < 52 step may already have made it.
            // columnExists also returns false for a missing table, so probing the key column
            // serves as a table-exists check.
            if (!columnExists(db, "end_to_end_subscription", "end_to_end_subscription_id")) {
                createEnd2EndSubscriptionTable(db)
            }
        }
        if (oldVersion < 56) {
            // IF NOT EXISTS because files built through createContactsTable or createNumbersTable
            // already carry these indexes.
            db?.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)")
            db?.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)")
        }
        if (oldVersion < 57) {
            createMemberConfigurationTable(db)

            addColumnIfMissing(db, "t_group", "g_configuration_id", ColumnType.DBINT)
            addColumnIfMissing(db, "t_chat_members", "m_member_configuration_id", ColumnType.DBINT)
            fixMemberRoles(db)
        }
        if (oldVersion < 58) {
            // The table must exist before importVirtualNetworkList inserts into it.
            createVirtualNetworkTable(db)
            importVirtualNetworkList(db)
        }
        if (oldVersion < 59) {
            // Checked first because tables built by the current createRecentsTable already have
            // network_id.
            if (!columnExists(db, "recents", "network_id")) {
                db?.execSQL("ALTER TABLE recents ADD COLUMN network_id INT DEFAULT 0")
            }
            if (!columnExists(db, "recents", "network_call_name")) {
                db?.execSQL("ALTER TABLE recents ADD COLUMN network_call_name TEXT")
            }
        }
        if (oldVersion < 61) {
            addColumnIfMissing(db, "recents", "recent_back_termination", ColumnType.DBINT_DEFAULT)
            addColumnIfMissing(db, "numbers", "is_syncProfile", ColumnType.DBBIGINT)
            addColumnIfMissing(db, "t_group", "g_syncProfile", ColumnType.DBBIGINT)
        }
        if (oldVersion < 62) {
            addColumnIfMissing(db, "t_conversation", "TABLE_CONVERSATION_SERVER", ColumnType.DBINT_DEFAULT)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_VERIFIED", ColumnType.DBBIGINT)
            addColumnIfMissing(db, "user_profile", "TABLE_USER_PROFILE_PATH", ColumnType.DBSTRING)
        }
        if (oldVersion < 63) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_DESCRIPTION", ColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_TITLE", ColumnType.DBSTRING)
        }
        if (oldVersion < 64) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_CANNONICAL_URL", ColumnType.DBSTRING)
        }
        // Last step; its number matches the version passed to the constructor.
        if (oldVersion < 65) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_IS_VIDEO_URL", ColumnType.DBINT)
        }
    }

    /**
     * Rewrites conversations.info (messages before version 21) from the sticker names below to the
     * mapped ids, for example "yes" to "1000_1000", matching each name exactly. No mapped value
     * equals a key, so a row updated once is never matched again. If one key fails, it is logged and the remaining keys still run. The
     * keys come only from this fixed map and are placed into the SQL directly.
     */
    fun updateOldStickers(db: SQLiteDatabase?) {
        Logger.warn(TAG, "!!!!!Update old stickers to new numeric values")
        // TreeMap keeps the keys in alphabetical order, so updates run from "beer" through
        // "zangi".
        val stickerMap = TreeMap<String, String>()
        stickerMap.put("yes", "1000_1000")
        stickerMap.put("zangi", "1000_1001")
        stickerMap.put("no", "1000_1002")
        stickerMap.put("sheep", "1000_1019")
        stickerMap.put("worm_apple", "1000_1008")
        stickerMap.put("scul", "1000_1024")
        stickerMap.put("cat", "1000_1023")
        stickerMap.put("cactoos", "1000_1003")
        stickerMap.put("iceman", "1000_1017")
        stickerMap.put("ok", "1000_1004")
        stickerMap.put("hahaha", "1000_1030")
        stickerMap.put("wtf", "1000_1015")
        stickerMap.put("wow", "1000_1005")
        stickerMap.put("great", "1000_1018")
        stickerMap.put("of", "1000_1010")
        stickerMap.put("crash", "1000_1033")
        stickerMap.put("hello", "1000_1012")
        stickerMap.put("bye", "1000_1014")
        stickerMap.put("thanku", "1000_1013")
        stickerMap.put("callme", "1000_1011")
        stickerMap.put("beer", "1000_1027")
        stickerMap.put("lips", "1000_1034")
        stickerMap.put("hearts", "1000_1009")
        stickerMap.put("box", "1000_1026")
        stickerMap.put("flower_stik", "1000_1016")
        stickerMap.put("clock", "1000_1029")
        stickerMap.put("cup", "1000_1028")
        for (key in stickerMap.navigableKeySet()) {
            try {
                val value = stickerMap[key]
                val selection = "info='" + key + "'"
                val values = ContentValues()
                values.put("info", value)
                db?.update("conversations", values, selection, null)
            } catch (ex: Exception) {
                Logger.warn(TAG, "!!!!!Can't update conversation func_updateOldStickerValues")
                Logger.warn(TAG, key)
            }
        }
    }

    /**
     * Adds the column only when columnExists reports it absent, using the SQL type text from
     * ColumnType.getSqlType. The table must already exist: a missing table also reads as absent,
     * and the ALTER then throws out of the upgrade. Names go into the SQL unquoted.
     */
    fun addColumnIfMissing(db: SQLiteDatabase?, tableName: String?, columnName: String, columnType: ColumnType) {
        if (!columnExists(db, tableName, columnName)) {
            db?.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName ${ColumnType.getSqlType(columnType)}")
        }
    }

    /**
     * Fetches at most one row only to read the result's column names. getColumnIndex takes these
     * from the statement, so an empty table still reports its columns. Any error, such as a
     * missing table or a null db that makes cur!! throw, is logged and returns false.
     */
    fun columnExists(db: SQLiteDatabase?, tableName: String?, fieldName: String?): Boolean {
        var isExist = false
        var cur: Cursor? = null
        try {
            val selectQuery = "SELECT * from " + tableName + " limit 1"
            cur = db?.rawQuery(selectQuery, null)
            val ind = cur!!.getColumnIndex(fieldName)
            if (ind != -1) {
                isExist = true
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "isFieldExist() e = " + e)
        } finally {
            // Runs in finally, so the cursor is closed even when getColumnIndex throws.
            cur?.close()
        }
        Logger.info(TAG, "tableName = " + tableName + " fieldName = " + fieldName + " isFieldExist()  = " + isExist)
        return isExist
    }

    /**
     * Inserts one key/value pair into settings. SQLiteDatabase.insert reports failures, such as a
     * key already present, by returning -1 rather than throwing, so an existing row keeps its
     * value.
     */
    fun insertSetting(key: String?, value: String?, db: SQLiteDatabase?) {
        Logger.warn(TAG, "!!!!!Insert setting key=$key value$value")
        try {
            val values = ContentValues()
            values.put("key", key)
            values.put("value", value)
            db?.insert("settings", null, values)
        } catch (ex: Exception) {
            Logger.warn(TAG, "!!!!!Can't insert settings")
            Logger.warn(TAG, ex.message)
        }
    }

    /**
     * Sets seen and seenDelivered to 1 on every row of the old conversations table. It needs the
     * two columns added just before it in the < 11 step.
     */
    fun updateSeenFlags(db: SQLiteDatabase?) {
        Logger.warn(TAG, "!!!!!Update conversation table for seen functionality")
        try {
            val values = ContentValues()
            values.put("seen", 1)
            values.put("seenDelivered", 1)
            db?.update("conversations", values, null, null)
        } catch (ex: Exception) {
            Logger.warn(TAG, "!!!!!Can't update conversation")
            Logger.warn(TAG, ex.message)
        }
    }

    /**
     * For each converted conversation, asks the storage service for every t_conversation id with
     * that jid. When there are two or more, only the row whose id comes first in the list is
     * deleted: ids [4, 11] delete row 4 and keep 11. With three ids, two remain. An exception ends
     * the loop and is logged.
     */
    private fun deleteDuplicateConversations(db: SQLiteDatabase?, conversations: List<Conversation>) {

        try {
            for (conv in conversations) {
                val ids = ZangiEngine.getInstance().getStorageService().getConversationIds(conv.conversationJid, db)
                if (ids.size > 1) {
                    db?.delete("t_conversation", "c_conversation_id = '${ids[0]}'", null)
                }
            }
        } catch (ex: Exception) {
            Logger.warn(TAG, ex.message)
        }
    }
}
