/*
 * Turns a NOTIFICATION message that carries system-message JSON into a plain single-chat text
 * message from the number in that JSON, then creates or updates the local profile for that number.
 * getMessage returns the message unchanged if it is not a notification, its JSON cannot be parsed,
 * or the JSON has no number. The private helper creates a profile named after the label when none
 * exists. For an existing profile, it acts only when the info has an image: it renames the profile
 * and downloads the avatar again when the filename differs, otherwise it only renames.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.google.gson.Gson
import com.google.gson.JsonParseException

object SystemMessageProfileModul {

    private fun systemMessageProfileCreateOrUpdate(number: String, systemMessageInfo: SystemMessageInfo) {
        val profileManager = ZangiEngine.getInstance().profileService
        val profile = profileManager.getProfile(number)
        val image = systemMessageInfo.image
        // A missing image, bucket or key becomes an empty string.
        val bucket = if (image != null) image?.bucket ?: "" else ""
        val key = if (image != null) image?.key ?: "" else ""
        if (profile == null) {
            val newProfile = Profile()
            newProfile.firstName = systemMessageInfo.label
            newProfile.lastName = ""
            profileManager.saveUserProfileValues(newProfile, number)
            if (image != null) {
                // The profile path is the bucket and key joined by "*".
                newProfile.path = bucket + "*" + key
                ProfileServiceImpl.getInstance().downloadProfileImageWithHash(newProfile, number, "avatar", bucket, key, image?.filename)
            }
        } else if (image != null) {
            // For example, a stored img of "a.png" and an incoming filename of "b.png" lead to a
            // rename plus a new download.
            if (profile.img != image?.filename) {
                profile.firstName = systemMessageInfo.label
                ProfileServiceImpl.getInstance().updateProfile(profile, number)
                ProfileServiceImpl.getInstance().downloadProfileImageWithHash(profile, number, "avatar", bucket, key, image?.filename)
            } else if (!profile.firstName.equals(systemMessageInfo.label)) {
                profile.firstName = systemMessageInfo.label
                ProfileServiceImpl.getInstance().updateProfile(profile, number)
            }
        }
    }

    fun getMessage(msg: ZangiMessage): ZangiMessage {
        if (!msg.getMsgType().equals(ZangiMessage.MessageType.NOTIFICATION)) {
            return msg
        }

        val msgInfo = msg.getMsgInfo()

        // A parse error and a null result from Gson both return the original message.
        val systemMessageInfo: SystemMessageInfo = try {
            Gson().fromJson(msgInfo, SystemMessageInfo::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return msg
        var number: String = systemMessageInfo.number ?: return msg
        // A leading plus is removed, so "+123" becomes "123" before it is used as sender, alias
        // and chat.
        if (number.startsWith("+")) number = number.substring(1)
        msg.setFrom(number)
        msg.setAlias(number)
        msg.setMsgInfo("NOTIFICATION")
        // Chat is read back from the sender number that was just set.
        msg.setChat(msg.getFrom())
        msg.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT)
        msg.setFirstName(systemMessageInfo.label)
        msg.setMsgType("TXT")
        // The verified flag is changed only when the JSON includes it.
        if (systemMessageInfo.verified != null) msg.setVerified(systemMessageInfo.verified!!)

        //CREATE OR UPDATE PROFILE
        systemMessageProfileCreateOrUpdate(number, systemMessageInfo)
        return msg
    }
}
