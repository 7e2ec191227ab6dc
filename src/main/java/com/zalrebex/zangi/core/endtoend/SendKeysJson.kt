package com.zalrebex.zangi.core.endtoend

/**
 * A user's public key as the back end keeps it: the number and the X.509-encoded public key in
 * Base64.
 */
class SendKeysJson(var number: String? = null, var publicKey: String? = null)
