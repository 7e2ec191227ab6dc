/*
 * Builds outgoing chat messages for contact cards and gifs, saves them through the shared chat
 * storage and hands them to the message listener, and sends message content through end-to-end
 * encryption. Callers assign the singleton's context, settings store, listener and storage before
 * use, and the DAO is built from the context on first access. Sending a gif is a chain of
 * callbacks: download the preview, then the full gif, then create, save and send the message, then
 * record the gif in the cache. Encryption gathers message parts into a sorted map and passes it to
 * CryptManager. EncryptSendCallback then writes the result onto the message, stores it and calls
 * the caller's callback.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.call.DataManager
import com.zalrebex.zangi.core.call.SettingsStore
import com.zalrebex.zangi.core.dataaccess.dao.ChatDao
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.endtoend.enums.CryptType.ENCRYPTED_OK
import com.zalrebex.zangi.core.endtoend.enums.CryptType.MANY_ATTEMPTS_TO_ENCRYPT
import com.zalrebex.zangi.core.endtoend.enums.CryptType.NEED_TO_ENCRYPT
import com.zalrebex.zangi.core.endtoend.enums.CryptType.NEED_TO_ENCRYPT_TWICE
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo.USER_NOT_SUPPORT_E2E
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo.USER_SUPPORT_E2E
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.giphy.GiphyManager
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.cache.FileBytesReader
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.lang.ref.WeakReference
import java.util.TreeMap
import kotlin.jvm.functions.Function5

/**
 * The mutable fields below are plain vars with no locking; the only lock taken is on this object,
 * around the gif-cache check in GifSendCallback.
 */
internal object MessagingService {
    val TAG: String = MessagingService::class.java.canonicalName
    /**
     * Held weakly, so once the context is collected the DAO cannot be created, and saving to the
     * gallery receives a null context.
     */
    var contextRef: WeakReference<Context>? = null

    /**
     * Backing field for messageDao; once set it is reused for every later access.
     */
    private var messageDaoInstance: ChatDao? = null

    // Created on first use from the stored context
    val messageDao: ChatDao
        get() {
            if (messageDaoInstance == null) {
                // Throws NullPointerException rather than returning a DAO when contextRef is unset
                // or its context has been collected.
                messageDaoInstance = ChatDao(contextRef?.get() ?: throw NullPointerException())
            }
            return messageDaoInstance!!
        }

    /**
     * Every use below goes through ?., so while these are null, saves, updates and sends are
     * silently skipped.
     */
    var configurationService: SettingsStore? = null
    var messageListener: com.zalrebex.zangi.core.call.MessagingService? = null
    var chatStorage: DataManager? = null

    /**
     * Yields "" when the key is absent and null only when configurationService itself is null.
     */
    val username: String?
        get() = configurationService?.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

    /**
     * Unlike username, this throws NullPointerException when the store is missing or holds no
     * value for the key.
     */
    private val requireUsername: String
        get() = configurationService?.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
                ?: throw NullPointerException()

    /**
     * Makes a standalone copy used as a reply quote, with its own id, conversation 0, no chat, and
     * rel pointing back to the source id. With a clock of 1000 the id is "msgId1001", so it
     * differs from an outgoing "msgId1000" taken in the same millisecond.
     */
    private fun cloneMessage(message: ZangiMessage): ZangiMessage {
        val clonedMsg = ZangiMessage()
        clonedMsg.msg = message.msg
        clonedMsg.setMsgId("msgId" + (System.currentTimeMillis() + 1))
        clonedMsg.setConvId(0)
        clonedMsg.chat = null
        clonedMsg.rel = message.msgId
        clonedMsg.setIncoming(message.isIncoming)
        clonedMsg.msgInfo = message.msgInfo
        clonedMsg.replyMessage = message.replyMessage
        clonedMsg.aspectRatio = message.aspectRatio
        clonedMsg.byteData = message.byteData
        clonedMsg.setDelivered(true)
        clonedMsg.ext = message.ext

        clonedMsg.fileDescription = message.fileDescription
        // For a gif, extra is copied, and createGifMessage sets it to the gif id; for other
        // messages the copy's extra holds the source file path instead.
        if (message.isGif) {
            clonedMsg.extra = message.extra
        } else {
            clonedMsg.extra = message.filePath
        }
        clonedMsg.setStatus(4)
        clonedMsg.filePath = message.filePath
        clonedMsg.setEdited(message.isEdited)
        clonedMsg.imageUrl = message.imageUrl
        clonedMsg.fileRemotePath = message.fileRemotePath
        clonedMsg.zangiMessageInfo = message.zangiMessageInfo
        clonedMsg.zangiFileInfo = message.zangiFileInfo
        clonedMsg.time = message.time
        clonedMsg.from = message.from

        clonedMsg.setMsgTypeByInt(message.msgTypeOrdinal)

        return clonedMsg
    }

