/*
 * Reads and writes rows of the SQLite "message" table for chat messages. Rows become ZangiMessage
 * objects through their Cursor constructor, and messages become ContentValues through
 * toContentValues or through hand-built value sets. Most methods get a database from
 * DatabaseManager on each call, run one query or write, and log any exception. On failure they
 * return an empty or partial list, null, zero or nothing rather than throwing. Several list
 * queries read newest-first and insert each row at index 0, so callers get those lists
 * oldest-first. The unread counts, previews and flag updates all read or change the same isUnread,
 * isIncoming, seen, status and type columns.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TimingLogger;

import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.MediaFilterType;
import com.zalrebex.zangi.core.enums.MessageKind;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;

import com.atomcall.atom.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only the Context, which supplies the database handle on each call and resolves preview
 * strings. No cursor or database reference is kept between calls.
 */
public class MessageDao {

    private static final String TAG = MessageDao.class.getSimpleName();

    /**
     * The projection passed to database.query by most select methods here. A column left out of
     * this list is absent from the cursor handed to readMessage. Raw queries that use SELECT * are
     * not limited by it.
     */
    public final String[] MESSAGE_COLUMNS = {"message_id", "chatWith", "date", "msgFrom", "msgTo", "message_msg", "extra", "info",
            "type", "file_size", "file_duration", "msgId", "relID", "message_edit", "isDelivered", "isIncoming",
            "isUnread", "status", "isGroup", "seen", "seenDelivered", "conv_id", "msg_file_transfer_id",
            "msg_byte_data", "msg_calulation_info", "msg_Live_duration", "reply_message_id", "need_to_download",
            "table_message_aspect_ratio", "table_message_image_url", "table_message_is_outgoing_sms",
            "table_message_email", "ext", "table_message_encrypt_thumb", "table_message_encrypt_message",
            "table_message_encrypt_info", "table_message_remote_path", "e2e_encrypt_info", "table_message_resend_count",
            "table_message_reset", "table_message_exist_key", "TABLE_MESSAGE_VERIFIED", "TABLE_MESSAGE_DESCRIPTION",
            "TABLE_MESSAGE_TITLE", "TABLE_MESSAGE_CANNONICAL_URL", "TABLE_MESSAGE_IS_VIDEO_URL"};
    private Context context;
    /**
     * The projection for the zibil_conversations table read by getChatHistory. Its text column is
     * named "message" rather than "message_msg", and readFullMessage looks up every one of these
     * names.
     */
    public final String[] CHAT_HISTORY_COLUMNS = {"_id", "msgId", "date", "chatWith", "msgFrom", "msgTo", "message", "extra", "info", "type",
            "file_size", "file_duration", "isDelivered", "isUnread", "status", "isIncoming", "isGroup", "seen",
            "seenDelivered"};

    /**
     * The context is used on every call to obtain a readable or writable database and, in
     * getMessagePreview, to load string resources.
     */
    public MessageDao(Context context) {
        this.context = context;
    }

    /**
     * Builds messages for most selects here. getLastMessage calls the constructor directly, and
     * getChatHistory uses readFullMessage instead.
     */
    private ZangiMessage readMessage(Cursor cursor) {
        return new ZangiMessage(cursor);
    }

    /**
     * Builds the full column set used by addMessage, saveMessage and updateMessageByMsgId. Flags
     * become 1 or 0, except table_message_reset, which is put as a Boolean. message_id is never
     * put, so the row id always comes from SQLite on insert.
     */
    private ContentValues toContentValues(ZangiMessage msg) {
        ContentValues values = new ContentValues();
        values.put("date", msg.getTime());
        values.put("msgId", msg.getMsgId());
        values.put("relID", msg.getRel());
        values.put("chatWith", msg.getChat());
        values.put("msgFrom", msg.getFrom());
        values.put("msgTo", msg.getTo());
        values.put("message_msg", msg.getMsg());
        values.put("extra", msg.getExtra());
        values.put("info", msg.getMsgInfo());
        values.put("type", msg.getMsgTypeOrdinal());
        values.put("file_size", msg.getFileSize());
        values.put("ext", msg.getExt());

        values.put("isDelivered", msg.isDelivered() ? 1 : 0);
        values.put("message_edit", msg.isEdited() ? 1 : 0);
        values.put("isUnread", msg.isUnread() ? 1 : 0);
        values.put("status", msg.getMsgStatus());
        values.put("isIncoming", msg.isIncoming() ? 1 : 0);
        values.put("isGroup", msg.isGroup() ? 1 : 0);
        values.put("seen", msg.isSeen() ? 1 : 0);
        values.put("seenDelivered", msg.isSeenDelivered() ? 1 : 0);

        //put conversation
        values.put("conv_id", msg.getConvId());
        values.put("msg_file_transfer_id", msg.getFileTransferId());
        values.put("msg_byte_data", msg.getByteData());
        values.put("table_message_aspect_ratio", msg.getAspectRatio());
        values.put("table_message_image_url", msg.getImageUrl());
        values.put("table_message_is_outgoing_sms", msg.isOutgoingSMS() ? 1 : 0);
        values.put("table_message_email", msg.getEmail());
        values.put("table_message_encrypt_thumb", msg.getEncryptThumbnailData());
        values.put("table_message_encrypt_message", msg.getEncryptMessage());
        values.put("table_message_encrypt_info", msg.getEncryptMessageInfo());
        values.put("table_message_remote_path", msg.getEncryptFileRemotePath());
        // Stores the enum's ordinal, so reordering that enum's constants would change the meaning
        // of rows already stored.
        values.put("e2e_encrypt_info", msg.getCryptInfo().ordinal());
        values.put("table_message_resend_count", msg.getResendCount());
        values.put("table_message_reset", msg.isReset());
        values.put("table_message_exist_key", msg.getIsExistKey());
        values.put("TABLE_MESSAGE_VERIFIED", msg.isVerified() ? 1 : 0);

        values.put("TABLE_MESSAGE_DESCRIPTION", msg.getDescription());
        values.put("TABLE_MESSAGE_TITLE", msg.getTitle());
        values.put("TABLE_MESSAGE_CANNONICAL_URL", msg.getCannonicalUrl());
        values.put("TABLE_MESSAGE_IS_VIDEO_URL", msg.isVideoUrl() ? 1 : 0);

        // The three linked ids are put only when their object is non-null. An insert then leaves
        // those columns to the table default, and an update by msgId leaves the stored value
        // unchanged.
        if (null != msg.getZangiMessageInfo()) {
            values.put("msg_calulation_info", msg.getZangiMessageInfo().getId());
        }
        if (msg.getReplyMessage() != null) {
            values.put("reply_message_id", msg.getReplyMessage().getId());
        }
        if (msg.getLiveDuration() != null) {
            values.put("msg_Live_duration", msg.getLiveDuration().getId());
        }

        // file_duration is written only for type ordinal 2. For other types an insert leaves the
        // column's default and updateMessageByMsgId keeps the old value.
        if (msg.getMsgTypeOrdinal() == 2)
            values.put("file_duration", msg.getFileDuration());
        return values;
    }

