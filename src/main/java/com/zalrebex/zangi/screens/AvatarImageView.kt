/*
 * A custom View that shows a circular contact or group avatar and loads it off the UI thread. A
 * loadAvatar call first checks BitmapCache under the id plus pixel size; on a miss it builds an
 * AvatarLoadRequest, wraps it in an AvatarLoadTask and queues it on one shared TaskExecutor. The
 * task resolves a phone key to a contact id and reads the sized PNG under profilePictureDir
 * "Contacts/<key>/". Failing that, loadAvatarBitmap tries profile pictures, the system contact
 * photo, a letter avatar and the default drawable, and prepareAvatarBitmap scales, circles and may
 * save the result. The finished bitmap goes back to the view on the UI thread through weak
 * references, and cancel flags stop stale results from landing.
 */
package com.zalrebex.zangi.screens

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract
import android.support.annotation.DrawableRes
import android.support.annotation.NonNull
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.interfaces.ContactAvatarListener
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.managers.ChatDrawables
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.BitmapCache
import com.zalrebex.zangi.utils.TaskExecutor
import org.jetbrains.anko.runOnUiThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

open class AvatarImageView(context: Context) : View(context) {

    /**
     * Reloads through the string-key overload with the last stored key and isGroup whenever the
     * contact list or a profile changes; if the view was last loaded by extId only, key is null
     * and the reload returns without doing anything.
     */
    fun addObservers() {
        NotificationCenter.EventBus.addObserver(this,
                {
                    loadAvatar(key, isGroup)
                },
                NotificationCenter.EventType.CONTACT_LIST_CHANGED, NotificationCenter.EventType.PROFILE_CHANGED)
    }

    var imageDrawable: Drawable? = null
        private set
    var imageResource: Int = 0
        private set
    /**
     * Chooses the pixel size used in the memory-cache key, the disk file name and the request, so
     * it must be set before loadAvatar; changing it later does not reload.
     */
    var avatarSizeType = AvatarSizeType.SMALL
    /**
     * When set, a null result from setBitmapToView shows this resource instead of an empty view;
     * it is decoded once and kept in defaultBitmap.
     */
    var defaultImageResId: Int? = null
    /**
     * Only Gravity.CENTER is told apart in onDraw; any other value draws the bitmap at the
     * top-left corner.
     */
    var gravity: Int = 0
    /**
     * When true, loadAvatar checks BitmapCache first and the task reads and writes the disk file
     * and memory cache; when false every load runs the full lookup and nothing is stored.
     */
    var isCache: Boolean = true
    /**
     * Read both on attach and on detach, so adding and removing the EventBus observer stay paired
     * only if this is not changed while the view is attached.
     */
    var isObservers: Boolean = false

