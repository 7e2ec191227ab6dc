/*
 * Represents one chat message and converts it between three forms: a database row read through a
 * Cursor, an incoming JSON payload parsed with Jackson, and an outgoing JSON payload built by
 * toJson. Lazy getters turn msgInfo into file, contact or system details, or load linked rows
 * through DAOs, the first time they are asked, and cache the result in fields. Some of these
 * getters lock because contact details can also be parsed on a background executor. Media helpers
 * build the local file path, thumbnail path and thumbnail bitmaps from msgType, msgId, rel and
 * ext, and write aspect ratios back through the storage service. The type is stored and restored
 * as a MessageType ordinal, which the int type constants mirror.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.MemberLiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Orders messages by time, then msgId (see compareTo). As a MediaEntry it always reports
 * ZANGI_MESSAGE as its media type.
 */
public class ZangiMessage implements Serializable, Comparable<ZangiMessage>, MediaEntry {

    /**
     * Each message-type constant here has the same value as the ordinal of the matching
     * MessageType value: TEXT 0, IMAGE 1, CONTACT 25, NOTIFICATION 36. The orientation, STATUS_
     * and MESSAGE_TYPE_STRICT_ constants are not included. This is why getMsgTypeOrdinal results
     * are compared to them directly.
     */
    public static final int CONTACT = 25;
    public static final int DELETED_MSG = 24;
    public static final int DELETE_MSG = 23;
    public static final int EDITE_MSG = 22;
    public static final int FAKE = 10;
    public static final int GROUP_CHANGE = 12;
    public static final int GROUP_CHANGE_AVATAR = 11;
    public static final int GROUP_CREATE = 7;
    public static final int GROUP_DELETED = 35;
    @JsonIgnore
    public static final int HORIZONTAL = 1;
    public static final int JOIN_ROOM = 8;
    public static final int KICK_ROOM = 13;
    public static final int LEAVE_ROOM = 9;
    public static final int MESSAGE_TYPE_AMAZON_LOG = 28;
    public static final int MESSAGE_TYPE_BALANCE = 29;
    public static final int MESSAGE_TYPE_CONTACT_JOIN = 26;
    public static final int MESSAGE_TYPE_CRYPT_STATUS = 17;
    public static final int MESSAGE_TYPE_ENCRYPT_INFO = 16;
    public static final int MESSAGE_TYPE_FILE = 6;
    public static final int MESSAGE_TYPE_IMAGE = 1;
    public static final int MESSAGE_TYPE_INFO = 15;
    public static final int MESSAGE_TYPE_LOCATION = 3;
    public static final int MESSAGE_TYPE_STICKER = 5;
    public static final int MESSAGE_TYPE_STRICT_EVENT = 122;
    /**
     * STRICT_INCREMENT and STRICT_MESSAGE are both 100. getMsgStrictType subtracts the increment
     * when asked, so a plain message becomes 0 and an event (122) becomes 22.
     */
    public static final int MESSAGE_TYPE_STRICT_INCREMENT = 100;
    public static final int MESSAGE_TYPE_STRICT_MESSAGE = 100;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED = 133;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_INVITE = 131;
    public static final int MESSAGE_TYPE_SYSTEM = 21;
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_THUMB_IMAGE = 19;
    public static final int MESSAGE_TYPE_THUMB_VIDEO = 20;
    public static final int MESSAGE_TYPE_UNREAD = 18;
    public static final int MESSAGE_TYPE_UNREAD_INFO = 126;
    public static final int MESSAGE_TYPE_VIDEO = 2;
    public static final int MESSAGE_TYPE_VOICE = 4;
    public static final int NOTIFICATION = 36;
    public static final int SECRET = 14;
    @JsonIgnore
    public static final int SQUARE = 2;
    /**
     * Negative statuses mark transfers that are unfinished or failed. Non-negative ones rise with
     * delivery progress from sent (0) to viewed (4). USER_DELIVERED and USER_RECEIVED share the
     * value 3, so they cannot be told apart.
     */
    public static final int STATUS_COMPRESS = -4;
    public static final int STATUS_FAILED = -5;
    public static final int STATUS_FAILED_LOW_DATA = -6;
    public static final int STATUS_NOT_DOWNLOADED = -3;
    public static final int STATUS_NOT_SENT = -1;
    public static final int STATUS_NOT_UPLOADED = -2;
    public static final int STATUS_SENT = 0;
    public static final int STATUS_SERVER_DELIVERED = 2;
    public static final int STATUS_SERVER_RECIEVED = 1;
    public static final int STATUS_UNKNOWN = -10;
    public static final int STATUS_USER_DELIVERED = 3;
    public static final int STATUS_USER_RECEIVED = 3;
    public static final int STATUS_VIEWED = 4;
    @JsonIgnore
    public static final int VERTICAL = 0;

    private static final String TAG = ZangiMessage.class.getSimpleName();
    /**
     * Chat kind parsed from the JSON "type" key by the JSON constructor. toJson does not read this
     * field; it rebuilds the key from isGroup.
     */
    private MessageBaseType type;
    /**
     * toJson puts recipient key to msgId here each time it attaches the own profile. Nothing in
     * this class creates the map, so it has to be supplied through setSincProfileMaps before
     * toJson takes a sync branch.
     */
    HashMap<String,String> sincProfileMaps;
    private String from; //unique chat other side identifier
    private String msg = "";
    /**
     * Payload whose meaning depends on msgType. Depending on the caller it is parsed as file-info
     * JSON, a contact list, system info, or a base64 thumbnail.
     */
    private String msgInfo;
    private String alias = "";
    private String msgId;
    private String avatarHash;
    private String rel;
    /**
     * A non-empty ext is what marks the message as a GIF for isGif, getFilePath and getThumbPath.
     */
    private String ext = "";
    private Boolean outgoingSMS = false;
    private long fileSize;
    /**
     * Boxed, so it can be null. toJson then leaves "time" out, and compareTo needs it non-null on
     * both sides.
     */
    private Long time;
    private boolean internal;
    private String email;
    private boolean blocked;


