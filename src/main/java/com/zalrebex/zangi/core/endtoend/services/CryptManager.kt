/*
 * Keeps this user's EC key pair in the configuration service, creating it on first use, and
 * publishes the public key with addKeysToServer. encrypt runs on a single worker thread. It skips
 * groups and peers whose subscription is OFF, gets the peer's public key from storage or the back
 * end through peerKey, derives the shared AES key in sharedKey and seals each message part with
 * seal. decrypt runs on the caller's thread and reverses this with open, after dropping the stored
 * peer key when the sender has reset. encrypt reports its outcome to the callback as a UserE2EInfo
 * value, and decrypt returns null when it fails.
 */
package com.zalrebex.zangi.core.endtoend.services

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.util.Base64
import com.google.gson.Gson
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endtoend.SecurityKey
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.filetransfer.BaseTransfer
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import java.io.FileNotFoundException
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.TreeMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.functions.Function5

/**
 * End-to-end encryption of one-to-one messages. Each user has an EC key pair; its public key is
 * kept in the back end's file store under the bucket "e2ekeys" and the user's number. Two users
 * share the AES key derived (ECDH, then SHA-256) from one's private and the other's public key;
 * each part of a message is sealed with AES-GCM under a fresh IV. A peer's public key is stored
 * locally (SecurityKey) once fetched; whether the peer takes encrypted messages is its
 * subscription.
 */
object CryptManager {
    private const val TAG = "CryptManager"
    private const val BUCKET = "e2ekeys"
    /**
     * These are the keys under which the Base64 private key, the public key and the upload flag
     * are kept in the configuration service.
     */
    private const val PRIVATE_KEY = "E2E_PRIVATE_KEY.com.beint.zangi.core.c.b"
    private const val PUBLIC_KEY = "E2E_PUBLIC_KEY.com.beint.zangi.core.c.b"
    private const val UPLOADED = "E2E_KEYS_UPLOADED.com.beint.zangi.core.c.b"

    /**
     * One thread runs the queued jobs in submission order, so uploads and encryptions never
     * overlap and callbacks arrive in the order encrypt was called.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Per-number reset flags, read and written only inside blocks synchronized on this map.
     */
    private val resets = HashMap<String, Boolean>()
    /**
     * Cached result of the permission check; null means it hasn't been checked since start or
     * since ressetIsStoragePermission.
     */
    private var storagePermission: Boolean? = null

