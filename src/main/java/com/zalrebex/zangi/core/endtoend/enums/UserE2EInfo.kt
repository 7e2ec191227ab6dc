package com.zalrebex.zangi.core.endtoend.enums

/**
 * What an encryption attempt found out about the peer.
 */
enum class UserE2EInfo {
    USER_SUPPORT_E2E,
    USER_NOT_SUPPORT_E2E,
    USER_SUPPORT_E2E_BAD_CRYPT,
    CAN_NOT_GET_USER_INFO_REQ_NOK
}