    /**
     * Only builds the message and does not save or send it. When msgId is null the id becomes
     * "msgId" plus time, e.g. time 5000 gives "msgId5000". The sender is username, which may be ""
     * or null.
     */
    fun createGifMessage(jid: String, isGroup: Boolean, isPersonal: Boolean, msgId: String?, time: Long?, remotePath: String?, aspectRatio: Int, extra: String?, ext: String?): ZangiMessage {
        val msg = ZangiMessage()
        msg.msgId = msgId
        if (msg.msgId == null) {
            msg.msgId = "msgId" + time
        }
        msg.to = jid
        msg.chat = jid
        msg.from = username
        msg.isIncoming = false
        msg.setGroup(isGroup)
        msg.setMsgTypeByInt(1)
        msg.fileRemotePath = remotePath
        msg.time = time
        msg.aspectRatio = aspectRatio
        msg.ext = ext
        msg.extra = extra
        msg.isPersonal = isPersonal
        return msg
    }

    /**
     * Builds, saves and sends a contact message in one step. A given message supplies the text and
     * info, which are reused as is. Otherwise the contacts string and a JSON form of
     * contactInfoList are used. The message is personal when jid equals the user's own name, and
     * requireUsername throws if that name is unset.
     */
    fun createContactMessage(jid: String, message: ZangiMessage?, contactInfoList: List<ContactMessageInfo>?,
                             contacts: String?, isGroup: Boolean, replyMessage: ZangiMessage?): ZangiMessage {
        val msg = ZangiMessage()
        msg.to = jid
        msg.chat = jid
        msg.from = requireUsername
        msg.setMsgTypeByInt(25)
        msg.isPersonal = jid == requireUsername
        msg.isIncoming = false
        val currentTime = System.currentTimeMillis()
        msg.time = currentTime
        msg.msgId = "msgId$currentTime"
        msg.setGroup(isGroup)
        if (message == null) {
            msg.msg = contacts ?: ""
            if (contactInfoList != null) {
                // Jackson writes the list as a JSON array, e.g. an empty list becomes "[]".
                msg.msgInfo = ObjectMapper().writeValueAsString(contactInfoList)
            } else {
                msg.msgInfo = ""
            }
        } else {
            msg.msg = message.msg
            msg.msgInfo = message.msgInfo
        }

        // The quoted message is copied and saved first, so repId refers to the stored copy and not
        // to the original.
        if (replyMessage != null) {
            val replMsg = cloneMessage(replyMessage)
            chatStorage?.saveMessage(replMsg)
            msg.repId = replMsg.msgId
            msg.replyMessage = replMsg
        }

        // The message is stored before any packet is sent. Personal messages are only stored,
        // while the listener is told of the update in both cases.
        saveOutgoing(msg, CryptType.NEED_TO_ENCRYPT)

        if (!msg.isPersonal) {
            messageListener?.sendMessagePacket(msg)
        }
        messageListener?.onMessageUpdated(msg)

        return msg
    }

    /**
     * Returns the message untouched through the callback when it is null or an ENCRYPT_INFO
     * message, when encryption is off, or when storage permission is missing. Otherwise only
     * non-empty parts go into the map, and the callback runs later from EncryptSendCallback.
     */
    fun encryptMessage(message: ZangiMessage?, file: File?, text: String?,
                       info: String?, path: String?, thumbnailBytes: ByteArray?, callback: ((ZangiMessage?) -> Unit)?) {

        if (message == null || message.msgType == ZangiMessage.MessageType.ENCRYPT_INFO) {
            callback?.invoke(message); return
        }

        if (!AppConstants.ENCRYPTION_ENABLED || !CryptManager.isStoragePermission()) {
            callback?.invoke(message); return
        }

        // A TreeMap keeps the fields in MessageField's natural (ordinal) order, whatever the order
        // they were put in.
        val attr = TreeMap<MessageField, Any>()
        if (!text.isNullOrEmpty()) attr[MessageField.A_MSG_TEXT] = text

        if (!info.isNullOrEmpty()) attr[MessageField.C_MSG_INFO] = info

        if (!path.isNullOrEmpty()) attr[MessageField.D_FILE_MSG_REMOTE_PATH] = path

        if (file != null) {
            // When the read yields null the file is left out and encryption still goes ahead with
            // the other fields.
            val bytes = FileBytesReader.readBytes(file.absolutePath)

            if (bytes != null) attr[MessageField.E_FILE] = bytes
        }

        if (thumbnailBytes != null) attr[MessageField.B_MSG_THUMB] = thumbnailBytes

        // The recipient number comes from the message's to jid, not from its chat.
        val number = PhoneUtils.getNumberFromJid(message.to)
        CryptManager.encrypt(false, message.msgId, number, attr, EncryptSendCallback(message, callback))
    }

