package ru.brinetia.intercom.ui.add_device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.support.adapters.pager.PagerCardAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.password_change.ScreenPasswordChange
import ru.brinetia.intercom.ui.search.ScreenSearch
import ru.brinetia.intercom.ui.splash.ScreenPrivatePolicy

class ScreenAddDeviceTest : AppTest() {

    /**
     * Starts at the device list (its first-start questions answered before) and opens the add
     * screen. With [acceptPolicy] the policy is accepted on its screen, which starts the push
     * registration (an acceptance stored before the start would need the App to start after it).
     */
    private fun openAdd(acceptPolicy: Boolean = false): ScreenAddDevice {
        ToolsStorage.put("DeviceListActivity_showBackgroundWorkDialog", false)
        ToolsStorage.put("DeviceListActivity_is_first_start", false)
        launch(!acceptPolicy)
        if (acceptPolicy) screen<ScreenPrivatePolicy>().apply { tap(vCheck); tap(vButton) }
        return openAddFromList()
    }

    private fun openAddFromList(): ScreenAddDevice {
        tap(screen<ScreenDeviceList>().findViewById<View>(R.id.vAdd))
        return screen()
    }

    private fun ctx() = activity.get()

    /** The activity is closed after each test, as leaving the app does, so the next test starts afresh. */
    @After
    fun close() {
        runCatching { activity }.onSuccess { it.pause().stop().destroy() }
    }

    private fun page(screen: ScreenAddDevice, n: Int): View =
        (screen.findViewById<ViewPager>(R.id.vPager).adapter as PagerCardAdapter).getViewIfVisible(n)

    private fun View.field(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun fillStation(form: View, password: String) {
        form.field(R.id.vIp, "127.0.0.1")
        form.field(R.id.vHttp, station.httpPort().toString())
        form.field(R.id.vUser, "admin")
        form.field(R.id.vPass, password)
        form.field(R.id.vName, "Gate")
    }

    @Test
    fun addsDoorStationWithStrongPassword() {
        val form = page(openAdd(acceptPolicy = true), 0)
        assertTrue("no progress over the form", ShadowDialog.getShownDialogs().none { it.isShowing })
        fillStation(form, PASSWORD)
        tap(form.findViewById<View>(R.id.vAdd))
        screen<ScreenDeviceList>(20000)
        val device = ControllerDevices.getAllDevices(false).single()
        assertEquals("Gate", device.name)
        assertEquals(station.mac.replace(":", "").uppercase(), device.mac.replace(":", "").uppercase())
        assertEquals("DS06M", device.model)
        assertEquals(3, (0..2).count { ControllerDevices.getDoorName(it, device.id).isNotEmpty() })
        assertEquals("open", station.get("network", "PushKitSwitch"))
        waitFor { "Gate" in texts() }
        waitFor { push.records().any { it.event() == 100 && station.mac.replace(":", "").uppercase() in it.body() } }
        assertTrue("Device added: Gate" in journal())
        // the same address and port again: the code's own message, nothing more stored
        val again = page(openAddFromList(), 0)
        fillStation(again, PASSWORD)
        tap(again.findViewById<View>(R.id.vAdd))
        assertEquals(ctx().getString(R.string.add_camera_already_added), lastToast())
        assertEquals(1, ControllerDevices.getAllDevices(false).size)
    }

    @Test
    fun weakPasswordLeadsToPasswordChangeThenStores() {
        station.password = "admin"
        try {
            val form = page(openAdd(), 0)
            fillStation(form, "admin")
            tap(form.findViewById<View>(R.id.vAdd))
            val change = screen<ScreenPasswordChange>(20000)
            assertTrue(ControllerDevices.getAllDevices(false).isEmpty())
            change.findViewById<EditText>(R.id.vPass).setText("Station22")
            change.findViewById<EditText>(R.id.vPassRetype).setText("Station22")
            tap(change.findViewById<View>(R.id.vSave))
            screen<ScreenDeviceList>(20000)
            assertEquals("Station22", station.password)
            assertEquals("Station22", ControllerDevices.getAllDevices(false).single().password)
        } finally {
            station.password = PASSWORD
        }
    }

    @Test
    fun wrongPasswordOrEmptyFieldStoresNothing() {
        val add = openAdd()
        val form = page(add, 0)
        fillStation(form, "Wrong123")
        tap(form.findViewById<View>(R.id.vAdd))
        waitFor(20000) { ctx().getString(R.string.add_camera_error_message) in texts() }
        tap(ctx().getString(R.string.app_ok))

        val requests = station.requests.size
        form.field(R.id.vPass, "")
        tap(form.findViewById<View>(R.id.vAdd))
        pass(1000)
        assertNotNull(form.findViewById<EditText>(R.id.vPass).error)
        assertEquals(requests, station.requests.size)
        assertTrue(add === Navigator.getCurrent())
        assertTrue(ControllerDevices.getAllDevices(false).isEmpty())
    }

    @Test
    fun addsRtspCamera() {
        val rtsp = station.get("rtsp", "RtspPort")
        val form = page(openAdd(), 1)
        form.field(R.id.vUrl, "127.0.0.1:$rtsp/av0_0")
        form.field(R.id.vName, "Yard")
        tap(form.findViewById<View>(R.id.vAdd))
        screen<ScreenDeviceList>()
        waitFor { "Yard" in texts() }
        val camera = ControllerDevices.getAllDevices(false).single()
        assertEquals(Device.DeviceType.CAMERA, camera.deviceType)
        assertEquals("127.0.0.1:$rtsp/av0_0", camera.url)
        assertTrue(station.requests.any { it.startsWith("RTSP DESCRIBE rtsp://admin:admin@127.0.0.1:$rtsp/av0_0") })

        // a camera that does not answer: the code's alert, and "Add anyway" stores it
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val second = page(openAddFromList(), 1)
        second.field(R.id.vUrl, "127.0.0.1:$closed/av0_0")
        second.field(R.id.vName, "Back")
        tap(second.findViewById<View>(R.id.vAdd))
        waitFor { ctx().getString(R.string.add_camera_add_err) in texts() }
        tap(ctx().getString(R.string.add_camera_add_btn))
        screen<ScreenDeviceList>()
        assertEquals(listOf("Back", "Yard"), ControllerDevices.getAllDevices(false).map { it.name }.sorted())
    }

    @Test
    fun searchFindsTheStationAndOpensTheFormPrefilled() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        tap(openAdd().findViewById<View>(R.id.vSearch))
        screen<ScreenSearch>()
        waitFor(15000) { "127.0.0.1" in texts() }
        tap("127.0.0.1")
        val add = screen<ScreenAddDevice>()
        val form = page(add, 0)
        assertEquals("127.0.0.1", form.findViewById<EditText>(R.id.vIp).text.toString())
        assertEquals(station.httpPort().toString(), form.findViewById<EditText>(R.id.vHttp).text.toString())
    }
}