    /**
     * The last identity requested; key and isGroup are what the EventBus observer reloads with.
     */
    private var extId: Long? = null
    private var key: String? = null
    private var isGroup = false


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isObservers) {
            addObservers()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isObservers) {
            NotificationCenter.EventBus.removeObserver(this)
        }
    }

    /**
     * The in-flight load for this view; each new loadAvatar cancels it so a slower result for an
     * earlier id cannot overwrite a newer one.
     */
    var task: AvatarLoadTask? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)


    var bitmap: Bitmap? = null
        set(value) {
            // Redraws only when the new bitmap's hashCode differs from the current one, so
            // assigning the same bitmap again does not invalidate.
            if (field?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }

    private var defaultBitmap: Bitmap? = null

    /**
     * The memory-cache key is the id and the pixel size concatenated with no separator, so extId
     * 42 at a 96 px size is looked up as "4296". A cache hit is shown at once, and because the
     * previous task was already cancelled, no queued load can replace it afterwards.
     */
    fun loadAvatar(extId: Long) {
        paint.isAntiAlias = true
        this.extId = extId
        task?.cancel()
        if (isCache) {
            val bitmap = BitmapCache.instance.getBitmap("" + extId + getAvatarSize(avatarSizeType))
            if (bitmap != null) {
                setBitmapToView(bitmap)
                return
            }
        }
        task = AvatarLoadRequest().apply {
            this.extId = extId
            // The context and the view are held weakly so a queued or running load does not keep a
            // detached view or its activity alive.
            this.contextRef = WeakReference(context)
            viewRef = WeakReference(this@AvatarImageView)
            sizeType = avatarSizeType
            cache = isCache
        }.let {
            AvatarLoadTask(it)
        }
        queue.execute(task!!)
    }

    /**
     * Called from the task on the UI thread. A null bitmap falls back to defaultImageResId when
     * one is set; otherwise null clears the view.
     */
    open fun setBitmapToView(bitmap: Bitmap?) {
        if (defaultImageResId != null && bitmap == null) {
            if (defaultBitmap == null) {
                defaultBitmap = BitmapFactory.decodeResource(resources, defaultImageResId!!)
            }
            this.bitmap = defaultBitmap
        } else {
            this.bitmap = bitmap
        }
    }

    /**
     * key and isGroup are stored even when key is null, and the null case returns before any
     * earlier task is cancelled. On a cache check a key matching a contact's numbers is turned
     * into that contact's extId, so loads by number and by extId share the same cache entries.
     */
    fun loadAvatar(key: String?, isGroup: Boolean = false) {
        paint.isAntiAlias = true
        this.key = key
        this.isGroup = isGroup
        if (key == null) {
            return
        }
        task?.cancel()
        if (isCache) {
            val contact = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(key, null)
            val newKey = if (contact != null) contact.extId.toString() else key
            val bitmap = BitmapCache.instance.getBitmap("$newKey${getAvatarSize(avatarSizeType)}")
            if (bitmap != null) {
                setBitmapToView(bitmap)
                return
            }
        }

        task = AvatarLoadRequest().apply {
            this.contactKey = key
            this.group = isGroup
            this.contextRef = WeakReference(context)
            viewRef = WeakReference(this@AvatarImageView)
            sizeType = avatarSizeType
            cache = isCache
        }.let {
            AvatarLoadTask(it)
        }
        queue.execute(task!!)
    }

    /**
     * A BitmapDrawable's own bitmap is reused; any other drawable is rendered into a new ARGB_8888
     * bitmap at its intrinsic size, which must be positive because createBitmap rejects zero or
     * negative dimensions.
     */
    fun setImageDrawable(drawable: Drawable?) {
        imageDrawable = null
        when (drawable) {
            null -> bitmap = null
            is BitmapDrawable -> bitmap = drawable.bitmap
            else -> {
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap!!)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
    }

    /**
     * resId 0 clears the image. Below Lollipop the drawable is wrapped with DrawableCompat and
     * mutated before it is rasterized the same way as in setImageDrawable.
     */
    fun setImageResource(@DrawableRes resId: Int) {
        imageResource = 0
        if (resId == 0) {
            bitmap = null
        } else {
            val resDrawable: Drawable? = ContextCompat.getDrawable(context, resId)
            val resDrawable1: Drawable? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.wrap(resDrawable!!).mutate()
            } else {
                resDrawable
            }
            when (resDrawable1) {
                is BitmapDrawable -> bitmap = resDrawable1.bitmap
                else -> {
                    bitmap = Bitmap.createBitmap(resDrawable1!!.intrinsicWidth, resDrawable1.intrinsicHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap!!)
                    resDrawable1.setBounds(0, 0, canvas.width, canvas.height)
                    resDrawable1.draw(canvas)

                }
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawFilter = PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG)
        bitmap?.let {
            // The bitmap is never scaled to the view. Centering uses integer halves: a 100 px view
            // and a 96 px bitmap give an offset of 2, and a view smaller than the bitmap gives a
            // negative offset that crops both sides equally.
            if (gravity == Gravity.CENTER) {
                canvas?.drawBitmap(it, ((this@AvatarImageView.width - it.width) / 2).toFloat(), ((this@AvatarImageView.height - it.height) / 2).toFloat(), paint)
            } else {
                canvas?.drawBitmap(it, 0.toFloat(), 0.toFloat(), paint)
            }
        }

    }

    companion object : ContactAvatarListener {
        /**
         * One executor shared by every AvatarImageView, which all avatar loads go through;
         * getQueue exposes it to other code.
         */
        private val queue = TaskExecutor("AvatarImageView")

        /**
         * Read from the application context on first access and truncated to whole pixels.
         */
        private val CONTACT_AVATAR_SIZE_SMALL: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_avatar_size_small).toInt() }
        private val CONTACT_AVATAR_SIZE_MIDDLE: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_avatar_size_middle).toInt() }
        private val CONTACT_AVATAR_SIZE_BIG: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_avatar_size_big).toInt() }

        private val CONTACT_AVATAR_LETTER_SIZE = dpToPx(14)
        private val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_letter_text_small_And_middle).toInt() }
        private val CONTACT_LETTER_TEXT_BIG: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_letter_text_big).toInt() }
        private const val regexWOAlphabet = "[^0-9]*"
        /**
         * "[^0-9]*" tried against one character matches only a non-digit, so in
         * createLetterAvatarSized the negated match is true only when the first character is a
         * digit.
         */
        private var patternsForNumbers = Pattern.compile(regexWOAlphabet)

        fun getQueue(): TaskExecutor {
            return queue
        }

        fun getPatternsForNumbers(): Pattern {
            return patternsForNumbers
        }

        private fun readCacheClearFlag(): Boolean {
            // Defaults to true, so when the flag has never been stored the init block wipes the
            // disk cache once and then stores false.
            return ZangiEngine.getInstance().getConfigurationService().getBoolean("is_to_cleare_4.7.2.2", true)
        }

        private fun saveCacheClearFlag(value: Boolean) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean("is_to_cleare_4.7.2.2", value, true)
        }

        fun getAvatarSize(@NonNull sizeType: AvatarSizeType): Int {
            return when (sizeType) {
                AvatarSizeType.SMALL -> CONTACT_AVATAR_SIZE_SMALL
                AvatarSizeType.MIDDLE -> CONTACT_AVATAR_SIZE_MIDDLE
                AvatarSizeType.BIG -> CONTACT_AVATAR_SIZE_BIG
            }
        }

        fun getLetterTextSize(@NonNull sizeType: AvatarSizeType): Int {
            return when (sizeType) {
                // SMALL and MIDDLE share one letter text size; only BIG uses a larger one.
                AvatarSizeType.SMALL -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
                AvatarSizeType.MIDDLE -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
                AvatarSizeType.BIG -> CONTACT_LETTER_TEXT_BIG
            }
        }

        fun getAvatarFilePath(@NonNull key: String, sizeType: AvatarSizeType): String {
            // For example, key "42" at SMALL gives profilePictureDir +
            // "Contacts/42/avatar_small.png". saveAvatarToDisk writes to the same layout.
            return CoreServiceImpl.profilePictureDir + "Contacts/" + key + "/" + getSizeFolderName(sizeType) + ".png"
        }

        /**
         * Returns the file base name, not a folder; getAvatarFilePath and saveAvatarToDisk both
         * append ".png" to it under the per-key folder.
         */
        fun getSizeFolderName(sizeType: AvatarSizeType): String {
            return when (sizeType) {
                AvatarSizeType.SMALL -> "avatar_small"
                AvatarSizeType.MIDDLE -> "avatar_middle"
                AvatarSizeType.BIG -> "avatar_big"
            }
        }

        enum class AvatarSizeType {
            SMALL,
            MIDDLE,
            BIG
        }

        /**
         * Usually only one of extId and contactKey is set; loadBitmap may replace contactKey with
         * the extId of a matching contact before further lookups.
         */
        class AvatarLoadRequest {
            var contextRef: WeakReference<Context>? = null
            var viewRef: WeakReference<AvatarImageView>? = null
            var extId: Long? = null
            var contactKey: String? = null
            var cache: Boolean = false
            var group: Boolean = false
            var sizeType: AvatarSizeType = AvatarSizeType.SMALL
        }

        /**
         * The worker thread is recorded so cancel can interrupt it; Thread.interrupted() clears
         * any interrupt status left on a pooled thread by an earlier cancel before this load
         * starts.
         */
        class AvatarLoadTask(private val workerItem: AvatarLoadRequest) : Runnable {
            private var thread: Thread? = null
            private val cancelled = AtomicBoolean(false)
            override fun run() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    thread = Thread.currentThread()
                    Thread.interrupted()
                }
                if (cancelled.get()) {
                    return
                }
                loadBitmap()
            }

            /**
             * The flag is set first so all checks in loadBitmap and in the posted UI block see it.
             * When cancel runs on the main thread, or before the task has started, only the flag
             * is set and no interrupt is sent; any exception is swallowed.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    if (thread == null || Looper.myLooper() == Looper.getMainLooper()) {
                        return
                    }
                    thread!!.interrupt()
                } catch (e: Exception) {
                }
            }

            fun loadBitmap() {
                // An extId wins over contactKey, and with neither the key is empty. A contactKey
                // that matches a contact is rewritten: number "+123" matching a contact with extId
                // 7 gives key "7" and contactKey null, so loadAvatarBitmap later takes its extId
                // path.
                var contactKey = if (workerItem.extId != null) workerItem.extId.toString() else if (workerItem.contactKey != null) workerItem.contactKey!! else ""
                if (workerItem.contactKey != null) {
                    val zContact = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(workerItem.contactKey, null)
                    if (zContact != null) {
                        workerItem.extId = zContact.extId
                        workerItem.contactKey = null
                        contactKey = workerItem.extId.toString()
                    }
                }
                if (cancelled.get()) return
                val size = getAvatarSize(workerItem.sizeType)
                val opts = BitmapFactory.Options().apply {
                    outWidth = size
                    outHeight = size
                    // inSampleSize 1 decodes at full resolution; the purgeable and input-shareable
                    // flags are set only below Lollipop.
                    inSampleSize = 1
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inPurgeable = true
                        inInputShareable = true
                    }
                }
                val context = workerItem.contextRef?.get()
                // With caching, a disk file larger than the size is scaled without filtering and
                // circled, while one at or below the size is returned as is since saveAvatarToDisk
                // already stored it circled. A missing file, or caching off, goes to the full
                // lookup; an empty key gives the default drawable.
                val bitmap = if (contactKey != "") {
                    if (workerItem.cache) {
                        val filePath = getAvatarFilePath(contactKey, workerItem.sizeType)
                        val bitm = BitmapFactory.decodeFile(filePath, opts)
                        if (bitm == null) {
                            loadAvatarBitmap(context, workerItem.contactKey, workerItem.extId, workerItem.group, workerItem.sizeType, workerItem.cache)
                        } else if (bitm.width > size || bitm.height > size) {
                            val bitmap = Bitmap.createScaledBitmap(bitm, size, size, false)
                            toCircleBitmap(bitmap)
                        } else {
                            bitm
                        }
                    } else {
                        loadAvatarBitmap(context, workerItem.contactKey, workerItem.extId, workerItem.group, workerItem.sizeType, workerItem.cache)
                    }
                } else {
                    ChatDrawables.getBitmap(context, R.drawable.ic_default_contact_avatar)
                }

                // Stored under the same key-plus-size form that loadAvatar reads; a result for an
                // empty key is never cached.
                if (workerItem.cache && contactKey != "" && bitmap != null) {
                    BitmapCache.instance.putBitmap("${contactKey}${size}", bitmap)
                }
                // Checked again here and inside the posted block, because cancel can arrive while
                // the bitmap is being built or after the block was posted but before it runs.
                if (cancelled.get()) {
                    return
                }
                val context1 = workerItem.contextRef?.get()
                context1?.runOnUiThread {
                    if (!cancelled.get()) {
                        if (bitmap != null) {
                            val avatarImageView = workerItem.viewRef?.get()
                            avatarImageView?.setBitmapToView(bitmap)
                        }
                    }
                }
            }
        }

        /**
         * Removes the three sized files and the three memory entries both for the key as given and
         * for the extId of a contact whose numbers match it, since avatars may be stored under
         * either key. Files that do not exist are skipped silently by File.delete.
         */
        override fun deleteContactAvatars(key: String?) {
            if (key == null) {
                return
            }
            val filePathBig = getAvatarFilePath(key, AvatarSizeType.BIG)
            File(filePathBig).delete()
            val filePathMiddle = getAvatarFilePath(key, AvatarSizeType.MIDDLE)
            File(filePathMiddle).delete()
            val filePathSmall = getAvatarFilePath(key, AvatarSizeType.SMALL)
            File(filePathSmall).delete()
            BitmapCache.instance.removeBitmap(key + getAvatarSize(AvatarSizeType.SMALL))
            BitmapCache.instance.removeBitmap(key + getAvatarSize(AvatarSizeType.BIG))
            BitmapCache.instance.removeBitmap(key + getAvatarSize(AvatarSizeType.MIDDLE))

            val zContact = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(key, null)
            if (zContact != null) {
                val contactKey = zContact.extId.toString()
                val filePathBig = getAvatarFilePath(contactKey, AvatarSizeType.BIG)
                File(filePathBig).delete()
                val filePathMiddle = getAvatarFilePath(contactKey, AvatarSizeType.MIDDLE)
                File(filePathMiddle).delete()
                val filePathSmall = getAvatarFilePath(contactKey, AvatarSizeType.SMALL)
                File(filePathSmall).delete()
                BitmapCache.instance.removeBitmap(contactKey + getAvatarSize(AvatarSizeType.SMALL))
                BitmapCache.instance.removeBitmap(contactKey + getAvatarSize(AvatarSizeType.BIG))
                BitmapCache.instance.removeBitmap(contactKey + getAvatarSize(AvatarSizeType.MIDDLE))
            }
        }

        /**
         * Same clearing as deleteContactAvatars but only for the literal key, with no contact
         * lookup.
         */
        fun deleteAvatarFiles(key: String?) {
            if (key == null) {
                return
            }
            val filePathBig = getAvatarFilePath(key, AvatarSizeType.BIG)
            File(filePathBig).delete()
            val filePathMiddle = getAvatarFilePath(key, AvatarSizeType.MIDDLE)
            File(filePathMiddle).delete()
            val filePathSmall = getAvatarFilePath(key, AvatarSizeType.SMALL)
            File(filePathSmall).delete()
            BitmapCache.instance.removeBitmap(key + getAvatarSize(AvatarSizeType.SMALL))
            BitmapCache.instance.removeBitmap(key + getAvatarSize(AvatarSizeType.BIG))
            BitmapCache.instance.removeBitmap(key + getAvatarSize(AvatarSizeType.MIDDLE))

        }

        init {
            // Runs once, on first use of the companion, so avatar-change callbacks from
            // ZangiEngine reach deleteContactAvatars.
            ZangiEngine.getInstance().addContactAvatarListener(this)
            // One-time wipe of the avatar disk cache, guarded by a stored flag
            if (readCacheClearFlag()) {
                MediaUtils.deleteRecursive(File(CoreServiceImpl.profilePictureDir + "Contacts"))
                saveCacheClearFlag(false)
            }
        }

        fun createLetterAvatar(context: Context?, fullName: String?): Bitmap? {
            // Uses the SMALL size and an empty key; the empty key fails toLong in
            // createLetterAvatarSized, so the colour seed is random.
            return createLetterAvatarSized(context, fullName, AvatarSizeType.SMALL, "")
        }

        // Draws the initials of the first two words; the colour is seeded by the key, or random if it is not a number
        fun createLetterAvatarSized(context: Context?, name: String?, sizeType: AvatarSizeType, key: String): Bitmap? {
            // A null, empty or all-blank name gives null, so callers fall back to another bitmap.
            val fullName = name?.trim()
            if (fullName == null || TextUtils.isEmpty(fullName)) {
                return null
            }
            var contactText = ""
            // Initials are taken only when the first character is a letter or a digit. "John
            // Smith" gives "JS"; "42 Main" gives "4M"; "John 2nd" gives "J" because the second
            // word must start with a letter; "+1 555" gives nothing and the method returns null.
            // Splitting is on single spaces, so "John  Smith" yields an empty second part and only
            // "J".
            if (fullName.isNotEmpty() && (!patternsForNumbers.matcher(fullName[0].toString()).matches() || Character.isLetter(fullName[0]))) {
                val separator = Regex(" ")
                val nameParts = separator.split(fullName).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (nameParts.isNotEmpty() && !TextUtils.isEmpty(nameParts[0])) {
                    contactText = nameParts[0][0].toString()
                }
                if (nameParts.size > 1 && !TextUtils.isEmpty(nameParts[1]) && Character.isLetter(nameParts[1][0])) {
                    contactText += nameParts[1][0].toString()
                }
            }

            if (contactText.isNotEmpty()) {
                val loader = ContactAvatarLoader(context, true)
                // A numeric key seeds the colour, so one contact keeps the same colour; a key like
                // "abc" makes toLong throw, and a random seed from 0 to 9999 is used, so repeated
                // calls may differ.
                return try {
                    loader.createLetterBitmap(contactText.toUpperCase(), key.toLong(), getLetterTextSize(sizeType), getAvatarSize(sizeType))
                } catch (ex: Exception) {
                    loader.createLetterBitmap(contactText.toUpperCase(), Random().nextInt(10000).toLong(), getLetterTextSize(sizeType), getAvatarSize(sizeType))
                }
            }
            return null
        }

        /**
         * Returns the first hit in order: the stored file for a found contact, a bundled icon or a
         * profile avatar for one of its numbers, the system contact photo, then for an unknown
         * number a group or profile avatar, then a letter avatar and finally the default drawable.
         * Every hit except the early no-id default passes through prepareAvatarBitmap, so even a
         * letter or default avatar may be written to disk under the key.
         */
        fun loadAvatarBitmap(context: Context?, number: String?, extId: Long?, isGroup: Boolean, sizeType: AvatarSizeType, cached: Boolean = true): Bitmap? {
            if (number == null && extId == null) {
                return ChatDrawables.getBitmap(context, R.drawable.ic_default_contact_avatar)
            }
            // Group avatars are read from groupChatDir, all others from profilePictureDir, both as
            // "<number>/avatar.png".
            val profileDir = if (isGroup) CoreServiceImpl.groupChatDir else CoreServiceImpl.profilePictureDir
            var key = if (number != null) number else ""
            var name: String? = null
            if (extId != null) {
                key = extId.toString()
            }

            val z: ZangiContact?
            if (extId != null) {
                z = ZangiEngine.getInstance().contactService.contactCache.findContactByExtId(extId)
            } else {
                if (number != null) {
                    z = ZangiEngine.getInstance().contactService.contactCache.findContactByNumbers(number, null)
                } else {
                    z = null
                }
            }
            if (z != null) {
                // From here the key is always the contact's extId, so files and cache entries for
                // a contact found by number land under its id.
                key = z.extId.toString()
                if (cached) {
                    var b = BitmapFactory.decodeFile(getAvatarFilePath(key, sizeType))
                    if (b != null) return b
                }
                name = z.displayNameWithoutNumber
                val nums = z.numbers
                if (nums != null && nums.size > 0) {
                    for (phone in nums) {
                        var b: Bitmap? = null
                        // A number equal to this fixed literal gets the bundled app icon instead
                        // of a profile picture.
                        if (phone.fullNumber == "atom call") b = BitmapFactory.decodeResource(context?.resources, R.drawable.zangi_icon)
                        if (b != null) return prepareAvatarBitmap(key, b, sizeType, cached)
                        val prf = ZangiEngine.getInstance().getProfileService().getProfile(phone.fullNumber)
                        // Only profiles in state 2 or 0 have their avatar file read, and the image
                        // is rotated by its EXIF orientation; any other profile only lends its
                        // display name when none is known yet.
                        if (prf != null && (prf.state == 2 || prf.state == 0)) {
                            if (name == null || name == "") {
                                name = prf.displayName
                            }
                            val path = profileDir + phone.fullNumber + "/avatar.png"
                            b = BitmapFactory.decodeFile(path, BitmapFactory.Options())
                            if (b != null) {
                                val mb = MediaUtils.rotateBitmap(b, MediaUtils.getExifOrientation(path))
                                return prepareAvatarBitmap(key, mb, sizeType, cached)
                            }
                        } else if (prf != null && (name == null || name == "")) {
                            name = prf.displayName
                        }
                        val numberStr = phone.fullNumber
                        if (name != null && numberStr != null && numberStr != "") {
                            // A name that contains the phone number is dropped so the letter
                            // avatar is not built from digits of the number.
                            if (name.contains(numberStr)) name = null
                        }
                    }
                }
                if (context != null) {
                    // extId is passed as the system contacts row id for the photo lookup.
                    val contactPhotoBitmap = loadContactPhoto(context, z.extId!!, getAvatarSize(sizeType))
                    if (contactPhotoBitmap != null) {
                        return prepareAvatarBitmap(key, contactPhotoBitmap, sizeType, cached)
                    }
                }
            } else if (number != null) {
                if (isGroup) {
                    val c = ZangiEngine.getInstance().getStorageService().getConversation(number)
                    val grp = c?.zangiGroup
                    name = grp?.filedName
                    val path = profileDir + number + "/avatar.png"
                    val b = BitmapFactory.decodeFile(path, BitmapFactory.Options())
                    if (b != null) {
                        val mb = MediaUtils.rotateBitmap(b, MediaUtils.getExifOrientation(path))
                        return prepareAvatarBitmap(number, mb, sizeType, cached)
                    }
                } else {
                    val prf = ZangiEngine.getInstance().getProfileService().getProfile(number)
                    // For a number with no matching contact, the profile avatar is read only when
                    // the state is 2 or higher; a lower state still gives its display name.
                    if (prf != null && prf.state >= 2) {
                        name = prf.displayName
                        val path = profileDir + number + "/avatar.png"
                        val b = BitmapFactory.decodeFile(path, BitmapFactory.Options())
                        if (b != null) {
                            val mb = MediaUtils.rotateBitmap(b, MediaUtils.getExifOrientation(path))
                            return prepareAvatarBitmap(number, mb, sizeType, cached)
                        }
                    } else if (prf != null) {
                        name = prf.displayName
                    } else {
                        name = null
                    }
                    if (name != null && name.contains(number)) name = null
                }
            }
            if (context != null && name != null) {
                val letterBitmap = createLetterAvatarSized(context, name, sizeType, key)
                if (letterBitmap != null) {
                    return prepareAvatarBitmap(key, letterBitmap, sizeType, cached)
                }
            }
            // Reached when no picture and no usable name were found, so the default drawable is
            // still scaled, circled and possibly saved under this key.
            return prepareAvatarBitmap(key, ChatDrawables.getBitmap(context, R.drawable.ic_default_contact_avatar), sizeType, cached)
        }

        /**
         * Opens the contact's photo stream with high resolution preferred and decodes it at the
         * default density. Any exception is printed and null is returned, which sends
         * loadAvatarBitmap on to the letter avatar.
         */
        private fun loadContactPhoto(context: Context?, extId: Long, avatarSize: Int): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId)
                val inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context?.contentResolver, uri, true)
                inputStream?.let {
                    bitmap = BitmapFactory.Options().let { opt ->
                        opt.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                        opt.outWidth = avatarSize
                        opt.outHeight = opt.outWidth
                        BitmapFactory.decodeStream(inputStream, null, opt)
                    }
                    inputStream.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }

        /**
         * With the permission check passing and caching on, the bitmap goes to saveAvatarToDisk;
         * otherwise it is scaled without filtering and circled in memory. Either way a non-null
         * result is a size-by-size circle, and null stays null.
         */
        private fun prepareAvatarBitmap(key: String, bitmap: Bitmap?, sizeType: AvatarSizeType, cache: Boolean): Bitmap? {
            val returnBitmap: Bitmap?
            if (PermissionUtils.checkPermission(MainApplication.getMainContext(), 1007, false, null) && cache) {
                returnBitmap = saveAvatarToDisk(key, bitmap, sizeType)
            } else {
                if (bitmap != null) {
                    val avBitmap = Bitmap.createScaledBitmap(bitmap, getAvatarSize(sizeType), getAvatarSize(sizeType), false)
                    returnBitmap = toCircleBitmap(avBitmap)
                } else {
                    returnBitmap = bitmap
                }
            }
            return returnBitmap
        }

        /**
         * Scales with filtering to the exact size, circles it and writes it as PNG to
         * "Contacts/<key>/<size name>.png", returning the circled bitmap. A null key or an
         * IOException skips the disk and falls through to the same scaling and circling in memory.
         */
        private fun saveAvatarToDisk(key: String?, avatar: Bitmap?, sizeType: AvatarSizeType): Bitmap? {
            if (avatar == null) return null

            var bitmap = avatar
            val avatarSize = getAvatarSize(sizeType)
            if (key != null) {
                val folder = File(CoreServiceImpl.profilePictureDir + "Contacts/" + key)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                try {
                    val resFile = File(folder, getSizeFolderName(sizeType) + ".png")
                    val out = FileOutputStream(resFile)
                    try {
                    bitmap = if (avatar.width != avatarSize || avatar.height != avatarSize) {
                        Bitmap.createScaledBitmap(avatar, avatarSize, avatarSize, true)
                    } else {
                        avatar
                    }
                    val circleBitmap = toCircleBitmap(bitmap!!)
                    circleBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                    out.close()
                    return circleBitmap
                    } finally {
                        out.close()
                    }
                } catch (e: IOException) {
                    Logger.error("tagush", e.message)
                }
            }
            if (avatar.width == avatarSize && avatar.height == avatarSize) {
                return toCircleBitmap(avatar)
            } else {
                return toCircleBitmap(Bitmap.createScaledBitmap(avatar, avatarSize, avatarSize, true))
            }
        }

        fun toCircleBitmap(bitmap: Bitmap): Bitmap {
            // The output has the same dimensions as the input and starts fully transparent.
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val color = -0xbdbdbe
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.isAntiAlias = true
            val rect = Rect(0, 0, bitmap.width, bitmap.height)

            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)

            paint.color = color
            // The circle is centred at half the width and height with radius half the width, so a
            // 96 by 96 bitmap gives centre (48, 48) and radius 48; for a non-square bitmap the
            // radius still follows the width.
            canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(),
                    (bitmap.width / 2).toFloat(), paint)

            // SRC_IN keeps the source pixels only where the circle was drawn, so the corners stay
            // transparent; equal source and destination rects mean no scaling.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)

            return output
        }
    }

}
