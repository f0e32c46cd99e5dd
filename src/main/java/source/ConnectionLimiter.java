package source;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the download connections the video slices hold open at once, for the whole process. */
public final class ConnectionLimiter {

    private static final ConnectionLimiter INSTANCE = new ConnectionLimiter();

    private final AtomicInteger active = new AtomicInteger();

    private ConnectionLimiter() {
    }

    public static ConnectionLimiter getInstance() {
        return INSTANCE;
    }

    /** +1 when a slice takes a connection, -1 when it gives it back; returns the count now held. */
    public int adjust(int delta) {
        return active.addAndGet(delta);
    }
}
