package ri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Time helpers: a clock for measuring (nanoseconds), its spans in milliseconds, and wall-clock
 * timestamps.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** The measuring clock, in nanoseconds. */
    public static long now() {
        return System.nanoTime();
    }

    /** A span of the measuring clock in milliseconds. */
    public static long toMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /** The wall-clock time in milliseconds, as it is stored. */
    public static long toTimestamp(long millis) {
        return millis;
    }

    /** The time as "yyyyMMdd_HHmmss", for file names. */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }
}
