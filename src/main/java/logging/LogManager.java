package logging;

/**
 * The logger the media classes write through. Logger2's methods are static, so the field only
 * names the logger; it holds no instance.
 */
public class LogManager {
    public static final Logger2 defaultLogger = null;
}
