package com.zalrebex.zangi.core.endtoend.enums

/**
 * Where a message stands in end-to-end encryption. Stored by ordinal with the message.
 */
enum class CryptType {
    DO_NOT_ENCRYPT,
    NEED_TO_ENCRYPT,
    NEED_TO_ENCRYPT_TWICE,
    MANY_ATTEMPTS_TO_ENCRYPT,
    ENCRYPTED_OK,
    DO_NOT_DECRYPT,
    NEED_TO_DECRYPT,
    DECRYPTED_OK,
    BAD_FILE_DECRYPT
}
