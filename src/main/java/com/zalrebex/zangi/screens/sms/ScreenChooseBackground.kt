/*
 * Lets the user pick a chat background, either for one conversation named by an intent extra or
 * for the app-wide default. On create it moves older custom .jpg files from the thumbs folder into
 * the custom backgrounds folder and resolves the current background. It then fills a three-column
 * grid with the user's custom image first, followed by the default thumbnails on disk. Tapping a
 * grid item, pressing "none" or picking a gallery image all end in changeBackground, which stores
 * the new path and marks it selected in the adapter. The activity registers as the background
 * service's delegate: versionCheckFinished starts downloads when the server version differs, and
 * downloadCompeted stores that version and rebuilds the grid.
 */
package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter.ImageGridAdapter
import com.zalrebex.zangi.core.call.BackgroundListener
import com.zalrebex.zangi.core.call.ZangiBackgroundService
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.items.BackgroundThumb
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.utils.ItemSpacingDecoration
import com.zalrebex.zangi.utils.ScreenUtils
import org.jetbrains.anko.dimen
import java.io.File
import java.io.IOException

class ScreenChooseBackground : AppModeNotifierActivity(), BackgroundListener {

    /**
     * Loaded from storage for userJid. It stays null when there is no extra or no stored
     * conversation, and changes then go to the default background instead.
     */
    private var conversation: Conversation? = null
    /**
     * Backing list handed to the adapter. Click positions index straight into it, so every rebuild
     * must keep the same order: custom thumb first, then the defaults.
     */
    private val gridArray = ArrayList<BackgroundThumb>()
    /**
     * Comes from the intent extra and is normalised in onCreate. It becomes the encoded
     * "customBackground" name when there is no per-user target. It is also the base of the custom
     * image file name "$userJid.jpg".
     */
    private var userJid: String? = null

    private val mZangiBackgroundService: ZangiBackgroundService
    private val CLASS_NAME: String = ScreenChooseBackground::class.java.canonicalName
    private val gridAdapter: ImageGridAdapter

    /**
     * "-1" means no pending version. backgroundVersionOnReceivers sets it, and downloadCompeted
     * persists it and refreshes only when it differs from "-1".
     */
    private var version: String? = "-1"

    /**
     * Each access calls findViewById, so these views are usable only after setContentView in
     * onCreate.
     */
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val toolbar_shadow: View get() = findViewById(R.id.toolbar_shadow)
    private val progressLayout: View get() = findViewById(R.id.progressLayout)
    private val noneBackCheck: View get() = findViewById(R.id.noneBackCheck)
    private val chooseBgGridView: RecyclerView get() = findViewById(R.id.chooseBgGridView)
    private val openGalleryButton: View get() = findViewById(R.id.openGalleryButton)
    private val noneButton: View get() = findViewById(R.id.noneButton)

    init {
        gridAdapter = ImageGridAdapter()
        // The service is fetched here, but this activity becomes its delegate only in onCreate.
        mZangiBackgroundService = NotificationHelper.getInstance().backgroundService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_choose_background)
        mZangiBackgroundService.setDelegate(this)

        val thumbsDir = File(CoreServiceImpl.thumbsDir)
        val customThumbsTmp = File(CoreServiceImpl.customBackgroundsDir)

        // Runs once, while the custom folder does not exist yet. Each .jpg whose name is longer
        // than 9 characters is copied, then deleted, which moves it. For example, "a007.jpg" (8
        // characters) stays, while "customBg1.jpg" (13 characters) moves.
        if (!customThumbsTmp.exists() && thumbsDir.exists()) {
            val images = thumbsDir.listFiles()

            if (images.size != 0) {
                customThumbsTmp.mkdirs()
                val backgrounds = thumbsDir.listFiles()

                for (file in backgrounds) {
                    if (!file.isDirectory && file.absolutePath.toLowerCase().endsWith(".jpg")) {
                        if (file.name.length > 9) {
                            val newFile = File(customThumbsTmp.absolutePath + "/" + file.name)
                            newFile.createNewFile()
                            MediaUtils.copyFile(file, newFile)
                            file.delete()
                        }
                    }
                }
            }
        }

