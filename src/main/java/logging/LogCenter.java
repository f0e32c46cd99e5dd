/*
 * Holds a process-wide list of log handlers. contains skips handlers that are equal to one already
 * registered, and the copy-on-write list allows reading while others register.
 */
package logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The log handlers that modules register, each once.
 */
public final class LogCenter {
    private static final List<LogHandler> handlers = new CopyOnWriteArrayList<>();

    private LogCenter() {
    }

    public static void register(LogHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }
}
