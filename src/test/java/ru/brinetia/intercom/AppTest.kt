package ru.brinetia.intercom

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import ru.brinetia.intercom.app.AppActivity
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.splash.ScreenPrivatePolicy
import stubs.push.PushServer
import stubs.station.Station
import java.util.concurrent.TimeUnit

/**
 * Base of the program tests: the door-station and push-server stand-ins run on 127.0.0.1 for the
 * test class, the settings point the program at them, and the real App and AppActivity are
 * started as the launcher starts them. Each test class runs in a JVM of its own (surefire).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** A password that ControllerDevices.passwordIsCorrect accepts. */
        const val PASSWORD = "Intercom1"
        lateinit var station: Station
        lateinit var push: PushServer

        @JvmStatic
        @BeforeClass
        fun peers() {
            station = Station(0, 0, 0, 0, "DS06M").apply { password = PASSWORD; start() }
            push = PushServer(0).apply { start() }
            System.setProperty("intercom.push.server", "127.0.0.1:" + push.port())
            System.setProperty("intercom.push.scheme", "http")
            System.setProperty("intercom.search.address", "127.0.0.1")
            System.setProperty("intercom.search.port", station.discoveryPort().toString())
            System.setProperty("intercom.cloud.server", "127.0.0.1")
        }

        @JvmStatic
        @AfterClass
        fun stopPeers() {
            station.stop()
            push.stop()
        }
    }

    lateinit var activity: ActivityController<AppActivity>

    /**
     * The event bus is static and holds its subscribers weakly: the last test's cards are collected
     * first, so that they do not answer the events of this test's devices, whose ids start again at 1.
     */
    @Before
    fun collectLastTestsCards() = System.gc()

    /** Closes the activity, which clears the screen stack, so that the next test starts anew. */
    @After
    fun closeActivity() {
        // Skipped when the test already destroyed it; runCatching keeps a failure while closing
        // from hiding the test's own result.
        if (::activity.isInitialized && !activity.get().isDestroyed) runCatching { activity.pause().stop().destroy() }
    }

    /**
     * Starts the program from the launcher; with [policyAccepted] the acceptance is stored first and
     * push starts as App.onCreate starts it when the acceptance is already stored.
     */
    fun launch(policyAccepted: Boolean = true): AppActivity {
        // Only when not yet stored: App.onCreate ran without the acceptance, so push is started
        // here, once.
        if (policyAccepted && !ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false)) {
            ToolsStorage.put(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, true)
            ControllerPush.init()
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        activity = Robolectric.buildActivity(AppActivity::class.java, launch).setup()
        // The splash leaves on its own; wait up to 5 s for the next screen.
        waitFor(5000) { Navigator.getCurrent() !is ru.brinetia.intercom.ui.splash.ScreenSplash }
        return activity.get()
    }

    /**
     * Stores the stand-in station as the add screen does (CardDoorStation.add and
     * addDevice_GoToList): the info chain against the station, then the database, the push
     * registration and the alarm subscription. Returns the stored device.
     */
    fun storeStation(name: String = "Door"): Device {
        val device = Device().apply {
            ip = "127.0.0.1"; httpPort = station.httpPort(); stream = Constants.STREAM_SUB
            user = "admin"; password = PASSWORD; this.name = name; isCloudOn = true
        }
        var error: Throwable? = null
        var loaded = false
        // The callbacks may come from other threads; waitFor runs the main looper while it polls.
        ControllerDevices.updateInfo(device, true, { loaded = true }) { error = it }
        waitFor(15000, "device info") { loaded || error != null }
        // A station error fails the test with that error as its cause.
        error?.let { throw AssertionError("station info failed", it) }
        // addDevice returns the row id as a Long.
        device.id = ControllerDevices.addDevice(device).toInt()
        ControllerPush.sendDevices()
        ControllerBackgroundWork.update()
        return device
    }

    /** The journal's comments, of [type] alone when it is given, as the journal's filter of that type shows them. */
    fun journal(type: String? = null): List<String> = RuntimeEnvironment.getApplication().contentResolver
            .query(Contract.Logs.CONTENT_URI, arrayOf("log_comment"), type?.let { "log_type=?" }, type?.let { arrayOf(it) }, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Runs the main looper, with real time passing for the program's threads, until [done] holds. */
    fun waitFor(ms: Long = 10000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Main-looper work runs here; the sleep below gives real time to the program's other
            // threads.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return
            // The message carries the current screen and its texts, so a timeout shows where the
            // program stopped.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen ${Navigator.getCurrent()?.javaClass?.simpleName}, texts ${texts()}")
            Thread.sleep(50)
        }
    }

    /** Lets the program run for [ms] of real time. */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50) }
    }

    /**
     * Reified so the screen class can be checked at run time.
     */
    inline fun <reified S : Screen> screen(ms: Long = 10000): S {
        waitFor(ms, S::class.java.simpleName) { Navigator.getCurrent() is S }
        return Navigator.getCurrent() as S
    }

    /** The visible texts of the window and of any dialog shown over it. */
    fun texts(): List<String> = windows().flatMap { texts(it) }

    fun texts(view: View): List<String> = when {
        // A hidden view adds nothing, nor do its children.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The activity's window, the dialogs shown over it and the latest popup (menus). */
    fun windows(): List<View> = listOf(activity.get().window.decorView) +
            org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView } +
            listOfNotNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView)

    /** Taps the shown view whose text is [text], in the window or a dialog. */
    fun tap(text: String) {
        // Windows are searched in order: activity window, dialogs, then the popup; the first match
        // wins.
        val view = windows().firstNotNullOfOrNull { find(it) { v -> v is TextView && v.text?.toString() == text } }
                ?: run { fail("no view with text '$text' in ${texts()}"); return }
        // The click goes to the nearest clickable ancestor, as a touch on a label in a row would,
        // else to the view itself.
        clickable(view).performClick()
        // Gives the click's effects time to run.
        pass(100)
    }

    fun tap(view: View) { view.performClick(); pass(100) }

    fun find(view: View, match: (View) -> Boolean): View? = when {
        !view.isShown -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    private fun clickable(view: View): View {
        var v: View? = view
        while (v != null && !v.isClickable) v = v.parent as? View
        return v ?: view
    }

    fun lastToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
}

/** Tests whose files live on the phone's shared storage: the SD card, the archive and the journal. */
abstract class SharedStorageTest : AppTest() {

    /** The phone's shared storage is there (Robolectric starts with it removed): SD-card downloads and the archive live on it. */
    @Before
    fun mount() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    /** The program's objects outlive a test method in this JVM: close its screens and connections. */
    @After
    fun close() {
        ControllerBackgroundWork.stop()
        Navigator.clear()
    }
}