    /**
     * Only writes the message's current state through chatStorage.updateMessage; with no storage
     * set it does nothing.
     */
    fun sendMessage(message: ZangiMessage) {
        chatStorage?.updateMessage(message)
    }

    /**
     * Messages without a recipient are skipped. A non-personal message is marked unread and given
     * the crypt state. A personal one is marked seen, delivered and read with status 4, and the
     * crypt state is not applied. A NullPointerException while saving is logged, not rethrown.
     */
    fun saveOutgoing(message: ZangiMessage, _cryptType: CryptType) {
        if (message.to == null || message.to.isEmpty()) {
            return
        }
        try {
            if (!message.isPersonal) {
                message.setUnread(true)
                message.cryptInfo = _cryptType
            } else {
                message.setStatus(4)
                message.setSeen(true)
                message.setDelivered(true)
                message.setUnread(false)
            }
            chatStorage?.saveConversationMessage(message)
        } catch (e: NullPointerException) {
            Logger.logException(TAG, e.message, e)
        }
    }

    /**
     * Removes a gif from the cache: its files, its stored record, then a bottom-sheet refresh.
     * Nothing happens without storage.
     */
    fun saveGiphy(giphyResult: GifItem) {
        if (chatStorage == null) {
            return
        }

        // Files are removed only when nothing else refers to this gif
        if (chatStorage?.getMessageByExtra(giphyResult.id) == null) {
            // The !! throws if the gif has no id; true also deletes the thumbnail.
            deleteGifFiles(giphyResult.id!!, true)
        }
        chatStorage?.deleteGiphy(giphyResult.id)
        NotificationCenter.postNotification(NotificationCenter.EventType.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
    }

    /**
     * The main gif file is deleted whenever it exists, and the thumbnail only when isThumb is
     * true.
     */
    fun deleteGifFiles(gifId: String, isThumb: Boolean) {
        if (MediaUtils.getGifFile(gifId) != null) {
            MediaUtils.getGifFile(gifId)!!.delete()
        }

        if (MediaUtils.getGifThumbFile(gifId) != null && isThumb) {
            MediaUtils.getGifThumbFile(gifId)!!.delete()
        }
    }

    /**
     * Id and time are fixed before downloading, e.g. time 1234 gives "msgId1234", so the message
     * keeps the moment of sending, not of download completion.
     */
    fun sendGif(giphyResult: GifItem, jid: String, isGroup: Boolean, isRepeatSend: Boolean, replyMessage: ZangiMessage?) {
        val time = System.currentTimeMillis()
        val msgId = "msgId$time"

        GiphyManager.downloadPreview(giphyResult.id, giphyResult.previewUrl, GifSendCallback(giphyResult, jid, isGroup, msgId, time, replyMessage, isRepeatSend))
    }

    /**
     * Caches a gif without sending any message; the time stamps when it was chosen.
     */
    fun downloadGif(giphyResult: GifItem) {
        val time = System.currentTimeMillis()

        GiphyManager.downloadPreview(giphyResult.id, giphyResult.previewUrl, GiphyDownloadCallback(giphyResult, time))
    }

    /**
     * On preview success the full gif is fetched, and the preview's path becomes the stored
     * thumbnail path. A failed full download is ignored.
     */
    class GiphyDownloadCallback(private val giphyResult: GifItem, private val time: Long) : GiphyManager.GiphyDownloadListener {
        override fun onFail(message: String) {
            Logger.debug("GIPHY ", "onFail, message: $message")
        }

        override fun onSuccess(file: File, widthPreview: Int, heightPreview: Int) {
            val thumbUrl = file.absolutePath
            GiphyManager.downloadGif(giphyResult.id, giphyResult.url, object : GiphyManager.GiphyDownloadListener {
                override fun onSuccess(file: File, loadedWidth: Int, loadedHeight: Int) {
                    // Fall back to the downloaded size when the result has none
                    val width = giphyResult.width.toInt().let { if (it == 0) loadedWidth else it }
                    val height = giphyResult.height.toInt().let { if (it == 0) loadedHeight else it }
                    // Goes through messageDao, so this throws if the context is gone.
                    var listGiphy = messageDao.getGiphy(giphyResult.id)
                    if (listGiphy == null) {
                        listGiphy = Giphy(giphyResult.id, time, width, height, thumbUrl, file.absolutePath)
                    } else {
                        // An existing entry keeps its size and paths; only its time changes before
                        // saveGiphy writes it.
                        listGiphy.setTime(time)
                    }

                    chatStorage?.saveGiphy(listGiphy)
                    NotificationCenter.postNotification(NotificationCenter.EventType.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                }

                override fun onFail(message: String) {
                }
            })
        }
    }

    /**
     * Runs the send chain: preview, full gif, optional gallery copy, message build with optional
     * reply copy, save, send, then cache bookkeeping. Sizes fall back to the downloaded ones when
     * the result reports 0.
     */
    class GifSendCallback(private val giphyResult: GifItem, private val jid: String, private val isGroup: Boolean, private val msgId: String, private val time: Long, private val replyMessage: ZangiMessage?, private val isRepeatSend: Boolean) : GiphyManager.GiphyDownloadListener {
        override fun onSuccess(file: File, widthPreview: Int, heightPreview: Int) {
            val thumbUrl = file.absolutePath
            GiphyManager.downloadGif(giphyResult.id, giphyResult.url, object : GiphyManager.GiphyDownloadListener {
                override fun onSuccess(file: File, loadedWidth: Int, loadedHeight: Int) {
                    var width = giphyResult.width.toInt()
                    if (width == 0) {
                        width = loadedWidth
                    }
                    var height = giphyResult.height.toInt()
                    if (height == 0) {
                        height = loadedHeight
                    }

                    // The gif is copied to the gallery only with storage permission; the message
                    // is sent either way.
                    if (CryptManager.isStoragePermission()) {
                        MediaUtils.saveToGallery(contextRef?.get(), file.path, file.path)
                    }

                    val aspectRatio = MediaUtils.getAspectRatio(width, height)
                    // Both the remote path and extra hold the gif id, ext is "gif", and the
                    // message is personal when jid equals the user's own name.
                    val msg = createGifMessage(jid, isGroup, jid == username, msgId, time,
                            giphyResult.id, aspectRatio, giphyResult.id, "gif"
                    )

                    replyMessage?.let {
                        val replyMsg = cloneMessage(it)

                        chatStorage?.saveMessage(replyMsg)
                        msg.repId = replyMsg.msgId
                        msg.replyMessage = replyMsg
                    }
                    saveOutgoing(msg, CryptType.NEED_TO_ENCRYPT)

                    if (!msg.isPersonal) {
                        messageListener?.sendMessagePacket(msg)
                    }
                    messageListener?.onMessageUpdated(msg)
                    // Check and insert happen under one lock on the service object, so two sends
                    // of the same gif finishing together cannot both create a record.
                    synchronized<Unit>(MessagingService) {
                        var listGiphy = messageDao.getGiphy(giphyResult.id)
                        if (listGiphy == null) {
                            listGiphy = Giphy(giphyResult.id, time, width, height, thumbUrl, file.absolutePath)
                            chatStorage?.saveGiphy(listGiphy)
                        } else if (isRepeatSend) {
                            listGiphy.setTime(time)
                            chatStorage?.updateGiphy(listGiphy)
                        }
                    }

                    // The bottom sheet is refreshed only for repeat sends, the case where an
                    // existing entry's time changed.
                    if (isRepeatSend) {
                        NotificationCenter.postNotification(NotificationCenter.EventType.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                    }
                }

                override fun onFail(message: String) {
                }
            })
        }

        override fun onFail(message: String) {
            Logger.debug("GIPHY ", "onFail, message: $message")
        }
    }

    /**
     * Receives CryptManager's result as phone, support state, name, encrypted fields and keys. It
     * applies the result to the captured message and then always calls the caller's callback with
     * that same message.
     */
    class EncryptSendCallback(private val message: ZangiMessage, private val callback: ((ZangiMessage?) -> Unit)?) : Function5<String?, UserE2EInfo, String?, TreeMap<MessageField, Any>?, SendKeysJson?, Unit> {
        override fun invoke(phone: String?, infoEnum: UserE2EInfo, name: String?,
                            attr: TreeMap<MessageField, Any>?, keys: SendKeysJson?) {
            when (infoEnum) {
                // The recipient supports encryption, so the encrypted text and info replace
                // nothing but are added beside the plain values.
                USER_SUPPORT_E2E -> {
                    message.setIsExistKey(1)
                    message.cryptInfo = ENCRYPTED_OK
                    message.encryptMessage = attr?.get(MessageField.A_MSG_TEXT) as String?
                    message.encryptMessageInfo = attr?.get(MessageField.C_MSG_INFO) as String?
                    if (name == null) throw NullPointerException()
                    // A stored reset flag for this name is used once: the message is marked reset
                    // and the flag is cleared.
                    if (CryptManager.getResset(name)) {
                        message.setReset(true)
                        CryptManager.setReset(false, name)
                    }
                    if (message.isFileMessage) {
                        message.encryptFileRemotePath = attr?.get(MessageField.D_FILE_MSG_REMOTE_PATH) as String?
                    }
                    // A gif takes the encrypted thumbnail only when it has gifThumb, and any other
                    // message only when it has byteData.
                    if (message.isGif) {
                        if (message.gifThumb != null) {
                            message.encryptThumbnailData = attr?.get(MessageField.B_MSG_THUMB) as ByteArray?
                        }
                    } else if (message.byteData != null) {
                        message.encryptThumbnailData = attr?.get(MessageField.B_MSG_THUMB) as ByteArray?
                    }
                    if (message.isFileMessage) {
                        // The encrypted file bytes go to tempDir plus the phone, e.g. phone "123"
                        // gives tempDir + "123"; a null phone becomes "null".
                        FileBytesReader.writeBytes(buildKey(phone.toString()), attr?.get(MessageField.E_FILE) as ByteArray?)
                    }
                    chatStorage?.updateMessage(message)
                }

                // No encryption is possible, so the crypt state is normalized: null,
                // NEED_TO_ENCRYPT and any other value become ENCRYPTED_OK. NEED_TO_ENCRYPT_TWICE
                // and MANY_ATTEMPTS_TO_ENCRYPT stay as they are, the latter with an error log.
                USER_NOT_SUPPORT_E2E, CAN_NOT_GET_USER_INFO_REQ_NOK -> {
                    message.setIsExistKey(0)
                    when (message.cryptInfo) {
                        null -> message.cryptInfo = ENCRYPTED_OK
                        NEED_TO_ENCRYPT -> message.cryptInfo = ENCRYPTED_OK
                        NEED_TO_ENCRYPT_TWICE -> message.cryptInfo = NEED_TO_ENCRYPT_TWICE
                        MANY_ATTEMPTS_TO_ENCRYPT -> {
                            message.cryptInfo = MANY_ATTEMPTS_TO_ENCRYPT
                            Logger.error(TAG, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                        }

                        else -> message.cryptInfo = ENCRYPTED_OK
                    }
                    sendMessage(message)
                    Logger.info(TAG, " __Encrypt__ !!!!!Send msg " + message.msg)
                }

                // Uses the same crypt-state mapping as above, but also marks the message
                // undelivered with status -1 before storing it.
                USER_SUPPORT_E2E_BAD_CRYPT -> {
                    when (message.cryptInfo) {
                        null -> message.cryptInfo = ENCRYPTED_OK
                        NEED_TO_ENCRYPT ->
                            message.cryptInfo = ENCRYPTED_OK

                        NEED_TO_ENCRYPT_TWICE -> message.cryptInfo = NEED_TO_ENCRYPT_TWICE

                        MANY_ATTEMPTS_TO_ENCRYPT -> {
                            Logger.error(TAG, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            message.cryptInfo = MANY_ATTEMPTS_TO_ENCRYPT
                        }

                        else -> message.cryptInfo = ENCRYPTED_OK
                    }
                    message.setDelivered(false)
                    message.setStatus(-1)
                    sendMessage(message)
                }

                else -> {}
            }
            // Reached for every support state, including ones with no branch above, but not when a
            // null name has thrown.
            callback?.invoke(message)
        }
    }

    // Path of the stored encrypted file for the given key
    fun buildKey(key: String): String {
        // Plain concatenation with no separator added, e.g. tempDir "/t/" and key "55" give
        // "/t/55".
        return CoreServiceImpl.tempDir + key
    }
}
