package com.zalrebex.zangi.core.endtoend.enums

/**
 * What storing a peer's subscription did: the peer was new, its status changed, or it was already
 * stored as it is.
 */
enum class CryptStatusInfo {
    ADDED,
    CHANGED,
    UNCHANGED
}