    fun isStoragePermission(): Boolean {
        var granted = storagePermission
        if (granted == null) {
            // Checked once and then cached, so a permission granted or revoked later is seen only
            // after ressetIsStoragePermission.
            granted = ContextCompat.checkSelfPermission(MainApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            storagePermission = granted
        }
        return granted
    }

    fun ressetIsStoragePermission() {
        storagePermission = null
    }

    fun isUploadedToServer(): Boolean {
        // Stays false until addKeysToServer has stored an answer.
        return settings().getBoolean(UPLOADED, false)
    }

    /**
     * Publishes this user's public key, making the key pair first if there is none.
     */
    fun addKeysToServer() {
        worker.execute {
            try {
                // publicKey() creates the key pair on first use, so the first upload also
                // generates the keys. A missing number becomes an empty string.
                val keys = SendKeysJson(myNumber() ?: "", Base64.encodeToString(publicKey().encoded, Base64.NO_WRAP))
                val connection = BaseTransfer.open(BUCKET, keys.number ?: "", "PUT")
                val code = try {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(Gson().toJson(keys).toByteArray()) }
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
                // Integer division tests for a 2xx status: 201 / 100 is 2 and stores true, while
                // 404 / 100 is 4 and stores false, replacing any earlier true.
                settings().putBoolean(UPLOADED, code / 100 == 2, true)
            } catch (e: IOException) {
                Logger.error(TAG, "addKeysToServer: $e")
            }
        }
    }

    /**
     * Seals each part of attr for number on a worker thread, then calls back with the message id,
     * what was found out about the peer, the number and the sealed parts.
     */
    fun encrypt(isGroup: Boolean, msgId: String?, number: String, attr: TreeMap<MessageField, Any>,
                callback: Function5<String?, UserE2EInfo, String?, TreeMap<MessageField, Any>?, SendKeysJson?, Unit>) {
        worker.execute {
            // A null subscription means the peer was never recorded. It isn't OFF, so the key is
            // still looked up.
            if (isGroup || storage().getUserSubscription(number)?.status == CryptSubscriptionStatus.OFF) {
                callback(msgId, UserE2EInfo.USER_NOT_SUPPORT_E2E, number, attr, null)
                return@execute
            }
            val peerKey = try {
                peerKey(number)
            } catch (e: FileNotFoundException) {
                callback(msgId, UserE2EInfo.USER_NOT_SUPPORT_E2E, number, attr, null)
                return@execute
            } catch (e: IOException) {
                Logger.error(TAG, "encrypt: $e")
                callback(msgId, UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK, number, attr, null)
                return@execute
            } catch (e: Exception) {
                Logger.error(TAG, "encrypt: $e")
                callback(msgId, UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK, number, attr, null)
                return@execute
            }
            val sealed = try {
                val key = sharedKey(peerKey)
                val result = TreeMap<MessageField, Any>()
                for ((field, value) in attr) {
                    // Byte arrays are sealed as they are; any other value is turned into UTF-8
                    // text, sealed and Base64-encoded. A 5-byte text gives 12 IV bytes, 5 cipher
                    // bytes and a 16-byte tag, 33 bytes before Base64.
                    result[field] = if (value is ByteArray) seal(key, value) else Base64.encodeToString(seal(key, value.toString().toByteArray()), Base64.NO_WRAP)
                }
                result
            } catch (e: Exception) {
                // Any failure in key agreement or sealing is logged and reported below as
                // USER_SUPPORT_E2E_BAD_CRYPT, together with the original parts.
                Logger.error(TAG, "encrypt: $e")
                null
            }
            if (sealed == null) {
                callback(msgId, UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT, number, attr, null)
            } else {
                // The fifth callback argument is null on every path here.
                callback(msgId, UserE2EInfo.USER_SUPPORT_E2E, number, sealed, null)
            }
        }
    }

    /**
     * Opens the parts of a message from number. A message sent without a key (isExistKey not 1)
     * comes back as it is; null means the parts could not be opened. After the sender reset its
     * keys (reset), its public key is fetched again.
     */
    fun decrypt(msgId: String?, number: String, data: TreeMap<MessageField, Any>, isExistKey: Int, reset: Boolean): TreeMap<MessageField, Any>? {
        // Any value other than 1 means the parts were never sealed.
        if (isExistKey != 1) {
            return data
        }
        if (reset) {
            // Dropping the stored key makes peerKey fetch the sender's current public key from the
            // back end.
            deleteSecurityKey(number)
        }
        return try {
            val key = sharedKey(peerKey(number))
            val result = TreeMap<MessageField, Any>()
            for ((field, value) in data) {
                // Mirrors encrypt: byte arrays are opened as they are, and anything else is
                // Base64-decoded, opened and turned back into a String. A value that was sent as
                // its toString therefore comes back as a String.
                result[field] = if (value is ByteArray) open(key, value) else String(open(key, Base64.decode(value.toString(), Base64.NO_WRAP)))
            }
            result
        } catch (e: Exception) {
            // A wrong key or altered data makes the GCM tag check throw, and one failing part
            // makes the whole result null.
            Logger.error(TAG, "decrypt $msgId from $number: $e")
            null
        }
    }

    fun setCryptSubscription(number: String, status: CryptSubscriptionStatus) {
        storage().setUserSubscription(UserSubscription(number, status))
    }

    fun deleteSecurityKey(number: String) {
        storage().deleteSecurityKey(number)
    }

    fun setReset(reset: Boolean, number: String) {
        // The flag lives only in memory, so it is lost when the process ends.
        synchronized(resets) { resets[number] = reset }
    }

    fun getResset(number: String): Boolean {
        return synchronized(resets) { resets[number] ?: false }
    }

    private fun peerKey(number: String): PublicKey {
        // A locally stored key wins. The back end is asked only when none is stored, and a fetched
        // key is saved for later calls.
        var stored = storage().getSecurityKey(number)?.publicKey
        if (stored == null) {
            val connection = BaseTransfer.open(BUCKET, number, "GET")
            try {
                // A 404 becomes FileNotFoundException, which encrypt reports as
                // USER_NOT_SUPPORT_E2E.
                if (connection.responseCode == 404) {
                    throw FileNotFoundException(number)
                }
                val keys = Gson().fromJson(connection.inputStream.reader().readText(), SendKeysJson::class.java)
                stored = Base64.decode(keys.publicKey, Base64.NO_WRAP)
            } finally {
                connection.disconnect()
            }
            // The key is stored with no record data, so SecurityKeyDAO writes a record length of
            // 0.
            storage().setSecurityKey(SecurityKey(number, stored, null))
        }
        // The bytes are an X.509-encoded EC public key, the same form publicKey().encoded has when
        // addKeysToServer uploads it.
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(stored))
    }

    private fun sharedKey(peerKey: PublicKey): SecretKeySpec {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey())
        agreement.doPhase(peerKey, true)
        // ECDH gives both users the same secret from their own private key and the other's public
        // key. Hashing that secret with SHA-256 yields 32 bytes, used as an AES-256 key.
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
    }

    private fun seal(key: SecretKeySpec, plain: ByteArray): ByteArray {
        val iv = ByteArray(12)
        // A fresh random 12-byte IV on each call keeps two seals under the same key from sharing
        // an IV.
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The IV is placed in front of the ciphertext and its 128-bit tag, the layout open reads
        // back.
        return iv + cipher.doFinal(plain)
    }

    private fun open(key: SecretKeySpec, sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are taken as the IV and the rest as ciphertext plus tag; input
        // shorter than 12 bytes throws.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    /**
     * Both key getters lock the same object, so two threads can't run makeKeys at once and create
     * two different pairs.
     */
    @Synchronized
    private fun publicKey(): PublicKey {
        makeKeys()
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(settings().getString(PUBLIC_KEY, null), Base64.NO_WRAP)))
    }

    @Synchronized
    private fun privateKey(): PrivateKey {
        makeKeys()
        return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(settings().getString(PRIVATE_KEY, null), Base64.NO_WRAP)))
    }

    private fun makeKeys() {
        // Only the private key is checked; the public key is written right after it.
        if (settings().getString(PRIVATE_KEY, null) != null) {
            return
        }
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val pair = generator.generateKeyPair()
        // The private key is stored in PKCS#8 form and the public key in X.509 form, the forms
        // privateKey() and publicKey() decode.
        settings().putString(PRIVATE_KEY, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP), true)
        settings().putString(PUBLIC_KEY, Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP), true)
    }

    private fun myNumber(): String? {
        return PhoneUtils.getNumberFromJid(settings().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""))
    }

    /**
     * Both services are looked up on each call rather than held in a field.
     */
    private fun settings() = ZangiEngine.getInstance().getConfigurationService()

    private fun storage() = ZangiEngine.getInstance().getStorageService()
}
