/*
 * Robolectric tests for the device list: first start through the privacy policy, stored door
 * stations and cameras with live status, the menu's About and Exit, and editing or removing
 * devices from their settings screens. Devices are put into ControllerDevices before start(), so
 * the list loads them on its first showing. start() launches with the policy unaccepted, accepts
 * it and answers the list's two first-start questions, so each test continues on the list. After
 * each test the activity is destroyed if it still lives and ControllerBackgroundWork is stopped,
 * so station subscriptions do not reach the next test.
 */
package ru.brinetia.intercom.ui.device_list

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.settings.SettingsField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.settings_camera.ScreenSettingsCamera
import ru.brinetia.intercom.ui.settings_door_station.ScreenSettingsDoorStation
import ru.brinetia.intercom.ui.splash.ScreenPrivatePolicy
import stubs.station.Station
import java.security.Permission

class ScreenDeviceListTest : AppTest() {

    /** Starts the program, accepts the policy on its screen (which starts the push registration) and answers the list's first-start questions. */
    private fun start(): ScreenDeviceList {
        launch(policyAccepted = false)
        screen<ScreenPrivatePolicy>().apply { tap(vCheck); tap(vButton) }
        val list = screen<ScreenDeviceList>()
        // The two first-start questions are answered in this order, OK first and then No.
        tap(ctx().getString(R.string.app_ok))
        tap(ctx().getString(R.string.app_no))
        return list
    }

    /**
     * The activity currently under test; it changes after each launch.
     */
    private fun ctx() = activity.get()

    /** Opens the app menu (a popup over the screen's menu icon) and taps its item [item]. */
    private fun menu(item: Int) {
        tap(ctx().findViewById<View>(R.id.vMenu))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        tap(find(popup) { it is TextView && it.text.toString() == ctx().getString(item) }!!)
    }

    /** Taps the button [text] of the dialog shown. */
    private fun tapInDialog(text: Int) {
        // Only dialogs still showing are searched, so a button with the same text in a dismissed
        // dialog is not tapped.
        val dialog = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        tap(dialog.firstNotNullOf { find(it) { v -> v is TextView && v.text.toString() == ctx().getString(text) } })
    }

    /**
     * Stores a camera with admin/admin credentials directly, without going through the add-device
     * screens.
     */
    private fun storeCamera(name: String, url: String) = ControllerDevices.addDevice(Device().apply {
        deviceType = Device.DeviceType.CAMERA; this.name = name; this.url = url; user = "admin"; password = "admin"
    })

