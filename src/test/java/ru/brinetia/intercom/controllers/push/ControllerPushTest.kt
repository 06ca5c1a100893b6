package ru.brinetia.intercom.controllers.push

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.magic_box.ServiceNetworkCheck
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.call.CallIp
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.network.ControllerNetwork
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.settings_door_station.ScreenSettingsDoorStation
import ru.brinetia.intercom.ui.settings_door_station.connect.ScreenSettingDeviceConnect
import ru.brinetia.intercom.ui.splash.ScreenPrivatePolicy
import ru.brinetia.intercom.ui.video.ScreenVideo
import stubs.station.Station

class ControllerPushTest : AppTest() {

    private val context get() = SupAndroid.appContext!!

    /** The program's objects outlive a test method in this JVM: close its screens and connections. */
    @After
    fun close() {
        // Not every test leaves a call behind, hence the safe call.
        ControllerCall.getCurrentCall()?.release()
        ControllerBackgroundWork.stop()
        Navigator.clear()
    }

    /** First run: the person accepts the policy, which starts the push registration. Returns the token. */
    private fun acceptPolicy(): String {
        launch(policyAccepted = false)
        val policy = screen<ScreenPrivatePolicy>()
        // Before the policy is accepted, no record may reach the push server, even after 300 ms.
        val before = push.records().size
        pass(300)
        assertEquals(before, push.records().size)
        tap(policy.vCheck)
        tap(policy.vButton)
        screen<ScreenDeviceList>()
        // The push server's records are shared by all tests, so this token picks out this
        // install's records.
        token = FirebaseMessaging.getInstance().token.result
        waitFor(10000, "registration") { records(100).isNotEmpty() && records(102).isNotEmpty() }
        return token
    }

    private var token = ""

    /** This test's records: those with its install's token. */
    private fun records(event: Int) = push.records(event).filter { it.body.contains(token) }

    /**
     * drop(1) skips the activity's own window, so only dialogs are searched.
     */
    private fun tapInDialog(text: String) = tap(windows().drop(1).firstNotNullOf { find(it) { v -> v is TextView && v.text.toString() == text } })

    private fun view(id: Int): View = windows().firstNotNullOf { find(it) { v -> v.id == id } }

    private fun notifications(): List<String> = shadowOf(context.getSystemService(NotificationManager::class.java))
            .allNotifications.map { it.extras.getCharSequence("android.text").toString() }

    /**
     * The text between the brackets of "mac" in each record; "" means the list was sent with no
     * device.
     */
    private fun macs(): List<String> = records(100).map { Regex("\"mac\":\\[([^]]*)]").find(it.body)!!.groupValues[1] }

    @Test
    fun registrationFollowsThePolicyAndEveryDeviceChange() {
        acceptPolicy()
        // No SIP account is set yet, so the first registration sends an empty address list.
        assertTrue(records(102)[0].body.contains("\"sipaddr\":[]"))
        assertEquals("", macs().last())

        // Storing the station also turns its push on, aimed at the program's push server.
        storeStation()
        assertEquals("open", station.get("network", "PushKitSwitch"))
        assertEquals(Constants.PUSH_SERVER, station.get("network", "PushKitMainServer"))
        // The MAC goes out without colons, as one quoted string.
        waitFor(5000, "devices sent") { macs().last() == "\"001A2B3C4D5E\"" }

        // The station's MAC changes; saving its connection settings sends the new one.
        station.set("network", "MACAddress", "00:1A:2B:3C:4D:5F")
        tap(view(R.id.vSetting))
        screen<ScreenSettingsDoorStation>()
        tap(view(R.id.vConnect))
        screen<ScreenSettingDeviceConnect>()
        tap(view(R.id.vSave))
        waitFor(10000, "changed MAC sent") { macs().last() == "\"001A2B3C4D5F\"" }
        // The station's MAC is set back to the one it started with.
        station.set("network", "MACAddress", station.mac)

        screen<ScreenSettingsDoorStation>()
        tap(view(R.id.vRemove))
        tapInDialog("Delete")
        waitFor(5000, "removal sent") { macs().last() == "" }
        // Every device-list record, including the removal, is sent as POST.
        assertTrue(records(100).all { it.method == "POST" })
    }

