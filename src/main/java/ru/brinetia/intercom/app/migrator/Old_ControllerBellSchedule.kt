/*
 * Keeps bell schedules as a JsonArray of Old_Schedule strings under one ToolsStorage key, the same
 * key that KOTLIN_MIGRATOR.migrateStorageBells fills. Every method throws IllegalStateException
 * unless IS_MIGRATION has been set to true first. Each change reads the whole array, treating a
 * missing one as empty, then edits it and writes it all back. canBellNow builds on getAll.
 */
package ru.brinetia.intercom.app.migrator

import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.libs.json.JsonArray
import com.evsaria.dev.java.tools.ToolsDate

object Old_ControllerBellSchedule {

    //
    // Класс предназначен только для миграции. В новом коде использовать ControllerBellSchedule
    //

    var IS_MIGRATION = false
    const val SP_KEY_BELL_SCHEDULE = "SP_KEY_BELL_SCHEDULE"

    fun add(oldSchedule: ru.brinetia.intercom.app.migrator.Old_Schedule) {
        if(!IS_MIGRATION) throw IllegalStateException("Только для миграции. Используй новый ControllerBellSchedule.")

        var schedules = ToolsStorage.getJsonArray(SP_KEY_BELL_SCHEDULE)
        if (schedules == null) schedules = JsonArray()
        schedules.put(oldSchedule.toString())
        ToolsStorage.put(SP_KEY_BELL_SCHEDULE, schedules)
    }

    fun replace(index: Int, oldSchedule: Old_Schedule) {
        if(!IS_MIGRATION) throw IllegalStateException("Только для миграции. Используй новый ControllerBellSchedule.")

        var schedules = ToolsStorage.getJsonArray(SP_KEY_BELL_SCHEDULE)
        if (schedules == null) schedules = JsonArray()
        val array = schedules.strings
        array[index] = oldSchedule.toString()
        // The stored array is rebuilt from scratch, with null entries turned into empty strings.
        ToolsStorage.put(SP_KEY_BELL_SCHEDULE, JsonArray().put(*Array(array.size) { array[it] ?: "" }))
    }

    fun remove(index: Int) {
        if(!IS_MIGRATION) throw IllegalStateException("Только для миграции. Используй новый ControllerBellSchedule.")

        var schedules = ToolsStorage.getJsonArray(SP_KEY_BELL_SCHEDULE)
        if (schedules == null) schedules = JsonArray()
        val array = schedules.strings
        val arrayResult = JsonArray()
        // An index outside the list removes nothing, but the array is still written back.
        for (i in array.indices) if (i != index) arrayResult.put(array[i]!!)
        ToolsStorage.put(SP_KEY_BELL_SCHEDULE, arrayResult)
    }

    fun getAll(): Array<ru.brinetia.intercom.app.migrator.Old_Schedule> {
        if(!IS_MIGRATION) throw IllegalStateException("Только для миграции. Используй новый ControllerBellSchedule.")

        var schedules = ToolsStorage.getJsonArray(SP_KEY_BELL_SCHEDULE)
        if (schedules == null) schedules = JsonArray()
        val array = schedules.strings
        val arrayResult = ArrayList<ru.brinetia.intercom.app.migrator.Old_Schedule>()
        // Null entries are skipped, and each string is parsed by the Old_Schedule string
        // constructor.
        for (s in array) if (s != null) arrayResult.add(ru.brinetia.intercom.app.migrator.Old_Schedule(s))
        return arrayResult.toTypedArray()
    }

    fun canBellNow(): Boolean {
        if(!IS_MIGRATION) throw IllegalStateException("Только для миграции. Используй новый ControllerBellSchedule.")

        val time = ToolsDate.getCurrentMinutesOfDay().toInt()
        val dayOfWeek = ToolsDate.getCurrentDayOfWeek()
        for (s in getAll())
            // Both ends are inclusive and the start must not exceed the end. With timeStart 480
            // and timeEnd 1020, minutes 480 through 1020 match. A window from 1320 to 120 never
            // matches.
            if (s.active && time >= s.timeStart && time <= s.timeEnd && s.days[dayOfWeek]) return true
        return false
    }

}
