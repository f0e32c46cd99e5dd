/*
 * Turns a timestamp in seconds into display text by trying labels from most to least recent and
 * returning the first match. The order is just now, minutes ago, hours ago, today, yesterday, this
 * year's format, then the older-year format. Each private helper returns null when its case does
 * not apply, and formatRelativeTime chains them. The helpers share two Calendar fields, and each
 * call overwrites them before reading.
 */
package com.renvozo.community.album.util

import android.text.TextUtils
import android.text.format.DateUtils
import com.renvozo.community.album.R
import album.share.AlbumFacade
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/*
 * @Description 日期相对格式化
 */

object RelativeTimeUtils {

    /**
     * Scratch calendars reused across calls; formatIfSameYear and formatIfYesterday set the time
     * before every read, so no value carries over between calls.
     */
    private val nowCalendar = Calendar.getInstance()
    private val targetCalendar = Calendar.getInstance()

    /**
     * 绝对时间
     * @param timestamp 时间戳（秒）
     * @param format 日期格式
     */
    private fun formatTimestamp(timestamp: Long, format: SimpleDateFormat): String {
        // Seconds are multiplied by 1000 because Date takes milliseconds.
        return format.format(Date(timestamp * 1000))
    }

    /**
     * 相同的自然年
     * @param timestamp 时间戳
     * @param nowTimestamp 当前时间戳
     * @param format 日期格式
     */
    private fun formatIfSameYear(timestamp: Long, nowTimestamp: Long, format: SimpleDateFormat): String? {
        val now = Date(nowTimestamp * 1000)
        nowCalendar.time = now
        val target = Date(timestamp * 1000)
        targetCalendar.time = target
        if (nowCalendar.get(Calendar.YEAR) == targetCalendar.get(Calendar.YEAR)) {
            return format.format(target)
        }
        return null
    }

    /**
     * 今天
     * @param timestamp 时间戳
     * @param includePrefix 是否包含前缀
     * @param format 日期格式
     */
    private fun formatIfToday(timestamp: Long, includePrefix: Boolean, format: SimpleDateFormat): String? {
        // isToday checks against the device clock, not the nowTimestamp used by the yesterday and
        // same-year checks.
        return (timestamp * 1000).let {
            if (DateUtils.isToday(it)) {
                format.format(Date(it)).let { formattedTime ->
                    if (includePrefix) {
                        "${AlbumFacade.application.getString(R.string.private_album_today)} ${formattedTime}"
                    } else {
                        formattedTime
                    }
                }
            } else {
                null
            }
        }
    }

    /**
     *  昨天
     * @param timestamp 时间戳
     * @param includePrefix 是否包含前缀
     * @param nowTimestamp 当前时间戳
     * @param format 日期格式
     */
    private fun formatIfYesterday(timestamp: Long, includePrefix: Boolean, nowTimestamp: Long, format: SimpleDateFormat): String? {
        val target = Date(timestamp * 1000)
        val targetTimestamp = timestamp * 1000
        nowCalendar.timeInMillis = nowTimestamp * 1000
        // Adding -1 to DAY_OF_MONTH rolls the month and year back as needed, so a time on the
        // first day of a month is compared against the last day of the previous month.
        nowCalendar.add(Calendar.DAY_OF_MONTH, -1)
        targetCalendar.timeInMillis = targetTimestamp
        if (nowCalendar.get(Calendar.YEAR) == targetCalendar.get(Calendar.YEAR)
            && nowCalendar.get(Calendar.MONTH) == targetCalendar.get(Calendar.MONTH)
            && nowCalendar.get(Calendar.DAY_OF_MONTH) == targetCalendar.get(Calendar.DAY_OF_MONTH)
        ) {
            return format.format(target).let {
                if (includePrefix) {
                    "${AlbumFacade.application.getString(R.string.private_album_yesterday)} $it"
                } else {
                    it
                }
            }
        }
        return null
    }

    /**
     * 几分钟前
     * @param timestamp 时间戳
     * @param now 当前时间戳
     */
    private fun formatMinutesAgo(timestamp: Long, now: Long): String? {
        // Covers ages up to 3600 seconds: 1800 seconds ago gives minutes = 30. It is reached only
        // after formatJustNow declines, so minutes is at least 1.
        if (timestamp + 1 * 60 * 60 >= now) {
            val minutes = ((now - timestamp) / 60).toInt()
            return AlbumFacade.application.resources.getQuantityString(R.plurals.private_album_minutes_ago, minutes, minutes)
        }
        return null
    }

    /**
     * 刚刚
     * @param timestamp 时间戳
     * @param now 当前时间戳
     */
    private fun formatJustNow(timestamp: Long, now: Long): String? {
        // Also true for any timestamp later than now, so future times read as just now.
        if (timestamp + 1 * 60 >= now) {
            return AlbumFacade.application.getString(R.string.private_album_just_now)
        }
        return null
    }

    /**
     * 几小时前
     * @param timestamp 时间戳
     * @param now 当前时间戳
     */
    private fun formatHoursAgo(timestamp: Long, now: Long): String? {
        // Covers up to ten hours; integer division truncates, so 9000 seconds gives 2 hours.
        if (timestamp + 10 * 60 * 60 >= now) {
            val hours = ((now - timestamp) / 3600).toInt()
            return AlbumFacade.application.resources.getQuantityString(R.plurals.private_album_hours_ago, hours, hours)
        }
        return null
    }

    /**
     * 格式化成相对时间
     * @param timestamp 时间戳，单位秒
     * @param includePrefix 是否包含前缀
     * @param todayOrYesterdayFormat 今天或昨天的日期格式
     * @param thisYearFormat 今年内的日期格式
     * @param yearBeforeThisYearFormat 今年以前的日期格式
     * @param useRelativeOffsets 是否使用相对时间（刚刚、n分钟前、n小时前）
     */
    fun formatRelativeTime(timestamp: Long,
                           includePrefix: Boolean,
                           todayOrYesterdayFormat: SimpleDateFormat,
                           thisYearFormat: SimpleDateFormat,
                           yearBeforeThisYearFormat: SimpleDateFormat,
                           useRelativeOffsets: Boolean = true): String {
        // Current time in seconds, the same unit as timestamp.
        val utcNow = System.currentTimeMillis() / 1000
        val targetTime = timestamp.also {
            if (useRelativeOffsets) {
                // also is inline, so return it leaves formatRelativeTime with the first non-empty
                // result.
                formatJustNow(it, utcNow)?.takeIf { !TextUtils.isEmpty(it) }?.also { return it }
                formatMinutesAgo(it, utcNow)?.takeIf { !TextUtils.isEmpty(it) }?.also { return it }
                formatHoursAgo(it, utcNow)?.takeIf { !TextUtils.isEmpty(it) }?.also { return it }
            }
        }
        // Today and yesterday share one format; includePrefix puts the localized word before the
        // time.
        formatIfToday(targetTime, includePrefix, todayOrYesterdayFormat)?.takeIf { !TextUtils.isEmpty(it) }?.also { return it }
        formatIfYesterday(targetTime, includePrefix, utcNow, todayOrYesterdayFormat)?.takeIf { !TextUtils.isEmpty(it) }?.also { return it }
        formatIfSameYear(targetTime, utcNow, thisYearFormat)?.takeIf { !TextUtils.isEmpty(it) }?.also { return it }
        // Fallback when nothing above matched, which covers every earlier year.
        return formatTimestamp(targetTime, yearBeforeThisYearFormat)
    }
}
