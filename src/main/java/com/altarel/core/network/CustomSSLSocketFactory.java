/*
 * Supplies TLS sockets for the Apache HttpClient connection scheme. One SSLContext is created on
 * first use and then reused; its null init arguments select the platform's default key managers,
 * trust managers and random source. Both connect paths check the host name against the server
 * certificate with browser-compatible rules, and close the socket if the check fails. All
 * instances compare equal, because equals and hashCode go by class only.
 */
package com.altarel.core.network;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomSSLSocketFactory implements SocketFactory, LayeredSocketFactory {
    private SSLContext sslcontext = null;
    private static final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

    private static SSLContext createEasySSLContext() throws IOException {
        try {
            // Any failure to create or initialise the context is rethrown as an IOException that
            // carries only the message.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;

        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSSLContext() throws IOException {
        if (this.sslcontext == null) {
            this.sslcontext = createEasySSLContext();
        }
        
        return this.sslcontext;
    }

    /*
     * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket, java.lang.String, int, java.net.InetAddress, int, org.apache.http.params.HttpParams)
     */
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        // The connect timeout bounds connect; the read timeout is set on the socket after it
        // connects.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in by the caller must be an SSLSocket, or this cast fails.
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());

        try {
            // Binds locally only when an address or a positive port is given; a negative port then
            // becomes 0, so the system picks one.
            if ((localAddress != null) || (localPort > 0)) {
                if (localPort < 0) {
                    localPort = 0;
                }

                InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
                sslsock.bind(isa);
            }

            sslsock.connect(remoteAddress, connTimeout);
            sslsock.setSoTimeout(soTimeout);
        } catch (IOException e) {
            // Only a socket created here is closed; a socket passed in by the caller is left to
            // the caller.
            if (socket == null) {
                try {
                    sslsock.close();
                } catch (Exception ignored) {
                }
            }
            throw e;
        }

        // The host check runs after connect; on a mismatch the socket is closed and the
        // IOException propagates.
        verifyHost(host, sslsock);

        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = getSSLContext().getSocketFactory().createSocket();

        SSLSocket sslsocket = (SSLSocket) socket;
        if (sslsocket != null) {
            // Logs each new socket's enabled cipher suites under the tag SOCK.
            Log.i("SOCK", Arrays.toString(sslsocket.getEnabledCipherSuites()));
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one beneath it.
        SSLSocket sslsock = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHost(host, sslsock);
        return sslsock;
    }

    private static void verifyHost(String host, SSLSocket sslsock) throws IOException {
        try {
            // A name mismatch raises SSLException, which is an IOException, so it lands in the
            // catch below.
            hostnameVerifier.verify(host, sslsock);
        } catch (IOException e) {
            try {
                sslsock.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances are equal, but an instance of a subclass is not.
        return ((obj != null) && obj.getClass().equals(CustomSSLSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return CustomSSLSocketFactory.class.hashCode();

    }

    /**
     * Every socket counts as secure; the argument is not checked.
     */
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return true;
    }
}
