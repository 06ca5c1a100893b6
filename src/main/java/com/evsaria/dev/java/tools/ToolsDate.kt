package com.evsaria.dev.java.tools

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object ToolsDate {

    /**
     * Formats in the default locale and time zone.
     */
    fun dateToString(time: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(time))

    fun dateToStringFull(time: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date(time))

    /**
     * Minutes of the day as "HH:mm": 480 gives "08:00".
     */
    fun dayTimeToString_Min(minutes: Int) = String.format("%02d:%02d", minutes / 60, minutes % 60)

    /**
     * Milliseconds of the day as "HH:mm".
     */
    fun dayTimeToString_Ms(ms: Int) = dayTimeToString_Min(ms / 60000)

    /**
     * Local midnight of today, in milliseconds.
     */
    fun getStartOfDay(): Long {
        // Only the time of day is zeroed; the date stays today in the default time zone.
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Milliseconds since local midnight: 8:30 gives 30600000.
     */
    fun getCurrentMillisecondsOfDay() = System.currentTimeMillis() - getStartOfDay()

    /**
     * Integer division, so this is whole minutes.
     */
    fun getCurrentMinutesOfDay() = getCurrentMillisecondsOfDay() / 60000

    /**
     * Today's day of the week, Monday 0 to Sunday 6.
     */
    fun getCurrentDayOfWeek() = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7

}
