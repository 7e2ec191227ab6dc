/*
 * Loads avatar bitmaps into ImageViews through three layers: the in-memory BitmapCache, a
 * DiskLruCache of PNG files, and a background ImageLoadTask that finds or draws the avatar.
 * loadImageWithCallbacks turns the url into a key by dropping every character outside lowercase
 * letters, digits and hyphens, then tries memory. On a miss it queues a task on the shared
 * executor. That task tries disk, then a saved avatar file, contact photos and finally an initials
 * tile, and caches what it finds. The view's tag ties each view to its latest request, and the
 * single disk cache is shared by every task, with `lock` serialising the check-then-write and the
 * reads.
 */
package com.zalrebex.zangi.utils

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.DisplayMetrics
import android.widget.ImageView

import com.jakewharton.disklrucache.DiskLruCache

import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader

import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.math.max

/**
 * The object owns one disk cache, one thread pool and the lazily read tile size, all shared by
 * every load in the process.
 */
@SuppressLint("StaticFieldLeak")
object ThumbnailCache {

    private const val TAG = "ThumbnailCache"
    /**
     * Twenty mebibytes is the size limit passed to DiskLruCache.open.
     */
    private const val DISK_CACHE_SIZE: Long = 20L * 1024 * 1024
    /**
     * Disk entries are written as PNG at quality 100.
     */
    private val compressFormat = Bitmap.CompressFormat.PNG
    /**
     * Guards reading from disk and the check-then-write in cacheBitmap, so two tasks with the same
     * key cannot both write an entry.
     */
    private val lock = Any()

    private var diskCache: DiskLruCache