        hideShadowAfterLollipop()
        setSupportActionBar(toolbar)
        supportActionBar?.setShowHideAnimationEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.chat_bg)

        progressLayout.visibility = View.VISIBLE
        // Lookup order: configuration value, falling back to "a007.jpg", then the stored value
        // overrides it. A non-empty per-conversation backgroundPath overrides both.
        var defBackground = NotificationHelper.getInstance().configurationService.getString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
        defBackground = NotificationHelper.getInstance().storageService.getString("DEFAULT_BACKGROUND_PATH", defBackground)

        userJid = intent?.extras?.getString(AppConstants.userIndividualBackgroundAction)
        if (!TextUtils.isEmpty(userJid)) {
            // Ids starting with "gid" are kept as they are. Others are formatted as numbers with
            // the country code before the conversation lookup.
            if (!userJid!!.startsWith("gid")) {
                userJid = PhoneUtils.formatNumber(userJid, PhoneUtils.getCountryCode(), false)
            }
            conversation = storageService.getConversation(userJid)
            if (conversation != null) {
                val backgroundPathLength = conversation!!.backgroundPath?.length ?: 0
                if (backgroundPathLength > 0) {
                    defBackground = conversation!!.backgroundPath
                }
            }

        }

        // "def" is the marker for no background, so it shows the check beside the none button.
        if (defBackground == "def") {
            noneBackCheck.visibility = View.VISIBLE
        }

        val mLayoutManager = GridLayoutManager(this, 3)
        val itemSpacingDecoration = ItemSpacingDecoration(3, dimen(R.dimen.photo_spacing), false)

        // Selection is keyed by file name alone, so "/x/y/a007.jpg" selects "a007.jpg".
        val backgroundName = File(defBackground).name
        gridAdapter.setSelectedId(backgroundName)

        gridAdapter.checkEmpty(userJid)

        gridAdapter.setListener(object : ImageGridAdapter.OnItemClickListener {
            // Reads the path at the tapped position from gridArray. Any exception, such as an
            // index outside the current list, is only logged.
            override fun onItemClick(position: Int) {
                noneBackCheck.visibility = View.GONE

                try {
                    gridArray[position].path
                    val src = gridArray[position].path
                    changeBackground(src)
                } catch (e: Exception) {
                    Logger.error(CLASS_NAME, e.message)
                }

            }

        })
        chooseBgGridView.layoutManager = mLayoutManager
        chooseBgGridView.adapter = gridAdapter
        chooseBgGridView.setHasFixedSize(true)

        chooseBgGridView.addItemDecoration(itemSpacingDecoration)

        openGalleryButton.setOnClickListener {
            galleryButtonHandler()
        }

        // Deletes this user's custom image files and stores "def". It then rebuilds the grid
        // through the stored version, so the removed custom thumb disappears.
        noneButton.setOnClickListener {
            noneBackCheck.visibility = View.VISIBLE
            deleteCustomBg()
            changeBackground("def")
            backgroundVersionOnReceivers()
        }

        val networkService = NotificationHelper.getInstance().networkService

        // When online, settings are requested and the result arrives through versionCheckFinished.
        // When offline, the grid is built from files already on disk.
        if (networkService.isActive()) {
            mZangiBackgroundService.downloadSettings()
        } else {
            gridArray.clear()
            val defaultThumbs = defaultThumbs

            val customThumb = getCustomThumbForUser(userJid)
            if (customThumb != null) {
                gridArray.add(customThumb)
            }
            gridArray.addAll(defaultThumbs)
            gridAdapter.setItems(gridArray)

            progressLayout.visibility = View.GONE
        }

        // Without a per-user target, userJid becomes the encoded "customBackground".
        // changeBackground recognises it to write the global default, and saveBitmap uses it as
        // the file name. It is set before refreshBackgrounds so the custom thumb lookup uses it.
        if (conversation == null && TextUtils.isEmpty(userJid)) {
            userJid = PhoneUtils.encodeName("customBackground")
        }

        refreshBackgrounds()

    }

    /**
     * Removes both copies of "$userJid.jpg": the one in the custom folder and the one in the
     * density folder of backgrounds. It does nothing for a null or empty id.
     */
    private fun deleteCustomBg() {
        if (userJid.isNullOrEmpty()) {
            return
        }
        val filename = "$userJid.jpg"

        val customFile = File(CoreServiceImpl.customBackgroundsDir + filename)
        if (customFile.exists()) {
            customFile.delete()
        }

        val bgFile = File(CoreServiceImpl.backgroundsDir + MediaUtils.getDensityName() + "/" + filename)
        if (bgFile.exists()) {
            bgFile.delete()
        }
    }

    /**
     * Returns a thumb only for a regular file named "$userJid.jpg" in the custom folder. It
     * returns null for a null or empty id, or when the file is missing.
     */
    private fun getCustomThumbForUser(userJid: String?): BackgroundThumb? {
        if (userJid.isNullOrEmpty()) {
            return null
        }
        val path = File(CoreServiceImpl.customBackgroundsDir).absolutePath
        val filePath = "$path/$userJid.jpg"

        val customThumb = File(filePath)

        if (customThumb.exists() && !customThumb.isDirectory) {
            return BackgroundThumb(customThumb.absolutePath, customThumb.name)
        }
        return null
    }

    /**
     * With no argument, the stored version is used, so the comparison always matches and downloads
     * start only when no thumbs are on disk. Example: stored "3" and server "4" start the
     * downloads and keep "4" in version until downloadCompeted writes it.
     */
    private fun backgroundVersionOnReceivers(newVersion: String? = null) {
        version = newVersion ?: NotificationHelper.getInstance().configurationService.getString(AppConstants.backgroundsVersionLocaleValueAction, "-1")

        if (version == NotificationHelper.getInstance().configurationService.getString(AppConstants.backgroundsVersionLocaleValueAction, "-1")) {
            gridArray.clear()
            val defaultThumbs = defaultThumbs
            if (defaultThumbs.isEmpty()) {
                val density = MediaUtils.getDensityName()
                // Fetches full-size assets for this screen density plus thumbnails and shows
                // progress. The grid is rebuilt later by downloadCompeted.
                mZangiBackgroundService.downloadScreenAssets(density)
                mZangiBackgroundService.downloadThumbnails()

                progressLayout?.visibility = View.VISIBLE
            } else {
                val customThumb = getCustomThumbForUser(userJid)
                if (customThumb != null) {
                    gridArray.add(customThumb)
                }
                gridArray.addAll(defaultThumbs)
                gridAdapter.setItems(gridArray)

                progressLayout?.visibility = View.GONE
            }

        } else {
            val density = MediaUtils.getDensityName()
            mZangiBackgroundService.downloadScreenAssets(density)
            mZangiBackgroundService.downloadThumbnails()

            progressLayout?.visibility = View.VISIBLE
        }
    }

    private fun hideShadowAfterLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar_shadow.visibility = View.GONE
        }
    }

    private fun changeBackground(src: String) {
        // Custom images keep the same path when replaced, so the image loader cache is cleared
        // first; otherwise the cached bitmap for that path would be out of date.
        if (BaseImageLoader.getInstance() != null) {
            BaseImageLoader.getInstance().clearCache()
        }
        var oldPath = ""
        // The per-conversation branch needs both a jid and a stored conversation. Otherwise only
        // the encoded "customBackground" id writes the global default. Any other jid without a
        // conversation changes only the selection.
        if (userJid.isNullOrEmpty() || conversation == null) {
            if (userJid == PhoneUtils.encodeName("customBackground")) {
                NotificationHelper.getInstance().storageService.putString("DEFAULT_BACKGROUND_PATH", src)
                ChatNavigator.updateDefaultBackground()
            }
        } else {
            // The old path is captured before it is overwritten so ChatNavigator can release it.
            // The open conversation's copy is updated too.
            oldPath = conversation!!.backgroundPath ?: ""
            conversation!!.backgroundPath = src
            ChatNavigator.getCurrentConversation()?.backgroundPath = src
            NotificationHelper.getInstance().storageService.updateConversation(conversation)
            ChatNavigator.onConversationBackgroundChanged(conversation!!, null)
            ChatNavigator.releaseOldBackground(oldPath, conversation!!.conversationJid)
        }

        val backgroundName = File(src).name
        gridAdapter.setSelectedId(backgroundName)
        gridAdapter.notifyDataSetChanged()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The none check is hidden up front, and any result other than OK shows it again.
        noneBackCheck.visibility = View.GONE

        if (resultCode != Activity.RESULT_OK) {
            noneBackCheck.visibility = View.VISIBLE
            return
        }

        if (data != null) {
            val selectedImage = data.data
            if (selectedImage != null) {
                var src: String? = ""

                // Document-picker branch. An empty resolved path means the image is read through
                // the Uri: a persistable permission is taken and the bitmap is decoded from a
                // descriptor. A non-empty path is scaled and saved from the file.
                if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                    var smallFilePath: String? = ""
                    val filePath = MediaUtils.getPath(selectedImage)

                    if (filePath.isNullOrEmpty()) {
                        smallFilePath = filePath

                        val intent = intent
                        // The grant flags are taken from this activity's own launch intent, masked
                        // to the read and write bits.
                        val takeFlags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                        contentResolver.takePersistableUriPermission(selectedImage, takeFlags)
                        try {
                            val bInfo = getBitmapFromUri(selectedImage)
                            smallFilePath = saveBitmap(bInfo)
                        } catch (exception: Exception) {
                            Logger.error(CLASS_NAME, "!!!!! ERROR cannot save bitmap $exception")
                        }

                    } else {
                        smallFilePath = saveImage(filePath)
                    }

                    src = smallFilePath
                }
                // gallery
                if (requestCode == RESULT_LOAD_IMAGE) {
                    var smallFilePath: String? = ""
                    val filePathColumn = arrayOf<String>(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA)
                    val cursor = this.contentResolver.query(selectedImage, filePathColumn, null, null, null)
                    try {
                        cursor.moveToFirst()
                        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                        val picturePath = cursor.getString(columnIndex)
                        smallFilePath = saveImage(picturePath)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        cursor.close()
                    }
                    if (smallFilePath != null) {
                        src = smallFilePath
                    }
                }
                if (src != null) {
                    changeBackground(src)
                }

                // Rebuilds the grid from the stored version so a newly saved custom thumb appears
                // first.
                backgroundVersionOnReceivers()
            }
        }
    }

    /**
     * An empty path returns "". The decode width is min(1636, screen width): a 1080-wide screen
     * gives 1080, and an 1800-wide screen gives 1636. An IOException is logged, and "" is
     * returned.
     */
    private fun saveImage(filePath: String): String? {
        if (filePath.isEmpty()) {
            return ""
        }
        var smallFilePath: String? = ""
        try {
            val bitmap = MediaUtils.decodeScaledBitmapFile(filePath, Math.min(1636, ScreenUtils.getScreenSize(this)[0]))
            smallFilePath = saveBitmap(bitmap)
        } catch (e: IOException) {
            Logger.error(CLASS_NAME, e.message)
        }
        return smallFilePath
    }

    /**
     * Writes the bitmap twice under "$userJid.jpg", once to the custom folder that feeds the grid
     * thumb and once to the density folder of backgrounds, removing old files first. It returns
     * the density path used as the background, or "" for a null bitmap or an IOException.
     */
    private fun saveBitmap(bitmap: Bitmap?): String {
        var smallFileName: File
        var src = ""
        if (bitmap == null) {
            return src
        }

        val filename = "$userJid.jpg"

        val customFile = File(CoreServiceImpl.customBackgroundsDir + filename)
        smallFileName = File(CoreServiceImpl.backgroundsDir + MediaUtils.getDensityName() + "/" + filename)

        try {
            if (customFile.exists()) {
                deleteRecursive(customFile)
            }
            if (smallFileName.exists()) {
                deleteRecursive(smallFileName)
            }

            MediaUtils.saveBitmapToFile(CoreServiceImpl.customBackgroundsDir + filename, bitmap, false)
            MediaUtils.saveBitmapToFile(CoreServiceImpl.backgroundsDir + MediaUtils.getDensityName() + "/" + filename, bitmap, true)

            src = CoreServiceImpl.backgroundsDir + MediaUtils.getDensityName() + "/" + filename
        } catch (e: IOException) {
            Logger.error(CLASS_NAME, "e = " + e.toString())
        }

        return src
    }

    // FILE UTILS
    private fun deleteRecursive(fileOrDirectory: File) {
        // Children are deleted before their directory, since File.delete removes only empty
        // directories.
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)

        fileOrDirectory.delete()
    }

    private fun galleryButtonHandler() {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"

        // Below KitKat it uses a GET_CONTENT chooser. Otherwise it uses OPEN_DOCUMENT, started
        // only if some activity resolves it. The request code picks the branch in
        // onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            photoPickerIntent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(photoPickerIntent, "select_picture"), RESULT_LOAD_IMAGE)
        } else {
            photoPickerIntent.action = Intent.ACTION_OPEN_DOCUMENT
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
            if (photoPickerIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(photoPickerIntent, GALLERY_KITKAT_INTENT_CALLED)
            } else {
                Logger.warn("START_ACTIVITY_ERROR", "No Intent available to handle action")
            }
        }

    }

    @Throws(IOException::class)
    private fun getBitmapFromUri(selectedfileUri: Uri): Bitmap? {
        // Decodes in two passes: bounds only, then an inSampleSize chosen for a square of
        // min(1636, screen width), then the real decode. It returns null when no descriptor is
        // available.
        val parcelFileDescriptor = contentResolver.openFileDescriptor(selectedfileUri, "r")
        var image: Bitmap? = null

        if (parcelFileDescriptor != null && parcelFileDescriptor.fileDescriptor != null) {
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // reads only the image size into options
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
            val size = Math.min(1636, ScreenUtils.getScreenSize(this)[0])
            options.inSampleSize = MediaUtils.calculateInSampleSize(options.outWidth, options.outHeight, size, size)
            options.inJustDecodeBounds = false
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
            parcelFileDescriptor.close()
        }
        return image
    }

    /**
     * Rescans the thumbs folder on every access and keeps only regular files ending in .jpg,
     * compared case-insensitively. It is empty when the folder is missing, unreadable or empty.
     */
    private val defaultThumbs: ArrayList<BackgroundThumb>
        get() {
            val images = File(CoreServiceImpl.thumbsDir)

            val backgroundsList = ArrayList<BackgroundThumb>()

            if (images.exists() && images.listFiles() != null) {
                val dirList = images.listFiles()

                if (dirList.size == 0) {
                    return backgroundsList
                }
                val backgrounds = images.listFiles()

                for (file in backgrounds) {
                    if (!file.isDirectory && file.absolutePath.toLowerCase().endsWith(".jpg")) {
                        backgroundsList.add(BackgroundThumb(file.absolutePath, file.name))
                    }
                }
            }

            if (backgroundsList.isEmpty()) {
            }

            return backgroundsList
        }

    /**
     * Uses the same ordering as the other rebuilds, custom thumb first, and hides the progress
     * view.
     */
    private fun refreshBackgrounds() {
        gridArray.clear()
        val defaultThumbs = defaultThumbs

        val customThumb = getCustomThumbForUser(userJid)
        if (customThumb != null) {
            gridArray.add(customThumb)
        }
        gridArray.addAll(defaultThumbs)
        gridAdapter.setItems(gridArray)

        progressLayout?.visibility = View.GONE
    }

    override fun versionCheckFinished(newVersion: String?) {
        // Service callbacks are posted to the UI thread because the handler touches views and the
        // adapter.
        runOnUiThread { backgroundVersionOnReceivers(newVersion) }
    }

    override fun downloadCompeted() {
        // The version is persisted only for a real pending value, so the next check finds it
        // equal, and then the grid is rebuilt on the UI thread.
        if (version != "-1") {
            NotificationHelper.getInstance().configurationService.putString(AppConstants.backgroundsVersionLocaleValueAction, version)

            runOnUiThread {
                refreshBackgrounds()
            }
        }
    }

    /**
     * These request codes tell the two picker flows apart in onActivityResult.
     */
    companion object {
        private const val RESULT_LOAD_IMAGE = 1
        private const val GALLERY_KITKAT_INTENT_CALLED = 21233
    }

}
