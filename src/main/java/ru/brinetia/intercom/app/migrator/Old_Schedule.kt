/*
 * Models one bell schedule of seven day flags, an active flag and start and end minutes, and
 * converts it to and from a compact string. The string holds one y or n per day, one for active,
 * then the two times joined by dashes. The string constructor reads the same layout that toString
 * writes.
 */
package ru.brinetia.intercom.app.migrator

import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.java.tools.ToolsDate
import ru.brinetia.intercom.R

class Old_Schedule {

    companion object {
        private const val YES = 'y'
        private const val NO = 'n'
        private const val SEPARATOR = "-"
    }

    var timeStart = 0
    var timeEnd = 0
    var active = false
    var days: BooleanArray

    constructor(days: BooleanArray, active: Boolean, timeStart: Int, timeEnd: Int) {
        this.days = days
        this.active = active
        this.timeStart = timeStart
        this.timeEnd = timeEnd
    }

    constructor(s: String) {
        // Example: "yynnnnny-480-1020" splits into three parts, giving start 480 and end 1020.
        // Character 7 gives active, and characters 0 to 6 give the days, here only the first two.
        val ss = s.split(SEPARATOR)
        this.timeStart = ss[1].toInt()
        this.timeEnd = ss[2].toInt()
        this.active = s[7] == YES
        days = BooleanArray(7)
        for (i in days.indices) days[i] = s[i] == YES
    }

    override fun toString(): String {
        var s = ""
        for (b in days) s += if (b) YES else NO
        s += if (active) YES else NO
        s += SEPARATOR + timeStart
        s += SEPARATOR + timeEnd
        return s
    }

    fun getTimeString(): String {
        return ToolsDate.dayTimeToString_Min(timeStart) + " - " + ToolsDate.dayTimeToString_Min(timeEnd)
    }

    fun getDaysString(): String {
        val weekNames = intArrayOf(R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun)
        var s = ""
        for (i in 0..6) if (days.get(i)) s += ToolsResources.s(weekNames.get(i))
        if (s.length == 0) s = ToolsResources.s(R.string.setting_days_not)
        return s
    }

    fun copy(): Old_Schedule {
        // days.copyOf keeps the copy from sharing the flag array with this schedule.
        return ru.brinetia.intercom.app.migrator.Old_Schedule(days.copyOf(), active, timeStart, timeEnd)
    }

}
