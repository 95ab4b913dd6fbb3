// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon;

import de.root1.simon.exceptions.NameBindingException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the objects bound by name to every connection it accepts on its port.
 */
public class Registry {

    final ServerSocket serverSocket;
    final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();
    final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    ClassLoader classLoader = Registry.class.getClassLoader();

    Registry(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        Thread acceptor = new Thread(this::accept, "Registry:" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void accept() {
        while (!serverSocket.isClosed()) {
            try {
                connections.add(new Connection(serverSocket.accept(), bindings, classLoader));
            } catch (IOException e) {
                // closed by stop(), or a peer that went away while being accepted
            }
        }
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void bindAndPublish(String name, Object object) throws NameBindingException {
        if (bindings.putIfAbsent(name, object) != null) {
            throw new NameBindingException(name + " is bound already");
        }
    }

    /**
     * @return whether the name was bound
     */
    public boolean unbind(String name) {
        return bindings.remove(name) != null;
    }

    /**
     * Closes the listening socket and every connection accepted, so their peers get closed.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed anyway
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    public boolean isRunning() {
        return !serverSocket.isClosed();
    }
}