    @Test
    fun bellPushIsConfirmedOnceAndStartsTheCall() {
        val token = acceptPolicy()
        storeStation()
        // Each push the server sends is handed to the app's messaging service, as Firebase would
        // deliver it.
        push.onSend { FirebaseMessagingService.deliver(context, RemoteMessage(it, System.currentTimeMillis())) }

        val sent = push.send(mapOf("mac" to "001A2B3C4D5E", "doorStationMode" to "0"))
        screen<ScreenVideo>()
        assertTrue(ControllerCall.getCurrentCall() is CallIp)
        waitFor(5000, "confirmation") { records(150).isNotEmpty() }
        val confirm = records(150).single()
        assertEquals("PUT", confirm.method)
        // The confirmation names the push by its id and carries this install's token.
        assertTrue(confirm.body.contains("\"id\":\"${sent["id"]}\"") && confirm.body.contains(token))

        // The same push again (Firebase may deliver twice): neither confirmed nor acted on.
        ControllerCall.getCurrentCall()!!.release()
        pass(500)
        push.send(sent)
        pass(2000)
        assertEquals(1, records(150).size)
        assertEquals(null, ControllerCall.getCurrentCall())

        // A routine push refreshes the stations.
        val before = station.requests.count { it.contains("systeminfo_cgi") }
        // A routine push is confirmed as well, which makes the second confirmation below.
        push.send(mapOf("routine" to "1"))
        waitFor(10000, "refresh") { station.requests.count { it.contains("systeminfo_cgi") } > before }
        waitFor(5000, "second confirmation") { records(150).size == 2 }
    }

    @Test
    fun bellPushFromAnUnreachableStationIsReportedNotCalled() {
        acceptPolicy()
        // Port 1 on loopback: the station cannot be reached there.
        val device = Device().apply { ip = "127.0.0.1"; httpPort = 1; mac = "00:1A:2B:3C:4D:60"; name = "Gate"; user = "admin"; password = PASSWORD }
        device.id = ControllerDevices.addDevice(device).toInt()
        push.onSend { FirebaseMessagingService.deliver(context, RemoteMessage(it, System.currentTimeMillis())) }
        // The MAC in the push has no colons but must match the device stored with them.
        push.send(mapOf("mac" to "001A2B3C4D60"))
        waitFor(10000, "unreachable call notice") { "Call from Gate could not be received" in notifications() }
        assertEquals(null, ControllerCall.getCurrentCall())
        assertEquals(Device.Status.DISCONNECT, ControllerDevices.getDeviceAtId(device.id)!!.status)
        // By default only incoming calls are notified, not a station going offline.
        assertFalse("Device Gate is not available" in notifications())
    }

    @Test
    fun connectivityWatchRefreshesStationsAndReportsOneThatStopsAnswering() {
        launch()
        // The network check service is started and shows the notification App configured.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ServiceNetworkCheck::class.java.name, started.component!!.className)
        // The service is built from the started intent, so it gets the extras the App put there.
        val check = Robolectric.buildService(ServiceNetworkCheck::class.java, started).create().get()
        val shown = shadowOf(check).lastForegroundNotification.extras
        assertEquals("Running in background", shown.getCharSequence("android.text").toString())

        // Password and MAC are the ones the device below is stored with.
        val gate = Station(0, 0, 0, 0, "DS06M").apply { password = PASSWORD; mac = "00:1A:2B:3C:4D:61"; start() }
        val device = Device().apply {
            ip = "127.0.0.1"; httpPort = gate.httpPort(); stream = Constants.STREAM_SUB
            user = "admin"; password = PASSWORD; name = "Gate"
        }
        var loaded = false
        // The info is loaded from the gate before the device is stored; any error fails the test.
        ControllerDevices.updateInfo(device, true, { loaded = true }) { throw AssertionError(it) }
        waitFor(15000, "gate info") { loaded }
        device.id = ControllerDevices.addDevice(device).toInt()
        // Storing the device opens the program's single alarm connection to the gate.
        waitFor(15000, "alarm subscription") { gate.alarmClients() == 1 }

        // The scheduled job sees the network gone; it reschedules itself.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Kept so the network can be given back later.
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val job = Robolectric.buildService(ControllerNetwork.NetworkSchedulerService::class.java).create().get()
        // Job id 1 is the id then checked as pending in the scheduler.
        job.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        waitFor(5000, "offline") { !ControllerNetwork.isHasInternetConnection() }
        // With no network the job leaves itself pending again under the same id.
        assertEquals(1, shadowOf(context.getSystemService(JobScheduler::class.java)).getPendingJob(1)?.id)

        // The network is back: the connectivity broadcast refreshes the stations.
        shadowOf(cm).setActiveNetworkInfo(online)
        val before = gate.requests.count { it.contains("systeminfo_cgi") }
        context.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor(15000, "online and refreshed") {
            ControllerNetwork.isHasInternetConnection() && gate.requests.count { it.contains("systeminfo_cgi") } > before
        }

        // The station stops answering: offline on the list and, after the alarm stream's 30 s
        // silence, journaled.
        gate.stop()
        // 45 s covers the 30 s of alarm-stream silence and the check that follows.
        waitFor(45000, "journal") { journal().contains("Lost connection to Gate") }
        assertEquals(Device.Status.DISCONNECT, ControllerDevices.getDeviceAtId(device.id)!!.status)
        assertTrue("Offline" in texts())
    }
}
