package download.cache;

import java.util.LinkedList;

import app.callback3.HttpSource;

/**
 * Keeps the connection the content-info probe opened (it answers from the file's start), so the
 * first read from offset 0 goes on with it instead of opening another.
 */
public class ConnectionPool {

    private final LinkedList<HttpSource> connections = new LinkedList<>();

    public synchronized void put(HttpSource source) {
        connections.add(source);
    }

    public synchronized boolean hasConnection() {
        return !connections.isEmpty();
    }

    /**
     * A pooled connection for a read from offset: only a read from 0 can use one; a read from
     * elsewhere gets null, and the pooled connections, of no use to it, are closed.
     */
    public synchronized HttpSource obtain(int offset) {
        if (offset == 0) {
            return connections.poll();
        }
        while (!connections.isEmpty()) {
            connections.poll().disconnect();
        }
        return null;
    }
}