    // Short notification text for a message, chosen by the ordinal of its type
    private String getMessagePreview(ZangiMessage msg) {
        // Ordinals 1 and 19 share the image or GIF text, and 2 and 20 share the video text.
        // Ordinal 6 picks audio or generic file text from the file type. Any unlisted ordinal
        // falls back to the message body itself.
        int ordinal = msg.getMsgType().ordinal();
        switch (ordinal) {
            case 1:
            case 19:
                return msg.isGif() ? context.getString(R.string.gif_message) : context.getString(R.string.image_message);
            case 2:
            case 20:
                return context.getString(R.string.video_message);
            case 3:
                return context.getString(R.string.location_message);
            case 4:
                return context.getString(R.string.voice_message);
            case 5:
                return context.getString(R.string.sticker_message);
            case 6:
                final ZangiFileInfo fileInfo = msg.getZangiFileInfo();
                // A type-6 message without file info yields an empty string instead of a file
                // label.
                if (fileInfo == null) {
                    return "";
                }
                FileExtensionType type = MediaUtils.getFileExtensionType(fileInfo.getFileType());
                switch (type) {
                    case AUDIO:
                        return context.getString(R.string.audio_message);
                    default:
                        return context.getString(R.string.file_message);
                }
            case 25:
                return context.getString(R.string.contact_message);
            default:
                return msg.getMsg();
        }
    }

