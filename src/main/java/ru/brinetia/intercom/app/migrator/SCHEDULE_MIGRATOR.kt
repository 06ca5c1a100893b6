/*
 * Copies bell schedules from the old store into ControllerBellSchedule as MSchedule records, but
 * only when the new store is empty and the old one has entries. It converts minute-based times to
 * milliseconds of the day and skips some entries. It then clears the old storage key and resets
 * Old_ControllerBellSchedule.IS_MIGRATION.
 */
package ru.brinetia.intercom.app.migrator

import com.evsaria.dev.android.tools.ToolsStorage

import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.models.MSchedule

object SCHEDULE_MIGRATOR {

    fun migrate() {
        Old_ControllerBellSchedule.IS_MIGRATION = true
        if (ControllerBellSchedule.getAll().isNotEmpty()) return
        if (Old_ControllerBellSchedule.getAll().isEmpty()) return

        for (old in Old_ControllerBellSchedule.getAll()) {
            val ms = MSchedule()
            ms.active = old.active
            // Old times are minutes of the day; for example, a timeStart of 90 becomes 5,400,000
            // ms.
            ms.timeStartMsOfDay = old.timeStart * 60 * 1000L
            ms.timeEndMsOfDay = old.timeEnd * 60 * 1000L
            ms.notifications = true
            // Copies day flags index by index, so ms.days must be at least as long as old.days.
            for (i in old.days.indices) ms.days[i] = old.days[i]
            // Schedules covering the whole day or every day of the week are not carried over
            if ((ms.timeStartMsOfDay == 0L
                    && ms.timeEndMsOfDay == 23 * 60 * 60 * 1000L + 59 * 60 * 1000L)
                    || (ms.days[0]
                    && ms.days[1]
                    && ms.days[2]
                    && ms.days[3]
                    && ms.days[4]
                    && ms.days[5]
                    && ms.days[6]))
                continue
            else ControllerBellSchedule.put(ms)
        }

        // This is reached only after every old entry has been handled, skipped or stored; the
        // early returns above leave the old data and the flag untouched.
        ToolsStorage.clear("SP_KEY_BELL_SCHEDULE")
        Old_ControllerBellSchedule.IS_MIGRATION = false
    }
}