    /**
     * Runs on first access to the object and opens the cache with app version 1 and one value per
     * entry, so every read and write uses stream index 0.
     */
    init {
        val cacheDir: File = getCacheDirectory()
        diskCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE)
        // The stored flag defaults to true, so a store with no saved value clears the cache on the
        // first start and then records false.
        val shouldClearCache: Boolean = shouldClearCache()
        if (shouldClearCache) {
            setClearOnStartup(false)
            clearCache()
            // the cleared cache is closed, so it is opened again
            diskCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE)
        }
    }

    /**
     * Uses the same key cleanup as the loaders. For example "+1 (555)-12" becomes "1555-12", so
     * entries written for that url are found again. The avatar deletion gets the key unchanged,
     * and any exception is only printed.
     */
    fun removeBitmap(key: String) {
        try {
            val keyAfterReplc: String = key.replace("[^0-9a-z-]*".toRegex(), "")
            BitmapCache.removeBitmap(keyAfterReplc)
            diskCache.remove(keyAfterReplc)
            AvatarImageView.deleteContactAvatars(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Prefers the app context's cache directory and falls back to the CoreServiceImpl cache path
     * when there is no context or no cache dir.
     */
    private fun getCacheDirectory(): File {
        val useInternalStorage: Boolean =
            ZangiEngine.getInstance().context != null &&
                    ZangiEngine.getInstance().context.cacheDir != null

        return if (useInternalStorage) {
            ZangiEngine.getInstance().context.cacheDir
        } else {
            File(CoreServiceImpl.cacheDir)
        }
    }

    private fun shouldClearCache(): Boolean {
        return ZangiEngine.getInstance().configurationService.getBoolean("is_to_cleare_esy_loader_4.7.2.2", true)
    }

    /**
     * Deletes every entry and leaves the cache closed, which is why init opens it again
     * afterwards.
     */
    fun clearCache() {
        diskCache.delete()
    }

    private fun setClearOnStartup(clear: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean("is_to_cleare_esy_loader_4.7.2.2", clear, true)
    }

    /**
     * Same as loadImageWithCallbacks, with ZangiUtils.getCroppedBitmap passed as the transform.
     */
    fun loadImage(
        context: Context?,
        iv: ImageView?,
        url: String?,
        displayName: String?,
        isGroupImage: Boolean,
        defaultImage: Int,
        callback: ((Bitmap?) -> Void?)? = null
    ) {
        loadImageWithCallbacks(
            context,
            iv,
            url,
            displayName,
            isGroupImage,
            defaultImage,
            transform = { bitmap -> ZangiUtils.getCroppedBitmap(bitmap) },
            callback = callback
        )
    }

    /**
     * A null view returns at once without calling the callback. An empty url, a key that is empty
     * after cleanup, or any exception gives the callback null and shows defaultImage.
     */
    fun loadImageWithCallbacks(
        context: Context?,
        iv: ImageView?,
        url: String?,
        displayName: String?,
        isGroupImage: Boolean,
        defaultImage: Int,
        transform: ((Bitmap) -> Bitmap)?,
        callback: ((Bitmap?) -> Void?)?
    ) {
        if (iv == null) {
            return
        }

        try {
            if (url.isNullOrEmpty()) {
                callback?.invoke(null)
                setImageOrTag(iv, null, defaultImage)
            } else {
                // For example, a url made only of uppercase letters and punctuation cleans to "",
                // which takes the default-image branch.
                val key = url.replace("[^0-9a-z-]*".toRegex(), "")

                if (key.isNotEmpty()) {
                    // Keys of 40 or more characters never use memory or disk, so they are loaded
                    // from source every time.
                    val cachedBitmap: Bitmap? = if (key.length < 40) {
                        getFromMemoryCache(key)
                    } else {
                        null
                    }

                    when {
                        cachedBitmap != null -> {
                            // A memory hit is applied and reported on the calling thread; no task
                            // is started.
                            setImageOrTag(iv, cachedBitmap, defaultImage)
                            callback?.invoke(cachedBitmap)
                        }
                        else -> {
                            // The default image is shown right away while the task runs. Only a
                            // non-null result replaces it, and only while the view's tag is still
                            // this task, so a view loaded again meanwhile keeps its new image.
                            val task = ImageLoadTask()
                            iv.tag = task
                            iv.setImageResource(defaultImage)
                            // The order of these arguments is the order doInBackground reads
                            // params[0] to params[7], so the two must change together.
                            executor.let { exec ->
                                task.executeOnExecutor(
                                    exec,
                                    context,
                                    iv,
                                    key,
                                    displayName,
                                    isGroupImage,
                                    defaultImage,
                                    transform,
                                    callback
                                )
                            }
                        }
                    }
                } else {
                    callback?.invoke(null)
                    setImageOrTag(iv, null, defaultImage)
                }
            }
        } catch (e: Exception) {
            callback?.invoke(null)
            setImageOrTag(iv, null, defaultImage)
        }
    }

    /**
     * Ten core threads; the maximum is the larger of 10 and twice the processors minus one, e.g.
     * 15 on 8 processors. With the unbounded queue, tasks wait in the queue once the core threads
     * are busy.
     */
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        10,
        max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
        500L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>(),
        ExecutorRejectionHandler
    )

    /**
     * Matches a one-character string only when that character is not a digit, so a false match
     * means the character is a digit.
     */
    val nonDigitPattern: Pattern = Pattern.compile("[^0-9]*")
    /**
     * Read from resources on first use; used as the size for contact photos and initials tiles.
     */
    private val TILE_SIZE: Int by lazy {
        val context: Context = ZangiEngine.getInstance().context
        context.resources.getDimension(R.dimen.letter_tile_size).toInt()
    }

    /**
     * Runs in the background and returns the bitmap paired with its view, so onPostExecute can
     * check that view's tag.
     */
    class ImageLoadTask : AsyncTask<Any?, Void?, Pair<Bitmap?, ImageView>>() {
        @Suppress("UNCHECKED_CAST")
        override fun doInBackground(vararg params: Any?): Pair<Bitmap?, ImageView> {
            val context: Context = params[0] as Context
            val iv: ImageView = params[1] as ImageView
            val key: String = params[2] as String
            val displayName: String? = params[3] as String?
            val isGroupImage: Boolean = params[4] as Boolean
            val defaultImage: Int = params[5] as Int
            // A failed cast of the transform or callback is logged and treated as absent rather
            // than stopping the load.
            val transform: ((Bitmap) -> Bitmap)? = try {
                params[6] as ((Bitmap) -> Bitmap)?
            } catch (e: Exception) {
                Logger.e(TAG, "exception = ${e.message}")
                null
            }
            val callback: ((Bitmap?) -> Void?)? = try {
                params[7] as ((Bitmap?) -> Void?)?
            } catch (e: Exception) {
                Logger.e(TAG, "exception = ${e.message}")
                null
            }

            // A disk hit is stored in memory and returned as read, with no transform, because only
            // transformed bitmaps are written to disk.
            if (key.length < 40 && hasDiskEntry(key)) {
                val diskBitmap = readFromDiskCache(key)
                if (diskBitmap != null) {
                    cacheInMemory(key, diskBitmap)
                    // The callback runs on the worker thread here and below, not on the main
                    // thread.
                    callback?.invoke(diskBitmap)
                    Logger.e("TAG", "getBitmapFromDiskCache")
                    return Pair(diskBitmap, iv)
                }
            }

            val bitmapFromSource: Bitmap? = loadAvatarBitmap(context, key, displayName, isGroupImage)
            // only avatars found for the key are written to the disk cache, not the default image
            val saveToDisk = bitmapFromSource != null

            // With no avatar found, the default image is decoded from its raw resource so that the
            // transform and callback still get a bitmap.
            val bitmap: Bitmap? = bitmapFromSource ?: context.resources.openRawResource(defaultImage).use {
                BitmapFactory.decodeStream(it)
            }

            var transformedBitmap: Bitmap? = bitmap
            if (bitmap != null) {
                transform?.let {
                    val result = it.invoke(bitmap)
                    // A null transform result keeps the untransformed bitmap.
                    if (result != null) transformedBitmap = result
                }

                if (saveToDisk && key.length < 40) {
                    // cacheBitmap stores the transformed bitmap in memory and, if absent, on disk.
                    cacheBitmap(key, transformedBitmap!!)
                }
            }

            callback?.invoke(transformedBitmap)
            return Pair(transformedBitmap, iv)
        }

        override fun onPostExecute(result: Pair<Bitmap?, ImageView>) {
            super.onPostExecute(result)
            // A null result, or a view loaded again since this task started, leaves the view as it
            // is. The tag is updated so that a later memory hit with the same bitmap skips
            // resetting it.
            if (result.first != null && result.second.tag === this) {
                setImageOrTag(result.second, result.first, null)
                result.second.setImageBitmap(result.first)
            }
        }

        /**
         * Tries, in order: the avatar file under the group or profile directory; for contacts, the
         * avatar under the contact's ppUriSuffix and then the contacts-provider photo; and finally
         * an initials tile built from a name.
         */
        private fun loadAvatarBitmap(
            context: Context,
            key: String,
            displayName: String?,
            isGroupImage: Boolean
        ): Bitmap? {
            val bitmap = when {
                key == "atom call" -> {
                    BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
                }
                else -> {
                    val pictureDirectory =
                        if (isGroupImage) CoreServiceImpl.groupChatDir else CoreServiceImpl.profilePictureDir
                    var bitmapLoad: Bitmap? =
                        BitmapFactory.decodeFile(
                            "$pictureDirectory$key/avatar.png",
                            BitmapFactory.Options()
                        )

                    if (bitmapLoad != null) {
                        // The saved file is rotated by its own EXIF orientation before use.
                        bitmapLoad = MediaUtils.rotateBitmap(
                            bitmapLoad,
                            MediaUtils.getExifOrientation("$pictureDirectory$key/avatar.png")
                        )
                    } else {
                        var extId: Long = 0
                        var name: String? = null

                        if (isGroupImage) {
                            val conversation =
                                ZangiEngine.getInstance().storageService.getConversation(key)
                            val group = conversation?.zangiGroup

                            if (conversation != null && group != null) {
                                // A group's stored name is used only when no displayName was
                                // given, and the conversation's field id becomes extId.
                                name = if (TextUtils.isEmpty(displayName)) group.filedName else displayName
                                extId = conversation.conversationFildId
                            } else {
                                name = displayName
                                extId = -1
                            }
                        } else {
                            // Tries the key with a leading "+", then, if that gives -1, the key
                            // with PhoneUtils.getZipCode() removed.
                            extId = ContactUtils.getContactIdByNumber(context.contentResolver, "+$key")
                            Logger.i(TAG, "Ankap -> $key, id -> $extId")
                            if (extId == -1L && key != null) {
                                val newKey = key.replace(PhoneUtils.getZipCode(), "")
                                extId = ContactUtils.getContactIdByNumber(context.contentResolver, newKey)
                                Logger.i(TAG, "Ankap -> 2 $key, id -> $extId")
                            }
                            // A positive id is looked up in the contact service; otherwise the
                            // contacts manager is searched by the raw key.
                            val contact: ZangiContact? = if (extId > 0) {
                                ZangiEngine.getInstance().contactService.getContactById(extId)
                            } else {
                                ContactsManager.getContactByNumber(key)
                            }

                            if (contact != null) {
                                // From here extId is the contact's own extId, which is what the
                                // photo lookup and the initials tile use.
                                extId = contact.extId
                                if (!TextUtils.isEmpty(contact.ppUriSuffix)) {
                                    bitmapLoad =
                                        BitmapFactory.decodeFile(
                                            "$pictureDirectory${contact.ppUriSuffix}/avatar.png",
                                            BitmapFactory.Options()
                                        )
                                }
                                if (bitmapLoad == null) {
                                    bitmapLoad = loadContactPhoto(context, extId, TILE_SIZE)
                                }
                            }

                            // A given displayName always wins. Without one, the name comes from
                            // the contact, else from the profile for the key. Example: key "a7b3"
                            // gives digits "73", extId 73, and a profile "Ann" "Lee" gives "Ann
                            // Lee".
                            if (bitmapLoad == null && TextUtils.isEmpty(displayName)) {
                                name = when {
                                    contact != null -> contact.displayNameWithoutNumber
                                    key != null -> {
                                        val number =
                                            try {
                                                key.replace("[^0-9]*".toRegex(), "")
                                            } catch (e: Exception) {
                                                ""
                                            }

                                        if (number != "") {
                                            extId = try {
                                                // A digit string too long for a Long makes extId 0.
                                                number.toLong()
                                            } catch (e: Exception) {
                                                0L
                                            }
                                            val profile =
                                                ZangiEngine.getInstance().profileService.getProfile(key)

                                            if (profile != null) {
                                                var firstName = ""

                                                if (!TextUtils.isEmpty(profile.firstName)) {
                                                    firstName = profile.firstName
                                                }

                                                if (!TextUtils.isEmpty(profile.lastName)) {
                                                    firstName += " " + profile.lastName
                                                }

                                                firstName
                                            } else {
                                                ""
                                            }
                                        } else {
                                            ""
                                        }
                                    }
                                    else -> ""
                                }
                            } else {
                                name = displayName
                            }
                        }

                        // An empty or null name leaves bitmapLoad null, so the task falls back to
                        // the default image.
                        if (bitmapLoad == null && name != null && !TextUtils.isEmpty(name)) {
                            var initials = ""
                            val trimmedName = name.trim()

                            // initials are only built for names starting with a digit or a letter
                            if (trimmedName.isNotEmpty() &&
                                (!nonDigitPattern.matcher(trimmedName[0].toString()).matches()
                                        || trimmedName[0].isLetter())
                            ) {
                                // Splits on single spaces, so "anna  lee" gives an empty second
                                // part and only "A". "anna maria lee" gives "AM", and "anna 2"
                                // gives "A" because the second part must start with a letter.
                                val parts = trimmedName.split(" ".toRegex())
                                    .dropLastWhile { it.isEmpty() }
                                    .toTypedArray()

                                if (parts.isNotEmpty() && !TextUtils.isEmpty(parts.getOrNull(0))) {
                                    initials = parts[0][0].toString()

                                    if (parts.size > 1 &&
                                        !TextUtils.isEmpty(parts.getOrNull(1)) &&
                                        parts[1][0].isLetter()
                                    ) {
                                        initials += parts[1][0].toString()
                                    }
                                }
                            }

                            val avatarImage =
                                ContactAvatarLoader(context, true)
                            // The uppercased initials and extId are passed to createAvatar at
                            // TILE_SIZE.
                            bitmapLoad =
                                avatarImage.createAvatar(initials.uppercase(Locale.getDefault()), extId, TILE_SIZE)
                        }
                    }

                    bitmapLoad
                }
            }

            return bitmap
        }

        /**
         * Opens the contact's photo stream, asking for the high-resolution photo, and decodes it
         * with the target density set to the default 160 dpi. No photo, or any exception, gives
         * null.
         */
        private fun loadContactPhoto(
            context: Context,
            extId: Long,
            wDimension: Int
        ): Bitmap? {
            var bitmapImage: Bitmap? = null
            try {
                val contactUri =
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId)
                val input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.contentResolver,
                    contactUri,
                    true
                )

                if (input != null) {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    options.outWidth = wDimension
                    options.outHeight = options.outWidth

                    bitmapImage = BitmapFactory.decodeStream(input, null, options)
                    input.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return bitmapImage
        }
    }

    /**
     * Returns the result of compress, and the stream is closed by use before the caller commits or
     * aborts.
     */
    private fun writeCompressed(img: Bitmap, c: DiskLruCache.Editor): Boolean =
        c.newOutputStream(0).buffered(DEFAULT_BUFFER_SIZE).use {
            img.compress(compressFormat, 100, it)
        }

    /**
     * Flushes the journal and then commits when compression succeeded, and aborts otherwise. On
     * any exception the editor is aborted, so the entry is not left open.
     */
    private fun writeToDiskCache(key: String, img: Bitmap) {
        var c: DiskLruCache.Editor? = null

        try {
            // If diskCache.edit returns null, nothing is written.
            c = diskCache.edit(key.replace("[^0-9a-z-]*".toRegex(), "")) ?: return
            if (writeCompressed(img, c)) {
                diskCache.flush()
                c.commit()
            } else {
                c.abort()
            }
        } catch (e: Exception){
            if (c != null) {
                try {
                    c.abort()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * The snapshot is closed by use after decoding, including on the early return; read errors are
     * printed and give null.
     */
    private fun readFromDiskCache(key: String): Bitmap? {
        synchronized(lock) {
            try {
                diskCache.get(key)?.use { s ->
                    return s.getInputStream(0)?.buffered(DEFAULT_BUFFER_SIZE)?.let {
                        BitmapFactory.decodeStream(it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }
    }

    /**
     * The memory copy is stored first, so a load started next finds it in memory even before the
     * disk write finishes.
     */
    private fun cacheBitmap(key: String, bitmap: Bitmap) {
        cacheInMemory(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
        synchronized(lock) {
            if (!hasDiskEntry(key.replace("[^0-9a-z-]*".toRegex(), ""))) {
                writeToDiskCache(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            }
        }
    }

    /**
     * Only reports whether a readable snapshot exists, closing it at once. Errors are printed and
     * count as absent.
     */
    private fun hasDiskEntry(key: String): Boolean {
        try {
            diskCache.get(key)?.use {
                return true
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
        return false
    }

    // Memory cache methods
    private fun cacheInMemory(key: String, bitmap: Bitmap) {
        // An existing memory entry for the key is kept rather than replaced.
        if (getFromMemoryCache(key) == null) {
            cacheInMemoryPrivate(key, bitmap)
        }
    }

    private fun cacheInMemoryPrivate(key: String, bitmap: Bitmap) {
        try {
            BitmapCache.putBitmap(key, bitmap)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Cleans the key itself, so callers may pass a raw url. Any exception from the cache is
     * reported as a miss.
     */
    fun getFromMemoryCache(key: String): Bitmap? {
        return try {
            BitmapCache.getBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The tag holds the hash of what was last set: a resource id, which is its own hash, or a
     * bitmap; while a load runs it holds the load's task. Setting the same one again is skipped.
     * With no bitmap and no resource, nothing changes.
     */
    private fun setImageOrTag(iv: ImageView?, bitmap: Bitmap?, resId: Int?) {
        // Comparing hashes means a different bitmap with the same hash as the current tag is not
        // applied.
        if (bitmap == null) {
            if (resId != null && iv?.tag != resId.hashCode()) {
                iv?.tag = resId.hashCode()
                iv?.setImageResource(resId)
            }
        } else {
            if (iv?.tag != bitmap.hashCode()) {
                iv?.tag = bitmap.hashCode()
                iv?.setImageBitmap(bitmap)
            }
        }
    }
}
