/*
 * Wraps one default-initialised TLS socket factory and sends the socket from each createSocket
 * override through enableTls, which narrows its enabled protocols. Cipher-suite queries go
 * straight to the wrapped factory, so only the protocol list differs from it.
 */
package com.zalrebex.zangi.core.services.impl

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The platform's socket factory with TLS 1.1 and 1.2 switched on: API 16-21 support them but
 * leave them off by default.
 */
class TLSSocketFactory : SSLSocketFactory() {
    /**
     * Initialising with three nulls gives the default key managers, trust managers and random
     * source; each instance builds its own context.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    private fun enableTls(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Only those two of the supported versions stay on, so TLS 1.0 is switched off too; a
            // socket supporting neither ends with an empty list.
            socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.1" || it == "TLSv1.2" }.toTypedArray()
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            enableTls(delegate.createSocket(address, port, localAddress, localPort))
}
