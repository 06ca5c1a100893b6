/*
 * Robolectric tests that drive the settings screen through its views and check two things: what
 * ControllerAppSettings, ControllerBellSchedule and ControllerArchive hold afterwards, and how
 * calls from the test station behave. Each test launches the activity and opens settings through
 * the device list's popup menu. It then changes options and calls restart() to show the values
 * outlive the activity. Most tests then ring the station and watch the call or its absence. Before
 * each test a media-info provider records every source the app gives the media player, so tests
 * can assert which sound played or that none did.
 */
package ru.brinetia.intercom.ui.app_settings

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.settings.SettingsSwitcher
import com.evsaria.dev.java.tools.ToolsDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.call.CallIp
import ru.brinetia.intercom.controllers.journal.JournalLog
import ru.brinetia.intercom.ui.app_settings.bell_schedule.ScreenBellSchedule
import ru.brinetia.intercom.ui.app_settings.error_notification.ScreenErrorNotification
import ru.brinetia.intercom.ui.app_settings.ringtone.ScreenRingtoneChange
import java.io.File
import java.util.Calendar

class ScreenApplicationSettingsTest : AppTest() {

    /** Sounds the program hands to the media player. */
    private val played = ArrayList<DataSource>()

    /**
     * Installed anew before each test so the provider appends to this test's own played list.
     */
    @Before
    fun recordSounds() {
        // Called for each data source handed to a shadow MediaPlayer; answering with a default
        // MediaInfo lets any source load, and appending keeps the order, so played.last() is the
        // newest sound.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo() }
    }

    /** Closes the program's activity, which clears its screens for the next test. */
    @After
    fun close() = activity.pause().stop().destroy().let { }

    /**
     * Taps the device list's menu icon, then finds the item whose exact text is "Settings" in the
     * latest popup window; the !! fails the test if no such item is shown.
     */
    private fun openSettings(): ScreenApplicationSettings {
        tap(screen<ScreenDeviceList>().findViewById<View>(R.id.vMenu))
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        tap(find(menu) { it is TextView && it.text.toString() == "Settings" }!!)
        return screen()
    }

    /** A new activity of the program, back on the settings screen. */
    private fun restart(): ScreenApplicationSettings {
        // The old activity is destroyed before the new launch, so every value checked afterwards
        // comes from what the app kept, not from the previous screens.
        activity.pause().stop().destroy()
        launch()
        return openSettings()
    }

    /** The shown view with [id], in the topmost dialog first. */
    private fun <T : View> v(id: Int): T = windows().reversed().firstNotNullOf { w -> find(w) { it.id == id } } as T

    /**
     * Every text under the Settings row with id; tests search it for the row's current value, such
     * as the ringtone file name.
     */
    private fun subtitle(s: ScreenApplicationSettings, id: Int) = texts(s.findViewById<Settings>(id))

    /**
     * Rings the station and waits up to 15000 ms for ControllerCall to have a current call, then
     * passes 2500 ms more before returning it; the cast fails the test if that call is not a
     * CallIp.
     */
    private fun bellAndWaitCall(): CallIp {
        station.bell()
        waitFor(15000, "call") { ControllerCall.getCurrentCall() != null }
        pass(2500)
        return ControllerCall.getCurrentCall() as CallIp
    }

