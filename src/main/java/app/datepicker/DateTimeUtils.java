package app.datepicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils { 

    /**
     * Both bounds are exclusive: a time equal to start or end is out of range.
     */
    public static boolean isInTimeRange(final Date currentTime, 
            final Date startTime, Date endTime) { 
        Calendar date = Calendar.getInstance(); 
        date.setTime(currentTime); 

        Calendar start = Calendar.getInstance(); 
        start.setTime(startTime); 

        Calendar end = Calendar.getInstance(); 
        end.setTime(endTime); 

        if (date.after(start) && date.before(end)) { 
            return true; 
        } 
        return false; 
    } 

    /** 
     *  Time=10 Separator=: return 10:00
     * @param num1  like : 10 
     * @param num2  like : 00 
     * @param separator like : : 
     * @return like : 10:00 
     */ 
    public static String joinWithSeparator(int num1, int num2, String separator) { 
        // Only values below 10 are padded to two digits. (9, 5, ":") gives "09:05", and (123, 0,
        // "-") gives "123-00".
        String prefix1 = "" + num1; 
        String prefix2 = "" + num2; 
        String newNum1 = (num1 < 10 ? "0" + num1 : prefix1); 
        String newNum2 = (num2 < 10 ? "0" + num2 : prefix2); 
        return newNum1 + separator + newNum2; 
    } 

    /** 
     * formate duration 
     */ 
    public static String formatDuration(long time) { 
        return formatDurationRounded(time, false, false); 
    } 

    /** 
     * formate duration; forceFormatHours is not applied 
     */ 
    public static String formatDurationRounded(long time, boolean forceFormatHours, 
            boolean forceRoundToNextSeconds) { 
        // forceRoundToSeconds is always false here.
        return formatTime(time, false, forceRoundToNextSeconds, false); 
    } 

    /** 
     * formate duration 
     * @param time The time in milliseconds. 
     * @param forceFormatHours If true, always include the hours. 
     * @param forceRoundToNextSeconds If true, round up to the next second when more than 400 ms remain. 
     * @param forceRoundToSeconds If true, round any remaining milliseconds up to the next second. 
     */ 
    public static String formatTime(long time, boolean forceFormatHours, 
            boolean forceRoundToNextSeconds, boolean forceRoundToSeconds) { 
        final int secondsPerHour = 60*60; 
        int totalHours = (int) (time / 1000.0f / secondsPerHour); 
        boolean hasHours = totalHours > 0; 
        SimpleDateFormat formatter = (forceFormatHours 
                || hasHours ? new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH) 
                : new SimpleDateFormat("mm:ss", Locale.ENGLISH)); 
        // Formatting the millisecond count as a date in GMT makes it read as elapsed time with no
        // local offset.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00")); 

        // forceRoundToNextSeconds wins when both flags are set. With 65,500 ms the remainder 500
        // is over 400, so time becomes 66,000 and prints "01:06". With 65,300 ms it stays and
        // prints "01:05".
        if(forceRoundToNextSeconds) { 
            long modLeft = time % 1000; 
            time = modLeft > 400 ? time + (1000 - modLeft) : time; 
        } else if(forceRoundToSeconds) { 
            long modLeft = time % 1000; 
            time = modLeft > 0 ? time + (1000 - modLeft) : time; 
        } 
        return formatter.format(time); 
    } 

    /** 
     * Check current time is between start time and end time 
     */ 
    public static Boolean isTimeNowBetween(String timeStart, String timeEnd) { 
        DateFormat dateFormat = new SimpleDateFormat("HH:mm"); 
        Date now = null; 
        Date start = null; 
        Date end = null; 
        try { 
            // Formatting now and parsing it back drops the date, so all three values fall on the
            // same day and only hour and minute are compared. A range that crosses midnight, with
            // start after end, never matches.
            String string = dateFormat.format(new Date());
            now = dateFormat.parse(string); 
            start = dateFormat.parse(timeStart); 
            end = dateFormat.parse(timeEnd); 
        } catch (Exception e) { 
            e.printStackTrace();
            return false;
        }
        return DateTimeUtils.isInTimeRange(now, start, end); 
    } 

}
