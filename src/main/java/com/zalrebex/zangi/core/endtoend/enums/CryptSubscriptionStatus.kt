package com.zalrebex.zangi.core.endtoend.enums

/**
 * Whether a peer takes end-to-end encrypted messages. Stored by ordinal.
 */
enum class CryptSubscriptionStatus {
    OFF,
    ON
}
