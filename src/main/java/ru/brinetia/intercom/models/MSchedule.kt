/*
 * A schedule: an active flag, a notifications flag, start and end times in milliseconds since
 * midnight, and one on/off flag per weekday. It can copy itself and build display text for the
 * chosen days and the time range. It reads and writes JSON through json(inp, Json): every field is
 * reassigned from json.m, which gets the current value, so one method serves both fromJson (false,
 * on a fresh instance) and toString (true, on an empty Json).
 */
package ru.brinetia.intercom.models

import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonParsable
import ru.brinetia.intercom.R

class MSchedule : JsonParsable{

    var id: Long = 0
    var active = false
    var notifications  = false
    var timeStartMsOfDay : Long = 0
    /**
     * Default end is (82800 + 3540) * 1000 = 86,340,000 ms, which onTime shows as 23:59.
     */
    var timeEndMsOfDay : Long = (60*60*23 + 60*59)*1000
    /**
     * One flag per weekday, indexed Monday (0) through Sunday (6) to match the labels in
     * daysString.
     */
    var days : Array<Boolean> = Array(7, {true})

    /**
     * The days are copied one by one into the new instance's own array, so changing a day on the
     * copy leaves the original alone.
     */
    public fun copy() : MSchedule{
        var mSchedule = MSchedule()
        mSchedule.id = id
        mSchedule.active = active
        mSchedule.notifications = notifications
        mSchedule.timeStartMsOfDay = timeStartMsOfDay
        mSchedule.timeEndMsOfDay = timeEndMsOfDay
        for(i in days.indices) mSchedule.days[i] = days[i]
        return mSchedule
    }

    /**
     * Joins the labels of the set days in Monday-to-Sunday order with no separator, so any spacing
     * comes from the resource strings; trim removes only outer whitespace. With no day set it
     * returns the setting_days_not text instead.
     */
    public val daysString: String get(){

        val day = intArrayOf(R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun)

        var res = ""

        // day has seven entries, so a days array longer than seven, for example one read from
        // JSON, would throw here.
        for(i in days.indices) if(days[i]) res+=ToolsResources.s(day[i])

        if(res.isEmpty()) res = ToolsResources.s(R.string.setting_days_not)
        else res = res.trim()

        return res
    }

    /**
     * Formats "HH:MM - HH:MM" from the two millisecond times by whole-minute division. For example
     * 30,600,000 ms is 510 minutes, giving 08:30.
     */
    public fun onTime(): String{
        var res = ""

        val hourTimeStart = (timeStartMsOfDay / 1000 / 60) / 60
        val minTimeStart = (timeStartMsOfDay / 1000 / 60) % 60
        val hourTimeEnd = (timeEndMsOfDay / 1000 / 60) / 60
        val minTimeEnd = (timeEndMsOfDay / 1000 / 60) % 60

        // Hours below 10 get a leading zero and hours above 23 print as "00", so 88,200,000 ms
        // (24:30) shows as 00:30.
        res += if(hourTimeStart < 10)"0$hourTimeStart"
            else if(hourTimeStart > 23)  "00" else "$hourTimeStart"

        res += ":"

        res += if(minTimeStart < 10)"0$minTimeStart" else "$minTimeStart"

        res += " - "

        res += if(hourTimeEnd < 10)"0$hourTimeEnd"
        else if(hourTimeEnd > 23)  "00" else "$hourTimeEnd"

        res += ":"

        res += if(minTimeEnd < 10)"0$minTimeEnd" else "$minTimeEnd"

        return res
    }

    /**
     * Returns the same Json it was given, so toString can call toString on the result directly.
     */
    override fun json(inp: Boolean, json: Json): Json {
        id = json.m(inp,"id", id)
        active = json.m(inp,"active", active)
        notifications = json.m(inp,"notifications", notifications)
        timeStartMsOfDay = json.m(inp,"timeStartMsOfDay", timeStartMsOfDay)
        timeEndMsOfDay = json.m(inp,"timeEndMsOfDay", timeEndMsOfDay)
        days = json.m(inp,"days", days)
        return json
    }

    /**
     * The json form, so two schedules with the same fields give the same string.
     */
    override fun toString() = json(true, Json()).toString()

    companion object {

        // Starts from a fresh instance, so the defaults above are the current values json.m
        // receives for every field.
        fun fromJson(json: Json): MSchedule {
            val m = MSchedule()
            m.json(false, json)
            return m
        }

    }
}
