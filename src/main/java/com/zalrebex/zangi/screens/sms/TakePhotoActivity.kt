/*
 * On a fresh start it makes a file in the temp dir named from the current millis, hands the camera
 * app a FileProvider URI with write permission, and waits for the result. The path is kept in the
 * instance state, so recreation while the camera is open neither starts a second capture nor loses
 * the file. A successful capture is sent off the main thread and returned under "path". Any other
 * outcome deletes the file and cancels.
 */
package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.ChatMessageService
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.ChatNavigator
import java.io.File

/**
 * Takes a photo, or a video with the extra capture_from_camera "video", with the camera app and
 * sends it to the chat on screen, as an answer to the message picked for reply. The result carries
 * the file's path under "path".
 */
class TakePhotoActivity : AppModeNotifierActivity() {
    private var filePath: String? = null
    private var video = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        video = intent.getStringExtra("capture_from_camera") == "video"
        filePath = savedInstanceState?.getString("path")
        // A restored path means a capture is already running, so nothing new is started.
        if (filePath != null) return
        val dir = File(CoreServiceImpl.tempDir)
        dir.mkdirs()
        // For example "capture" + millis + ".mp4" for video, or ".jpg" for a photo.
        val file = File(dir, "capture" + System.currentTimeMillis() + if (video) ".mp4" else ".jpg")
        filePath = file.absolutePath
        val capture = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.atomcall.atom.provider", file))
        // Passes the caller's quality through. When the caller gives none it defaults to 1, which
        // MediaStore defines as high quality.
        capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1))
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(capture, CAPTURE_REQUEST)
        } catch (e: Exception) {
            Logger.error(TAG, "no camera app " + e.message)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("path", filePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CAPTURE_REQUEST) return
        val path = filePath
        // A missing or empty file has length 0, so it is treated like a cancel even when the
        // camera reports OK.
        if (resultCode == Activity.RESULT_OK && path != null && File(path).length() > 0) {
            // send returns quietly when there is no conversation or jid, yet the result is still
            // OK with the path.
            send(path)
            setResult(Activity.RESULT_OK, Intent().putExtra("path", path))
        } else {
            path?.let { File(it).delete() }
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    private fun send(path: String) {
        val conversation = ChatNavigator.getCurrentConversation() ?: return
        val jid = conversation.conversationJid ?: return
        // A video goes as a file message with its own name. A photo goes as a described file with
        // no description.
        val message = if (video) {
            ChatMessageService.createFileMessage(jid, File(path).name, path, null, conversation.isGroup)
        } else {
            ChatMessageService.createDescribedFileMessage(jid, null, path, null, conversation.isGroup)
        }
        val reply = ChatNavigator.getSelectedMessage()
        // Cleared so that later messages are not also sent as answers to the same message.
        ChatNavigator.setSelectedMessage(null)
        MainApplication.mainExecutor.execute { ZangiEngine.getInstance().messagingService.sendFile(message, reply) }
    }

    companion object {
        private const val TAG = "TakePhotoActivity"
        private const val CAPTURE_REQUEST = 7
    }
}
