/*
 * Shares a chat message through the system chooser, picking the payload by message type. A contact
 * message is exported to a .vcf file in the temp directory and sent as a vCard. Text is sent as
 * plain text, and a location is sent as its text plus a maps link. Any other type is sent as a
 * file stream from the message's path or from the downloads folder. Sharing a contact depends on
 * call order: shareMessage must set the shared vcfFile before exportVcardToFile writes into it.
 */
package com.zalrebex.zangi.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.support.v4.content.FileProvider
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.google.gson.Gson
import java.io.File
import java.io.FileWriter

@SuppressLint("WrongConstant")
object MessageShareHelper {
    /**
     * Shared between shareMessage and exportVcardToFile, and holds the target of the most recent
     * contact export.
     */
    private var vcfFile: File? = null

    fun shareMessage(message: ZangiMessage?, context: Context) {
        message ?: return

        if (message.msgType == com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType.CONTACT) {
            val vcfDir = File("${CoreServiceImpl.tempDir}/vcf_contact")
            if (!vcfDir.exists()) {
                vcfDir.mkdirs()
            }

            vcfFile = File(vcfDir, "${message.msgId}.vcf")
            // Removes any file left by an earlier export with the same message id, so the exists()
            // check below reflects only this export.
            vcfFile!!.delete()

            exportVcardToFile(context, message)
            // The export writes nothing when no lookup key is found, so the share silently stops
            // here.
            if (!vcfFile!!.exists()) {
                return
            }

            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/x-vcard"
            val uri = FileProvider.getUriForFile(context, "com.atomcall.atom.provider", vcfFile!!)
            share.putExtra(Intent.EXTRA_STREAM, uri)

            if (share.action != null) {
                context.startActivity(Intent.createChooser(share, context.resources.getString(R.string.share_media)))
            }
            return
        }

        if (message.msgType == com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType.TXT || message.msgType == com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType.LOCATION) {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"

            // For example, a location message with text "Home" and msgInfo "40.7*-74.0" is shared
            // as "Home " followed by the maps link built from 40.7,-74.0.
            if (message.msgType == com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType.LOCATION) {
                val mapUrl = MessageShareHelper.buildMapsUrl(message)
                share.putExtra(Intent.EXTRA_TEXT, message.msg + " " + mapUrl)
            } else {
                share.putExtra(Intent.EXTRA_TEXT, message.msg)
            }
            if (share.action != null) {
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(Intent.createChooser(share, context.resources.getString(R.string.share_media)))
            }
            return
        }

        var fileExists = false
        var file: File = File(message.filePath)
        fileExists = file.exists()
        if (!fileExists) {
            // Fall back to the file's location in the downloads folder
            val msgInfo = message.msgInfo
            if (null != msgInfo && !msgInfo.isEmpty()) {
                try {
                    val fileInfo = Gson().fromJson(msgInfo, ZangiFileInfo::class.java)
                    // For example, file name "report" with file type "pdf" resolves to rootDir +
                    // "/Zangi Files/report.pdf", and with an empty type to ".../report".
                    val filePath = CoreServiceImpl.rootDir +"/Zangi Files/"+ fileInfo.getFileName()
                    val filePathNew : String = if (fileInfo.getFileType().isNotEmpty()){
                        filePath+"."+fileInfo.getFileType()
                    }else{
                        filePath
                    }
                    file = File(filePathNew)
                    // Compares canonical paths, so a stored name containing ".." that resolves
                    // outside the downloads folder is not shared.
                    if (!isInsideDir(file, File(CoreServiceImpl.rootDir + "/Zangi Files"))) {
                        return
                    }
                    try {
                        fileExists = file.exists()
                    } catch (e: Exception) {
                    }

                    if (!fileExists) {
                        return
                    }
                } catch (e: Exception) {
                    // A msgInfo that fails to parse as JSON, or any other failure in the fallback,
                    // ends the share without feedback.
                    return
                }

            }
        }

        // Stays false when the original file is missing and msgInfo is null or empty, so nothing
        // is shared in that case.
        if (fileExists) {
            val share = Intent(Intent.ACTION_SEND)
            if (message.msgType == ZangiMessage.MessageType.IMAGE) {
                var isGifImage = message.isGif()
                if (isGifImage) {
                    share.setType("image/gif")
                    // GIF shares also carry the message's extra value under the "id" key.
                    share.putExtra("id",message.getExtra())
                } else {
                    share.type = "image/*"
                }
            } else if (message.msgType == ZangiMessage.MessageType.VIDEO) {
                share.type = "video/*"
            } else if (message.msgType == ZangiMessage.MessageType.VOICE) {
                share.type = "audio/*"
            } else {
                share.type = "*/*"
            }
            // On API 24 and above a FileProvider content URI is used. If getUriForFile throws, for
            // example for a path the provider does not cover, a plain file URI is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    val photoUri = FileProvider.getUriForFile(context, "com.atomcall.atom.provider", file)
                    share.putExtra(Intent.EXTRA_STREAM, photoUri)
                    // Assigning flags replaces any earlier flags with only the read grant the
                    // receiving app needs to open the content URI.
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } catch (e: Exception) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                }
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            }
            if (share.action != null) {
                context.startActivity(Intent.createChooser(share, context.resources.getString(R.string.share_media)))
            }
        }
    }

    private fun isInsideDir(file: File, dir: File): Boolean {
        val base = dir.canonicalPath
        val target = file.canonicalPath
        // The appended separator keeps a sibling such as ".../Zangi Files2" and the directory
        // itself from passing the prefix test.
        return target.startsWith(base + File.separator)
    }

    /**
     * Copies the device contact's vCard into vcfFile. The embedded photo is cut off and TEL/EMAIL
     * parameters are rewritten to TYPE= form. Any failure while writing is only logged.
     */
    fun exportVcardToFile(context: Context, message: ZangiMessage) {
        val key = findContactLookupKey(context, message)
        if (key.isEmpty()) {
            return
        }
        val lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key)
        // The descriptor result is forced non-null, so a null from the resolver throws here rather
        // than returning quietly.
        val uri = context.applicationContext.contentResolver.openAssetFileDescriptor(lookupUri, "r")
        val fis = uri!!.createInputStream()
        // The whole stream is read, and both the stream and the descriptor are closed afterwards.
        val buf = try {
            fis.readBytes()
        } finally {
            fis.close()
            uri.close()
        }
        var VCard = String(buf)
        // Cut the card before the embedded photo and close it again
        if (VCard.contains("PHOTO;ENCODING")) {
            VCard = VCard.substring(0, VCard.indexOf("PHOTO;ENCODING"))
            VCard += "END:VCARD"
        }
        // Write phone and e-mail parameters as TYPE= entries
        var newVcard = ""
        val vcards = VCard.split("\n")
        if (vcards.isNotEmpty()) {
            for (vc in vcards) {
                var v = vc
                // For example, "TEL;CELL:+123" becomes "TEL;TYPE=CELL:+123". Every line, including
                // the last, gets a trailing "\n" when it is rejoined.
                if (v.startsWith("TEL;")) {
                    v = v.replace("TEL;", "TEL;TYPE=")
                } else if (v.startsWith("EMAIL;")) {
                    v = v.replace("EMAIL;", "EMAIL;TYPE=")
                }
                newVcard += "$v\n"
            }
        }

        try {
            // use closes the writer even if write throws. A failure leaves no new file, so
            // shareMessage stops at its exists() check.
            FileWriter(vcfFile).use { fwriter ->
                fwriter.write(newVcard)
            }
        } catch (e: Exception) {
            Logger.error("ShareManger .....  === ", e.message)
        }
    }

    /**
     * Tries each attached contact info in order, looking the contact up by e-mail if present, then
     * by full number, then by number. The first match whose device row yields a lookup key wins.
     * An info with no match, or with no row, moves on to the next one. Returns "" when nothing
     * matches.
     */
    fun findContactLookupKey(context: Context, message: ZangiMessage): String {
        val contactMessageInfos: List<ContactMessageInfo>? = message.contactMessageInfo
        if (contactMessageInfos == null || contactMessageInfos.isEmpty()) {
            return ""
        }

        for (info in contactMessageInfos) {
            val email = info.email
            val number = info.fullNumber
            var contact: ZangiContact? = null
            if (email != null && !email.isEmpty()) {
                contact = ZangiEngine.getInstance().contactService.findContact(email)
            }

            if (contact == null) {
                contact = ZangiEngine.getInstance().contactService.findContact(number)
            }

            if (contact == null) {
                contact = ZangiEngine.getInstance().contactService.findContact(info.number)
            }

            if (contact != null) {
                val uri = ContactsContract.Contacts.CONTENT_URI
                val projection = arrayOf(ContactsContract.Contacts.LOOKUP_KEY)
                // The contact's extId is concatenated straight into the selection, with no
                // selection arguments.
                val selection = ContactsContract.Contacts._ID + "=" + contact.extId
                val cursor = context.contentResolver.query(uri, projection, selection, null, null, null)
                if (cursor != null) {
                    // The cursor is closed on both the found and not-found paths before the method
                    // returns or moves to the next info.
                    if (cursor.moveToFirst()) {
                        val key = cursor.getString(0)
                        cursor.close()
                        return key
                    }

                    cursor.close()
                }
            }
        }
        return ""
    }

    fun buildMapsUrl(message: ZangiMessage?): String {
        if (message == null) return ""
        // msgInfo holds "latitude*longitude"
        val objectLocation = message.msgInfo
        val firstStartPoint = objectLocation.indexOf("*")
        // For example, "40.7*-74.0" splits at index 4 into latitude "40.7" and longitude "-74.0",
        // giving q=40.7,-74.0.
        val latitude = objectLocation.substring(0, firstStartPoint)
        val longitude = objectLocation.substring(objectLocation.indexOf("*") + 1)
        return "http://maps.apple.com/maps?q=$latitude,$longitude"
    }
}