    @Test
    fun bellOffAndCustomRingtoneAreKeptAndRuleTheCallBell() {
        launch()
        var s = openSettings()
        tap(s.findViewById<View>(R.id.bell))
        // A single tap has to turn the bell off, so a fresh install starts with the bell on.
        assertFalse(ControllerAppSettings.isBell)

        // A 64-byte file is enough for the picker to list it; the media player here is
        // Robolectric's shadow, so the bytes are never decoded.
        val song = File(Environment.getExternalStorageDirectory(), "Music/door.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        tap(s.findViewById<View>(R.id.ringtone))
        screen<ScreenRingtoneChange>()
        assertTrue(texts().contains("Ringtone_1"))
        // vAdd opens a file browser that is walked by tapping the folder name, then the file name.
        tap(v<View>(R.id.vAdd))
        tap("Music")
        tap("door.mp3")
        assertEquals(song.absolutePath, ControllerAppSettings.ringtonePatch)
        // Picking the file plays it at once, so it is the newest recorded source.
        assertEquals(DataSource.toDataSource(song.absolutePath), played.last())

        s = restart()
        // leaving the settings screen for the ringtone journaled the bell change under "Settings"
        assertEquals(listOf("Incoming calls disabled"), journal(JournalLog.Types.SETTINGS))
        assertFalse(ControllerAppSettings.isBell)
        assertFalse(s.findViewById<SettingsCheckBox>(R.id.bell).isChecked)
        assertTrue(subtitle(s, R.id.ringtone).contains("door.mp3"))
        tap(s.findViewById<View>(R.id.ringtone))
        assertTrue(texts().containsAll(listOf("Ringtone_1", "door.mp3")))
        activity.get().onBackPressed(); pass(300)

        // A ring before the app subscribes to the station's alarm stream would reach no listener,
        // hence the wait for alarmClients.
        storeStation()
        waitFor(10000, "alarm subscription") { station.alarmClients() > 0 }
        // Cleared so the ringtone preview above is not counted against the next call.
        played.clear()
        bellAndWaitCall().release()
        // With the bell off the call is still created, but it plays nothing.
        assertTrue(played.isEmpty())
        pass(500)

        tap(s.findViewById<View>(R.id.bell))
        assertTrue(ControllerAppSettings.isBell)
        bellAndWaitCall().release()
        // Exactly one source, the chosen file, proves the custom ringtone is what the call plays.
        assertEquals(listOf(DataSource.toDataSource(song.absolutePath)), played)
    }

    @Test
    fun bellSchedulesAreMadeCheckedAgainstCollisionsAndKept() {
        launch()
        val s = openSettings()
        tap(s.findViewById<View>(R.id.bell_schedule))
        val screen = screen<ScreenBellSchedule>()
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); adding 5 and taking mod 7 gives Monday
        // 0 to Sunday 6, matching boxes and days. Example: Wednesday is 4, (4 + 5) % 7 = 2, which
        // is wedCB.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        val boxes = intArrayOf(R.id.monCB, R.id.tueCB, R.id.wedCB, R.id.thuCB, R.id.friCB, R.id.satCB, R.id.sunCB)

        // Every day but today, 08:00 - 18:30.
        tap(screen.findViewById<View>(R.id.vFab))
        tap(v<View>(R.id.vSettingDate))
        // Only today's box is changed; the test expects the other six to be set already.
        v<CheckBox>(boxes[today]).isChecked = false
        tap(v<View>(R.id.vSave))
        tap(v<View>(R.id.vSettingTime))
        v<TimePicker>(R.id.vTimeStart).apply { currentHour = 8; currentMinute = 0 }
        v<TimePicker>(R.id.vTimeEnd).apply { currentHour = 18; currentMinute = 30 }
        tap(v<View>(R.id.vSave))
        tap("Create")
        // single() proves that Create added exactly one schedule.
        val first = ControllerBellSchedule.getAll().single()
        assertTrue(first.active)
        // Times are kept as ms since midnight: 08:00 is 8 × 3600000 = 28800000 and 18:30 is
        // 64800000 + 1800000 = 66600000.
        assertEquals(8 * 3600000L, first.timeStartMsOfDay)
        assertEquals(18 * 3600000L + 30 * 60000, first.timeEndMsOfDay)
        assertFalse(first.days[today])
        // Today is left out, so the bell may not ring now, yet calls are still shown.
        assertFalse(ControllerBellSchedule.canBellNow())
        assertTrue(ControllerBellSchedule.canShowCallNow())
        assertTrue(texts().contains("08:00 - 18:30"))

        // All week, all day: it collides, so it is kept switched off; switching it on is refused.
        tap(screen.findViewById<View>(R.id.vFab))
        // Created with the dialog's untouched values, which the card later shows as 00:00 - 23:59,
        // so it overlaps the first.
        tap("Create")
        assertEquals("This schedule overlaps another one and was disabled", lastToast())
        // Looked up by id, not by position, since the order of getAll() is not relied on.
        val second = ControllerBellSchedule.getAll().first { it.id != first.id }
        assertFalse(second.active)
        // The last card showing [text]: the built-in all-day card comes first.
        fun switcher(text: String) = screen.findViewById<ViewGroup>(R.id.vRecycler).let { r ->
            (r.childCount - 1 downTo 0).map { find(r.getChildAt(it)) { v -> v is SettingsSwitcher } as SettingsSwitcher }.first { texts(it).contains(text) } }
        // While the first schedule exists, switching the colliding one on is refused and its
        // stored state stays inactive.
        tap(switcher("00:00 - 23:59").vSwitcher)
        assertFalse(ControllerBellSchedule.getMSchedule(second.id)!!.active)

        // Removing the first frees the second to be switched on.
        tap("08:00 - 18:30")
        // vRemove asks for confirmation, and "Delete" gives it.
        tap(v<View>(R.id.vRemove))
        tap("Delete")
        assertEquals(listOf(second.id), ControllerBellSchedule.getAll().map { it.id })
        assertFalse(texts().contains("08:00 - 18:30"))
        tap(switcher("00:00 - 23:59").vSwitcher)
        assertTrue(ControllerBellSchedule.getMSchedule(second.id)!!.active)
        // The all-day schedule, now active, allows the bell at any time.
        assertTrue(ControllerBellSchedule.canBellNow())

        activity.get().onBackPressed(); pass(300)
        val after = restart()
        assertEquals(listOf(second.id), ControllerBellSchedule.getAll().filter { it.active }.map { it.id })
        // The row's subtitle begins with the remaining schedule's time range.
        assertTrue(subtitle(after, R.id.bell_schedule).any { it.startsWith("00:00 - 23:59") })
        // the schedule change is journaled once, when its screen is left; leaving again writes nothing
        tap(after.findViewById<View>(R.id.bell_schedule))
        // Opening the schedule screen again from the new activity adds no second entry.
        assertEquals(listOf("Call schedule changed"), journal(JournalLog.Types.SETTINGS))
    }

