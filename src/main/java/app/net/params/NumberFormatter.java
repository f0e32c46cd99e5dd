package app.net.params;

import java.util.Locale;

/**
 * Short display of counts (views, fans, comments): below 10,000 the number itself, then one
 * decimal with the unit 万 (10^4) or 亿 (10^8), a trailing ".0" dropped.
 */
public class NumberFormatter {

    private static final long TEN_THOUSAND = 10_000L;
    private static final long HUNDRED_MILLION = 100_000_000L;
    /** Above this, formatCountWithPlus shows the cap with a plus. */
    private static final long PLUS_CAP = 99_990_000L;

    public static String formatCount(long count) {
        if (count < TEN_THOUSAND) {
            return String.valueOf(Math.max(count, 0));
        }
        if (count < HUNDRED_MILLION) {
            return oneDecimal(count, TEN_THOUSAND) + "万";
        }
        return oneDecimal(count, HUNDRED_MILLION) + "亿";
    }

    public static String formatCount(int count) {
        return formatCount((long) count);
    }

    public static String formatIntCount(int count) {
        return formatCount((long) count);
    }

    /** As formatCount, but counts above 9999万 show as "9999万+". */
    public static String formatCountWithPlus(long count) {
        if (count > PLUS_CAP) {
            return formatCount(PLUS_CAP) + "+";
        }
        return formatCount(count);
    }

    public static String formatCountWithPlus(int count) {
        return formatCountWithPlus((long) count);
    }

    private static String oneDecimal(long count, long unit) {
        long tenths = count * 10 / unit;
        String text = String.format(Locale.US, "%d.%d", tenths / 10, tenths % 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
