/*
 * Implements an X509TrustManager that accepts a server chain only if one certificate's SHA-1
 * fingerprint, formatted as colon-separated uppercase hex, equals the value ZangiWrapper returns
 * for UrlType.S_S. checkServerTrusted fingerprints each certificate in turn, stops at the first
 * match, and asks isSignedUpTo to confirm the lower links of the chain. The companion exposes a
 * lazily built SSLSocketFactory that installs this trust manager for its connections.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class CertificatePinningTrustManager : X509TrustManager {

    override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
    }

    // The chain is accepted as soon as one of its certificates has the pinned SHA-1 fingerprint
    // and every certificate below it is signed by the next one in the chain
    override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
        var isValid = false
        if (chain != null) {
            // Only the first certificate whose fingerprint matches is considered, because the loop
            // breaks there whether or not the signature check passes.
            for ((index, cert) in chain.withIndex()) {
                var sig: String? = null
                try {
                    val digest = MessageDigest.getInstance("SHA-1").digest(cert.encoded)
                    sig = bytesToHexString(digest)
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: CertificateEncodingException) {
                    e.printStackTrace()
                }
                val sigHex = sig
                // The fingerprint is compared with the value stored under UrlType.S_S, so the
                // formats must match exactly, e.g. "0A:FF:…".
                if (ZangiWrapper.getUrlByType(UrlType.S_S.ordinal) == sigHex) {
                    if (isSignedUpTo(chain, index)) {
                        isValid = true
                    }
                    break
                }
            }
        } else {
            // A null chain is rejected before any fingerprinting.
            throw CertificateException("Chain is null")
        }
        if (!isValid) {
            val stringBuilder = StringBuilder()
            stringBuilder.append("Certificate pinning failure\n")
            stringBuilder.append("  Peer certificate chain:\n")
            throw CertificateException(stringBuilder.toString())
        }
    }

    /**
     * For pinnedIndex 2 this checks that chain[0] and chain[1] are within their validity dates and
     * that chain[0] is signed by chain[1] and chain[1] by chain[2]; for pinnedIndex 0 the loop is
     * empty and it returns true.
     */
    private fun isSignedUpTo(chain: Array<X509Certificate>, pinnedIndex: Int): Boolean {
        return try {
            for (i in 0 until pinnedIndex) {
                chain[i].checkValidity()
                chain[i].verify(chain[i + 1].publicKey)
            }
            true
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    /**
     * Masking with 0xff turns a negative byte into 0–255, e.g. byte -1 becomes 255, formatted as
     * "ff" and then "FF"; byte 10 gives "a", padded to "0a", then "0A"; [10, -1] yields "0A:FF".
     */
    fun bytesToHexString(arr: ByteArray): String {
        val sb = StringBuilder(arr.size * 2)
        for (i in arr.indices) {
            var x = arr[i].toInt()
            x = x and 0xff
            var formatted = Integer.toHexString(x)

            if (formatted.length == 1) formatted = "0$formatted"
            if (formatted.length > 2) formatted = formatted.substring(formatted.length - 2, formatted.length)
            sb.append(formatted.toUpperCase())
            if (i < arr.size - 1) sb.append(':')
        }
        return sb.toString()
    }

    override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate>? {
        return null
    }

    companion object {
        // Socket factory whose connections are checked against the pinned certificate
        val factory: SSLSocketFactory by lazy {
            // By default lazy initialisation is synchronized, so the context and factory are built
            // once on first use and shared afterwards.
            val sc = SSLContext.getInstance("SSL")

            sc.init(null, arrayOf<TrustManager>(CertificatePinningTrustManager()), SecureRandom())

            sc.socketFactory
        }
    }

}
