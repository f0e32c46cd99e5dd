/*
 * Formats epoch times given in seconds as relative text (just now, minutes or hours ago, today or
 * yesterday with a clock time) or as fixed date patterns, and formats seconds as short decimal
 * text. formatRelativeTime tries the private formatters from the narrowest window to the widest
 * and returns the first non-empty result. The two Calendar fields and the SimpleDateFormat
 * instances are single shared objects, and the yesterday and same-year formatters overwrite the
 * calendars on each call.
 */
package app.ads.download

import android.text.TextUtils
import android.text.format.DateUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 *  默认时间格式化
 */
object TimeFormatter {
    /** Seconds as short text for the ad reports: 15.3, 4.2, 6 (at most three decimals). */
    @JvmStatic
    fun format(seconds: Double): String =
        java.text.DecimalFormat("0.###", java.text.DecimalFormatSymbols(java.util.Locale.US)).format(seconds)

    private val TAG = TimeFormatter::class.java.simpleName
    // 当前时间
    private val calendarNow = Calendar.getInstance()
    // 目标时间
    private val calendarOther = Calendar.getInstance()
    // 默认格式化
    private val defaultFormat = SimpleDateFormat()
    // HH:mm
    private val timeFormat = SimpleDateFormat("HH:mm")
    // MM-dd HH:mm
    private val monthDayTimeFormat = SimpleDateFormat("MM-dd HH:mm")
    // yyyy-MM-dd
    private val lastYearFormat = SimpleDateFormat("yyyy-MM-dd")
    // MM月dd日
    private val chineseMonthDayFormat = SimpleDateFormat("MM月dd日")
    // MM-dd
    private val monthDayFormat = SimpleDateFormat("MM-dd")
    // 转换成秒
    private const val MILLIS_PER_SECOND = 1000L
    // yyyy.MM.dd
    private val landmarkUnlockYearFormat = SimpleDateFormat("yyyy.MM.dd")

    /**
     * 格式化：昨天
     */
    private fun formatYesterday(date: Long, now: Long): String? {
        // Steps the now calendar back one day and matches year, month and day against the target;
        // e.g. now on the 10th at 09:00 and date on the 9th at 22:00 gives yesterday plus 22:00.
        val oneDate = date * MILLIS_PER_SECOND
        val d = Date(oneDate)
        calendarNow.timeInMillis = now * MILLIS_PER_SECOND
        calendarNow.add(Calendar.DAY_OF_MONTH, -1)
        calendarOther.timeInMillis = oneDate
        return if (calendarNow.get(Calendar.YEAR) == calendarOther.get(Calendar.YEAR)) {
            if (calendarNow.get(Calendar.MONTH) == calendarOther.get(Calendar.MONTH)) {
                if (calendarNow.get(Calendar.DAY_OF_MONTH) == calendarOther.get(Calendar.DAY_OF_MONTH)) {
                    BaseApplication.getApplication().getString(R.string.yesterday) + " " + timeFormat.format(
                            d)
                } else null
            } else null
        } else null
    }

    /**
     * 格式化：几个小时以前
     */
    private fun formatHoursAgo(date: Long, now: Long): String? {
        // Covers gaps up to ten hours, and integer division truncates. A gap of 5400 s passes the
        // one-hour minutes window, reaches here and prints 1.
        return if (date + 3600 * 10 >= now) {
            val difference = ((now - date) / 3600).toInt()
            String.format(BaseApplication.getApplication().getString(R.string.hours_ago),
                    difference)
        } else null
    }

    /**
     * 格式化：刚刚
     */
    private fun formatJustNow(date: Long, now: Long): String? {
        // Any gap up to 60 s counts as just now, and so does any date after now, since date + 60
        // >= now then holds.
        return if (date + 60 >= now) BaseApplication.getApplication().getString(R.string.just_now) else null
    }

    /**
     * 格式化：当前一小时
     *
     * @param date 秒
     * @param now 秒
     */
    private fun formatMinutesAgo(date: Long, now: Long): String? {
        // In the chain only gaps of 61 to 3600 s reach here; 125 s gives 2.
        return if (date + 3600 >= now) {
            val difference = ((now - date) / 60).toInt()
            String.format(BaseApplication.getApplication().getString(R.string.minutes_ago), difference)
        } else null
    }

