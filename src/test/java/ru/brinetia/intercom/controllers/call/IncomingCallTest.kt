package ru.brinetia.intercom.controllers.call

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.MSchedule
import ru.brinetia.intercom.ui.call.ActivityCall
import ru.brinetia.intercom.ui.video.ScreenVideo
import java.util.Calendar

/**
 * Bells from the stand-in's alarm stream reach the video screen, the call
 * screen or the notification; accept, hang-up and the auto-hide timer; the rules they rest on.
 */
class IncomingCallTest : AppTest() {

    companion object {
        val players = ArrayList<MediaPlayer>()

        /** The looping ringtone is playing. */
        fun ringing() = players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED && it.isLooping }

        /**
         * Every notification posted so far, read from the shadow NotificationManager of the app
         * context.
         */
        fun notifications(): List<Notification> =
            shadowOf(SupAndroid.appContext!!.getSystemService(NotificationManager::class.java)).allNotifications

        /**
         * Compares the text as a String; a notification with no text never matches.
         */
        fun notified(text: String) = notifications().any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

        /** The last activity of class [c] the program asked Android to start since the last look. */
        fun started(c: Class<*>): Intent? {
            val app = shadowOf(SupAndroid.appContext as android.app.Application)
            // nextStartedActivity removes one recorded intent per call and gives null when none
            // are left, so the sequence drains the queue and drops intents of other classes.
            return generateSequence { app.nextStartedActivity }.toList().lastOrNull { it.component?.className == c.name }
        }
    }

    /**
     * The same media setup as CallNotificationTest, so each test starts with no recorded players.
     */
    @Before
    fun sounds() {
        players.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    @After
    fun hangUp() {
        // The loop ends only when getCurrentCall returns null, so each release must stop that call
        // from being the current one.
        while (true) (ControllerCall.getCurrentCall() ?: break).release()
        ControllerBackgroundWork.stop()
    }

    /**
     * Waits both for the station's count of alarm clients and for the device's CONNECT status in
     * ControllerDevices.
     */
    private fun subscribed(device: Device) = waitFor(15000, "alarm subscription") {
        station.alarmClients() == 1 && ControllerDevices.getDeviceAtId(device.id)?.status == Device.Status.CONNECT
    }

    /**
     * Reads the device's contact row with number 0; status 1 means open, and a missing row gives
     * null.
     */
    private fun contactOpen(device: Device): Boolean? {
        val c = SupAndroid.appContext!!.contentResolver.query(Contract.Contacts.CONTENT_URI, arrayOf("status"),
                "device_id=? AND number=0", arrayOf(device.id.toString()), null)!!
        return c.use { if (it.moveToFirst()) it.getInt(0) == 1 else null }
    }

    @Test
    fun bellOnTheAlarmStreamOpensVideoAndRingsUnansweredItIsMissedAndReopens() {
        launch()
        ControllerAppSettings.autoHideOnBellTime = 3000
        val device = storeStation()
        subscribed(device)
        // Opening and closing contact 0 on the station must reach the stored contact status in
        // both directions.
        station.door(0, true)
        waitFor(5000, "door open") { contactOpen(device) == true }
        station.door(0, false)
        waitFor(5000, "door closed") { contactOpen(device) == false }

        station.bell()
        val video = screen<ScreenVideo>()
        // The video screen's callKey is how the call is looked up.
        val call = ControllerCall.getCall(video.callKey)!!
        assertEquals(device.id, video.currentDeviceId)
        assertEquals(device.id, call.device.id)
        assertTrue(ringing())
        assertTrue("Call from Door" in journal())

        // The 3000 ms auto-hide turns the unanswered call into a missed one; the wait allows up to
        // 8000 ms.
        waitFor(8000, "missed call") { notified("Missed call from Door") }
        assertNull(ControllerCall.getCurrentCall())
        assertFalse(ringing())
        waitFor(3000, "video closed") { Navigator.getCurrent() !is ScreenVideo }

        val missed = notifications().first { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Missed call from Door" }
        missed.contentIntent.send()
        // The notification's start request is delivered to the running activity as a new intent,
        // since Robolectric only records it.
        activity.newIntent(started(activity.get().javaClass)!!)
        val reopened = screen<ScreenVideo>()
        assertEquals(device.id, reopened.currentDeviceId)
        // The reopened video screen has callKey 0, with no call attached.
        assertEquals(0L, reopened.callKey)
    }

    @Test
    fun aCallEndedBeforeItsNotificationIsDueNeitherRingsNorNotifies() {
        launch()
        val device = storeStation()
        subscribed(device)
        station.bell()
        ControllerCall.getCall(screen<ScreenVideo>().callKey)!!.release()
        Navigator.clear()
        // 2500 ms passes with the call released before any notification, and neither a ringtone
        // nor a notification appears.
        pass(2500)
        assertFalse(ringing())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun lockedPhoneShowsTheCallScreenWhereAcceptStartsVideoAndTalkAndOpensTheDoor() {
        launch()
        ControllerAppSettings.isDuplex = true
        // Duplex on and RECORD_AUDIO granted, so that accepting can start a talk session.
        shadowOf(SupAndroid.appContext as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val device = storeStation()
        subscribed(device)
        // With the keyguard locked, the bell opens ActivityCall instead of the video screen.
        shadowOf(SupAndroid.appContext!!.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        station.bell()
        var intent: Intent? = null
        waitFor(10000, "call screen") { started(ActivityCall::class.java)?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(ActivityCall::class.java, intent).setup().get()
        val call = ControllerCall.getCurrentCall()!!
        assertSame(screen, call.callActivity)
        assertTrue(ringing())
        // The count before accepting, so that the later wait sees a new talk session.
        val talks = station.talkSessions()

        // Accept is triggered by a DPAD_CENTER key press on the view, not by a click.
        screen.findViewById<View>(R.id.accept).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(call.isCallAccepted())
        assertFalse(ringing())
        waitFor(3000, "video") { screen.findViewById<View>(R.id.vCallContainer).visibility == View.VISIBLE }
        waitFor(10000, "talk") { station.talkSessions() > talks }

        assertFalse(station.outputs[0])
        tap(screen.findViewById<View>(R.id.open_main))
        waitFor(5000, "door open") { station.outputs[0] }

        tap(screen.findViewById<View>(R.id.vActivityCallClose))
        assertNull(ControllerCall.getCurrentCall())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun sameMacRingsOnceScheduleAndDoNotDisturbSuppressTheCall() {
        launch()
        val device = storeStation()
        val bells = { journal().count { it == "Call from Door" } }

        ControllerCall.onCallIp(device.mac)
        waitFor(5000, "call") { ControllerCall.getCurrentCall() != null }
        val first = ControllerCall.getCurrentCall()
        // The same MAC in lower case with dashes is taken as the same device: the first call is
        // kept and the bell is journaled once.
        ControllerCall.onCallIp(device.mac.lowercase().replace(":", "-"))
        pass(1500)
        assertSame(first, ControllerCall.getCurrentCall())
        assertEquals(1, bells())
        first!!.release()

        // An active schedule for tomorrow only: outside the bell time the call shows silently...
        val tomorrow = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7
        // 86,340,000 ms is 23:59; only tomorrow is marked.
        val schedule = MSchedule().apply { active = true; notifications = true; days.fill(false); days[tomorrow] = true; timeEndMsOfDay = 86340000L }
        ControllerBellSchedule.put(schedule)
        ControllerCall.onCallIp(device.mac)
        waitFor(5000, "silent call") { ControllerCall.getCurrentCall() != null }
        // The call is journaled and kept, but no ringtone plays.
        assertEquals(2, bells())
        assertFalse(ringing())
        ControllerCall.getCurrentCall()!!.release()

        // ...and without notifications it is only journaled.
        ControllerBellSchedule.replace(schedule.apply { notifications = false })
        ControllerCall.onCallIp(device.mac)
        // With notifications off, the bell only adds the third journal entry and no call stays
        // open.
        waitFor(5000, "journal") { bells() == 3 }
        assertFalse(ControllerCall.isInCall())
        ControllerBellSchedule.remove(schedule)

        // Do-not-disturb: journaled, released at once, no missed-call notice when auto-hide fires.
        ControllerAppSettings.autoHideOnBellTime = 1000
        ControllerAppSettings.disturb = System.currentTimeMillis() + 60000
        ControllerCall.onCallIp(device.mac)
        // Under do-not-disturb the fourth bell is journaled; 1500 ms then outlasts the 1000 ms
        // auto-hide, and no call, ringtone or notice remains.
        waitFor(5000, "journal") { bells() == 4 }
        pass(1500)
        assertFalse(ControllerCall.isInCall())
        assertFalse(ringing())
        assertTrue(notifications().isEmpty())
    }
}
