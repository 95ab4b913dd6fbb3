// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon;

import de.root1.simon.exceptions.EstablishConnectionFailed;
import de.root1.simon.exceptions.LookupFailedException;

import java.io.IOException;
import java.net.Socket;

/**
 * Looks up objects bound in the registry at host and port, each over a connection of its own.
 */
public class Lookup {

    final String host;
    final int port;
    ClassLoader classLoader = Lookup.class.getClassLoader();

    Lookup(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * @return a proxy implementing the interfaces that the bound object's SimonRemote names
     */
    public Object lookup(String name) throws LookupFailedException, EstablishConnectionFailed {
        Connection connection;
        try {
            connection = new Connection(new Socket(host, port), null, classLoader);
        } catch (IOException e) {
            throw new EstablishConnectionFailed("failed to connect to " + host + ':' + port + ": " + e);
        }
        try {
            return connection.call(name, null, null);
        } catch (LookupFailedException e) {
            connection.close();
            throw e;
        } catch (Throwable t) {
            connection.close();
            throw new LookupFailedException("failed to look up " + name + " at " + host + ':' + port + ": " + t);
        }
    }

    public void addClosedListener(Object proxy, ClosedListener listener) {
        Connection.of(proxy).listeners.add(listener);
    }

    /**
     * Closes the proxy's connection.
     *
     * @return whether it was open
     */
    public boolean release(Object proxy) {
        return Connection.of(proxy).close();
    }
}