    /**
     * 格式化：今天
     *
     * @param date 秒
     * @param now 秒
     */
    private fun formatToday(date: Long, now: Long): String? {
        val oneDate = date * MILLIS_PER_SECOND
        val d = Date(oneDate)
        // DateUtils.isToday compares against the device clock and default time zone, not against
        // the now argument.
        return if (DateUtils.isToday(oneDate)) {
            BaseApplication.getApplication().getString(R.string.today) + " " + timeFormat.format(d)
        } else null
    }

    /**
     * 格式化：同一年
     *
     * @param date 秒
     * @param now 秒
     */
    private fun formatSameYearMonthDay(date: Long, now: Long): String? {
        var dateStr: String? = null
        calendarNow.time = Date(now * MILLIS_PER_SECOND)
        val d = Date(date * MILLIS_PER_SECOND)
        calendarOther.time = d
        // Same calendar year gives MM-dd HH:mm, otherwise null so the caller falls through to the
        // full date.
        if (calendarNow.get(Calendar.YEAR) == calendarOther.get(Calendar.YEAR)) {
            dateStr = monthDayTimeFormat.format(d)
        }
        return dateStr
    }

    /**
     * 格式化：去年
     *
     * @param date 秒
     */
    private fun formatLastYear(date: Long, now: Long): String {
        // Used for every date not caught earlier in the chain, whatever its year.
        val d = Date(date * MILLIS_PER_SECOND)
        return lastYearFormat.format(d)
    }

    /**
     * 格式化相对时间
     *
     * @param relativeTime 相对时间，单位：秒
     * @return 格式化过的时间字符串
     */
    fun formatRelativeTime(relativeTime: Long): String? {
        val serverTime = System.currentTimeMillis() / MILLIS_PER_SECOND

        // Order matters: the hours check runs before today and yesterday, so a time 9 hours ago
        // shows as hours ago even when it fell on yesterday's date.
        var timeStr = formatJustNow(relativeTime, serverTime)
        if (!TextUtils.isEmpty(timeStr)) return timeStr

        timeStr = formatMinutesAgo(relativeTime, serverTime)
        if (!TextUtils.isEmpty(timeStr)) return timeStr

        timeStr = formatHoursAgo(relativeTime, serverTime)
        if (!TextUtils.isEmpty(timeStr)) return timeStr

        timeStr = formatToday(relativeTime, serverTime)
        if (!TextUtils.isEmpty(timeStr)) return timeStr

        timeStr = formatYesterday(relativeTime, serverTime)
        if (!TextUtils.isEmpty(timeStr)) return timeStr

        timeStr = formatSameYearMonthDay(relativeTime, serverTime)
        if (!TextUtils.isEmpty(timeStr)) return timeStr

        return formatLastYear(relativeTime, serverTime)
    }

    /**
     * 地标解锁时间
     */
    fun formatLandmarkUnlockYear(time: Long): String {
        val format = landmarkUnlockYearFormat
        // Seconds are turned into milliseconds before formatting as yyyy.MM.dd.
        val date = Date(time * 1000)
        return format.format(date)
    }

    /**
     * 传入的时间 + duration 是否大于当前时间
     *
     * @param relativeTime 传入的时间
     * @param durationIn 时间段
     * @param nowIn 当前时间
     */
    fun isWithinDuration(relativeTime: Long, nowIn: Long, durationIn: Long): Boolean {
        // Strict comparison; arguments go relativeTime, nowIn, durationIn, and all must share one
        // unit since nothing is converted.
        return relativeTime + durationIn > nowIn
    }

    /**
     * 传入的时间 + 3 天 是否大于等于当前时间
     */
    fun isWithinThreeDays(relativeTime: Long, nowIn: Long): Boolean {
        // 3 * 24 * 3600 is 259200, so both values must be in seconds; exact equality counts as
        // within.
        return relativeTime + 3 * 24 * 3600 >= nowIn
    }
}
