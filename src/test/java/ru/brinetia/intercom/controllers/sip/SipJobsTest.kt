/*
 * Runs the app under Robolectric against real SIP traffic on loopback. Class setup picks a free
 * UDP port, starts the registrar script on that port and later kills it through its pid file. Each
 * test walks the first-start screens into the SIP settings and sets up either a registered account
 * or P2P. It then lets a SipStation call in, answers by sliding the accept knob and checks media,
 * DTMF or the hang-up, polling ControllerSip and ControllerCall state between steps.
 */
package ru.brinetia.intercom.controllers.sip

import android.content.Intent
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.dev.support.media.audio.ControllerAudio
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.settings.SettingsField
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.call.CallSip
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipAdvancedSettings
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipDoorsSettings
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipSettings
import ru.brinetia.intercom.ui.call.ActivityCall
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.splash.ScreenPrivatePolicy
import stubs.sip.SipStation
import java.io.File
import java.net.DatagramSocket

/**
 * SIP set up on the first start's screens, registered with Debian's
 * kamailio on loopback (started here, stubs/sip/run-kamailio.sh) or listening for P2P, and called
 * by the station's side (SipStation). The program's SIP address is 127.0.0.1 (intercom.sip.address).
 */
class SipJobsTest : AppTest() {

    companion object {
        /**
         * The registrar's UDP port, set once by registrar() before any test runs and read by both
         * tests and by stopRegistrar.
         */
        var port = 0

        @JvmStatic
        @BeforeClass
        fun registrar() {
            System.setProperty("intercom.sip.address", "127.0.0.1")
            port = freePort()
            // The script runs from the directory two levels up with the port as its only argument,
            // and its output goes to the test console.
            val run = ProcessBuilder("stubs/sip/run-kamailio.sh", "$port").directory(File("../..")).inheritIO().start()
            // A zero exit is required, and the registrar must keep running afterwards, since
            // stopRegistrar finds it only through the pid file.
            assertEquals("kamailio started", 0, run.waitFor())
        }

        @JvmStatic
        @AfterClass
        fun stopRegistrar() {
            // The pid file's folder is named by the port, so this needs the port that registrar()
            // chose.
            ProcessBuilder("kill", File("/tmp/kamailio-$port/kamailio.pid").readText().trim()).start().waitFor()
        }

        /**
         * Binding to port 0 lets the system pick an unused UDP port, and use closes the socket
         * before the number is returned, so the port is left for the registrar or a station to
         * bind.
         */
        fun freePort() = DatagramSocket(0).use { it.localPort }
    }

    /** First start: accept the policy and the background-work note, say yes to setting up SIP. */
    private fun firstStartToSipSettings(): ScreenSipSettings {
        launch(policyAccepted = false)
        val policy = screen<ScreenPrivatePolicy>()
        tap(policy.vCheck)
        tap(policy.vButton)
        screen<ScreenDeviceList>()
        tap("OK")
        tap("Yes")
        return screen()
    }

    private fun type(screen: View, id: Int, text: String) = screen.findViewById<SettingsField>(id).setText(text)

    /**
     * Searches every window rather than only the activity's, so fields opened from a list, such as
     * the door code, are found; firstNotNullOf throws if no window has the id.
     */
    private fun view(id: Int): View = windows().firstNotNullOf { find(it) { v -> v.id == id } }

    /** The call screen the program asked the system to start, created as the system does. */
    private fun callScreen(): ActivityController<ActivityCall> {
        var intent: Intent? = null
        waitFor(10000, "call screen") {
            // nextStartedActivity removes each intent it returns, so other activity starts seen
            // while polling are used up.
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == ActivityCall::class.java.name
        }
        // The program's own intent is passed so the screen gets its extras, and setup takes the
        // activity through creation to resumed and visible.
        return Robolectric.buildActivity(ActivityCall::class.java, intent).setup()
    }