    /**
     * A value of -1 means the key is absent. toJson sets it to 1 whenever it sends any encrypted
     * field and writes "isExistKey" only when the value is not negative.
     */
    private int isExistKey = -1;
    @JsonIgnore
    private int aspectRatio = -1;
    @JsonIgnore
    private boolean incoming;
    @JsonIgnore
    private boolean unread;
    @JsonIgnore
    private String timeString;
    @JsonIgnore
    private boolean isGroup;
    @JsonIgnore
    private boolean isNewInGroupMessage;
    @JsonIgnore
    private boolean showDate;
    @JsonIgnore
    private boolean seen;
    @JsonIgnore
    private boolean seenDelivered;
    @JsonIgnore
    private boolean delivered;
    @JsonIgnore
    private boolean isFirstInGroup;
    @JsonIgnore
    private boolean isVideoUrl;
    @JsonIgnore
    private String imageUrl;
    @JsonIgnore
    private String chat;
    /**
     * Local database row id from the message_id column. It is separate from msgId, the message
     * identifier carried in JSON.
     */
    @JsonIgnore
    private long id;
    private String firstName;
    private String lastName;
    /**
     * When set, createThumbnails asks MediaStore for the gallery thumbnail. At -1 it decodes a
     * frame from the file instead.
     */
    @JsonIgnore
    private int galleryVideoId = -1;
    @JsonIgnore
    private long convId;
    @JsonIgnore
    private int fileDuration;
    @JsonIgnore
    private int fileHeight;
    @JsonIgnore
    private int fileWeight;
    @JsonIgnore
    private String fileDescription;
    @JsonIgnore
    private LiveDuration liveDuration;
    /**
     * Plain counterparts of these encrypted fields live in msg, msgInfo and fileRemotePath.
     * Whenever an encrypted value is non-null, toJson sends it in their place.
     */
    private boolean isPersonal;
    private String repId;
    @JsonIgnore
    private CryptType cryptInfo;
    private String e2e;
    private int isE2ESupport;
    /**
     * Read from and written to the message table; this class only stores it.
     */
    private byte[] encryptThumbnailData;
    private String encryptMessageInfo;
    private String encryptFileRemotePath;
    private String encryptMessage;
    @JsonIgnore
    private boolean needToDownload;
    /**
     * For outgoing rows the constructor also copies this value into filePath. It is the GIF key
     * for getThumbPath and getGifThumb, and the fallback for getFileRemotePath and for toJson's
     * fileRemotePath.
     */
    @JsonIgnore
    private String extra;
    @JsonIgnore
    private String title;
    @JsonIgnore
    private String description;
    @JsonIgnore
    private String cannonicalUrl;
    @JsonIgnore
    private byte[] img;
    /**
     * Filled through addLink. This class does not persist or serialize the list.
     */
    @JsonIgnore
    ArrayList<MessageLink> messageLinks = new ArrayList<>();
    protected String fileRemotePath;
    /**
     * Defaults to TXT. getMsgTypeOrdinal also resets it to TXT if it has become null, since
     * MessageType.fromString can return null.
     */
    private MessageType msgType = MessageType.TXT;
    private boolean isVerified;
    @JsonIgnore
    private boolean isEdited;
    private boolean reset;
    private String to;
    private ZangiGroup zGroup;
    private ZangiNumber number;
    private int status;
    private int resendCount;
    @JsonIgnore
    private byte[] byteData;
    /**
     * Stored and restored through the msg_file_transfer_id column.
     */
    @JsonIgnore
    private int mfileTransferId = 0;
    /**
     * Cached by getFilePath the first time it derives a path. An empty value means "derive from
     * msgId and type".
     */
    @JsonIgnore
    private String filePath;
    /**
     * A bitmap prepared by the caller. If present, createThumbnails saves it as the video
     * thumbnail instead of decoding the file.
     */
    @JsonIgnore
    private Bitmap cachedThumb;
    @JsonIgnore
    private Spanned mSpannedHtml = null;
    @JsonIgnore
    private ZangiMessage replyMessage;
    /**
     * Volatile so that the double-checked lazy parse in getContactMessageInfo sees a fully built
     * list, including one parsed on the executor the Cursor constructor starts.
     */
    @JsonIgnore
    private volatile List<ContactMessageInfo> contactMessageInfos;
    @JsonIgnore
    private SystemMessageInfo mSystemMessageInfo;
    /**
     * Volatile for the double-checked lazy parse in getZangiFileInfo.
     */
    @JsonIgnore
    private volatile ZangiFileInfo mZangiFileInfo;
    @JsonIgnore
    private ZangiMessageInfo zangiMessageInfo;
    /**
     * Row id of a ZangiMessageInfo still to be loaded, or -1 when nothing is pending.
     * getZangiMessageInfo consumes it once.
     */
    private long zangiMessageInfoColValue = -1L;
    /**
     * Row id of a LiveDuration still to be loaded, or -1. getLiveDuration consumes it once.
     */
    long liveDurationColValue = -1L;

    public ZangiMessage() {

    }

