/*
 * Relays TCP connections from a loopback port to another server, so a test can make a database
 * appear and disappear. The constructor binds the port and starts an accept thread. Each accepted
 * connection opens its own connection to the target and gets two pump threads, one for each
 * direction. Every socket is recorded in the shared list, so close can stop the listener and cut
 * all live connections. All threads are daemons.
 */
package com.brivaro.pos.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A database server that comes and goes, for the waiting screens: a local port that passes
 * every connection on to the real MariaDB while it is open, and where nothing answers once it is
 * closed.
 */
public final class PortRelay implements AutoCloseable {

    private final ServerSocket server;
    /**
     * A copy-on-write list, because the accept thread adds to it while close may be iterating over
     * it from another thread.
     */
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    /** Starts passing connections on {@code port} of 127.0.0.1 to {@code host:target}. */
    public PortRelay(int port, String host, int target) throws IOException {
        // The backlog is 50, and the server listens only on the loopback address.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            // Once close() shuts the server, accept throws and the check ends the loop.
            while (!server.isClosed()) {
                Socket in = null;
                try {
                    in = server.accept();
                    // The target is dialled after the client is accepted. If it refuses, the catch
                    // closes the accepted socket.
                    Socket out = new Socket(host, target);
                    Socket client = in;
                    open.add(client);
                    open.add(out);
                    daemon(() -> pump(client, out));
                    daemon(() -> pump(out, client));
                } catch (IOException e) {
                    // closed, or the database refused: the client sees a dropped connection
                    if (in != null) {
                        close(in);
                    }
                }
            }
        });
    }

    /** A port of 127.0.0.1 where nothing listens now. */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so the port is
        // free at that moment but could be taken later.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            // read returns −1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side went away
        }
        // Closing both sockets also makes the pump in the other direction fail its read and end.
        close(from);
        close(to);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "port-relay");
        // Daemon threads do not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening and drops every connection passed on so far. */
    @Override
    public void close() throws IOException {
        // The server is closed first so no new connection is added while the existing ones are
        // dropped.
        server.close();
        open.forEach(PortRelay::close);
    }
}
