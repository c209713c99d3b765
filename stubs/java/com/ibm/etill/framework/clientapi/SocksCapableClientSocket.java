// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;

/** A socket connected to host:port through a SOCKS proxy (directly when socksHost is null or blank). */
public class SocksCapableClientSocket extends Socket {
    public SocksCapableClientSocket(String host, int port, String socksHost, int socksPort) throws IOException {
        super(socks(socksHost) ? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socksHost, socksPort)) : Proxy.NO_PROXY);
        try {
            // Through a proxy the name is resolved by the proxy.
            connect(socks(socksHost) ? InetSocketAddress.createUnresolved(host, port) : new InetSocketAddress(host, port));
        } catch (IOException e) {
            close();
            if (!(e instanceof SocketException) || e instanceof ConnectException) throw e;
            // A refused proxy comes as a plain SocketException; callers expect a ConnectException.
            ConnectException ce = new ConnectException(e.getMessage() + " (via SOCKS " + socksHost + ":" + socksPort + ")");
            ce.initCause(e);
            throw ce;
        }
    }

    private static boolean socks(String socksHost) {
        return socksHost != null && !socksHost.trim().isEmpty();
    }
}
