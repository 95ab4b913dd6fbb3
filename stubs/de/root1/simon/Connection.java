// Stand-in for the SIMON remoting library (de.root1.simon), which no registry here serves:
// written from this project's calls, not SIMON's own code.
package de.root1.simon;

import de.root1.simon.annotation.SimonRemote;
import de.root1.simon.exceptions.LookupFailedException;
import de.root1.simon.exceptions.SimonRemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One TCP connection carrying calls both ways. Each message is a length and a Java-serialized
 * Object[]: a call is {id, target, declaring interface, method name, parameter types, arguments},
 * where the target is an exported object's number or, with no method, a name to look up; a reply
 * is {id, thrown, result}. Objects whose class carries SimonRemote travel as a RemoteRef and
 * arrive as a proxy whose calls come back over this connection. Incoming calls run on threads of
 * their own, so a call may call back into its caller while it runs.
 */
class Connection {

    static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SimonCall");
        thread.setDaemon(true);
        return thread;
    });

    final Socket socket;
    final DataOutputStream out;
    final Map<String, Object> bindings;
    final ClassLoader classLoader;
    final AtomicLong lastCallId = new AtomicLong();
    final Map<Long, CompletableFuture<Object[]>> pendingCalls = new ConcurrentHashMap<Long, CompletableFuture<Object[]>>();
    final Map<Object, Integer> exportedIds = new IdentityHashMap<Object, Integer>();
    final Map<Integer, Object> exported = new HashMap<Integer, Object>();
    final Map<Integer, Object> proxies = new HashMap<Integer, Object>();
    final List<ClosedListener> listeners = new CopyOnWriteArrayList<ClosedListener>();
    volatile boolean open = true;

    /**
     * @param bindings objects served to lookups over this connection, null for none
     */
    Connection(Socket socket, Map<String, Object> bindings, ClassLoader classLoader) throws IOException {
        this.socket = socket;
        this.bindings = bindings;
        this.classLoader = classLoader;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Thread reader = new Thread(() -> read(in), "SimonReader " + socket.getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    static Connection of(Object proxy) {
        return ((RemoteHandler) Proxy.getInvocationHandler(proxy)).connection();
    }

    /**
     * Runs the method on the peer's object and returns its result, or throws what it threw.
     */
    Object call(Object target, Method method, Object[] args) throws Throwable {
        Long id = lastCallId.incrementAndGet();
        CompletableFuture<Object[]> reply = new CompletableFuture<Object[]>();
        pendingCalls.put(id, reply);
        try {
            if (!open) {
                throw new SimonRemoteException("connection to " + socket.getRemoteSocketAddress() + " is closed");
            }
            if (method == null) {
                send(new Object[]{id, target, null, null, null, null});
            } else {
                send(new Object[]{id, target, method.getDeclaringClass(), method.getName(), method.getParameterTypes(), args});
            }
            Object[] answer = reply.get();
            if ((Boolean) answer[1]) {
                throw (Throwable) answer[2];
            }
            return answer[2];
        } catch (InterruptedException e) {
            throw new SimonRemoteException("interrupted waiting for " + socket.getRemoteSocketAddress());
        } catch (ExecutionException e) {
            throw e.getCause();
        } catch (IOException e) {
            close();
            throw new SimonRemoteException("failed to call " + socket.getRemoteSocketAddress() + ": " + e);
        } finally {
            pendingCalls.remove(id);
        }
    }

    void send(Object[] message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(bytes) {
            {
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object object) {
                return export(object);
            }
        };
        objects.writeObject(message);
        objects.close();
        synchronized (out) {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    Object export(Object object) {
        SimonRemote remote = object == null ? null : object.getClass().getAnnotation(SimonRemote.class);
        if (remote == null) {
            return object;
        }
        synchronized (exported) {
            Integer id = exportedIds.get(object);
            if (id == null) {
                id = exported.size();
                exportedIds.put(object, id);
                exported.put(id, object);
            }
            return new RemoteRef(id, remote.value());
        }
    }

    Object proxy(RemoteRef ref) {
        synchronized (proxies) {
            return proxies.computeIfAbsent(ref.id, id -> Proxy.newProxyInstance(classLoader, ref.interfaces, new RemoteHandler(ref)));
        }
    }

    void read(DataInputStream in) {
        try {
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                Object[] message = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                    {
                        enableResolveObject(true);
                    }

                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
                        try {
                            return Class.forName(description.getName(), false, classLoader);
                        } catch (ClassNotFoundException e) {
                            return super.resolveClass(description); // primitive types
                        }
                    }

                    @Override
                    protected Object resolveObject(Object object) {
                        return object instanceof RemoteRef ? proxy((RemoteRef) object) : object;
                    }
                }.readObject();
                if (message.length == 3) {
                    CompletableFuture<Object[]> reply = pendingCalls.get(message[0]);
                    if (reply != null) {
                        reply.complete(message);
                    }
                } else {
                    WORKERS.execute(() -> serve(message));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // the connection ended
        }
        close();
        for (ClosedListener listener : listeners) {
            listener.closed();
        }
    }

    void serve(Object[] call) {
        Object result;
        boolean thrown = false;
        try {
            if (call[3] == null) {
                result = bindings == null ? null : bindings.get((String) call[1]);
                if (result == null) {
                    throw new LookupFailedException("nothing bound as " + call[1]);
                }
            } else {
                Object target;
                synchronized (exported) {
                    target = exported.get(call[1]);
                }
                Method method = ((Class<?>) call[2]).getMethod((String) call[3], (Class<?>[]) call[4]);
                result = method.invoke(target, (Object[]) call[5]);
            }
        } catch (InvocationTargetException e) {
            result = e.getCause();
            thrown = true;
        } catch (Throwable t) {
            result = t;
            thrown = true;
        }
        try {
            try {
                send(new Object[]{call[0], thrown, result});
            } catch (IOException e) {
                if (!open) {
                    return;
                }
                // the result could not be serialized
                send(new Object[]{call[0], true, new SimonRemoteException("failed to send result of " + call[3] + ": " + e)});
            }
        } catch (IOException e) {
            close();
        }
    }

    /**
     * @return whether the connection was open
     */
    synchronized boolean close() {
        if (!open) {
            return false;
        }
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        for (CompletableFuture<Object[]> reply : pendingCalls.values()) {
            reply.completeExceptionally(new SimonRemoteException("connection to " + socket.getRemoteSocketAddress() + " closed"));
        }
        return true;
    }

    /**
     * What an object exported over this connection travels as.
     */
    static class RemoteRef implements Serializable {
        final int id;
        final Class<?>[] interfaces;

        RemoteRef(int id, Class<?>[] interfaces) {
            this.id = id;
            this.interfaces = interfaces;
        }
    }

    /**
     * Sends a proxy's calls over this connection; toString, hashCode and equals are answered here.
     */
    class RemoteHandler implements InvocationHandler {
        final RemoteRef ref;

        RemoteHandler(RemoteRef ref) {
            this.ref = ref;
        }

        Connection connection() {
            return Connection.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() != Object.class) {
                return call(ref.id, method, args);
            }
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "Proxy" + Arrays.toString(ref.interfaces) + '#' + ref.id + '@' + socket.getRemoteSocketAddress();
            }
        }
    }
}
