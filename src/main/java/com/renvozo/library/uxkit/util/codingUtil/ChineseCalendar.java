/*
 * Converts an instant to its lunar month, day and leap flag once in the constructor, and spells
 * them out in toString.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import java.util.Calendar;

/**
 * The Chinese lunar date of an instant, written as the lunar month and day ("三月十五"; a leap
 * month starts with 闰).
 */
public class ChineseCalendar {
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private final int month;
    private final int day;
    private final boolean leapMonth;

    public ChineseCalendar(Calendar calendar) {
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar();
        // Only the instant is taken from calendar; the ICU calendar reckons it in its own default
        // time zone.
        lunar.setTimeInMillis(calendar.getTimeInMillis());
        // ICU months start at 0, so +1 gives 1 to 12, and toString indexes MONTHS with month - 1.
        month = lunar.get(android.icu.util.ChineseCalendar.MONTH) + 1;
        day = lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
        leapMonth = lunar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    @Override
    public String toString() {
        String dayText;
        if (day == 10) {
            dayText = "初十";
        } else if (day == 20) {
            dayText = "二十";
        } else if (day == 30) {
            dayText = "三十";
        } else {
            // The tens digit picks the prefix and the units digit the numeral: day 15 gives 十 + 五,
            // and day 21 gives 廿 + 一. Days 10 and 20 are handled above, since this would give 十十
            // and 廿十.
            dayText = DAY_TENS[day / 10] + DIGITS[day % 10];
        }
        return (leapMonth ? "闰" : "") + MONTHS[month - 1] + "月" + dayText;
    }
}