    @Test
    fun doNotDisturbIsKeptAndReleasesCallsSilently() {
        launch()
        var s = openSettings()
        tap(s.findViewById<View>(R.id.disturb))
        // A fixed end time is chosen: vTime opens the time picker, and vEnter and "Choose" confirm
        // it.
        tap("Until date and time…")
        tap(v<View>(R.id.vTime))
        v<TimePicker>(R.id.vTimePicker).apply { currentHour = 23; currentMinute = 58 }
        tap(v<View>(R.id.vEnter))
        tap("Choose")
        // The end is the start of today + (23 × 60 + 58) × 60000 = start + 86280000 ms.
        assertEquals(ToolsDate.getStartOfDay() + (23 * 60 + 58) * 60000L, ControllerAppSettings.disturb)

        // The mode is switched off by hand only while 23:58 is still ahead; either way disturb
        // must read 0 afterwards.
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) {
            tap(s.findViewById<View>(R.id.disturb))
            tap("Disable")
        }
        assertEquals(0L, ControllerAppSettings.disturb)
        tap(s.findViewById<View>(R.id.disturb))
        tap("For 2 hours")
        val end = ControllerAppSettings.disturb
        // The end must lie within one minute of now + 7200000 ms.
        assertTrue(Math.abs(end - System.currentTimeMillis() - 2 * 3600000L) < 60000)

        s = restart()
        // The exact end timestamp outlives the restart.
        assertEquals(end, ControllerAppSettings.disturb)
        assertTrue(subtitle(s, R.id.disturb).any { it.startsWith("Until") })