    /**
     * Builds a message from a message-table row. Each column is optional except type; a missing
     * column leaves the field default. Some columns appear only in joined queries, and those
     * decide whether linked info is parsed now or loaded later.
     */
    public ZangiMessage(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("message_id");
        int dateIndex = cursor.getColumnIndex("date");
        int chatWithIndex = cursor.getColumnIndex("chatWith");
        int fromIndex = cursor.getColumnIndex("msgFrom");
        int toIndex = cursor.getColumnIndex("msgTo");
        int msgIndex = cursor.getColumnIndex("message_msg");
        int extraIndex = cursor.getColumnIndex("extra");
        int extIndex = cursor.getColumnIndex("ext");
        int infoIndex = cursor.getColumnIndex("info");
        int typeIndex = cursor.getColumnIndex("type");
        int fileSizeIndex = cursor.getColumnIndex("file_size");
        int fileDurationIndex = cursor.getColumnIndex("file_duration");
        int msgIdIndex = cursor.getColumnIndex("msgId");
        int relIndex = cursor.getColumnIndex("relID");
        int deliveredIndex = cursor.getColumnIndex("isDelivered");
        int unreadIndex = cursor.getColumnIndex("isUnread");
        int statusIndex = cursor.getColumnIndex("status");
        int incomingIndex = cursor.getColumnIndex("isIncoming");
        int groupIndex = cursor.getColumnIndex("isGroup");
        int seenIndex = cursor.getColumnIndex("seen");
        int seenDeliveredIndex = cursor.getColumnIndex("seenDelivered");
        int convIdIndex = cursor.getColumnIndex("conv_id");
        int fileTransferIdIndex = cursor.getColumnIndex("msg_file_transfer_id");
        int editIndex = cursor.getColumnIndex("message_edit");
        int byteDataIndex = cursor.getColumnIndex("msg_byte_data");
        int calculationInfoIndex = cursor.getColumnIndex("msg_calulation_info");
        int replyMessageIdIndex = cursor.getColumnIndex("reply_message_id");
        int liveDurationIndex = cursor.getColumnIndex("msg_Live_duration");
        int messageInfoIdIndex = cursor.getColumnIndex("messageInfo_id");
        int liveDurationIdIndex = cursor.getColumnIndex("message_live_duration_id");
        int needToDownloadIndex = cursor.getColumnIndex("need_to_download");
        int aspectRatioIndex = cursor.getColumnIndex("table_message_aspect_ratio");
        int imageUrlIndex = cursor.getColumnIndex("table_message_image_url");
        int outgoingSmsIndex = cursor.getColumnIndex("table_message_is_outgoing_sms");
        int emailIndex = cursor.getColumnIndex("table_message_email");
        int encryptThumbIndex = cursor.getColumnIndex("table_message_encrypt_thumb");
        int encryptInfoIndex = cursor.getColumnIndex("table_message_encrypt_info");
        int remotePathIndex = cursor.getColumnIndex("table_message_remote_path");
        int encryptMessageIndex = cursor.getColumnIndex("table_message_encrypt_message");
        int e2eInfoIndex = cursor.getColumnIndex("e2e_encrypt_info");
        int resendCountIndex = cursor.getColumnIndex("table_message_resend_count");
        int resetIndex = cursor.getColumnIndex("table_message_reset");
        int existKeyIndex = cursor.getColumnIndex("table_message_exist_key");
        int verifiedIndex = cursor.getColumnIndex("TABLE_MESSAGE_VERIFIED");
        int descriptionIndex = cursor.getColumnIndex("TABLE_MESSAGE_DESCRIPTION");
        int titleIndex = cursor.getColumnIndex("TABLE_MESSAGE_TITLE");
        int cannonicalUrlIndex = cursor.getColumnIndex("TABLE_MESSAGE_CANNONICAL_URL");
        int videoUrlIndex = cursor.getColumnIndex("TABLE_MESSAGE_IS_VIDEO_URL");
        // The type column is read without a presence check, so every cursor passed here needs it.
        // Its value is a MessageType ordinal; a value outside the enum makes setMsgTypeByInt
        // throw.
        int msgTypeOrdinal = cursor.getInt(typeIndex);
        // outgoing messages keep the local file path in the extra column
        if (cursor.getInt(incomingIndex) == 0 && extraIndex > -1) {
            setFilePath(cursor.getString(extraIndex));
        }
        setMsgTypeByInt(msgTypeOrdinal);
        if (idIndex > -1) {
            setId(cursor.getLong(idIndex));
        }
        if (dateIndex > -1) {
            setTime(cursor.getLong(dateIndex));
        }
        if (chatWithIndex > -1) {
            setChat(cursor.getString(chatWithIndex));
        }
        if (fromIndex > -1) {
            setFrom(cursor.getString(fromIndex));
        }
        if (toIndex > -1) {
            setTo(cursor.getString(toIndex));
        }
        if (msgIndex > -1) {
            setMsg(cursor.getString(msgIndex));
        }
        // Set for incoming rows too, where the extra column holds something other than a local
        // path, such as a GIF key or remote path.
        if (extraIndex > -1) {
            setExtra(cursor.getString(extraIndex));
        }
        if (extIndex > -1) {
            setExt(cursor.getString(extIndex));
        }
        if (infoIndex > -1) {
            setMsgInfo(cursor.getString(infoIndex));
        }
        if (msgIdIndex > -1) {
            setMsgId(cursor.getString(msgIdIndex));
        }
        if (relIndex > -1) {
            setRel(cursor.getString(relIndex));
        }
        if (fileDurationIndex > -1) {
            setFileDuration(cursor.getInt(fileDurationIndex));
        }
        if (deliveredIndex > -1) {
            // Boolean columns are stored as integers. Only exactly 1 counts as true here; the
            // outgoing-SMS and reset columns below accept any positive value.
            setDelivered(1 == cursor.getInt(deliveredIndex));
        }
        if (unreadIndex > -1) {
            setUnread(1 == cursor.getInt(unreadIndex));
        }
        if (needToDownloadIndex > -1) {
            setNeedToDownload(1 == cursor.getInt(needToDownloadIndex));
        }
        if (statusIndex > -1) {
            setStatus(cursor.getInt(statusIndex));
        }
        if (fileSizeIndex > -1) {
            setFileSize(cursor.getLong(fileSizeIndex));
        }
        if (incomingIndex > -1) {
            setIncoming(1 == cursor.getInt(incomingIndex));
        }
        if (groupIndex > -1) {
            setGroup(1 == cursor.getInt(groupIndex));
        }
        if (seenIndex > -1) {
            setSeen(1 == cursor.getInt(seenIndex));
        }
        if (seenDeliveredIndex > -1) {
            setSeenDelivered(1 == cursor.getInt(seenDeliveredIndex));
        }
        if (convIdIndex > -1) {
            setConvId(cursor.getLong(convIdIndex));
        }
        if (fileTransferIdIndex > -1) {
            setFileTransferId(cursor.getInt(fileTransferIdIndex));
        }
        if (editIndex > -1) {
            setEdited(1 == cursor.getInt(editIndex));
        }
        if (byteDataIndex > -1) {
            setByteData(cursor.getBlob(byteDataIndex));
        }
        if (aspectRatioIndex > -1) {
            setAspectRatio(cursor.getInt(aspectRatioIndex));
        }
        if (imageUrlIndex > -1) {
            setImageUrl(cursor.getString(imageUrlIndex));
        }
        if (outgoingSmsIndex > -1) {
            setIsOutgoingSMS(cursor.getInt(outgoingSmsIndex) > 0);
        }
        if (emailIndex > -1) {
            setEmail(cursor.getString(emailIndex));
        }
        if (encryptThumbIndex > -1) {
            setEncryptThumbnailData(cursor.getBlob(encryptThumbIndex));
        }
        if (encryptInfoIndex > -1) {
            setEncryptMessageInfo(cursor.getString(encryptInfoIndex));
        }
        if (remotePathIndex > -1) {
            setEncryptFileRemotePath(cursor.getString(remotePathIndex));
        }
        if (encryptMessageIndex > -1) {
            setEncryptMessage(cursor.getString(encryptMessageIndex));
        }
        // Runs after isIncoming has been set above. A stored -1 is resolved by direction to
        // DECRYPTED_OK or ENCRYPTED_OK, so moving this earlier would pick the outgoing value for
        // every row.
        if (e2eInfoIndex > -1) {
            setCryptInfo(cursor.getInt(e2eInfoIndex));
        }
        if (resendCountIndex > -1) {
            setResendCount(cursor.getInt(resendCountIndex));
        }
        if (resetIndex > -1) {
            setReset(cursor.getInt(resetIndex) > 0);
        }
        if (existKeyIndex > -1) {
            setIsExistKey(cursor.getInt(existKeyIndex));
        }
        if (verifiedIndex > -1) {
            setVerified(cursor.getInt(verifiedIndex) == 1);
        }
        if (descriptionIndex > -1) {
            setDescription(cursor.getString(descriptionIndex));
        }
        if (titleIndex > -1) {
            setTitle(cursor.getString(titleIndex));
        }
        if (cannonicalUrlIndex > -1) {
            setCannonicalUrl(cursor.getString(cannonicalUrlIndex));
        }
        if (videoUrlIndex > -1) {
            setVideoUrl(1 == cursor.getInt(videoUrlIndex));
        }
        // When the query joined the info table, the info row is parsed from this same cursor.
        // Otherwise only its id is kept for getZangiMessageInfo.
        if (calculationInfoIndex > -1 && messageInfoIdIndex > -1) {
            zangiMessageInfoColValue = -1L;
            ZangiMessageInfo info = new MessageInfoDao(MainApplication.Companion.getContext()).fromCursor(cursor);
            // Depends on msgId having been set from the msgId column above, so the reset info is
            // tied to this message.
            if (info.getMsgId() == null) {
                info.reset(getMsgId());
            }
            setZangiMessageInfo(info);
        } else if (calculationInfoIndex > -1) {
            // loaded lazily in getZangiMessageInfo()
            zangiMessageInfoColValue = cursor.getLong(calculationInfoIndex);
        }
        if (replyMessageIdIndex > -1) {
            // Loads the replied-to message with one extra DAO lookup per row read this way.
            setReplyMessage(new MessageDao(MainApplication.Companion.getContext()).getMessageById(cursor.getLong(replyMessageIdIndex)));
        }
        // Same split as the info block: a joined live-duration row is parsed here, otherwise only
        // its id is kept for getLiveDuration.
        if (liveDurationIndex > -1 && liveDurationIdIndex > -1) {
            LiveDuration duration = new MemberLiveDurationDao(MainApplication.Companion.getContext()).fromCursor(cursor);
            if (duration != null) {
                setLiveDuration(duration);
            }
            liveDurationColValue = -1L;
        } else if (liveDurationIndex > -1) {
            // loaded lazily in getLiveDuration()
            liveDurationColValue = cursor.getLong(liveDurationIndex);
        }
        // Contact messages get their contact list parsed on the app executor ahead of time.
        // getContactMessageInfo locks on this object, so the UI thread and the executor do not
        // parse it twice.
        if (msgTypeOrdinal == CONTACT && msgInfo != null) {
            MainApplication.Companion.getExecutor().execute(() -> getContactMessageInfo());
        }
    }

    /**
     * Parses an incoming payload whose values are mostly strings. Any failure, such as a missing
     * "from", a wrongly typed value or bad JSON, is logged and leaves the fields set up to that
     * point.
     */
    public ZangiMessage(String jsonString, String to) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, Object> o = mapper.readValue(jsonString, HashMap.class);
            if (o.containsKey("type")) {
                this.type = MessageBaseType.fromString((String) o.get("type"));
            }

            if (this.type != null) {
                // For group chats "from" holds sender and room joined by "/". For example "a/b"
                // gives from "a" and chat "b". Only GROUP_CHAT and SINGLE_CHAT fill from and chat
                // here; the |syncProfile kinds leave them unset.
                if (this.type.ordinal() == MessageBaseType.GROUP_CHAT.ordinal()) {
                    String fromTmp = (String) o.get("from");
                    this.from = fromTmp.split("/")[0];
                    this.chat = fromTmp.split("/")[1];
                } else if (this.type.ordinal() == MessageBaseType.SINGLE_CHAT.ordinal()) {
                    this.from = (String) o.get("from");
                    this.chat = this.from;
                }
            } else {
                // An unknown or absent type is handled like a single chat.
                this.from = (String) o.get("from");
                this.chat = this.from;
            }

            if (o.containsKey("time")) {
                // Time arrives as a decimal string. Without it the message is stamped with the
                // local clock.
                this.time = Long.valueOf((String) o.get("time"));
            } else {
                this.time = System.currentTimeMillis();
            }

            if (o.containsKey("internal"))
                this.internal = (Boolean) o.get("internal");

            if (o.containsKey("email")) {
                this.email = (String) o.get("email");
            }

            if (o.containsKey("isExistKey")) {
                // The cast expects a JSON number here, unlike time and fileSize, which must be
                // strings.
                this.isExistKey = (int) o.get("isExistKey");
            }

            if (o.containsKey("blocked")) {
                this.blocked = (boolean) o.get("blocked");
            }
            if (o.get("fileSize") != null)
                this.fileSize = Long.valueOf((String) o.get("fileSize"));

