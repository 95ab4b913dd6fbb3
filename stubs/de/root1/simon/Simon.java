// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Entry points: a registry serving named objects on a port, and lookups of such objects.
 */
public class Simon {

    /**
     * Listens on the port at once; an IOException when it is taken.
     */
    public static Registry createRegistry(int port) throws IOException {
        return new Registry(port);
    }

    public static Lookup createNameLookup(String host, int port) {
        return new Lookup(host, port);
    }

    /**
     * The address of the peer that the proxy's calls go to.
     */
    public static InetSocketAddress getRemoteInetSocketAddress(Object proxy) {
        return (InetSocketAddress) Connection.of(proxy).socket.getRemoteSocketAddress();
    }

    private Simon() {
    }
}
