/*
 * Accepts a TLS hostname only when it equals the wrapper's host name URL and the platform default
 * hostname verifier also accepts it for the session.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class ZangiHostnameVerifier: HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        return hostname == ZangiWrapper.getUrlByType(UrlType.HOST_NAME.ordinal) &&
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