            // An unrecognised msgType turns the message into text with a fixed notice in place of
            // its body.
            this.msgType = MessageType.fromString((String) o.get("msgType"));
            this.msg = (String) o.get("msg");
            if (this.msgType == null) {
                this.msgType = MessageType.TXT;
                this.msg = "You have received unsupported message, please update app";
            }
            this.msgId = (String) o.get("msgId");
            this.msgInfo = (String) o.get("msgInfo");

            this.alias = (String) o.get("alias");
            this.fileRemotePath = (String) o.get("fileRemotePath");
            // The recipient comes from the caller, not from the payload.
            this.to = to;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Pulls only "from" from a payload without building a message. Returns null if the key is
     * missing or parsing fails.
     */
    public static String tryToFindFrom(String jsonString) {
        String from = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            HashMap<String, String> o = mapper.readValue(jsonString, HashMap.class);
            from = o.get("from");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return from;
    }

    /**
     * Same as tryToFindFrom, for "msgId".
     */
    public static String tryToFindMsgId(String jsonString) {
        String msgId = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            HashMap<String, String> o = mapper.readValue(jsonString, HashMap.class);
            msgId = o.get("msgId");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return msgId;
    }

    /**
     * Source-only marker with no values attached; it is not kept in compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface bubbleAspectRatio {}

    // For conformation message
    public class MsgConfirmation {
        private String msgId;
        private String to;

        /**
         * "to" is taken from the enclosing message's from, not from the argument. They are the
         * same only when, as in toConfirmJson, the argument is the enclosing message.
         */
        public MsgConfirmation(ZangiMessage message) {
            this.msgId = message.getMsgId();
            this.to = getFrom();
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }

    /**
     * Serialises a confirmation through its getters, giving an object with msgId and to keys.
     */
    public String toConfirmJson() throws IOException {
        MsgConfirmation messageConfirm = new MsgConfirmation(this);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        return mapper.writeValueAsString(messageConfirm);
    }

    /**
     * Builds the outgoing payload as a flat map turned into a JSONObject. It also updates state:
     * it sets isExistKey to 1 when it sends an encrypted field, and it records sync entries in
     * sincProfileMaps.
     */
    public String toJson() {
        HashMap<String, Object> messageHash = new HashMap<>();
        messageHash.put("to", to);
        messageHash.put("email", email);
        // The encrypted body replaces the plain one when present; a null plain body is sent as an
        // empty string.
        if (this.encryptMessage != null) {
            messageHash.put("msg", this.encryptMessage);
            this.isExistKey = 1;
        } else {
            if (msg != null) {
                messageHash.put("msg", msg);
            } else {
                messageHash.put("msg", "");
            }
        }
        // Unboxing a null time throws here, so the catch drops the "time" key instead of failing
        // the whole payload.
        try {
            messageHash.put("time", Long.toString(time));
        } catch (Exception ignore) {

        }
        messageHash.put("msgId", msgId);
        // A null msgType throws on toString and likewise just leaves "msgType" out.
        try {
            messageHash.put("msgType", msgType.toString());
        } catch (Exception ignore) {
        }
        messageHash.put("fileSize", Long.toString(fileSize));
        messageHash.put("outgoingSMS", Boolean.toString(outgoingSMS));
        messageHash.put("ext", ext);

        // Encrypted info is used only when plain msgInfo is also non-null. If msgInfo is null, an
        // empty string is sent even when encrypted info exists.
        if (msgInfo != null) {
            if (this.encryptMessageInfo != null) {
                messageHash.put("msgInfo", this.encryptMessageInfo);
                this.isExistKey = 1;
            } else {
                messageHash.put("msgInfo", msgInfo);
            }
        } else {
            messageHash.put("msgInfo", "");
        }

        // Joining a group carries a role number, MemberRole.ADMIN's ordinal if the stored
        // conversation has every member as admin, otherwise MEMBER's. No stored conversation means
        // no "role" key.
        if (this.msgType == MessageType.JOIN_ROOM && this.isGroup) {
            Conversation conversation = ZangiEngine.getInstance().getStorageService().getConversation(to);
            if (conversation != null) {
                if (conversation.getAdminState() == AdminState.ALL_ADMIN) {
                    messageHash.put("role", MemberRole.ADMIN.ordinal());
                } else {
                    messageHash.put("role", MemberRole.MEMBER.ordinal());
                }
            }
        }

        // Remote path priority: encrypted path, then plain path, then extra, then an empty string.
        if (this.encryptFileRemotePath != null) {
            messageHash.put("fileRemotePath", this.encryptFileRemotePath);
            this.isExistKey = 1;
        } else if (fileRemotePath != null) {
            messageHash.put("fileRemotePath", fileRemotePath);
        } else if (this.extra != null) {
            messageHash.put("fileRemotePath", this.extra);
        } else {
            messageHash.put("fileRemotePath", "");
        }


        String typeTmp;
        // The type string comes from isGroup, not from the type field. When the peer's profile is
        // not yet synced, the own avatar and name are attached and "|syncProfile" is appended,
        // giving the text of the matching SYNC value of MessageBaseType.
        if (this.isGroup) {
            typeTmp = MessageBaseType.GROUP_CHAT.toString();
            if (zGroup != null) {
                if (!zGroup.isSyncProfile()) {
                    // Records the group id and msgId so the sync can be matched to this message
                    // later.
                    sincProfileMaps.put(zGroup.getFiledUid(), getMsgId());
                    Profile p = ZangiEngine.getInstance().getProfileService().getMyProfile();
                    String _img = p.getImg();
                    String _firstName = p.getFirstName();
                    String _lastName = p.getLastName();

                    messageHash.put("avatarHash", _img == null ? "" : _img);
                    messageHash.put("firstName", _firstName == null ? "" : _firstName);
                    messageHash.put("lastName", _lastName == null ? "" : _lastName);
                    typeTmp += "|syncProfile";
                }
            }
        } else {
            typeTmp = MessageBaseType.SINGLE_CHAT.toString();
            if (number != null) {
                if (!number.isSyncProfile()) {
                    String fullNumber;
                    // The peer key is the full number if known. Otherwise a leading "+" is
                    // stripped ("+15550100" gives "15550100"), or else the local number is
                    // normalised with the device country code.
                    if (number.getFullNumber() != null && !number.getFullNumber().isEmpty()) {
                        fullNumber = number.getFullNumber();
                    } else {
                        if (number.getNumber().startsWith("+")){
                            fullNumber = number.getNumber().replace("+","");
                        } else {
                            fullNumber = PhoneUtils.normalizeNumber(number.getNumber(), PhoneUtils.getCountryCode(), false);
                        }
                    }
                    sincProfileMaps.put(fullNumber, getMsgId());
                    Profile p = ZangiEngine.getInstance().getProfileService().getMyProfile();
                    String _img = p.getImg();
                    String _firstName = p.getFirstName();
                    String _lastName = p.getLastName();

                    messageHash.put("avatarHash", _img == null ? "" : _img);
                    messageHash.put("firstName", _firstName == null ? "" : _firstName);
                    messageHash.put("lastName", _lastName == null ? "" : _lastName);
                    typeTmp += "|syncProfile";
                }
            }
        }
        messageHash.put("type", typeTmp);

        if (getRel() != null) {
            messageHash.put("rel", rel);
        }

        // The reply reference is the replied message's rel, not its msgId.
        if (replyMessage != null)
            messageHash.put("repId", replyMessage.getRel());

        messageHash.put("reset", isReset());
        // The default -1 keeps "isExistKey" out of plain payloads; any encrypted field above has
        // already raised it to 1.
        if (isExistKey >= 0)
            messageHash.put("isExistKey", isExistKey);
        JSONObject resultJson = new JSONObject(messageHash);
        return resultJson.toString();

    }

    /**
     * Returns the text after the last "/" of getFilePath, so "/d/x.jpg" gives "x.jpg". A path
     * without "/" is returned whole. Calling it can also fill filePath as a side effect of
     * getFilePath.
     */
    @JsonIgnore
    public String getFileName() {
        return this.getFilePath().substring(this.getFilePath().lastIndexOf("/") + 1);
    }

