/*
 * Starts the camera to take a photo into a chosen folder and starts a square crop of an image. The
 * photo's absolute path is kept in companion state. That state outlives the helper instance and is
 * read back with getCurrentPhotoPath when the camera result arrives. Crops check the source's
 * image type first and write to one fixed location under the temp directory.
 */
package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.Toast
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.MediaUtils
import com.soundcloud.android.crop.Crop
import java.io.File

public class PhotoCaptureHelper(activity: Activity) {
    /**
     * Nullable, and when it is null takePhoto launches nothing.
     */
    private var activity: Activity? = activity

    companion object {
        /**
         * This lives in the companion, so it survives the instance and is read through
         * getCurrentPhotoPath once the camera returns.
         */
        private var capturedImagePath : String? = null

        public fun getCurrentPhotoPath () : String? = capturedImagePath

        private fun getCroppedDir(): File {
            var file = File(CoreServiceImpl.tempDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            // Only the temp directory is created. "cropped" is returned as a path under it, which
            // becomes the crop output URI.
            return File(file.path+"/cropped")
        }

        public fun startCrop(source: Uri, resultBackCode: Int, activity: Activity) {
            val path = source.path
            // Unsupported types show a toast and no crop activity starts, so no result arrives for
            // resultBackCode.
            if (!MediaUtils.isSupportedImageType(path)) {
                Toast.makeText(activity, R.string.not_supported_image_type, Toast.LENGTH_SHORT).show()
                return
            }
            // Every crop targets the same output URI, whatever the source.
            var builder = Crop.of(source, Uri.fromFile(getCroppedDir()))
            builder.asSquare()
            builder.start(activity, resultBackCode)
        }
    }

    private fun startCameraCapture(resultBackCode: Int, path: String, name: String) {
        // When storage is unavailable it returns without launching the camera or updating
        // capturedImagePath.
        if (!MediaUtils.checkStorageAndCreateDirs()) {
            return
        }
        val photoCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var f = File(path)
        if (!f.exists()) {
            f.mkdirs()
        }
        // For example, path "/x/photos" and name "avatar" give "/x/photos/avatar.png".
        var file = File(f.path+"/"+name+".png")
        // Recorded before launch, so getCurrentPhotoPath returns this path even if the user
        // cancels the camera.
        capturedImagePath = file.absolutePath
        // Up to API 23 a file URI is passed. Above that a FileProvider content URI is built from
        // the application context.
        var capturedImageUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) Uri.fromFile(file) else FileProvider.getUriForFile(MainApplication.getInstance(),
                "com.atomcall.atom.provider", file)
        photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri)
        photoCaptureIntent.putExtra("android.intent.extra.sizeLimit", 3568813L)

        photoCaptureIntent.putExtra("return-data", true)
        activity?.startActivityForResult(photoCaptureIntent, resultBackCode)
    }


    public fun takePhoto(resultBackCode: Int, path: String, name: String) {
        startCameraCapture(resultBackCode, path,name)
    }

}