    /** The list card showing [name]. */
    private fun card(name: String): View {
        var v: View = windows().firstNotNullOf { find(it) { v -> v is TextView && v.text.toString() == name } }
        // Climbs from the matching text to the RecyclerView's direct child, the whole card, so ids
        // such as vStatus are found within that card only.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    @After
    fun close() {
        // runCatching covers a test in which reading activity throws, and an activity that already
        // finished is not destroyed twice.
        runCatching { activity }.onSuccess { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        ControllerBackgroundWork.stop()
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun listShowsEveryDeviceAndFollowsItsEvents() {
        // Port 0 makes the system pick a free port; the socket is closed at once so the second
        // Station can bind it.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val other = Station(port, 0, 0, 0, "DS06M").apply { password = PASSWORD; mac = "00:1A:2B:3C:4D:5F"; start() }
        try {
            val second = Device().apply { ip = "127.0.0.1"; httpPort = port; user = "admin"; password = PASSWORD; name = "Porch" }
            var loaded = false
            // Device details are read from the live second station before it is stored; a failure
            // is rethrown as an AssertionError.
            ControllerDevices.updateInfo(second, true, { loaded = true }) { throw AssertionError(it) }
            waitFor { loaded }
            ControllerDevices.addDevice(second)
            // Stopped before the app starts, so Porch is first shown Offline.
            other.stop()
            storeStation("Door")
            storeCamera("Yard", "127.0.0.1:1/av0_0")
            start()
            fun status(name: String) = card(name).findViewById<TextView>(R.id.vStatus).text.toString()
            waitFor { listOf("Door", "Porch", "Yard").all { it in texts() } && status("Door") == "Online" && status("Porch") == "Offline" }
            // The Door card's picture becomes a bitmap once the app has fetched a station image,
            // and the request containing images_cgi shows that fetch.
            waitFor { card("Door").findViewById<ImageView>(R.id.vImage).drawable is BitmapDrawable }
            assertTrue(station.requests.any { "images_cgi" in it })

            // the second station comes back: its alarm stream reconnects and the card follows
            other.start()
            waitFor { status("Porch") == "Online" }
        } finally {
            other.stop()
        }
    }

    @Test
    fun aboutFromTheMenuAndItsPolicyLink() {
        start()
        menu(R.string.action_about)
        // The About window shows the version label followed by the version number.
        waitFor { ctx().getString(R.string.about_version) + " 1.1.8.2.4420" in texts() }
        val policy = windows().firstNotNullOf { find(it) { v -> v.id == R.id.vPrivacyPolicy } } as TextView
        (policy.text as Spanned).getSpans(0, policy.text.length, ClickableSpan::class.java).single().onClick(policy)
        // Clicking the link span starts a VIEW intent for the policy link string.
        val web = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(ctx().getString(R.string.about_privacy_policy_link), web.dataString)
    }

    @Test
    fun exitFromTheMenu() {
        storeStation()
        start()
        waitFor { station.alarmClients() > 0 }
        // The previous security manager is kept and restored in finally, so later tests run under
        // it again.
        val security = System.getSecurityManager()
        // the program ends its process on exit; here that call is refused and the JVM goes on
        System.setSecurityManager(object : SecurityManager() {
            // Every permission is allowed; only exit is turned into an exception.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            menu(R.string.action_exit)
        } finally {
            System.setSecurityManager(security)
        }
        assertTrue(ctx().isFinishing)
        assertTrue(ctx().getString(R.string.logs_exit) in journal())
        // Exit leaves the closed flag set in storage.
        assertTrue(ToolsStorage.getBoolean(ControllerApp.CONTROLLER_APP_CLOSED, false))
        waitFor { station.alarmClients() == 0 }
    }

    @Test
    fun removeDoorStation() {
        storeStation("Door")
        start()
        tap(card("Door").findViewById<View>(R.id.vSetting))
        screen<ScreenSettingsDoorStation>().findViewById<View>(R.id.vRemove).let { tap(it) }
        // The subscription must exist before deletion, so its drop to zero at the end means
        // something.
        waitFor { station.alarmClients() > 0 }
        tapInDialog(R.string.app_delete)
        screen<ScreenDeviceList>()
        assertTrue(ControllerDevices.getAllDevices(false).isEmpty())
        assertFalse("Door" in texts())
        // The newest push record must have event 100 and no longer hold the station's MAC, written
        // without colons in upper case.
        waitFor { push.records().lastOrNull()?.let { it.event() == 100 && station.mac.replace(":", "").uppercase() !in it.body() } == true }
        assertTrue(ctx().getString(R.string.logs_remove_device, "Door") in journal())
        waitFor { station.alarmClients() == 0 }
    }

    @Test
    fun editAndRemoveCamera() {
        storeCamera("Yard", "127.0.0.1:554/av0_0")
        start()
        tap(card("Yard").findViewById<View>(R.id.vSetting))
        val settings = screen<ScreenSettingsCamera>()
        settings.findViewById<SettingsField>(R.id.vName).vField.setText("Garden")
        settings.findViewById<SettingsField>(R.id.vUrl).vField.setText("rtsp://127.0.0.1:8554/av0_1")
        tap(settings.findViewById<View>(R.id.vSave))
        screen<ScreenDeviceList>()
        assertEquals(ctx().getString(R.string.app_settings_saved), lastToast())
        val camera = ControllerDevices.getAllDevices(false).single()
        // Name and stored URL are compared together as one pair.
        assertEquals("Garden" to "127.0.0.1:8554/av0_1", camera.name to camera.url)
        waitFor { "Garden" in texts() }

        tap(card("Garden").findViewById<View>(R.id.vSetting))
        tap(screen<ScreenSettingsCamera>().findViewById<View>(R.id.vRemove))
        tapInDialog(R.string.app_delete)
        screen<ScreenDeviceList>()
        assertTrue(ControllerDevices.getAllDevices(false).isEmpty())
        waitFor { "Garden" !in texts() }
        assertTrue(ctx().getString(R.string.logs_remove_device, "Garden") in journal())
    }
}
