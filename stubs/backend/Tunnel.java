/*
 * Back-end replacement (the virtual-network server can't be had here): the HTTPS proxy that the
 * settings https.proxyHost and https.proxyPort point the app's client at. A CONNECT to the
 * virtual-network host is answered by TLS under the stand-in certificate (data/networks.vnet.example.p12,
 * which the setting javax.net.ssl.trustStore names as the only one trusted), and the requests
 * inside go on to the back end's own HTTP server. Other hosts are refused.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class Tunnel {
    static final String HOST = "networks.vnet.example";
    static final String PASSWORD = "vnet-stand-in";
    /** The stand-in certificate and its key: the trust store too. */
    final File keystore;
    private final SSLSocketFactory tls;
    private final int target;
    private final ServerSocket server;

    /** A proxy on a free loopback port whose tunnels to HOST end at the HTTP server on the target port. */
    Tunnel(File keystore, int target) throws IOException {
        this.keystore = keystore;
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        this.target = target;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    void start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> open(s), "tunnel-client");
                } catch (IOException e) {
                    return;
                }
            }
        }, "tunnel-accept");
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        close(server);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Reads the CONNECT request; for HOST, takes the TLS over the socket and passes both ways to the HTTP server. */
    private void open(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String request = line(in);
            while (!line(in).isEmpty()) {
                // the request's headers
            }
            OutputStream out = client.getOutputStream();
            if (!request.startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket secure = (SSLSocket) tls.createSocket(client, HOST, 443, true);
            secure.setUseClientMode(false);
            Socket http = new Socket(InetAddress.getLoopbackAddress(), target);
            daemon(() -> pipe(secure, http), "tunnel-in");
            pipe(http, secure);
        } catch (IOException e) {
            close(client);
        }
    }

    /** One CRLF-ended line, read byte by byte so that nothing after it is taken from the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buf = new byte[8192];
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                to.getOutputStream().write(buf, 0, n);
                to.getOutputStream().flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
