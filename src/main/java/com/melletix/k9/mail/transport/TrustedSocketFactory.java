/*
 * Wraps an SSLSocketFactory whose TLS context combines the client keys stored under an alias with
 * the trust manager TrustManagerFactory gives for a host. SmtpTransport uses only
 * getSocketFactory. The LayeredSocketFactory methods let the same context serve Apache HTTP
 * connections, either by opening a fresh TLS socket or by layering TLS over an existing one.
 */
package com.melletix.k9.mail.transport;

import com.melletix.k9.mail.store.KeyManagerFactory;
import com.melletix.k9.mail.store.TrustManagerFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS sockets that trust what TrustManagerFactory trusts for the host and offer the client key
 * stored under the alias, if any.
 */
public class TrustedSocketFactory implements LayeredSocketFactory {
    private final SSLSocketFactory mSocketFactory;

    public TrustedSocketFactory(String alias, String host, boolean secure)
            throws NoSuchAlgorithmException, KeyManagementException {
        // The key and trust managers are fixed at construction, so one instance serves one alias
        // and host pair.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManager[] keyManagers;
        try {
            keyManagers = KeyManagerFactory.getKeyManagers(alias);
        } catch (Exception e) {
            // Any failure reading the key is rethrown as a security exception, so callers handle
            // it like other TLS setup errors.
            throw new KeyManagementException("Unable to read the client key " + alias, e);
        }
        // A null random source makes the context use its default SecureRandom. The secure flag
        // goes to TrustManagerFactory along with the host.
        sslContext.init(keyManagers, new TrustManager[] {TrustManagerFactory.get(host, secure)}, null);
        mSocketFactory = sslContext.getSocketFactory();
    }

    public SSLSocketFactory getSocketFactory() {
        return mSocketFactory;
    }

    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        // A socket passed in is reused; otherwise a new unconnected TLS socket is created.
        Socket socket = sock != null ? sock : createSocket();
        try {
            // Binds only when a local address or port was asked for. A negative port is raised to
            // 0, which means any free port.
            if (localAddress != null || localPort > 0) {
                socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
            }
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            try {
                // The connect timeout comes from params, and a timeout is rethrown as the HTTP
                // library's ConnectTimeoutException.
                socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            } catch (SocketTimeoutException e) {
                throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
            }
        } catch (IOException e) {
            // Only a socket created here is closed on failure; a caller's socket stays the
            // caller's to close.
            if (sock == null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
        return socket;
    }

    public Socket createSocket() throws IOException {
        return mSocketFactory.createSocket();
    }

    /**
     * Returns true for any socket, since every socket from this factory is TLS.
     */
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return true;
    }

    /**
     * Layers TLS over an already connected socket. With autoClose set, closing the TLS socket also
     * closes the one underneath.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mSocketFactory.createSocket(socket, host, port, autoClose);
    }
}
