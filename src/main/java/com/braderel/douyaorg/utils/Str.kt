/*
 * Parses and formats dates with Locale.CHINA patterns, taking timestamps in seconds. It also turns
 * a span of seconds into Chinese day, hour, minute and second text, with the amount of detail set
 * by a level.
 */
package com.braderel.douyaorg.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Str {

    @Throws(ParseException::class)
    fun parseDate(formatter: DateFormat, dateTime: String): Date {
        return formatter.parse(dateTime)
    }

    @Throws(ParseException::class)
    fun parseDate(formatter: String, dateTime: String): Date {
        return parseDate(SimpleDateFormat(formatter, Locale.CHINA), dateTime)
    }

    fun formatTimestamp(formatter: DateFormat, timestamp: Long): String {
        // Timestamps are in seconds: 1 becomes 1000 ms after the epoch, shown in the formatter's
        // time zone.
        return formatter.format(Date(timestamp * 1000))
    }

    fun formatTimestamp(formatter: String, timestamp: Long): String {
        return formatTimestamp(SimpleDateFormat(formatter, Locale.CHINA), timestamp)
    }


    fun formatTimestamp(timestamp: Long): String {
        return formatTimestamp("yyyy-MM-dd HH:mm:ss", timestamp)
    }

    //输入一个秒数，输出M天xx小时格式化字符串
    fun secondForShot(seconds:Long, level:Int):String {
        //1级：天
        val day = 24 * 60 * 60L
        // The largest nonzero unit is always printed, and the remainder is recursed on while the
        // level allows. For example, 90061 at level 3 gives "1 天", then 3661 gives "1 小时", then 61
        // gives "1 分钟", so the result is "1 天1 小时1 分钟".
        val days = seconds / day
        if (days > 0) {
            return if (level < 2 || seconds % day == 0L) "$days 天" else "$days 天" + secondForShot(seconds % day, level)
        }

        val hour = 60 * 60L
        val hours = seconds / hour
        if (hours > 0) {
            return if (level < 3 || seconds % hour == 0L) "$hours 小时" else "$hours 小时" + secondForShot(seconds % hour, level)
        }

        val minute = 60L
        val minutes = seconds / minute
        if (minutes > 0) {
            return if (level < 4 || seconds % minute == 0L) "$minutes 分钟" else "$minutes 分钟" + secondForShot(seconds % minute, level)
        }

        // Below level 4, anything under a minute reads "1分钟". A zero remainder is not carried
        // here, so 86400 at level 2 gives "1 天".
        if (level < 4) {
            return "1分钟"
        }

        // Reached only at level 4 or more, where 0 seconds gives "0 秒".
        return "$seconds 秒"
    }

}
