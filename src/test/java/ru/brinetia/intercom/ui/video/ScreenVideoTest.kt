package ru.brinetia.intercom.ui.video

import android.view.View
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.views.ViewIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.ui._root.player.video_view.VideoView
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList

class ScreenVideoTest : AppTest() {

    private fun s(id: Int) = activity.get().getString(id)

    /** Taps the device in the list and waits until its video plays. */
    private fun openVideo(name: String): ScreenVideo {
        tap(name)
        val screen = screen<ScreenVideo>()
        waitFor(15000, "video of $name") { video(screen).isPlay && video(screen).device.name == name }
        return screen
    }

    private fun video(screen: ScreenVideo): VideoView = screen.videoControlView.videoView!!

    private fun <V : View> view(screen: ScreenVideo, id: Int): V = screen.videoControlView.findViewById<V>(id)
            ?: video(screen).findViewById(id)

    private fun rtspRequests() = synchronized(station) { station.requests.filter { it.startsWith("RTSP ") } }
    private fun count(cgi: String) = synchronized(station) { station.requests.count { it.contains(cgi) } }

    /** Screens are process-wide, as on a device: the next test starts without this one's. */
    @After
    fun leave() = Navigator.clear()

    @Test
    fun listOpensLiveVideoPagesMutesAndReconnects() {
        val door = storeStation("Door")
        val gate = storeStation("Gate")
        launch()
        screen<ScreenDeviceList>()

        // the systeminfo check, then the player asks the station for the chosen (sub) stream
        val screen = openVideo("Door")
        assertTrue(count("systeminfo_cgi") > 0)
        val port = station.get("rtsp", "RtspPort")
        assertEquals("RTSP DESCRIBE rtsp://admin:$PASSWORD@127.0.0.1:$port/av0_1 RTSP/1.0", rtspRequests().last())

        // live video starts muted; the sound button's choice is saved for the device
        val sound = view<ViewIcon>(screen, R.id.sound)
        assertFalse(sound.isIconSelected())
        tap(sound)
        assertTrue(sound.isIconSelected())
        assertFalse(ControllerDevices.getDeviceAtId(door.id)!!.isMute)
        tap(sound)
        assertTrue(ControllerDevices.getDeviceAtId(door.id)!!.isMute)

        // paging to the next device plays it
        screen.pager.currentItem = screen.pager.currentItem + 1
        waitFor(15000, "Gate plays") { video(screen).device.id == gate.id && video(screen).isPlay }
        assertEquals("Gate", screen.titleView.text.toString())

        // an unreachable stream shows the retry; the reconnect loop asks the station until it plays
        station.rtsp(false)
        tap(view<View>(screen, R.id.vRetry))
        waitFor(15000, "error") { video(screen).findViewById<View>(R.id.vRetry).isShown && !video(screen).isPlay }
        val asked = count("network_cgi")
        waitFor(10000, "reconnect asks the station") { count("network_cgi") >= asked + 2 }
        assertFalse(video(screen).isPlay)
        station.rtsp(true)
        waitFor(15000, "reconnected") { video(screen).isPlay }
    }

    @Test
    fun listRefusesAnUnsupportedModelAndAnUnreachableStation() {
        storeStation("Door")
        val gone = storeStation("Gone")
        gone.httpPort = java.net.ServerSocket(0).use { it.localPort }
        ControllerDevices.editDevice(gone)
        launch()
        screen<ScreenDeviceList>()
        station.set("systeminfo", "DeviceModel", "XX99")
        try {
            tap("Door")
            waitFor { lastToast() == s(R.string.app_not_support_model) }
            pass(500)
        } finally {
            station.set("systeminfo", "DeviceModel", "DS06M")
        }
        assertTrue(Navigator.getCurrent() is ScreenDeviceList)
        tap("Gone")
        waitFor { lastToast() == s(R.string.app_error_not_available_device) }
        pass(500)
        assertTrue(Navigator.getCurrent() is ScreenDeviceList)
    }
}
