package common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Clock helpers of the ad data: the current time and the day segments an ad may show in. */
public final class DateUtil {
    private DateUtil() {
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getNowMillis() {
        return System.currentTimeMillis();
    }

    /** Today as yyyyMMdd. */
    public static String getDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * True when now falls in one of the segments ("HH:mm-HH:mm", end exclusive); a null or empty
     * list allows any time, and a segment that cannot be read is skipped.
     */
    public static boolean isInUsableSegments(List<String> segments) {
        if (segments == null || segments.isEmpty()) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (String segment : segments) {
            int[] range = parseSegment(segment);
            if (range != null && minute >= range[0] && minute < range[1]) {
                return true;
            }
        }
        return false;
    }

    private static int[] parseSegment(String segment) {
        if (segment == null) {
            return null;
        }
        String[] parts = segment.split("-");
        if (parts.length != 2) {
            return null;
        }
        int start = toMinute(parts[0]);
        int end = toMinute(parts[1]);
        return start < 0 || end < 0 ? null : new int[]{start, end};
    }

    private static int toMinute(String time) {
        String[] hm = time.trim().split(":");
        try {
            int hours = Integer.parseInt(hm[0]);
            int minutes = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
            return hours * 60 + minutes;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