    /**
     * Any of the six media kinds counts, including the thumbnail variants.
     */
    @JsonIgnore
    public boolean isFileMessage() {
        return MessageType.IMAGE.equals(this.msgType)
                || MessageType.VIDEO.equals(this.msgType)
                || MessageType.THUMB_IMAGE.equals(this.msgType)
                || MessageType.THUMB_VIDEO.equals(this.msgType)
                || MessageType.VOICE.equals(this.msgType)
                || MessageType.FILE.equals(this.msgType);
    }

    /**
     * Throws if msgType is null, unlike getMsgTypeOrdinal, which defaults it.
     */
    @JsonIgnore
    public boolean isVideoMessage() {
        return this.msgType.equals(MessageType.VIDEO) || this.msgType.equals(MessageType.THUMB_VIDEO);
    }

    @JsonIgnore
    public boolean isImageMessage() {
        return this.msgType.equals(MessageType.IMAGE) || this.msgType.equals(MessageType.THUMB_IMAGE);
    }

    /**
     * Selects the types shown as status lines rather than message bubbles. INFO_TYPE, SYSTEM and
     * the network types are not in the list.
     */
    @JsonIgnore
    public boolean isInfoMessage() {
        switch (getMsgType()) {
            case UNREAD_INFO:
            case DELETED_MSG:
            case KICK_ROOM:
            case CHANGE_ROOM:
            case CHANGE_ROOM_AVATAR:
            case LEAVE_ROOM:
            case JOIN_ROOM:
            case GROUP_CREATE:
            case GROUP_DELETED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Temporary download path: thumbnail messages are keyed by rel, others by msgId, followed by
     * the file name.
     */
    @JsonIgnore
    public String getTmpFilePath() {
        if (isThumbnailMessage())
            return CoreServiceImpl.tempDir + getRel() + getFileName();
        return CoreServiceImpl.tempDir + getMsgId() + getFileName();
    }

    @JsonIgnore
    public boolean isThumbnailMessage() {
        return this.msgType.equals(MessageType.THUMB_IMAGE) || this.msgType.equals(MessageType.THUMB_VIDEO);
    }

    /**
     * Thumbnail JPEG in the temp directory, keyed by rel for thumbnail messages, by extra for GIFs
     * and by msgId otherwise. For example, image msgId "m1" gives tempDir + "m1.jpg".
     */
    @JsonIgnore
    public String getThumbPath() {
        if (isThumbnailMessage()) {
            return CoreServiceImpl.tempDir + getRel() + ".jpg";
        }
        if (isGif()) {
            return CoreServiceImpl.tempDir + getExtra() + ".jpg";
        }
        return CoreServiceImpl.tempDir + getMsgId() + ".jpg";
    }

    /**
     * Returns the same path as getThumbPath, so the video screen and the thumbnail share one file.
     */
    @JsonIgnore
    public String getVideoScreenPath() {
        return getThumbPath();
    }

    /**
     * Writes the thumbnail from base64 text unless a non-empty thumbnail file exists. The
     * orientation is stored on the given message, and the message is updated in storage before the
     * image is saved. Returns false only when an IOException is caught. Empty input returns true
     * without writing anything.
     */
    public boolean createThumbnailFromBase64(String encodedThumbnail, ZangiMessage message) {
        String thumbnailFileName = this.getThumbPath();
        File sid = new File(thumbnailFileName);
        if (sid.exists() && sid.length() > 0) {
            return true;
        }
        if (encodedThumbnail != null && encodedThumbnail.length() > 0) {
            try {
                byte[] thumbBytes = Base64.decode(encodedThumbnail, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(thumbBytes));
                int orientationCode = MediaUtils.getOrientationCode(bitmap);
                if (orientationCode != -1) message.setAspectRatio(orientationCode);
                ZangiEngine.getInstance().getStorageService().updateMessage(message);
                MediaUtils.saveBitmap(thumbnailFileName, bitmap);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Like createThumbnailFromBase64 but from raw bytes. It always recomputes the aspect ratio and
     * updates storage, but writes the image only when the thumbnail file is missing or empty.
     */
    public void createThumbnailFromByteData(byte[] byteData, ZangiMessage message) {
        String thumbnailFileName = this.getThumbPath();
        File sid = new File(thumbnailFileName);
        if (byteData != null && byteData.length > 0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteData));
                int orientationCode = MediaUtils.getOrientationCode(bitmap);
                if (orientationCode != -1) message.setAspectRatio(orientationCode);
                ZangiEngine.getInstance().getStorageService().updateMessage(message);
                if (!sid.exists() || sid.length() <= 0) MediaUtils.saveBitmap(thumbnailFileName, bitmap);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Makes a thumbnail for a local image or video once. It stops if one already exists or the
     * local file is missing. Otherwise it first tries msgInfo as base64, then decodes the file,
     * then stores the orientation. Other types write nothing.
     */
    public void createThumbnails(Context context) {
        Bitmap thumbBitmap = null;
        String thumbnailFileName = getThumbPath();
        File sid = new File(thumbnailFileName);
        if (sid.exists() && sid.length() > 0 || !new File(getFilePath()).exists()) {
            return;
        }
        // If this succeeds the file is never decoded. A false result, from a caught IOException,
        // falls through to decoding the local file.
        if ((getMsgInfo() != null) && (getMsgInfo().length() > 0) && createThumbnailFromBase64(getMsgInfo(), this)) {
            return;
        }
        try {
            if (getMsgTypeOrdinal() == MESSAGE_TYPE_IMAGE) {
                thumbBitmap = MediaUtils.decodeScaledBitmapFile(getFilePath(), MediaUtils.getThumbSize());
                MediaUtils.saveBitmap(thumbnailFileName, thumbBitmap);
            } else if (getMsgTypeOrdinal() == MESSAGE_TYPE_VIDEO) {
                Bitmap src;
                String videoThumbPath;
                if (cachedThumb == null) {
                    if (this.galleryVideoId != -1) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Full-size RGB_565 decoding halves memory per pixel compared with
                        // ARGB_8888. The purgeable flags are set only below API 21.
                        options.inSampleSize = 1;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        if (Build.VERSION.SDK_INT < 21) {
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                        }
                        options.inDither = false;
                        src = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), this.galleryVideoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
                    } else {
                        src = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    }
                    thumbBitmap = MediaUtils.createThumbnail(src, MediaUtils.getThumbSize(), context);
                    MediaUtils.saveBitmap(thumbnailFileName, thumbBitmap);
                    videoThumbPath = getVideoScreenPath();

                    // Because getVideoScreenPath is the thumbnail path just written, this runs
                    // only when the save above left no file. In that case a full-screen frame is
                    // saved there instead.
                    if (!(new File(videoThumbPath).exists())){
                        thumbBitmap = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        MediaUtils.saveBitmap(videoThumbPath, thumbBitmap);
                    }
                } else {
                    thumbBitmap = cachedThumb;
                    MediaUtils.saveBitmap(thumbnailFileName, thumbBitmap);
                }
            }
            // Only a decoded bitmap updates the aspect ratio; the message is then written back to
            // storage.
            if (thumbBitmap != null) {
                int orientationCode = MediaUtils.getOrientationCode(thumbBitmap);
                if (orientationCode != -1) setAspectRatio(orientationCode);
                ZangiEngine.getInstance().getStorageService().updateMessage(this);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Without a local file this returns the saved thumbnail or null. With one it decodes a fresh
     * image or video thumbnail and saves it. Errors are swallowed and give whatever bitmap was
     * built, possibly null. Types other than image and video also lead to null.
     */
    @JsonIgnore
    public Bitmap getThumbnail(Context context) {
        Bitmap bitmap = null;
        try {
            if (!new File(getFilePath()).exists()) {
                File thumbFile = new File(getThumbPath());
                if (thumbFile.exists()) {
                    return BitmapFactory.decodeFile(thumbFile.getPath());
                }
                return null;
            }
            if (getMsgTypeOrdinal() == MESSAGE_TYPE_IMAGE) {
                bitmap = MediaUtils.decodeScaledBitmapFile(getFilePath(), MediaUtils.getThumbSize());
            } else if (getMsgTypeOrdinal() == MESSAGE_TYPE_VIDEO) {
                bitmap = MediaUtils.createThumbnail(ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND), MediaUtils.getThumbSize(), context);
            }
            MediaUtils.saveBitmap(getThumbPath(), bitmap, false);
        } catch (Exception ignore) {
        }
        return bitmap;
    }

    /**
     * Method return full path of local file
     */
    @JsonIgnore
    public String getFilePath() {
        // The extension depends on the type: .mp4 for video, .gif or .jpg for images, .m4a for
        // voice, and none otherwise, so FILE messages rely on the file-info name.
        String extension = "";
        if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
            extension = ".mp4";
        } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
            if (isGif()) {
                extension = ".gif";
            } else {
                extension = ".jpg";
            }
        } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
            extension = ".m4a";
        }
        // With no stored path, the path is derived and cached. PDFs use the name from file info,
        // while the rest use msgId plus extension in the call-files directory. If that file is
        // absent, a matching file in the hidden directory is used. For example, video "m1" gives
        // callFilesDir + "m1.mp4".
        if (filePath == null || filePath.equals("")) {
            String pdfName = null;
            if (TextUtils.isEmpty(extension) && getZangiFileInfo() != null && getZangiFileInfo().getFileType() != null && getZangiFileInfo().getFileType().toLowerCase().contains("pdf"))
                pdfName = getZangiFileInfo().getFileName() + "." + getZangiFileInfo().getFileType();
            // A PDF name is used only if the resolved path stays inside the directory. A name such
            // as "../x.pdf" falls back to the msgId path.
            if (pdfName != null && isInsideDir(CoreServiceImpl.callFilesDir, CoreServiceImpl.callFilesDir + pdfName))
                filePath = CoreServiceImpl.callFilesDir + pdfName;
            else
                filePath = CoreServiceImpl.callFilesDir + getMsgId() + extension;
            File file = new File(filePath);
            if (!file.exists()) {
                String hiddenPath;
                if (pdfName != null && isInsideDir(CoreServiceImpl.hiddenCallFilesDir, CoreServiceImpl.hiddenCallFilesDir + pdfName)) {
                    hiddenPath = CoreServiceImpl.hiddenCallFilesDir + pdfName;
                } else {
                    hiddenPath = CoreServiceImpl.hiddenCallFilesDir + getMsgId() + extension;
                }

                if (new File(hiddenPath).exists()) {
                    filePath = hiddenPath;
                }
            }
        }
        // GIF paths are resolved separately. If extra and the remote path are both null, they are
        // first reloaded from the stored copy of this message, which must exist. A failure in
        // Giphy.gifPath keeps the path computed above.
        if (isGif()) {
            if (getExtra() == null && getFileRemotePath() == null) {
                final ZangiMessage msg = ZangiEngine.getInstance().getStorageService().getMessageById(msgId);
                extra = msg.getExtra();
                fileRemotePath = msg.getFileRemotePath();
            }
            try {
                filePath = Giphy.Companion.gifPath(getExtra());
            } catch (Exception ignore) {
            }

        }
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so "/files" does not
     * match "/files2/a". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JsonIgnore
    public int getMsgStatus() {
        return status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @JsonIgnore
    public boolean isShowDate() {
        return showDate;
    }

    @JsonIgnore
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    @JsonIgnore
    public boolean isSeen() {
        return seen;
    }

    @JsonIgnore
    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @JsonIgnore
    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    @JsonIgnore
    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isNeedToDownload() {
        return needToDownload;
    }

    public void setNeedToDownload(boolean needToDownload) {
        this.needToDownload = needToDownload;
    }

    @JsonIgnore
    public String getTimeString() {
        return timeString;
    }

    @JsonIgnore
    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    @JsonIgnore
    public int getFileDuration() {
        return fileDuration;
    }

    @JsonIgnore
    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    @JsonIgnore
    public MediaType getType() {
        return MediaType.ZANGI_MESSAGE;
    }

    @JsonIgnore
    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    @JsonIgnore
    public void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    @JsonIgnore
    public void setVideoUrl(boolean isVideoUrl) {
        this.isVideoUrl = isVideoUrl;
    }

    @JsonIgnore
    public boolean isVideoUrl() {
        return isVideoUrl;
    }

    @JsonIgnore
    public ArrayList<MessageLink> getMessageLinks() {
        return messageLinks;
    }

    @JsonIgnore
    public void addLink(MessageLink messageLink) {
        messageLinks.add(messageLink);
    }

    @JsonIgnore
    public String getDescription() {
        return description;
    }

    @JsonIgnore
    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Reads the GIF thumbnail from tempDir plus extra plus ".jpg" with a single read into a buffer
     * sized from the file length. A missing file gives an empty array, and read errors are only
     * printed.
     */
    @JsonIgnore
    public byte[] getGifThumb() {
        File file = new File(CoreServiceImpl.tempDir + extra + ".jpg");

        byte[] byteArray = new byte[(int) file.length()];

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);

            bis.read(byteArray, 0, byteArray.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Unknown names produce null, which getMsgTypeOrdinal later turns into TXT.
     */
    public void setMsgType(String msgType) {
        this.msgType = MessageType.fromString(msgType);
    }

    public MessageType getMsgType() {
        return msgType;
    }

    /**
     * The int is a MessageType ordinal, as stored in the type column. Values outside 0 to 38
     * throw.
     */
    public void setMsgTypeByInt(int i) {
        this.msgType = MessageType.values()[i];
    }

    /**
     * True only while the file is still waiting to download or upload (-3 or -2).
     */
    @JsonIgnore
    public boolean isInSendingProcess() {
        return status == STATUS_NOT_DOWNLOADED || status == STATUS_NOT_UPLOADED;
    }

    /**
     * A null type is replaced by TXT and kept, so later calls also see TXT.
     */
    @JsonIgnore
    public int getMsgTypeOrdinal() {
        if (this.msgType == null) {
            this.msgType = MessageType.TXT;
        }
        return this.msgType.ordinal();
    }

    @JsonIgnore
    public void setZangiFileInfo(ZangiFileInfo zangiFileInfo) {
        mZangiFileInfo = zangiFileInfo;
    }

    /**
     * Parses msgInfo as file info the first time, with double-checked locking on the class. A null
     * msgInfo returns null and parsing is retried next call. After a parse failure this call still
     * returns null, and later calls return the empty object stored by the catch.
     */
    @JsonIgnore
    public ZangiFileInfo getZangiFileInfo() {
        ZangiFileInfo fileInfo = mZangiFileInfo;
        if (fileInfo == null) {
            synchronized (ZangiMessage.class) {
                fileInfo = mZangiFileInfo;
                if (fileInfo == null) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        if (getMsgInfo() != null) {
                            fileInfo = mapper.readValue(getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                            });
                            this.mZangiFileInfo = fileInfo;
                        }
                    } catch (IOException e) {
                        this.mZangiFileInfo = new ZangiFileInfo();
                        Logger.error("ZangiMessageFile", e.toString());
                    }
                }
            }
        }
        return fileInfo;
    }

    /**
     * Parses msgInfo as a list of contacts, leniently: unknown properties, backslash escapes and
     * raw control characters are accepted. A parse failure yields an empty list; a null msgInfo
     * stays null and is retried.
     */
    @JsonIgnore
    public List<ContactMessageInfo> getContactMessageInfo() {
        if (contactMessageInfos == null) {
            synchronized (this) {
                if (contactMessageInfos == null) {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
                    try {
                        if (getMsgInfo() != null) {
                            contactMessageInfos = mapper.readValue(getMsgInfo(), new TypeReference<List<ContactMessageInfo>>() {
                            });
                        }
                    } catch (IOException e) {
                        contactMessageInfos = new ArrayList<>();
                        Logger.error("ZangiMessageFile", e.toString());
                    }
                }
            }
        }
        return contactMessageInfos;
    }

    /**
     * Parses msgInfo as system info while holding the class lock. There is no second check inside
     * the lock, and a failure leaves null, so failing input is parsed again on every call.
     */
    @JsonIgnore
    public SystemMessageInfo getSystemMessageInfo() {
        if (mSystemMessageInfo == null) {
            synchronized (ZangiMessage.class) {
                try {
                    if (getMsgInfo() != null) {
                        mSystemMessageInfo = new ObjectMapper().readValue(getMsgInfo(), new TypeReference<SystemMessageInfo>() {
                        });
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, "getSystemMessageInfo e = " + e.toString());
                }
            }
        }
        return mSystemMessageInfo;
    }

    /**
     * On first use after a row without the joined info, loads the stored info by id. A missing
     * row, or one without msgId, is replaced with a fresh info reset to this message's msgId. The
     * pending id is cleared so the lookup happens once.
     */
    public ZangiMessageInfo getZangiMessageInfo() {
        if (zangiMessageInfoColValue != -1) {
            ZangiMessageInfo info = new MessageInfoDao(MainApplication.Companion.getContext()).getById(zangiMessageInfoColValue);
            if (info == null || info.getMsgId() == null) {
                info = new ZangiMessageInfo();
                info.reset(getMsgId());
            }
            setZangiMessageInfo(info);
            zangiMessageInfoColValue = -1;
        }
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    /**
     * Falls back to extra when the remote path is null or empty.
     */
    public String getFileRemotePath() {
        if (fileRemotePath == null || fileRemotePath.length() == 0)
            return getExtra();
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    /**
     * Chooses the bucket from the argument only; the message's own isGroup field is not read.
     */
    @JsonIgnore
    public String getPictureBucket(boolean isGroup) {
        String imageBuckect = "atomfiletransfer";
        if (isGroup) {
            imageBuckect = "atomgroupfiletransfer";
        }
        return imageBuckect;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    @JsonIgnore
    public boolean isEdited() {
        return isEdited;
    }

    @JsonIgnore
    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    public String getExt() {
        return ext;
    }

    @JsonIgnore
    public boolean isGif() {
        return ext != null && !ext.isEmpty();
    }

    /**
     * A GIF is shown as valid unless its status is failed, failed for low data, or not downloaded.
     */
    @JsonIgnore
    public boolean isValidGif() {
        if (ext != null && !ext.isEmpty()) {
            return status != STATUS_FAILED && status != STATUS_NOT_DOWNLOADED && status != STATUS_FAILED_LOW_DATA;
        }
        return false;
    }

    /**
     * The file must exist and be at least the expected size. A fileSize of 0 accepts any existing
     * file.
     */
    @JsonIgnore
    public boolean isValidFile() {
        File file = new File(getFilePath());
        return file.exists() && file.length() >= getFileSize();
    }

    @JsonIgnore
    public String getExtra() {
        return extra;
    }

    @JsonIgnore
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @JsonIgnore
    public boolean isGroup() {
        return isGroup;
    }

    @JsonIgnore
    public void setGroup(boolean group) {
        isGroup = group;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @JsonIgnore
    public boolean isNewInGroupMessage() {
        return isNewInGroupMessage;
    }

    @JsonIgnore
    public void setNewInGroupMessage(boolean newInGroupMessage) {
        isNewInGroupMessage = newInGroupMessage;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @JsonIgnore
    public boolean isFirstInGroup() {
        return isFirstInGroup;
    }

    @JsonIgnore
    public void setFirstInGroup(boolean firstInGroup) {
        isFirstInGroup = firstInGroup;
    }

    public String getTo() {
        return to;
    }

    @JsonIgnore
    public String getAliasJid() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    /**
     * Exposes the internal flag parsed from incoming JSON.
     */
    @JsonIgnore
    public boolean isZangi() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMsgId() {
        return msgId;
    }

    @JsonIgnore
    public String getFileDescription() {
        return fileDescription;
    }

    @JsonIgnore
    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    @JsonIgnore
    public int getFileWeight() {
        return fileWeight;
    }

    public void setFileWeight(int fileWeight) {
        this.fileWeight = fileWeight;
    }

    @JsonIgnore
    public int getFileHeight() {
        return fileHeight;
    }

    public void setFileHeight(int fileHeight) {
        this.fileHeight = fileHeight;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @JsonIgnore
    public int getFileTransferId() {
        return mfileTransferId;
    }

    @JsonIgnore
    public void setFileTransferId(int fileTransferId) {
        this.mfileTransferId = fileTransferId;
    }

    @JsonIgnore
    public long getConvId() {
        return convId;
    }

    @JsonIgnore
    public void setConvId(long convId) {
        this.convId = convId;
    }

    @JsonIgnore
    public void setGalleryVideoId(int galleryVideoId) {
        this.galleryVideoId = galleryVideoId;
    }

    @JsonIgnore
    public Bitmap getCachedThumb() {
        return cachedThumb;
    }

    @JsonIgnore
    public void setCachedThumb(Bitmap cachedThumb) {
        this.cachedThumb = cachedThumb;
    }

    @JsonIgnore
    public Spanned getSpanned() {
        return mSpannedHtml;
    }

    @JsonIgnore
    public void setmSpannedHtml(Spanned mSpannedHtml) {
        this.mSpannedHtml = mSpannedHtml;
    }

    /**
     * Calls getFilePath, so logging a message can fill filePath and, for GIFs, query storage.
     */
    @Override
    public String toString() {
        return "\nZangiMessage object {\n " +
                "from    = " + from + "\n " +
                "to      = " + to + "\n " +
                "email   = " + email + "\n " +
                "msg     = " + msg + "\n " +
                "msgInfo = " + msgInfo + "\n " +
                "type    = " + msgType + "\n " +
                "chat    = " + chat + "\n " +
                "filePath    = " + getFilePath() + "\n " +
                "outgoingSMS    = " + outgoingSMS + "\n }\n";
    }

    /**
     * Orders by time, then by msgId on equal times. Both need to be non-null on both messages or
     * the comparison throws.
     */
    @Override
    public int compareTo(ZangiMessage message) {
        int result = getTime().compareTo(message.getTime());
        return result == 0 ? getMsgId().compareTo(message.getMsgId()) : result;
    }

    public ZangiGroup getzGroup() {
        return zGroup;
    }

    public void setzGroup(ZangiGroup zGroup) {
        this.zGroup = zGroup;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    @JsonIgnore
    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonIgnore
    public boolean isBlock() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public void setIsOutgoingSMS(boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS;
    }

    @JsonProperty("type")
    public MessageBaseType getBaseType() {
        return type;
    }

    @JsonProperty("type")
    public void setBaseType(MessageBaseType type) {
        this.type = type;
    }

    public void setType(MessageBaseType type) {
        this.type = type;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(ZangiMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public HashMap<String, String> getSincProfileMaps() {
        return sincProfileMaps;
    }

    public void setSincProfileMaps(HashMap<String, String> sincProfileMaps) {
        this.sincProfileMaps = sincProfileMaps;
    }

    /**
     * Wire values of the chat kind. The SYNC variants are the texts toJson produces by appending
     * "|syncProfile".
     */
    public enum MessageBaseType implements Serializable {
        SINGLE_CHAT("chat"),
        SINGLE_CHAT_SYNC("chat|syncProfile"),
        GROUP_CHAT("groupchat"),
        GROUP_CHAT_SYNC("groupchat|syncProfile");

        MessageBaseType(String text) {
            this.text = text;
        }

        private String text;

        /**
         * Matches the wire text ignoring case, not the constant name. Null or unknown text gives
         * null.
         */
        public static MessageBaseType fromString(String text) {
            if (text != null) {
                for (MessageBaseType b : MessageBaseType.values()) {
                    if (text.equalsIgnoreCase(b.text))
                        return b;
                }
            }
            return null;
        }

        /**
         * Jackson writes the wire text rather than the constant name.
         */
        @JsonValue
        public String getName() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Groups the message type into a coarse class: 100 for content, 122 for events, 131 or 133 for
     * system invites and confirmations, plus balance (29) and unread markers (126). With inc set,
     * 100 is subtracted, so an event gives 22 and content gives 0. Unlisted types and system
     * messages without a known subtype give -1.
     */
    @JsonIgnore
    public int getMsgStrictType(boolean inc) {
        int res = -1;
        switch (msgType) {
            case THUMB_VIDEO:
            case VIDEO:
            case IMAGE:
            case THUMB_IMAGE:
            case TXT:
            case STICKER:
            case FILE:
            case CONTACT:
            case LOCATION:
            case VOICE:
                res = MESSAGE_TYPE_STRICT_MESSAGE;
                break;
            case GROUP_DELETED:
            case CHANGE_ROOM_AVATAR:
            case CHANGE_ROOM:
            case KICK_ROOM:
            case LEAVE_ROOM:
            case JOIN_ROOM:
            case MESSAGE_TYPE_CONTACT_JOIN:
            case GROUP_CREATE:
            case DELETED_MSG:
                res = MESSAGE_TYPE_STRICT_EVENT;
                break;
            case SYSTEM:
                // System messages take their class from the parsed msgInfo subtype, so a bad
                // msgInfo makes them -1.
                SystemMessageInfo systemMessageInfo = getSystemMessageInfo();
                if (systemMessageInfo == null || systemMessageInfo.getEnumType() == null)
                    return -1;
                switch (systemMessageInfo.getEnumType()) {
                    case INVITE:
                        res = MESSAGE_TYPE_STRICT_SYSTEM_INVITE;
                        break;
                    case INVITE_RESPONSE:
                        res = MESSAGE_TYPE_STRICT_EVENT;
                        break;
                    case COMPLIED:
                        res = MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED;
                        break;
                    default:
                        return -1;
                }
                break;
            case MSG_TYPE_BALANCE:
                res = MESSAGE_TYPE_BALANCE;
                break;
            case UNREAD_INFO:
                res = MESSAGE_TYPE_UNREAD_INFO;
                break;
            default:
                return -1;
        }
        return inc ? (res - MESSAGE_TYPE_STRICT_INCREMENT) : res;
    }

    public int getIsE2ESupport() {
        return isE2ESupport;
    }

    public void setIsE2ESupport(int isE2ESupport) {
        this.isE2ESupport = isE2ESupport;
    }

    /**
     * A missing value is replaced by DO_NOT_ENCRYPT and kept.
     */
    @JsonIgnore
    public CryptType getCryptInfo() {
        if (cryptInfo == null)
            cryptInfo = CryptType.DO_NOT_ENCRYPT;
        return cryptInfo;
    }

    /**
     * A value other than -1 is a CryptType ordinal. -1 is resolved by direction, so isIncoming has
     * to be set first.
     */
    @JsonIgnore
    public void setCryptInfo(int cryptInfo) {
        if (cryptInfo != -1) {
            this.cryptInfo = CryptType.values()[cryptInfo];
        } else {
            if (this.isIncoming()) {
                this.cryptInfo = CryptType.DECRYPTED_OK;
            } else {
                this.cryptInfo = CryptType.ENCRYPTED_OK;
            }
        }
    }

    @JsonIgnore
    public void setCryptInfo(CryptType cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public String getE2e() {
        return e2e;
    }

    public void setE2e(String e2e) {
        this.e2e = e2e;
    }

    /**
     * Loads the live duration by its stored id once. If no row is found, the current value is kept
     * and the pending id is still cleared, so the lookup is not retried.
     */
    @JsonIgnore
    public LiveDuration getLiveDuration() {
        if (liveDurationColValue != -1) {
            MemberLiveDurationDao mldDao = new MemberLiveDurationDao(MainApplication.Companion.getContext());
            LiveDuration ld = mldDao.getById(liveDurationColValue);
            if (ld != null) {
                setLiveDuration(ld);
            }
            liveDurationColValue = -1;
        }
        return liveDuration;
    }

    public String getRepId() {
        return repId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    public void setPersonal(boolean personal) {
        isPersonal = personal;
    }

    @JsonIgnore
    public void setLiveDuration(LiveDuration liveDuration) {
        this.liveDuration = liveDuration;
    }

    public void setIsExistKey(int isExistKey) {
        this.isExistKey = isExistKey;
    }

    public int getIsExistKey() {
        return isExistKey;
    }

    public void setEncryptThumbnailData(byte[] encryptThumbnailData) {
        this.encryptThumbnailData = encryptThumbnailData;
    }

    public void setEncryptMessageInfo(String encryptMessageInfo) {
        this.encryptMessageInfo = encryptMessageInfo;
    }

    public void setEncryptFileRemotePath(String encryptFileRemotePath) {
        this.encryptFileRemotePath = encryptFileRemotePath;
    }

    public void setEncryptMessage(String encryptMessage) {
        this.encryptMessage = encryptMessage;
    }

    public byte[] getEncryptThumbnailData() {
        return encryptThumbnailData;
    }

    public String getEncryptMessageInfo() {
        return encryptMessageInfo;
    }

    public String getEncryptFileRemotePath() {
        return encryptFileRemotePath;
    }

    public String getEncryptMessage() {
        return encryptMessage;
    }

    public int getResendCount() {
        return resendCount;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public byte[] getByteData() {
        return byteData;
    }

    /**
     * Ordinals of these values are what the type column stores and what the int constants above
     * match, so reordering or inserting values changes how existing rows and constants are read.
     * The wire text differs from the name for some values: CONTACT is sent as "CONTACT_WITH_INFO",
     * while the text "CONTACT" maps to OLD_CONTACT.
     */
    public enum MessageType implements Serializable {
        TXT("TXT"),
        IMAGE("IMAGE"),
        VIDEO("VIDEO"),
        LOCATION("LOCATION"),
        VOICE("VOICE"),
        STICKER("STICKER"),
        FILE("FILE"),
        GROUP_CREATE("GROUP_CREATE"),
        JOIN_ROOM("JOIN_ROOM"),
        LEAVE_ROOM("LEAVE_ROOM"),
        FAKE("FAKE"),
        CHANGE_ROOM_AVATAR("CHANGE_ROOM_AVATAR"),
        CHANGE_ROOM("CHANGE_ROOM"),
        KICK_ROOM("KICK_ROOM"),
        SECRET("SECRET"),
        INFO_TYPE("INFO_TYPE"),
        ENCRYPT_INFO("ENCRYPT_INFO"),
        CRYPT_STATUS("CRYPT_STATUS"),
        UNREAD_INFO("UNREAD_INFO"),
        THUMB_IMAGE("THUMB_IMAGE"),
        THUMB_VIDEO("THUMB_VIDEO"),
        SYSTEM("SYSTEM"),
        EDITE_MSG("EDITE_MSG"),
        DELETE_MSG("DELETE_MSG"),
        DELETED_MSG("DELETED_MSG"),
        CONTACT("CONTACT_WITH_INFO"),
        MESSAGE_TYPE_CONTACT_JOIN("MESSAGE_TYPE_CONTACT_JOIN"),
        OLD_CONTACT("CONTACT"),
        MSG_TYPE_AMAZON_LOG("MESSAGE_TYPE_AMAZON_LOG"),
        MSG_TYPE_BALANCE("BALANCE_TYPE"),
        NETWORK_JOIN("NETWORK_JOIN"),
        NETWORK_LEAVE("NETWORK_LEAVE"),
        NETWORK_KICK("NETWORK_KICK"),
        NETWORK_UPDATE("NETWORK_UPDATE"),
        NETWORK_DELETE("NETWORK_DELETE"),
        GROUP_DELETED("GROUP_DELETED"),
        NOTIFICATION("NOTIFICATION"),
        REMOVE_SERVICE("REMOVE_SERVICE"),
        ADD_SERVICE("ADD_SERVICE");

        MessageType(String text) {
            this.text = text;
        }

        private String text;

        /**
         * Matches the wire text ignoring case. Null or unknown text gives null, which callers in
         * this class replace with TXT.
         */
        public static MessageType fromString(String text) {
            if (text != null) {
                for (MessageType b : MessageType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public ZangiNumber getNumber() {
        return number;
    }

    public void setNumber(ZangiNumber number) {
        this.number = number;
    }
}