    //***select
    public List<ZangiMessage> getChatMessages(String chatWith, boolean sharing) {
        // A null chat gives null rather than an empty list. Several lookups here do the same, so
        // callers must check for null.
        if (chatWith == null) {
            return null;
        }

        // Rows come out by message_id descending and are inserted at index 0, so the list ends in
        // ascending message_id order. With sharing true, rows with status -3 or -5 are also left
        // out. Only types 1, 19, 20 and 2 are selected in both cases.
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            String where;
            if (sharing) {
                where = "(chatWith = ? and (type = 1 or type = 19 or type = 20 or type = 2) and status != -3 and status != -5)";
            } else {
                where = "(chatWith = ? and (type = 1 or type = 19 or type = 20 or type = 2))";
            }
            // A null database skips the query, so the caller gets an empty list rather than null.
            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{chatWith}, null, null, "message_id DESC", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            // A failure part way through the loop keeps the rows already read, so the returned
            // list can be partial.
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Works on the caller's database. It passes a narrower 22-column projection, so the cursor
     * given to readMessage holds none of the encryption, link or reply columns. An id of 0 returns
     * null, and a null database returns an empty list.
     */
    public List<ZangiMessage> getConversationMessages(long conversationFildId, SQLiteDatabase database) {
        if (conversationFildId == 0) {
            return null;
        }
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        String[] columns = {"message_id", "chatWith", "date", "msgFrom", "msgTo", "message_msg", "extra", "info", "type",
                "file_size", "file_duration", "msgId", "relID", "isDelivered", "isIncoming", "isUnread", "status",
                "isGroup", "seen", "seenDelivered", "conv_id", "msg_file_transfer_id"};
        try {
            // The long id is written directly into the clause, so no selection arguments are
            // passed. Ordering is by date rather than message_id, and the index-0 insertion makes
            // the result oldest-first.
            String where = "(conv_id = " + conversationFildId + " )";

            if (database != null) {
                cursor = database.query("message", columns, where, null, null, null, "date DESC", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Matches messages whose text starts with the search text, or that contain a space followed by
     * it. For example, "hel" matches "hello" and "say hello" but not "shell". Rows read date DESC
     * are inserted at index 0, so the list is oldest-first.
     */
    public List<ZangiMessage> searchMessages(String text) {
        if (text == null) {
            return null;
        }
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String escape = " like ? ";
            // If the input holds % or _, an ESCAPE '!' clause is added and !, % and _ are each
            // prefixed with !, so they match literally. ! is doubled first so the later prefixes
            // are not doubled again. For example, "50%" becomes "50!%" and is bound as "50!%%" and
            // "% 50!%%".
            boolean contains = text.contains("%");
            if(contains || text.contains("_")){
                escape = escape + " escape '!' ";
                text = text.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }
            // The same LIKE fragment, with or without its ESCAPE clause, is used for both the
            // prefix argument and the word-start argument.
            String where = "(message_msg" + escape + " OR message_msg" + escape + ")";

            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{text + "%",  "% "+text+"%"}, null, null, "date DESC", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * First loads every message of the chat whose message_id is at least from, joined to
     * message_info, newest date first. If from is non-negative and fewer than pageSize rows come
     * back, an ordinary page replaces that result. The page uses LIMIT pageIndex,pageSize and
     * excludes the ENCRYPT_INFO type. For example, from=500 giving 8 rows with pageSize 20 and
     * pageIndex 0 returns the newest 20 messages of other types instead.
     */
    public List<ZangiMessage> getMessagesBefore(String chatWith, int pageSize, int pageIndex, long from) {
        if (chatWith == null) {
            return null;
        }
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            if (database != null) {
                StringBuilder sb;

                // TimingLogger records splits A and B around the raw query and dumps them. It
                // writes to the log only when verbose logging is enabled for its tag.
                TimingLogger timing = new TimingLogger("asd", "pf -> getMessages");
                timing.addSplit("A");
                sb = new StringBuilder("SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE ");
                sb.append("(chatWith = ? AND message_id>= ? )");
                sb.append(" ORDER BY ").append("date").append(" DESC ");
                cursor = database.rawQuery(sb.toString(), new String[]{chatWith, String.valueOf(from)});

                timing.addSplit("B");
                timing.dumpToLog();
                // Too few messages since the given id: load a regular page instead
                if (cursor != null && from >= 0 && cursor.getCount() < pageSize) {
                    // The first cursor is closed before the variable is reused. The finally block
                    // then closes whichever cursor is current.
                    cursor.close();
                    String limit = pageIndex + "," + pageSize;
                    // The ENCRYPT_INFO ordinal is read from the enum at run time, unlike the
                    // literal type numbers elsewhere in this class. The fallback query does not
                    // join message_info.
                    String where = "(chatWith = ? AND type != " + ZangiMessage.MessageType.ENCRYPT_INFO.ordinal() + ")";
                    cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{chatWith}, null, null, "date DESC", limit);

                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns one page of the chat joined with message_info, excluding types 23, 22 and 16. LIMIT
     * offset,count takes pageIndex as a row offset, not a page number. For example, pageIndex 40
     * with pageSize 20 skips the 40 newest rows, returns the next 20, and reverses them to
     * oldest-first.
     */
    public List<ZangiMessage> getChatMessagesPage(String chatWith, int pageSize, int pageIndex) {
        if (chatWith == null) {
            return null;
        }

        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String limit = pageIndex + "," + pageSize;
            if (database != null) {
                String[] args = {chatWith, String.valueOf(23), String.valueOf(22), String.valueOf(16)};
                cursor = database.rawQuery("SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE (chatWith = ? AND type != ? AND type != ? AND type != ?) ORDER BY date DESC  LIMIT "
                        + limit, args);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Each filter maps to a set of type ordinals: LINK uses {1,2,0}, MEDIA {1,2,4}, FILE {6}, and
     * ALL or any other value {1,2,4,6}. LINK rows come from an inner join with table_links, so a
     * message with several link rows appears once per link, each with its own MessageLink. A
     * non-empty fileName narrows LINK by message text and MEDIA or FILE by the info text; ALL
     * ignores it.
     */
    public List<ZangiMessage> getMessagesByMediaType(String chatWith, String fileName, MediaFilterType filterType) {
        if (chatWith == null) {
            return null;
        }
        List<ZangiMessage> result = new ArrayList<>();
        Cursor cursor = null;
        int[] messageTypes;

        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            // A null filterType throws in this switch, and the catch below turns that into an
            // empty result.
            switch (filterType) {
                case LINK:
                    messageTypes = new int[]{1, 2, 0};
                    break;
                case MEDIA:
                    messageTypes = new int[]{1, 2, 4};
                    break;
                case FILE:
                    messageTypes = new int[]{6};
                    break;
                case ALL:
                    messageTypes = new int[]{1, 2, 4, 6};
                    break;
                default:
                    messageTypes = new int[]{1, 2, 4, 6};
            }

            // Builds "type = ? or type = ? ..." with one placeholder per ordinal. The values array
            // binds chatWith first and then the ordinals in the same order, with the pattern, when
            // present, last. For example, FILE with a name gives "(chatWith = ? and (type = ?) and
            // info like ?)" with arguments {chat, "6", pattern}.
            String types = "";
            for (int i = 0; i < messageTypes.length; i++) {
                if (i == messageTypes.length - 1) {
                    types += "type = ?";
                } else {
                    types += "type = ? or ";
                }
            }

            String where;
            String expression = null;
            if (fileName != null && !fileName.isEmpty()) {
                if (filterType == MediaFilterType.LINK) {
                    expression = "%" + fileName + "%";
                    where = "(chatWith = ? and (" + types + ") and message_msg like ?)";
                } else {
                    // For example, fileName report gives %"fileName":"report%"% , matching info
                    // text that contains "fileName":"report followed by anything. Unlike the
                    // search methods, % and _ in the name are left as wildcards.
                    expression = "%" + "\"fileName\":" + "\"" + fileName + "%" + "\"" + "%";
                    where = "(chatWith = ? and (" + types + ") and info like ?)";
                }
            } else {
                where = "(chatWith = ? and (" + types + "))";
            }

            String[] values = new String[messageTypes.length + 1];
            values[0] = chatWith;
            for (int i = 0; i < messageTypes.length; i++) {
                values[i + 1] = String.valueOf(messageTypes[i]);
            }
            String[] whereArgs = values;
            if (expression != null) {
                // Copies values and appends the pattern. values itself stays pattern-free because
                // the ALL branch binds it directly.
                whereArgs = Arrays.copyOf(values, values.length + 1);
                whereArgs[values.length] = expression;
            }

            if (database != null) {
                if (filterType == MediaFilterType.LINK) {
                    cursor = database.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + where + " ORDER BY date DESC ", whereArgs);
                } else if(filterType == MediaFilterType.ALL){
                    // All media of the chat first, then the messages that carry links
                    String allWhere = "(chatWith = ? and (" + types + "))";
                    // ALL appends the media rows in message_id DESC order without reversing them,
                    // then appends the link rows in date DESC order. Each section therefore stays
                    // newest-first, unlike the other filters. A type 1 or 2 message that has links
                    // appears in both sections.
                    cursor = database.query("message", MESSAGE_COLUMNS, allWhere, values, null, null, "message_id DESC", null);
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                    int[] linkTypes = new int[]{1, 2, 0};

                    String linkWhere = "";
                    for (int i = 0; i < linkTypes.length; i++) {
                        if (i == linkTypes.length - 1) {
                            linkWhere += "type = ?";
                        } else {
                            linkWhere += "type = ? or ";
                        }
                    }

                    linkWhere = "(chatWith = ? and (" + linkWhere + "))";

                    String[] linkValues = new String[linkTypes.length + 1];
                    linkValues[0] = chatWith;
                    for (int i = 0; i < linkTypes.length; i++) {
                        linkValues[i + 1] = String.valueOf(linkTypes[i]);
                    }

                    // The media cursor is closed before the link query reuses the variable. The
                    // link cursor is closed in finally.
                    cursor.close();
                    cursor = database.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + linkWhere + " ORDER BY date DESC ", linkValues);
                    if (cursor.moveToFirst()) {
                        do {
                            ZangiMessage msg = readMessage(cursor);
                            MessageLink link = new MessageLink(cursor);
                            msg.addLink(link);
                            result.add(msg);
                        } while (cursor.moveToNext());
                    }
                } else {
                    cursor = database.query("message", MESSAGE_COLUMNS, where, whereArgs, null, null, "message_id DESC", null);
                }
                // ALL already filled the list inside its branch, so it is skipped here. LINK and
                // the other filters insert at index 0, which gives oldest-first order.
                if (cursor != null && cursor.moveToFirst()) {
                    if(filterType == MediaFilterType.LINK){
                        do {
                            ZangiMessage msg = readMessage(cursor);
                            MessageLink link = new MessageLink(cursor);
                            msg.addLink(link);
                            result.add(0, msg);
                        } while (cursor.moveToNext());
                    } else if(filterType != MediaFilterType.ALL){
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns messages of types 1, 19, 20, 4 and 2 from every chat. They are left-joined with
     * message_live_duration, so rows without a duration still appear. There is no ORDER BY, so the
     * order is whatever SQLite returns, reversed by the index-0 insertion.
     */
    public List<ZangiMessage> getMediaMessages() {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            if (database != null) {
                String[] types = new String[]{String.valueOf(1),
                        String.valueOf(19),
                        String.valueOf(20),
                        String.valueOf(4),
                        String.valueOf(2)
                };
                String where = "(type = ? or type = ? or type = ? or type = ? or type = ?)";

                cursor = database.rawQuery("SELECT * FROM message LEFT OUTER JOIN message_live_duration ON msg_Live_duration = message_live_duration_id WHERE " + where, types);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result.add(0, readMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Searches one chat by kind. MESSAGE matches message_msg and CONTACTS matches msgFrom, each
     * with the patterns %word% and % word%. DATE returns messages whose date is at least
     * searchWord. MESSAGE and CONTACTS sort date DESC and end oldest-first after the index-0
     * insertion; DATE sorts ASC and so ends newest-first.
     */
    public List<ZangiMessage> searchMessagesByType(String searchWord, String chatWith, MessageKind kind) {
        if (searchWord == null) {
            return null;
        }

        String columnName = "";
        // This switch runs before the try block, so a null kind throws to the caller instead of
        // being logged like other failures here.
        switch (kind) {
            case MESSAGE:
                columnName = "message_msg";
                break;
            case CONTACTS:
                columnName = "msgFrom";
                break;
            case DATE:
                columnName = "date";
                break;
        }

        List<ZangiMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String where;
            String escape = " like ? ";
            boolean contains = searchWord.contains("%");
            // The same escaping as searchMessages: ! is doubled first, then % and _ are prefixed
            // with !, and ESCAPE '!' is added to both LIKE terms.
            if(contains || searchWord.contains("_")){
                escape = escape + " escape '!' ";
                searchWord = searchWord.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }

            String orderBy;
            String[] values = {""};

            switch (kind) {
                case MESSAGE:
                case CONTACTS:
                    where = "(chatWith = ? and ( " + columnName + escape +" OR "+  columnName + escape + "))";
                    // The first pattern already matches anywhere in the column; the second is
                    // bound alongside it with a leading space.
                    values = new String[]{chatWith, "%" + searchWord + "%", "% " + searchWord + "%"};
                    orderBy = "date DESC";
                    break;
                case DATE:
                    where = "(chatWith = ? and ( " + columnName + " >= ?))";
                    values = new String[]{chatWith, searchWord};
                    orderBy = "date ASC";
                    break;
                default:
                    where = "";
                    orderBy = "date";
                    break;
            }

            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, values, null, null, orderBy, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(0, readMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns preview strings for at most the 6 newest unread incoming messages of the chat. They
     * stay newest-first because rows are appended in query order. Media messages give a label from
     * getMessagePreview, and other messages give their body.
     */
    public List<String> getUnreadPreviews(String chatWith) {
        List<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String where = "(isUnread = 1 AND chatWith = ? AND isIncoming = 1 )";

            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{chatWith}, null, null, "date DESC", "6");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(getMessagePreview(readMessage(cursor)));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns all unread incoming messages of the chat in ascending message_id order. Rows are
     * appended, not inserted at index 0.
     */
    public List<ZangiMessage> getUnreadIncomingMessages(String chatWith) {
        List<ZangiMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String where = "(isIncoming = 1 AND isUnread = 1 AND chatWith = ?)";
            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{chatWith}, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(readMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Selects, across every chat, rows with isIncoming 0, isDelivered other than 1 and status of
     * at least -1, in ascending message_id order.
     */
    public List<ZangiMessage> getUndeliveredIncomingMessages() {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String where = "(isIncoming = 0 AND isDelivered <> 1 AND status >=-1)";
            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, null, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(readMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns incoming messages of the chat whose seenDelivered flag is anything but 1, in
     * ascending message_id order.
     */
    public List<ZangiMessage> getUnseenDeliveredMessages(String chatWith) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String where = "(isIncoming = 1 AND seenDelivered <> 1 AND chatWith = ?)";
            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{chatWith}, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(readMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Selects rows with status -3 or -2 from every chat, with no ORDER BY, each inserted at index
     * 0. A failure returns whatever was read before it.
     */
    public List<ZangiMessage> getFailedMessages() {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            String where = "(status = -3 or status = -2)";
            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(0, readMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns all rows with a negative status in ascending message_id order. This includes every
     * row getFailedMessages returns.
     */
    public List<ZangiMessage> getMessagesWithNegativeStatus() {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, "(status <0)", null, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(readMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Counts unread incoming rows across all chats. COUNT(*) yields one row even on an empty
     * table. A null database leaves count at 0.
     */
    public int getUnreadIncomingCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database != null) {
                String sql = "SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND isIncoming = 1";
                cursor = database.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Groups unread incoming rows by conv_id and maps each conversation to its count.
     * Conversations with no unread incoming rows are absent from the map rather than mapped to 0.
     */
    public Map<Long, Integer> getUnreadCountsByConversation() {
        Cursor cursor = null;
        Map<Long, Integer> conversationUnreadCounts = new HashMap<Long, Integer>();
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database != null) {
                String sql = "SELECT conv_id, COUNT(1)  FROM message WHERE  isUnread = 1  AND isIncoming = 1 GROUP BY conv_id";
                cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        int count = cursor.getInt(1);
                        if (count > 0) {
                            conversationUnreadCounts.put(cursor.getLong(0), count);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationUnreadCounts;
    }

    /**
     * The same count as getUnreadIncomingCount, limited to one chat and logged at info level. The
     * result is clamped so it is never below 0.
     */
    public int getUnreadCountForChat(String chatWith) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database != null) {
                String sql = "SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND chatWith = ? AND isIncoming = 1";
                cursor = database.rawQuery(sql, new String[]{chatWith});
                cursor.moveToFirst();
                count = cursor.getInt(0);
                Logger.info(TAG, "Count = " + count);
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count < 0 ? 0 : count;
    }

    /**
     * Adds two counts for the chat, both limited to status >= 0. The first counts messages of
     * types 1, 2, 4 or 6. The second counts rows of types 1, 2 or 0 joined to table_links, one per
     * link row. For example, a type-1 message with two links adds 1 + 2 = 3. A null chat or
     * database gives 0.
     */
    public int getMediaCount(String chatWith) {
        int count = 0;
        if (chatWith == null) {
            return count;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database == null)
                return count;

            int[] messageTypes = {1, 2, 4, 6};
            String where = "";
            // Each ordinal gets its own "(type = ? and status >= 0)" term joined by or. For the
            // four ordinals this binds chatWith plus "1", "2", "4" and "6".
            for (int i = 0; i < messageTypes.length; i++) {
                if (i == messageTypes.length - 1) {
                    where += "(type = ? and status >= 0)";
                } else {
                    where += "(type = ? and status >= 0) or ";
                }
            }
            where = "(chatWith = ? and (" + where + "))";
            String[] values = new String[messageTypes.length + 1];
            values[0] = chatWith;
            for (int i = 0; i < messageTypes.length; i++) {
                values[i + 1] = String.valueOf(messageTypes[i]);
            }
            // Only the row count is read from this cursor. It is closed right away, before the
            // variable is reused for the link query.
            cursor = database.query("message", MESSAGE_COLUMNS, where, values, null, null, null, null);
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
            }

            int[] types = {1, 2, 0};
            String whereClause = "";
            for (int i = 0; i < types.length; i++) {
                if (i == types.length - 1) {
                    whereClause += "(type = ? and status >= 0)";
                } else {
                    whereClause += "(type = ? and status >= 0) or ";
                }
            }

            whereClause = "(chatWith = ? and (" + whereClause + "))";

            String[] typeValues = new String[types.length + 1];
            typeValues[0] = chatWith;
            for (int i = 0; i < types.length; i++) {
                typeValues[i + 1] = String.valueOf(types[i]);
            }

            cursor = database.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + whereClause + " ORDER BY date DESC ", typeValues);
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The same two-part count as getMediaCount, except that the first part covers types 1, 2 and 6
     * and leaves out 4. For example, one type-4 and one type-6 message with no links give
     * getMediaCount 2 and getFileCount 1.
     */
    public int getFileCount(String chatWith) {
        int count = 0;
        if (chatWith == null) {
            return count;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database == null)
                return count;

            int[] messageTypes = {1, 2, 6};
            String where = "";
            for (int i = 0; i < messageTypes.length; i++) {
                if (i == messageTypes.length - 1) {
                    where += "(type = ? and status >= 0)";
                } else {
                    where += "(type = ? and status >= 0) or ";
                }
            }
            where = "(chatWith = ? and (" + where + "))";
            String[] values = new String[messageTypes.length + 1];
            values[0] = chatWith;
            for (int i = 0; i < messageTypes.length; i++) {
                values[i + 1] = String.valueOf(messageTypes[i]);
            }
            cursor = database.query("message", MESSAGE_COLUMNS, where, values, null, null, null, null);
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
            }

            // The link part is built exactly as in getMediaCount.
            int[] types = {1, 2, 0};
            String whereClause = "";
            for (int i = 0; i < types.length; i++) {
                if (i == types.length - 1) {
                    whereClause += "(type = ? and status >= 0)";
                } else {
                    whereClause += "(type = ? and status >= 0) or ";
                }
            }

            whereClause = "(chatWith = ? and (" + whereClause + "))";

            String[] typeValues = new String[types.length + 1];
            typeValues[0] = chatWith;
            for (int i = 0; i < types.length; i++) {
                typeValues[i + 1] = String.valueOf(types[i]);
            }

            cursor = database.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + whereClause + " ORDER BY date DESC ", typeValues);
            if (cursor != null) {
                count += cursor.getCount();
                cursor.close();
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * An id of 0 returns null without a query. The loop keeps the last row read, so if several
     * rows matched, the last one would win.
     */
    public ZangiMessage getMessageById(long id) {
        if (id == 0) {
            return null;
        }
        ZangiMessage result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);

            if (database != null) {
                String where = "message_id='" + id + "'";
                cursor = database.query("message", MESSAGE_COLUMNS, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result = readMessage(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Looks up a message by its extra column. With duplicates, the last row read wins, and no
     * ORDER BY fixes which row that is.
     */
    public ZangiMessage getMessageByExtra(String extra) {
        if (extra == null) {
            return null;
        }
        ZangiMessage result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            String where = "(extra = ?)";

            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{extra}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result = readMessage(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the message whose msgId equals id, or null when there is none. If several rows share
     * that msgId, the last one the cursor returns wins.
     */
    public ZangiMessage findMessageByMsgId(String id, boolean sharing) {
        if (id == null) {
            return null;
        }

        ZangiMessage result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            String where;
            if (sharing) {
                where = "(msgId = ?)";
            } else {
                where = "(msgId = ?)";
            }

            if (database != null) {
                cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{id}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            result = readMessage(cursor);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    public ZangiMessage getMessageByMsgId(String id) {
        return findMessageByMsgId(id, false);
    }

    /**
     * Returns the chat row with the highest message_id, excluding types 23 and 22, read from the
     * first row only. It picks the last inserted row, not the latest date. A null database returns
     * null before any query.
     */
    public ZangiMessage getLastMessage(String chatWith) {
        ZangiMessage result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database == null) return result;
            String where = "(chatWith = ? AND type != 23 AND type != 22)";

            cursor = database.query("message", MESSAGE_COLUMNS, where, new String[]{chatWith}, null, null, "message_id DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) result = new ZangiMessage(cursor);
            }

        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the msgId strings of every row of the given type across all chats, in no set order.
     * The int is written into the clause directly; == is equality in SQLite.
     */
    public List<String> getMessageIdsByType(int messageType) {
        List<String> result = new ArrayList<String>();
        String[] columns = {"msgId"};
        String where = "(type == " + messageType + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database != null) {
                cursor = database.query("message", columns, where, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getString(cursor.getColumnIndex("msgId")));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    /**
     * A null or empty msisdn returns null rather than an empty list. Otherwise it returns the
     * msgIds of that chat's rows of the given type.
     */
    public List<String> getMessageIdsByChatAndType(String msisdn, int messageType) {
        if (msisdn == null || msisdn.equals("")) {
            return null;
        }

        List<String> result = new ArrayList<String>();
        String[] columns = {"msgId"};
        String where = "(chatWith = ? AND type == " + messageType + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if (database != null) {
                cursor = database.query("message", columns, where, new String[]{msisdn}, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getString(cursor.getColumnIndex("msgId")));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    /**
     * Reports whether the chat has any row of type 7, fetching only message_id and checking the
     * count. Any failure, including a null database, gives false.
     */
    public boolean hasEncryptInfoMessage(String chatWith) {
        if (chatWith == null) {
            return false;
        }
        boolean res = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            String where = "(chatWith = ? AND type == 7)";
            cursor = database.query("message", new String[]{"message_id"}, where, new String[]{chatWith}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                res = true;
            }
        } catch (Exception exc) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    //***insert
    public void addMessage(ZangiMessage message) {
        if (message == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            message.setId(database.insertOrThrow("message", null, toContentValues(message)));
        } catch (Exception exc) {
            exc.printStackTrace();
            Logger.error(TAG, exc.getMessage());
        }
    }

    public void insertMessageWithDatabase(Conversation conversation, ZangiMessage message, SQLiteDatabase database) {
        if (message == null || conversation == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("date", message.getTime());
            values.put("msgId", message.getMsgId());
            values.put("chatWith", message.getChat());
            values.put("msgFrom", message.getFrom());
            values.put("msgTo", message.getTo());
            values.put("table_message_email", message.getEmail());
            // Unlike toContentValues, the outgoing-SMS flag is put here as a Boolean rather than
            // as 1 or 0.
            values.put("table_message_is_outgoing_sms", message.isOutgoingSMS());

            values.put("message_msg", message.getMsg());
            values.put("extra", message.getExtra());
            values.put("info", message.getMsgInfo());
            values.put("type", message.getMsgTypeOrdinal());
            values.put("file_size", message.getFileSize());
            values.put("isDelivered", message.isDelivered() ? 1 : 0);
            values.put("isUnread", message.isUnread() ? 1 : 0);
            values.put("status", message.getMsgStatus());
            values.put("isIncoming", message.isIncoming() ? 1 : 0);
            values.put("isGroup", message.isGroup() ? 1 : 0);
            values.put("seen", message.isSeen() ? 1 : 0);
            values.put("seenDelivered", message.isSeenDelivered() ? 1 : 0);
            values.put("conv_id", conversation.getConversationFildId());

            values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
            values.put("table_message_encrypt_message", message.getEncryptMessage());
            values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
            values.put("table_message_remote_path", message.getEncryptFileRemotePath());
            values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            values.put("table_message_resend_count", message.getResendCount());
            values.put("table_message_reset", message.isReset());
            values.put("table_message_exist_key", message.getIsExistKey());
            values.put("TABLE_MESSAGE_VERIFIED", message.isVerified() ? 1 : 0);

            values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            values.put("TABLE_MESSAGE_TITLE", message.getTitle());
            values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            values.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl() ? 1 : 0);
            if (message.getMsgTypeOrdinal() == 2) {
                values.put("file_duration", message.getFileDuration());
            }

            message.setId(database.insert("message", null, values));
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Copies the conversation id onto the message before toContentValues runs, so the row and the
     * object carry the same conv_id. It then inserts as addMessage does.
     */
    public void saveMessage(Conversation conversation, ZangiMessage msg) {
        if (msg == null || conversation == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            msg.setConvId(conversation.getConversationFildId());

            msg.setId(database.insertOrThrow("message", null, toContentValues(msg)));
        } catch (Exception exc) {
            exc.printStackTrace();
            Logger.error(TAG, exc.getMessage());
        }
    }

    //***delete
    public void deleteAllMessages() {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            if (database != null) {
                database.delete("message", null, null);
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * A null or empty chatWith returns before any delete is attempted.
     */
    public void deleteChatMessages(String chatWith) {
        if (chatWith == null || chatWith.equals("")) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            if (database != null) {
                database.delete("message", "chatWith = ?", new String[]{chatWith});
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Deletes by msgId, not by the row id message_id, so every row sharing that msgId is removed.
     */
    public void deleteMessage(String id) {
        if (id == null || id.equals("")) {
            return;
        }

        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            if (database != null) {
                database.delete("message", "msgId = ?", new String[]{id});
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    //***update
    public void updateMessage(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            Logger.info(TAG,"!!!!!update message DAO status"+message.getMsgStatus());
            values.put("status", message.getMsgStatus());
            // Flags are put as Boolean objects here, not as the 1 or 0 ints used in
            // toContentValues.
            values.put("isDelivered", message.isDelivered());
            values.put("message_edit", message.isEdited());
            values.put("file_size", message.getFileSize());
            // file_duration is written for every type here, while toContentValues writes it only
            // for ordinal 2.
            values.put("file_duration", message.getFileDuration());

            values.put("extra", message.getExtra());
            values.put("message_msg", message.getMsg());
            values.put("table_message_image_url", message.getImageUrl());
            values.put("table_message_is_outgoing_sms", message.isOutgoingSMS());
            values.put("table_message_email", message.getEmail());

            values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
            values.put("table_message_encrypt_message", message.getEncryptMessage());
            values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
            values.put("table_message_remote_path", message.getEncryptFileRemotePath());
            values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            values.put("table_message_resend_count", message.getResendCount());
            values.put("table_message_reset", message.isReset());
            values.put("table_message_exist_key", message.getIsExistKey());
            values.put("TABLE_MESSAGE_VERIFIED", message.isVerified() ? 1 : 0);

            values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            values.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl() ? 1 : 0);

            database.update("message", values, "msgId=?", new String[]{message.getMsgId()});
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }


    /**
     * Updates the text, status, encryption state, info, and the resend, reset and key fields on
     * rows with this msgId. A null message or msgId returns early.
     */
    public void updateMessageStatus(ZangiMessage message) {
        if (message == null || message.getMsgId() == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("message_msg", message.getMsg());
            values.put("status", message.getMsgStatus());

            values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            values.put("info", message.getMsgInfo());
            values.put("table_message_resend_count", message.getResendCount());
            values.put("table_message_reset", message.isReset());
            values.put("table_message_exist_key", message.getIsExistKey());

            database.update("message", values, "msgId=?", new String[]{message.getMsgId()});
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }


    /**
     * Rewrites the chat, sender, recipient, email and outgoing-SMS fields of one row, matched by
     * row id, through the caller's database.
     */
    public void updateContactFields(ZangiMessage message, SQLiteDatabase database) {
        try {
            ContentValues values = new ContentValues();
            values.put("chatWith", message.getChat());
            values.put("msgFrom", message.getFrom());
            values.put("table_message_email", message.getEmail());
            values.put("table_message_is_outgoing_sms", message.isOutgoingSMS());
            values.put("msgTo", message.getTo());

            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * This and the single-column setters below match the row by message_id, so the message must
     * carry the id set on insert. An id that matches no row changes nothing and raises no error.
     */
    public void updateTitle(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            values.put("TABLE_MESSAGE_TITLE", message.getTitle());
            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    public void updateCannonicalUrl(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    public void updateDescription(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    public void updateVideoUrlFlag(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            // Puts the flag as a Boolean, unlike the 1 or 0 int written by toContentValues and
            // updateMessage.
            values.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl());
            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Rewrites every toContentValues column on rows with this msgId. Linked ids that are null on
     * the message, and file_duration for types other than 2, are not in the values, so they keep
     * their stored values.
     */
    public void updateMessageByMsgId(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            database.update("message", toContentValues(message), "msgId=?", new String[]{message.getMsgId()});

        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    public void updateImageUrl(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("table_message_image_url", message.getImageUrl());
            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    public void updateAspectRatio(ZangiMessage message) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            values.put("table_message_aspect_ratio", message.getAspectRatio());

            database.update("message", values, "message_id='" + message.getId() + "'", null);
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Sets the file transfer id on every row with the given msgId.
     */
    public void updateFileTransferId(String id, int fileTransferId) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("msg_file_transfer_id", fileTransferId);
            database.update("message", values, "msgId=?", new String[]{id});
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Lets SQLite drop the page cache it holds for this process.
     */
    public void releaseCache() {
        SQLiteDatabase.releaseMemory();
    }

    //***utils
    public int markChatAsRead(String chatWith) {
        if (chatWith == null) {
            return 0;
        }
        int result = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("isUnread", 0);
            result = database.update("message", values, "chatWith=?", new String[]{chatWith});
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
        return result;
    }

    /**
     * chatWith only gates the call: null returns early, and the update itself matches on msgId
     * alone, setting seen to 1.
     */
    public void markSeen(String chatWith, String msgId) {
        if (chatWith == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("seen", 1);
            database.update("message", values, "msgId=?", new String[]{msgId});
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Same shape as markSeen, setting seenDelivered to 1 on rows with the msgId.
     */
    public void markSeenDelivered(String chatWith, String msgId) {
        if (chatWith == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("seenDelivered", 1);
            database.update("message", values, "msgId=?", new String[]{msgId});
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Reads every row of zibil_conversations, highest _id first, through readFullMessage. It uses
     * the caller's database and logs the elapsed milliseconds. A failure returns the rows read
     * before it.
     */
    public List<ZangiMessage> getChatHistory(SQLiteDatabase database
    ) {
        long startTime = System.currentTimeMillis();
        List<ZangiMessage> chatList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("zibil_conversations", CHAT_HISTORY_COLUMNS, null, null, null, null, "_id" + " DESC");
            if (cursor.moveToFirst()) {
                do {
                    ZangiMessage message = readFullMessage(cursor);
                    // Overrides the isGroup value that readFullMessage just set from the row, so
                    // every history message comes out as non-group.
                    message.setGroup(false);
                    chatList.add(message);
                } while (cursor.moveToNext());
            }
        } catch (Exception exc) {
            Logger.error(TAG, exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long timeDuration = System.currentTimeMillis() - startTime;
        Logger.info(TAG, "!!!!!getZangiChatHistoryList Duration=" + timeDuration);
        return chatList;
    }

    // Reads a row of the zibil_conversations table, whose text column is "message"
    private ZangiMessage readFullMessage(Cursor c) {

        ZangiMessage msg = new ZangiMessage();

        // Columns are found by name, so the order of CHAT_HISTORY_COLUMNS does not matter. Each
        // name must still be in the projection, because getColumnIndex returns -1 for a missing
        // one.
        int indexTime = c.getColumnIndex("date");
        int indexWith = c.getColumnIndex("chatWith");
        int indexFrom = c.getColumnIndex("msgFrom");
        int indexTo = c.getColumnIndex("msgTo");
        int indexMessage = c.getColumnIndex("message");
        int indexExtra = c.getColumnIndex("extra");
        int indexInfo = c.getColumnIndex("info");
        int indexType = c.getColumnIndex("type");
        int indexFileSize = c.getColumnIndex("file_size");
        int indexFileDuration = c.getColumnIndex("file_duration");

        int indexId = c.getColumnIndex("msgId");

        int indexDelivered = c.getColumnIndex("isDelivered");
        int indexUnread = c.getColumnIndex("isUnread");
        int indexStatus = c.getColumnIndex("status");
        int indexIsIn = c.getColumnIndex("isIncoming");
        int indexIsGroup = c.getColumnIndex("isGroup");
        int indexIsSeen = c.getColumnIndex("seen");
        int indexIsSeenDelivered = c.getColumnIndex("seenDelivered");


        // For types 1, 19, 2, 20, 4 and 6 on outgoing rows (isIncoming 0), extra is also stored as
        // the file path. Incoming rows and other types get it only as extra.
        int type = c.getInt(indexType);
        if (type == 1 ||
                type == 19 ||
                type == 2 ||
                type == 20 ||
                type == 4 ||
                type == 6) {
            if (c.getInt(indexIsIn) == 0) {
                msg.setFilePath(c.getString(indexExtra));
            }
        }

        msg.setMsgTypeByInt(type);

        msg.setTime(c.getLong(indexTime));
        msg.setChat(c.getString(indexWith));
        msg.setFrom(c.getString(indexFrom));
        msg.setTo(c.getString(indexTo));
        msg.setMsg(c.getString(indexMessage));
        msg.setExtra(c.getString(indexExtra));
        msg.setMsgInfo(c.getString(indexInfo));

        msg.setMsgId(c.getString(indexId));
        msg.setFileDuration(c.getInt(indexFileDuration));

        int isDelivered = c.getInt(indexDelivered);
        // Each flag is true only when the column holds exactly 1; any other value reads as false.
        msg.setDelivered(1 == isDelivered);

        int isUnread = c.getInt(indexUnread);
        msg.setUnread(1 == isUnread);

        msg.setStatus(c.getInt(indexStatus));
        msg.setFileSize(c.getLong(indexFileSize));

        int isIn = c.getInt(indexIsIn);
        msg.setIncoming(1 == isIn);

        int isGroup = c.getInt(indexIsGroup);
        msg.setGroup(1 == isGroup);

        int isSeen = c.getInt(indexIsSeen);
        msg.setSeen(1 == isSeen);

        int isSeenDelivered = c.getInt(indexIsSeenDelivered);
        msg.setSeenDelivered(1 == isSeenDelivered);

        return msg;
    }
}