    /** Drags the accept knob from the track's left end to its right end. */
    private fun slideToAccept(call: ActivityCall) {
        val track = call.findViewById<View>(R.id.accept_layout)
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to track.width.toFloat(), MotionEvent.ACTION_UP to track.width.toFloat()))
            // The events are dispatched on the track itself, so x is relative to it: down near its
            // left edge, then move and up at its full width.
            track.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 1f, 0))
        pass(100)
    }

    /** Counts the peer's audio frames the program decodes and plays. */
    private fun playedFrames(): () -> Int {
        val sipCall = (ControllerCall.getCurrentCall() as CallSip).sipCall
        var frames = 0
        // The call's audio object exists only after media starts, so the test polls for it before
        // attaching the frame callback.
        waitFor(5000, "call audio") { ControllerAudio.getCall(sipCall) != null }
        ControllerAudio.getCall(sipCall)!!.setOnInputFrame { frames++ }
        return { frames }
    }

    @Test
    fun accountSetUpRegistersAndAnsweredCallCarriesAudioAndDoorCode() {
        val settings = firstStartToSipSettings()
        tap(settings.findViewById<View>(R.id.vSipAdvancedSettings))
        val advanced = screen<ScreenSipAdvancedSettings>()
        type(advanced, R.id.sip_reg_server_port, "$port")
        type(advanced, R.id.sip_proxy_port, "$port")
        tap(advanced.findViewById<View>(R.id.vSave))
        screen<ScreenSipSettings>()
        tap(settings.findViewById<View>(R.id.vSipDoors))
        val doors = screen<ScreenSipDoorsSettings>()
        tap(doors.findViewById<View>(R.id.vSipDoorItem1))
        val code = view(R.id.vEdtCode) as EditText
        code.text.clear()
        "A9#".forEach { code.append(it.toString()) }
        tap(view(R.id.vSave))
        assertTrue(texts().toString(), texts().contains("DTMF: A9#"))
        activity.get().onBackPressed()
        screen<ScreenSipSettings>()
        tap(settings.findViewById<View>(R.id.vSipEnable))
        type(settings, R.id.vSipLogin, "100")
        type(settings, R.id.vSipPassword, "pass100")
        type(settings, R.id.vSipRegServer, "127.0.0.1")
        tap(settings.findViewById<View>(R.id.vSave))
        assertEquals("SIP account saved", lastToast())
        waitFor(10000, "registration") { ControllerSip.getRegStatus() == ControllerSip.Status.REGISTERED }
        waitFor(10000, "SIP address at the push server") { push.records(102).any { it.body.contains("\"sipaddr\":[\"100@127.0.0.1\"]") } }
        assertTrue(journal().contains("SIP registration successful"))

        // the station calls the account through the registrar; early video before the answer
        val station = SipStation(freePort(), "200", "pass200").setVideo(true)
        // The second argument routes the INVITE through the registrar, while the P2P test passes
        // null and sends it straight to the program's address.
        station.call("sip:100@127.0.0.1:$port", "127.0.0.1:$port")
        val call = callScreen()
        assertEquals(180, station.status())
        val videoSdp = (ControllerCall.getCurrentCall() as CallSip).localSDPVideo!!
        // Before the answer, the program's video SDP carries an H264 video section and no audio
        // section.
        assertTrue(videoSdp, videoSdp.contains("m=video") && videoSdp.contains("H264") && !videoSdp.contains("m=audio"))
        pass(500)
        val shown = texts(call.get().window.decorView)
        // Door 200 names the caller's user, and the audio-only notice must stay hidden because
        // video is offered.
        assertTrue(shown.toString(), shown.contains("Door 200") && !shown.contains("The call has audio only"))

        // answer, two-way G.711
        slideToAccept(call.get())
        assertTrue(station.awaitAnswer(10000))
        val frames = playedFrames()
        // The count in each direction must pass 3: RTP packets received at the station and frames
        // the program decodes.
        waitFor(10000, "audio both ways") { station.receivedAudioPackets() > 3 && frames() > 3 }

        // the answered call, video since early media, can be recorded (the host's AAC encoder
        // takes a whole audio frame per input buffer, as a device's does)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        // The encoder registered above copies input to output with 8192-byte buffers, and the
        // capture button then gets only an up event.
        val t = SystemClock.uptimeMillis()
        call.get().findViewById<View>(R.id.video_capture).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        pass(500)
        assertNotEquals("Unknown error", lastToast())

        // the door's code leaves as RFC 2833 events
        tap(call.get().findViewById<View>(R.id.open_main))
        waitFor(10000, "DTMF A9# at the station") { station.receivedDtmf() == "A9#" }

        // The station hangs up: the call screen closes
        station.hangup()
        waitFor(10000, "call end") { call.get().isFinishing && ControllerCall.getCurrentCall() == null }
        station.close()

        // the program stops, unregisters; the registrar no longer knows the account
        activity.pause().stop()
        // First IN_PROGRESS has to end, then the status must settle on UNREGISTER.
        waitFor(10000, "unregistered") { ControllerSip.getRegStatus() != ControllerSip.Status.IN_PROGRESS }
        waitFor(10000, "unregistered status") { ControllerSip.getRegStatus() == ControllerSip.Status.UNREGISTER }
        // -1 must be stored under SIP_LAST_STATUS, which is distinct from the 0 default returned
        // when the key is absent.
        assertEquals("kept for the next start", -1, ToolsStorage.getInt("SIP_LAST_STATUS", 0))
        val late = SipStation(freePort(), "200", "pass200")
        late.call("sip:100@127.0.0.1:$port", "127.0.0.1:$port")
        assertFalse(late.awaitAnswer(10000))
        // With the account gone, the registrar answers 404 and the call is never answered.
        assertEquals(404, late.status())
        late.close()
    }

    @Test
    fun p2pCallIsAnsweredAndHungUpByTheProgramAndARepeatInviteIsDropped() {
        val settings = firstStartToSipSettings()
        tap(settings.findViewById<View>(R.id.vSipP2pEnable))
        tap(settings.findViewById<View>(R.id.vSave))
        waitFor(10000, "P2P listening") { ControllerSip.getP2PIpPort() != null }
        // The P2P address is host:port and becomes the host part of the URI the station dials.
        val address = ControllerSip.getP2PIpPort()!!
        assertTrue(address, address.startsWith("127.0.0.1:"))
        waitFor(10000, "P2P address at the push server") { push.records(102).any { it.body.contains("\"sipaddr\":[\"127.0.0.1\"]") } }

        val station = SipStation(freePort())
        station.call("sip:door@$address", null)
        val call = callScreen()
        assertTrue(texts(call.get().window.decorView).toString(), texts(call.get().window.decorView).contains("Door door"))

        // The same caller again while the first call rings: dropped, no second call screen
        val repeat = SipStation(freePort())
        repeat.call("sip:door@$address", null)
        assertFalse(repeat.awaitAnswer(3000))
        // No new started activity shows that no second call screen was asked for, since callScreen
        // already took the first intent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
        repeat.close()

        slideToAccept(call.get())
        assertTrue(station.awaitAnswer(10000))
        waitFor(10000, "audio at the station") { station.receivedAudioPackets() > 3 }
        // vControlsCancel hangs up from the program's side, after which the station must receive
        // BYE.
        tap(call.get().findViewById<View>(R.id.vControlsCancel))
        assertTrue("BYE at the station", station.awaitEnd(10000))
        assertTrue(call.get().isFinishing)
        station.close()
    }
}
