/*
 * Checks the rules behind the bell settings with Robolectric: when schedules collide, whether a
 * call rings or is shown now, whether notifications are held back by do-not-disturb, and how old
 * stored values migrate. The schedule() helper stores each schedule it builds through
 * ControllerBellSchedule.put, so later checks in the same test see it. Day flags are indexed 0 to
 * 6 from Monday, and today is derived from Calendar to match.
 */
package ru.brinetia.intercom.controllers.bell_schedule

import android.app.NotificationManager
import android.content.Context
import com.evsaria.dev.android.tools.ToolsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brinetia.intercom.app.migrator.KOTLIN_MIGRATOR
import ru.brinetia.intercom.app.migrator.SCHEDULE_MIGRATOR
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.models.MSchedule
import ru.brinetia.intercom.ui.app_settings.ringtone.ScreenRingtoneChange
import java.util.Calendar

/** The rules the bell settings rest on: schedules, do-not-disturb and the migration of old values. */
@RunWith(RobolectricTestRunner::class)
class ControllerBellScheduleTest {

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); adding 5 mod 7 maps Monday (2) to 0,
     * Saturday (7) to 5 and Sunday (1) to 6.
     */
    private val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7

    /**
     * from and to are minutes of the day and are converted to milliseconds, e.g. 8·60 = 480
     * minutes gives 28,800,000 ms.
     */
    private fun schedule(active: Boolean, from: Int, to: Int, vararg days: Int) = MSchedule().also {
        it.active = active; it.notifications = true
        it.timeStartMsOfDay = from * 60000L; it.timeEndMsOfDay = to * 60000L
        for (i in 0..6) it.days[i] = i in days
        ControllerBellSchedule.put(it)
    }

    @Test
    fun collisionsNeedAnActiveOtherScheduleSharingADayAndTime() {
        // a covers Monday to Wednesday, 08:00 to 12:00; inactive covers Thursday all day but is
        // not active.
        val a = schedule(true, 8 * 60, 12 * 60, 0, 1, 2)
        val inactive = schedule(false, 0, 1439, 3)
        assertTrue(a.id != inactive.id)
        // a does not collide with itself, and the only other stored schedule is inactive.
        assertFalse(ControllerBellSchedule.isCollision(a))
        // Wednesday 11:00 to 13:00 overlaps a's 08:00 to 12:00; these times are set directly in
        // ms, 11·3,600,000.
        assertTrue(ControllerBellSchedule.isCollision(MSchedule().apply { days.fill(false); days[2] = true; timeStartMsOfDay = 11 * 3600000L; timeEndMsOfDay = 13 * 3600000L }))
        // Starting at 13:00 on Wednesday lies past a's 12:00 end, so there is no collision.
        assertFalse(ControllerBellSchedule.isCollision(MSchedule().apply { days.fill(false); days[2] = true; timeStartMsOfDay = 13 * 3600000L }))
        // Thursday is covered only by the inactive schedule, which does not count.
        assertFalse(ControllerBellSchedule.isCollision(MSchedule().apply { days.fill(false); days[3] = true }))
        // A Monday schedule that ends at 08:00, the minute a starts, still counts as a collision.
        assertTrue(ControllerBellSchedule.isCollision(MSchedule().apply { days.fill(false); days[0] = true; timeEndMsOfDay = 8 * 3600000L }))
    }

    @Test
    fun activeSchedulesDecideWhetherACallRingsAndShows() {
        // Bells are allowed before this test stores any schedule.
        assertTrue(ControllerBellSchedule.canBellNow())
        val other = schedule(true, 0, 1439, (today + 1) % 7)
        schedule(false, 0, 1439, today)
        // The only active schedule is for tomorrow and today's schedule is inactive, so no bell
        // rings today.
        assertFalse(ControllerBellSchedule.canBellNow())
        // The call is still shown, because the active schedule has notifications on.
        assertTrue(ControllerBellSchedule.canShowCallNow())
        ControllerBellSchedule.replace(other.apply { notifications = false })
        // With notifications off on the active schedule, the call is no longer shown either.
        assertFalse(ControllerBellSchedule.canShowCallNow())
        val now = schedule(true, 0, 1439, today)
        // An active schedule for today, covering 0 to 1439 minutes (00:00 to 23:59), allows both
        // ringing and showing.
        assertTrue(ControllerBellSchedule.canBellNow() && ControllerBellSchedule.canShowCallNow())
        ControllerBellSchedule.remove(now)
        assertFalse(ControllerBellSchedule.canShowCallNow())
        // After the removal, the tomorrow schedule and the inactive one remain.
        assertEquals(2, ControllerBellSchedule.getAll().size)
    }

    @Test
    fun notificationsWaitOnlyUntilTheDoNotDisturbEnd() {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // disturb holds an end time in epoch ms; one minute ahead keeps notifications quiet.
        ControllerAppSettings.disturb = System.currentTimeMillis() + 60000
        ControllerNotifications.post("t1", "quiet")
        assertEquals(0, manager.allNotifications.size)
        // An end time 1 ms in the past lets the next notification be posted.
        ControllerAppSettings.disturb = System.currentTimeMillis() - 1
        ControllerNotifications.post("t2", "heard")
        assertEquals(1, manager.allNotifications.size)
    }

    @Test
    fun migratorsConvertTheOldStoredValues() {
        ToolsStorage.clear("KOTLIN_MIGRATOR.migrateStorageRingtones")
        ToolsStorage.clear("KOTLIN_MIGRATOR.migrateStorageBells")
        // The old value joins the two paths with the separator сп_0, and the migration turns it
        // into a JSON array of strings.
        ToolsStorage.put(ScreenRingtoneChange.KEY_CUSTOM_RINGTONES, "/m/a.mp3сп_0/m/b.ogg")
        // Mon-Fri 08:00-17:00 active; Sat-Sun 10:00-12:00 inactive; every day (not carried over).
        ToolsStorage.put("SP_KEY_BELL_SCHEDULE", "yyyyynny-480-1020сп_0nnnnnyyn-600-720сп_0yyyyyyyy-60-120")
        KOTLIN_MIGRATOR.migrate()
        SCHEDULE_MIGRATOR.migrate()

        assertEquals(listOf("/m/a.mp3", "/m/b.ogg"), ToolsStorage.getJsonArray(ScreenRingtoneChange.KEY_CUSTOM_RINGTONES)!!.strings.toList())
        val all = ControllerBellSchedule.getAll().sortedBy { it.timeStartMsOfDay }
        // Start and end minutes become clock times: 480 and 1020 give 08:00 and 17:00, 600 and 720
        // give 10:00 and 12:00.
        assertEquals(listOf("08:00 - 17:00", "10:00 - 12:00"), all.map { it.onTime() })
        assertEquals(listOf(true, false), all.map { it.active })
        assertEquals(listOf(true, true, true, true, true, false, false), all[0].days.toList())
        assertEquals(listOf(false, false, false, false, false, true, true), all[1].days.toList())
        assertTrue(all.all { it.notifications })
        // The old schedule key is gone after the migration.
        assertFalse(ToolsStorage.contains("SP_KEY_BELL_SCHEDULE"))
    }
}
