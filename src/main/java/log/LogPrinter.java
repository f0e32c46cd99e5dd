package log;

/**
 * Receives the lines that Logger2 writes, with their android.util.Log priority.
 */
public interface LogPrinter {
    void print(int priority, String tag, String msg);
}
