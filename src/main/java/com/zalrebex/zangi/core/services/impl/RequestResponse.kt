package com.zalrebex.zangi.core.services.impl

/**
 * The answer of the rates and virtual-network endpoints: whether it succeeded, its data, and the
 * server's message when it did not.
 */
class RequestResponse<T> {
    var success: Boolean = false
    var data: T? = null
    var message: String? = null
}
