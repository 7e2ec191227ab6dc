package com.zalrebex.zangi.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES (ECB, PKCS5 padding) with a key set beforehand; the last result is kept as Base64 text.
 */
object AesCipher {

    private var key: SecretKeySpec? = null
    private var result: String = ""

    /** The key's UTF-8 bytes, cut or padded with zeros to 16 bytes. */
    @JvmStatic
    fun setKey(value: String) {
        key = SecretKeySpec(value.toByteArray(Charsets.UTF_8).copyOf(16), "AES")
    }

    @JvmStatic
    fun encrypt(text: String?) {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key ?: throw IllegalStateException("setKey first"))
        result = Base64.encodeToString(cipher.doFinal((text ?: "").toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** The Base64 text of what encrypt produced last. */
    @JvmStatic
    fun getKeyString(): String = result
}
