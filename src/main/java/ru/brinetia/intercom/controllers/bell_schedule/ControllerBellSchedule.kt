package ru.brinetia.intercom.controllers.bell_schedule

import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonArray
import ru.brinetia.intercom.models.MSchedule
import java.util.Calendar

/**
 * Bell schedules. The ids are kept as a string array under KEY and each schedule as a Json under
 * "KEY.<id>". Id 0 is the virtual all-day schedule, which is never stored and is in force while
 * no stored schedule is active.
 */
object ControllerBellSchedule {

    private const val KEY = "ControllerBellSchedule.schedules"

    /**
     * Fresh copies, so callers may edit them without touching the store.
     */
    fun getAll(): ArrayList<MSchedule> {
        val list = ArrayList<MSchedule>()
        // An id whose Json is missing is skipped.
        for (id in ids()) ToolsStorage.getJson("$KEY.$id")?.also { list.add(MSchedule.fromJson(it)) }
        return list
    }

    fun getMSchedule(id: Long): MSchedule? = getAll().firstOrNull { it.id == id }

    /**
     * A new schedule (id 0) gets its id here, since EventBellScheduleAdd carries it.
     */
    fun put(s: MSchedule) {
        // The migrator puts several in one go, so the clock alone may repeat an id.
        if (s.id == 0L) s.id = maxOf(System.currentTimeMillis(), (ids().maxOfOrNull { it.toLong() } ?: 0L) + 1)
        save(s)
        // The id is added only once, so put of a stored schedule acts as a save.
        if (!ids().contains(s.id.toString())) saveIds(ids() + s.id.toString())
    }

    fun replace(s: MSchedule) {
        // Unknown ids are ignored, so replace never adds a schedule.
        if (ids().contains(s.id.toString())) save(s)
    }

    fun remove(s: MSchedule) {
        ToolsStorage.clear("$KEY.${s.id}")
        saveIds(ids().filter { it != s.id.toString() })
    }

    /**
     * True if another active stored schedule shares a day with s and overlaps its time range.
     * The active flag of s itself is not looked at.
     */
    fun isCollision(s: MSchedule): Boolean {
        for (o in getAll()) {
            // s is skipped by id, so an edited stored schedule does not collide with its own saved
            // copy.
            if (o.id == s.id || !o.active) continue
            // Schedules on different days never collide.
            if (s.days.indices.none { s.days[it] && o.days[it] }) continue
            // Ranges that touch at an end count as overlapping: 8:00-9:00 and 9:00-10:00 collide.
            if (s.timeStartMsOfDay <= o.timeEndMsOfDay && o.timeStartMsOfDay <= s.timeEndMsOfDay) return true
        }
        return false
    }

    fun canBellNow(): Boolean {
        val active = getAll().filter { it.active }
        // With no active schedule, bells are always allowed.
        return active.isEmpty() || active.any { coversNow(it) }
    }

    /**
     * Outside the bell time the call is still shown while the active schedules ask for
     * notifications.
     */
    fun canShowCallNow(): Boolean {
        // With no active schedules the all() is true, but canBellNow is already true then.
        return canBellNow() || getAll().filter { it.active }.all { it.notifications }
    }

    private fun coversNow(s: MSchedule): Boolean {
        val c = Calendar.getInstance()
        // Calendar counts Sunday as 1; days[] starts on Monday.
        val day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Whole minutes, both ends inclusive, so an end of 23:59 covers the day's last minute.
        val min = c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)
        return s.days[day] && min >= s.timeStartMsOfDay / 60000 && min <= s.timeEndMsOfDay / 60000
    }

    private fun save(s: MSchedule) {
        ToolsStorage.put("$KEY.${s.id}", s.json(true, Json()))
    }

    /**
     * Null entries are dropped. A missing array means no schedules.
     */
    private fun ids(): List<String> = ToolsStorage.getJsonArray(KEY)?.strings?.filterNotNull() ?: emptyList()

    private fun saveIds(ids: List<String>) {
        ToolsStorage.put(KEY, JsonArray().put(*ids.toTypedArray()))
    }
}
