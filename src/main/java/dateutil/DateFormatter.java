package dateutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock times as the app shows them (a draft's last change, for example).
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /** The time in milliseconds as "yyyy-MM-dd HH:mm", in the device's time zone. */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
