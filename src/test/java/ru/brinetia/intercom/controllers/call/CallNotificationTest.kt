package ru.brinetia.intercom.controllers.call

import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.evsaria.dev.android.app.SupAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.call.IncomingCallTest.Companion.notifications
import ru.brinetia.intercom.controllers.call.IncomingCallTest.Companion.players
import ru.brinetia.intercom.controllers.call.IncomingCallTest.Companion.ringing
import ru.brinetia.intercom.controllers.call.IncomingCallTest.Companion.started
import ru.brinetia.intercom.ui.call.ActivityCall

/**
 * Bells without expand-on-call (a JVM of its own: CallNotification binds to the first App):
 * the bell shows the call notification; swiping it away declines, Accept opens the call screen.
 */
class CallNotificationTest : AppTest() {

    /**
     * The shared static players list is cleared so that earlier tests' players do not count. Every
     * data source gets a 60-second media info so that players work in the shadow, and each created
     * player is recorded for ringing().
     */
    @Before
    fun sounds() {
        players.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /**
     * Matches the exact text, which includes the name "Door" that storeStation gives the device.
     */
    private fun callNotification(): Notification? = notifications().firstOrNull {
        it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Incoming call from Door"
    }

    @Test
    fun notificationDeclinedIsNotMissedAcceptedOpensTheCallScreenAndOutlivesAutoHide() {
        launch()
        ControllerAppSettings.isExpandOnCall = false
        ControllerAppSettings.autoHideOnBellTime = 2000
        storeStation()
        // Bells reach the program only after the station counts exactly one alarm client.
        waitFor(15000, "alarm subscription") { station.alarmClients() == 1 }

        station.bell()
        waitFor(10000, "call notification") { callNotification() != null }
        assertTrue(ringing())
        // Sending the deleteIntent is what Android does when the notification is swiped away.
        callNotification()!!.deleteIntent.send()
        waitFor(3000, "declined") { callNotification() == null && !ControllerCall.isInCall() }
        assertFalse(ringing())
        // 2500 ms outlasts the 2000 ms auto-hide, so a declined call that still timed out would
        // leave a missed-call notice here.
        pass(2500)
        assertTrue(notifications().isEmpty())

        station.bell()
        waitFor(10000, "call notification") { callNotification() != null }
        val call = ControllerCall.getCurrentCall()!!
        // Inflates the heads-up RemoteViews into a FrameLayout so that Accept can be clicked as
        // the system UI would click it.
        val heads = callNotification()!!.headsUpContentView.apply(SupAndroid.appContext, FrameLayout(SupAndroid.appContext))
        heads.findViewById<View>(R.id.vAccept).performClick()
        var intent: Intent? = null
        // Robolectric only records the start request, so the test takes the ActivityCall intent
        // and builds the activity from it.
        waitFor(5000, "call screen") { started(ActivityCall::class.java)?.also { intent = it } != null }
        val callScreen = Robolectric.buildActivity(ActivityCall::class.java, intent).setup()
        val screen = callScreen.get()
        assertSame(screen, call.callActivity)
        assertTrue(call.isCallAccepted())
        assertFalse(ringing())
        assertNull(callNotification())
        waitFor(3000, "video") { screen.findViewById<View>(R.id.vCallContainer).visibility == View.VISIBLE }

        // 3000 ms passes the 2000 ms auto-hide, and the accepted call must stay the current one.
        pass(3000)
        assertSame(call, ControllerCall.getCurrentCall())
        // The person leaves the call screen (Home, or Back on a task root): paused and stopped, it hangs up.
        callScreen.pause().stop()
        assertFalse(ControllerCall.isInCall())
        assertTrue(screen.isFinishing)
        // Both bells are journaled: the declined one and the accepted one.
        assertEquals(2, journal().count { it == "Call from Door" })
        assertTrue(notifications().isEmpty())
    }
}
