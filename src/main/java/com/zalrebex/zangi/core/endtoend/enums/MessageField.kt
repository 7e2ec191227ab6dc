package com.zalrebex.zangi.core.endtoend.enums

/**
 * The parts of a message that end-to-end encryption covers.
 */
enum class MessageField {
    A_MSG_TEXT,
    B_MSG_THUMB,
    C_MSG_INFO,
    D_FILE_MSG_REMOTE_PATH,
    E_FILE
}
