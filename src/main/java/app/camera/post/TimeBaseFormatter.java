/*
 * Formats the current time according to a TIME_BASE_n key. Most keys only choose a
 * SimpleDateFormat pattern in the US locale, and that pattern is applied at the end. A few keys
 * build the text directly in result and clear sdf. An unknown or null key leaves both null, so the
 * method returns null.
 */
package app.camera.post;

import com.renvozo.library.uxkit.util.codingUtil.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeBaseFormatter {
    public TimeBaseFormatter() {
    }

    public static String formatTimeBase(String timeBase) {
        SimpleDateFormat sdf = null;
        String result = null;
        // The time is read once, so every field of the result comes from the same instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Date date = calendar.getTime();

        if ("TIME_BASE_1".equals(timeBase)) {
            sdf = new SimpleDateFormat("yyyy", Locale.US);
        } else if ("TIME_BASE_2".equals(timeBase)) {
            sdf = new SimpleDateFormat("MM", Locale.US);//月
        } else if ("TIME_BASE_3".equals(timeBase)) {
            sdf = new SimpleDateFormat("dd", Locale.US);//日
        } else if ("TIME_BASE_4".equals(timeBase)) {
            sdf = new SimpleDateFormat("hh", Locale.US);//小时12小时制
        } else if ("TIME_BASE_5".equals(timeBase)) {
            sdf = new SimpleDateFormat("HH", Locale.US);//小时24小时制
        } else if ("TIME_BASE_6".equals(timeBase)) {
            sdf = new SimpleDateFormat("mm", Locale.US);//分钟
        } else if ("TIME_BASE_7".equals(timeBase)) {
            sdf = new SimpleDateFormat("ss", Locale.US);//秒数
        } else if ("TIME_BASE_8".equals(timeBase)) {
            // Keys 8 and 9 use the same pattern and give the same AM or PM text.
            sdf = new SimpleDateFormat("a", Locale.US);//上下午
        } else if ("TIME_BASE_9".equals(timeBase)) {
            sdf = new SimpleDateFormat("a", Locale.US);//AM PM
        } else if ("TIME_BASE_10".equals(timeBase)) {
            sdf = new SimpleDateFormat("EEE", Locale.US);//星期
        } else if ("TIME_BASE_11".equals(timeBase)) {
            sdf = new SimpleDateFormat("MMM", Locale.US);//英文月
            result = sdf.format(date);
            // Upper-cases the month abbreviation, so "Mar" becomes "MAR".
            result = result.toUpperCase();
            sdf = null;
        } else if ("TIME_BASE_12".equals(timeBase)) {
            sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        } else if ("TIME_BASE_13".equals(timeBase)) {
            sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        } else if ("TIME_BASE_14".equals(timeBase)) {
            sdf = new SimpleDateFormat("yyyy MM dd", Locale.US);
        } else if ("TIME_BASE_15".equals(timeBase)) {
            sdf = new SimpleDateFormat("yy MM dd", Locale.US);
        } else if ("TIME_BASE_16".equals(timeBase)) {
            sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        } else if ("TIME_BASE_17".equals(timeBase)) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        } else if ("TIME_BASE_18".equals(timeBase)) {
            // Puts the AM/PM marker next to a 24-hour time, followed by the month, day and year,
            // all upper-cased.
            sdf = new SimpleDateFormat("a HH:mm MMM dd yyyy", Locale.US);
            result = sdf.format(date);
            result = result.toUpperCase();
            sdf = null;
        } else if ("TIME_BASE_19".equals(timeBase)) {
            sdf = new SimpleDateFormat("HH:mm", Locale.US);
        } else if ("TIME_BASE_20".equals(timeBase)) {
            sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        } else if ("TIME_BASE_21".equals(timeBase)) {
            sdf = new SimpleDateFormat("a hh:mm:ss", Locale.US);//小时12小时制
            String temp = sdf.format(date);
            // A two-character result gets a dot after each character, so "AM" would become "A.M.
            // ". A US result such as "PM 03:04:05" only gets a trailing space.
            if (temp.length() == 2) {
                result = temp.substring(0, 1) + "." + temp.substring(1, 2) + ". ";
            } else {
                result = temp + " ";
            }
            sdf = null;
        } else if ("TIME_BASE_22".equals(timeBase)) {
            sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
            result = sdf.format(date);
            result = result.toUpperCase();
            sdf = null;
        } else if ("TIME_BASE_23".equals(timeBase)) {
            // %tA gives the full weekday name in US English, followed by the 24-hour hour, minutes
            // and seconds. The date is passed four times because each specifier takes its own
            // argument.
            result = String.format(Locale.US, "%tA %tH:%tM:%tS",
                    date,
                    date,
                    date,
                    date);
        } else if ("TIME_BASE_24".equals(timeBase)) {
            ChineseCalendar chineseCalendar = new ChineseCalendar(calendar);
            // The text comes from ChineseCalendar's own toString for the current calendar.
            result = chineseCalendar.toString();
        } else if ("TIME_BASE_25".equals(timeBase)) {
            sdf = new SimpleDateFormat("MM", Locale.CHINESE);
            // Produces the month digits from the Chinese-locale pattern, a space, then the day of
            // month.
            result = sdf.format(date)+ " " + new SimpleDateFormat("dd", Locale.US).format(date);
            sdf=null;
        }
        // This returns result whenever it is set or no pattern was chosen, so only the keys that
        // set just a pattern reach the format call below.
        if ((sdf == null && result == null) || (result != null)) {
            return result;
        }
        return sdf.format(date);
    }
}