        storeStation()
        waitFor(10000, "alarm subscription") { station.alarmClients() > 0 }
        station.bell()
        // The bell entry shows the station's event arrived even though no call follows.
        waitFor(15000, "journal entry of the bell") { journal(JournalLog.Types.BELL).size == 1 }
        pass(2500)
        // No call, no sound, and the settings screen is still on top, so nothing was shown for the
        // bell.
        assertEquals(null, ControllerCall.getCurrentCall())
        assertTrue(played.isEmpty())
        assertTrue(Navigator.getCurrent() is ScreenApplicationSettings)
    }

    @Test
    fun callArchiveAndHelpSettingsAreKeptAndUsed() {
        launch()
        var s = openSettings()
        tap(s.findViewById<View>(R.id.expand_on_call))
        // Inside the expand-on-call dialog, clicking vEnabled turns the option off.
        v<SettingsCheckBox>(R.id.vEnabled).performClick()
        v<EditText>(R.id.vTime).setText("4")
        // Typed seconds: 4 leaves Enter disabled, while 7 is accepted and read back as 7000 ms
        // after the restart.
        assertFalse(v<View>(R.id.vEnter).isEnabled)
        v<EditText>(R.id.vTime).setText("7")
        tap(v<View>(R.id.vEnter))

        tap(s.findViewById<View>(R.id.notifications)); tap("All notifications"); tap("Save")
        tap(s.findViewById<View>(R.id.talk_mode)); tap("Push to talk"); tap("Save")
        tap(s.findViewById<View>(R.id.mic))
        // Progress 5 is expected to read back as a mic gain of 1.5 after the restart.
        val bar = v<SeekBar>(R.id.vSeekBar).apply { progress = 5 }
        // "Save" is searched only in the seek bar's own window, so the mic dialog's button is the
        // one tapped.
        tap(find(bar.rootView) { it is TextView && it.text.toString() == "Save" }!!)
        tap(s.findViewById<View>(R.id.auto_snapshot))
        tap(s.findViewById<View>(R.id.storage_time))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The storage depth is picked on the dialog's NumberPicker and applied by the positive
        // button.
        dialog.findViewById<NumberPicker>(R.id.np)!!.value = 5
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); pass(100)

        s = restart()
        assertFalse(ControllerAppSettings.isExpandOnCall)
        assertEquals(7000L, ControllerAppSettings.autoHideOnBellTime)
        // "All notifications" clears isOnlyIncoming, and "Push to talk" clears isDuplex.
        assertFalse(ControllerAppSettings.isOnlyIncoming)
        assertFalse(ControllerAppSettings.isDuplex)
        assertEquals(1.5f, com.dev.support.media.audio.ControllerAudio.getMicGain())
        assertFalse(ControllerAppSettings.isAutoSnapshot)
        assertFalse(s.findViewById<SettingsCheckBox>(R.id.auto_snapshot).isChecked)
        assertEquals(5, ControllerAppSettings.archiveStorageDepth)
        assertTrue(subtitle(s, R.id.talk_mode).contains("Push to talk"))
        assertTrue(subtitle(s, R.id.notifications).contains("All notifications"))

        // The archive keeps days younger than the depth.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The archive has one folder per day, named by dayFolderName; with depth 5, the folder
        // from 6 days back must go and the one from 3 days back must stay.
        val root = File(ControllerArchive.external(), "snapshots/archive")
        fun day(back: Int) = File(root, dayFolderName(back)).apply { mkdirs() }
        val old = day(6); val recent = day(3)
        ControllerArchive.clearIfNeed()
        // The removal may finish after clearIfNeed returns, hence the wait.
        waitFor(5000, "archive cleaning") { !old.exists() }
        assertTrue(recent.exists())

        // Troubleshooting screen and the error report.
        tap(s.findViewById<View>(R.id.vInfoNotification))
        screen<ScreenErrorNotification>()
        // More than three texts shows the troubleshooting screen filled its content.
        assertTrue(texts().size > 3)
        activity.get().onBackPressed(); pass(300)
        tap(s.findViewById<View>(R.id.vError))
        var chooser: Intent? = null
        // The report is started from a chooser, which may come only after the log is written, so
        // it is polled for up to 15000 ms.
        waitFor(15000, "mail intent") { chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; chooser != null }
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single().contains("@"))
        // The attached log is read from the path of the stream Uri.
        val log = File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).readLines()
        // The first line must hold a non-empty value between "Token FCM [" and "]".
        assertTrue(log[0].startsWith("Token FCM [") && log[0].length > "Token FCM []".length)
        assertTrue(log.any { it.startsWith("-----") })
    }

    /**
     * Name of the folder for the day back days before today, as year_month_day with zero padding;
     * Calendar.MONTH is zero-based, so month 2 prints as 03.
     */
    private fun dayFolderName(back: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.DATE, -back) }
        return String.format("%04d_%02d_%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }
}
