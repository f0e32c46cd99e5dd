package logging;

/**
 * The log level the app hands to its native engines (the video core's levels: 0 all ... 5 error,
 * 7 off). Debug builds log at debug level, others log errors only.
 */
public final class LogConfig {
    private static final LogConfig INSTANCE = new LogConfig();

    private final int logLevel;

    private LogConfig() {
        logLevel = Logger2.isDebug() ? 2 : 5;
    }

    public static LogConfig getInstance() {
        return INSTANCE;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
