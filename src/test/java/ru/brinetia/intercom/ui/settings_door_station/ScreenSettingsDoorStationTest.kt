/*
 * Walks the door station's settings screens through the UI and checks each change in two places.
 * One is the station's own state: its password, admin flag, named parameters, faces and logged
 * requests. The other is the Device row the app stored. list() launches with the first-start
 * notices already answered and stores the station as "Porch"; openSettings, option and back move
 * between screens. requests counts logged requests containing a fragment, so tests can wait for
 * resubscriptions. The @After hook tears the activity down and resets the station's password,
 * admin flag and faces after each test.
 */
package ru.brinetia.intercom.ui.settings_door_station

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.settings.SettingsField
import com.evsaria.dev.android.views.settings.SettingsSeek
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.add_device.ScreenAddDevice
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.password_change.ScreenPasswordChange
import ru.brinetia.intercom.ui.settings_door_station.audio.ScreenSettingsDeviceAudio
import ru.brinetia.intercom.ui.settings_door_station.connect.ScreenSettingDeviceConnect
import ru.brinetia.intercom.ui.settings_door_station.doors.ScreenSettingDeviceDoors
import ru.brinetia.intercom.ui.settings_door_station.face.ScreenSettingsDeviceFace
import ru.brinetia.intercom.ui.settings_door_station.face.add.capture.ScreenFaceAddCapture
import ru.brinetia.intercom.ui.settings_door_station.face.add.create_confidant.ScreenFaceAddCreateConfidant
import ru.brinetia.intercom.ui.settings_door_station.face.add.finish.ScreenFaceAddFinish
import ru.brinetia.intercom.ui.settings_door_station.face.faces_base.ScreenFaceConfidant
import ru.brinetia.intercom.ui.settings_door_station.face.faces_base.ScreenFaceConfidants
import ru.brinetia.intercom.ui.settings_door_station.video.ScreenSettingDeviceVideo
import ru.brinetia.intercom.ui.video.ScreenVideo

/** The door station's settings screens, from the device list to the stand-in. */
class ScreenSettingsDoorStationTest : AppTest() {

    /**
     * Set by list(). stored() and door() read it, so tests that don't call list() must not use
     * them.
     */
    lateinit var device: Device

    /**
     * Also resets the station fields the tests change, so the next test meets the defaults again.
     */
    @After
    fun restoreStation() {
        activity.pause().stop().destroy() // Navigator's stack is static; the next test starts clean
        station.password = PASSWORD
        station.admin = true
        synchronized(station) { station.faces.clear() }
    }

    /** The device list with the stored stand-in station (first-start notices answered before). */
    private fun list(): ScreenDeviceList {
        // Pre-answering both notices keeps their dialogs from covering the device list.
        ToolsStorage.put("DeviceListActivity_showBackgroundWorkDialog", false)
        ToolsStorage.put("DeviceListActivity_is_first_start", false)
        launch()
        // The name "Porch" is what later steps tap on the card and expect in face-base titles.
        device = storeStation("Porch")
        return screen()
    }

    /** Taps the card's settings icon and waits for the admin check to show the options. */
    private fun openSettings(): ScreenSettingsDoorStation {
        tap(screen<ScreenDeviceList>().findViewById<View>(R.id.vSetting))
        val s = screen<ScreenSettingsDoorStation>()
        // The options container stays hidden until the admin check answers, so the test waits for
        // it.
        waitFor(what = "options") { s.findViewById<View>(R.id.vOptionsContainer).visibility == View.VISIBLE }
        return s
    }

    /** Taps a settings entry once the admin check shows it. */
    private fun option(text: String) { waitFor(what = text) { text in texts() }; tap(text) }

    /**
     * The 300 ms pause lets the previous screen come back before the next lookup.
     */
    private fun back() { Navigator.back(); pass(300) }
    /**
     * The !! fails the test if the device was deleted from the store.
     */
    private fun stored() = ControllerDevices.getDeviceAtId(device.id)!!
    private fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun string(id: Int) = activity.get().getString(id)
    /**
     * Counted under the station's lock, as every read of its shared lists is here.
     */
    private fun requests(part: String) = synchronized(station) { station.requests.count { part in it } }

    /**
     * With admin rights all five options show. Renaming and leaving saves the name, and without
     * admin rights only the name, Connection and Doors remain.
     */
    @Test
    fun adminCheckDecidesTheOptionsAndRenameIsKept() {
        list()
        val settings = openSettings()
        assertTrue(texts().containsAll(listOf("Connection", "Doors", "Picture", "Audio", "Face recognition")))
        settings.findViewById<SettingsField>(R.id.vName).vField.setText("Front gate")
        // No save button is pressed; leaving the screen is what stores the new name.
        back()
        waitFor(what = "renamed card") { "Front gate" in texts() }
        assertEquals("Front gate", stored().name)

        station.admin = false
        openSettings()
        assertTrue(texts().containsAll(listOf("Front gate", "Connection", "Doors")))
        assertFalse(texts().any { it in listOf("Picture", "Audio", "Face recognition") })
    }

    @Test
    fun connectionSettingsAreSavedResubscribedAndPasswordChanged() {
        list()
        openSettings()
        option("Connection")
        var connect = screen<ScreenSettingDeviceConnect>()
        // the password was changed on the station's own web page; the user types it here and picks the main stream
        station.password = "Webpass12"
        connect.edit(R.id.vPassword, "Webpass12")
        tap(connect.findViewById<View>(R.id.vStreamContainer))
        tap(string(R.string.settings_stream_main))
        tap(string(R.string.app_ok))
        // A baseline, so the wait below needs a new systeminfo request after Save rather than an
        // earlier one.
        val infoBefore = requests("systeminfo_cgi")
        tap(connect.findViewById<View>(R.id.vSave))
        screen<ScreenSettingsDoorStation>()
        assertEquals(string(R.string.app_settings_saved), lastToast())
        assertEquals("Webpass12", stored().password)
        // Choosing the main stream is stored as stream 0.
        assertEquals(0, stored().stream)
        // After saving, the app subscribes to alarms again with the new password in the query.
        waitFor(what = "new alarm subscription") { requests("alarmchangestate_cgi?channel=0&parameter=SensorAlarm;SensorOutAlarm&user=admin&pwd=Webpass12") > 0 }
        waitFor(what = "info check") { requests("systeminfo_cgi") > infoBefore }

        option("Connection")
        connect = screen()
        assertTrue(texts().containsAll(listOf("Webpass12", string(R.string.settings_stream_main))))

        // the password change, from the connection settings
        tap(connect.findViewById<View>(R.id.vChangePassword))
        val change = screen<ScreenPasswordChange>()
        // Opened from the connection settings, the title is hidden; in the add-device flow below
        // it is visible.
        assertEquals(View.GONE, change.findViewById<View>(R.id.vTitle).visibility)
        val save = change.findViewById<View>(R.id.vSave)
        change.edit(R.id.vPass, "Admin")
        change.edit(R.id.vPassRetype, "Admin")
        // "Admin" in both fields keeps Save disabled.
        assertFalse(save.isEnabled)
        change.edit(R.id.vPass, "Newpass12")
        change.edit(R.id.vPassRetype, "")
        assertFalse(save.isEnabled)
        // Save is enabled even though the two fields differ; the mismatch is only reported when
        // tapped, and the station keeps its password.
        change.edit(R.id.vPassRetype, "Newpass13")
        assertTrue(save.isEnabled)
        tap(save)
        assertEquals(string(R.string.password_no_match_retype), lastToast())
        assertEquals("Webpass12", station.password)
        change.edit(R.id.vPassRetype, "Newpass12")
        tap(save)
        // Up to 15 s: the change goes to the station before the screen closes.
        screen<ScreenSettingDeviceConnect>(15000)
        assertEquals("Newpass12", station.password)
        assertEquals("Newpass12", stored().password)
        // The alarm subscription is renewed with the changed password.
        waitFor(what = "resubscribed") { requests("pwd=Newpass12") > 0 }
        back()
        option("Connection")
        screen<ScreenSettingDeviceConnect>()
        assertTrue("Newpass12" in texts())
    }

    @Test
    fun addingStationWithDefaultPasswordAsksForANewOne() {
        // Starting with "admin" on the station is what makes the add flow demand a new password.
        station.password = "admin"
        ToolsStorage.put("DeviceListActivity_showBackgroundWorkDialog", false)
        ToolsStorage.put("DeviceListActivity_is_first_start", false)
        launch()
        tap(screen<ScreenDeviceList>().findViewById<View>(R.id.vAdd))
        val add = screen<ScreenAddDevice>()
        // The form is the grandparent of the IP field, so its other fields are found within it.
        val form = find(add) { it.id == R.id.vIp }!!.parent.parent as View
        form.edit(R.id.vIp, "127.0.0.1")
        form.edit(R.id.vHttp, station.httpPort().toString())
        form.edit(R.id.vName, "Gate")
        tap(form.findViewById<View>(R.id.vAdd))
        // Up to 20 s for the add request to reach the station and return.
        val change = screen<ScreenPasswordChange>(20000)
        assertEquals(View.VISIBLE, change.findViewById<View>(R.id.vTitle).visibility)
        change.edit(R.id.vPass, "admin")
        change.edit(R.id.vPassRetype, "admin")
        // Typing "admin" again keeps Save disabled.
        assertFalse(change.findViewById<View>(R.id.vSave).isEnabled)
        change.edit(R.id.vPass, "Gatepass1")
        change.edit(R.id.vPassRetype, "Gatepass1")
        tap(change.findViewById<View>(R.id.vSave))
        screen<ScreenDeviceList>(15000)
        assertEquals("Gatepass1", station.password)
        // The single stored device carries the new password.
        assertEquals("Gatepass1", ControllerDevices.getAllDevices(false).single().password)
        waitFor(what = "card") { "Gate" in texts() }
        waitFor(what = "subscription") { requests("pwd=Gatepass1") > 0 }
    }

    @Test
    fun doorsPictureAndAudio() {
        list()
        openSettings()
        // doors (only the first is enabled at first): rename, re-icon and enable the second;
        // the first cannot be disabled
        option("Doors")
        var doors = screen<ScreenSettingDeviceDoors>()
        waitFor(what = "door cards") { texts().containsAll(listOf("Door", "Light", "Alarm")) }
        tap("Light")
        // The edit dialog is the last window opened.
        val dialog = windows().last()
        dialog.edit(R.id.vName, "Gate")
        dialog.findViewById<Spinner>(R.id.vIcon).setSelection(3)
        tap(dialog.findViewById<View>(R.id.vEnter))
        waitFor(what = "renamed door") { "Gate" in texts() }
        checkBoxOf(doors, "Gate").performClick()
        // This click tries to disable the first door; after reopening it is still checked.
        checkBoxOf(doors, "Door").performClick()
        back()
        option("Doors")
        doors = screen()
        waitFor(what = "door cards") { "Gate" in texts() }
        assertTrue(checkBoxOf(doors, "Door").isChecked)
        assertTrue(checkBoxOf(doors, "Gate").isChecked)
        assertFalse(checkBoxOf(doors, "Alarm").isChecked)
        // Icon index 3 from the spinner is stored in the Doors table's icon column.
        assertEquals(3, door("Gate", "icon"))
        assertEquals(1, door("Gate", "enable"))
        back()

        // picture: a slider change reaches the station, Default sends the model's values,
        // leaving unsaved restores the start values, Save keeps them
        option("Picture")
        var video = screen<ScreenSettingDeviceVideo>()
        // The station starts at 50 for each picture value.
        assertEquals(50, video.findViewById<SettingsSeek>(R.id.vBrightness).progress)
        video.drag(R.id.vBrightness, 200)
        // A drag reaches the station at once, without Save.
        waitFor(what = "brightness sent") { station.get("videoparameter", "Brightness") == "200" }
        tap("Restore defaults")
        waitFor(what = "defaults sent") { listOf("Brightness", "Contrast", "Chroma", "Saturation").all { station.get("videoparameter", it) == "128" } }
        back()
        // Leaving without saving sends the start values back, replacing the defaults of 128.
        waitFor(what = "start values restored") { listOf("Brightness", "Contrast", "Chroma", "Saturation").all { station.get("videoparameter", it) == "50" } }
        option("Picture")
        video = screen()
        video.drag(R.id.vContrast, 90)
        video.drag(R.id.vSaturation, 180)
        tap(video.findViewById<View>(R.id.vSave))
        screen<ScreenSettingsDoorStation>()
        assertEquals("90", station.get("videoparameter", "Contrast"))
        assertEquals("180", station.get("videoparameter", "Saturation"))
        option("Picture")
        video = screen()
        assertEquals(90, video.findViewById<SettingsSeek>(R.id.vContrast).progress)
        assertEquals(180, video.findViewById<SettingsSeek>(R.id.vSaturation).progress)
        back()

        // audio: the station reports single, multi-panel and talk volumes; the multi-panel layout is shown
        option("Audio")
        var audio = screen<ScreenSettingsDeviceAudio>()
        assertTrue(texts().containsAll(listOf("Single-apartment panel", "Multi-apartment panel")))
        tap("Restore defaults")
        // After the defaults, only the fourth slider changes; it maps to AudioOutVolMulti, the
        // fourth value in the list below.
        audio.drag(R.id.vSet4, 12)
        tap(audio.findViewById<View>(R.id.vSave))
        screen<ScreenSettingsDoorStation>()
        assertEquals(listOf("8", "8", "8", "12", "7", "7"),
            listOf("AudioInVol", "AudioOutVol", "AudioInVolMulti", "AudioOutVolMulti", "AudioInVolTalk", "AudioOutVolTalk").map { station.get("audio", it) })
        option("Audio")
        audio = screen()
        assertEquals(12, audio.findViewById<SettingsSeek>(R.id.vSet4).progress)
        back()

        // the doors as door opening uses them: two enabled, so the main button offers both
        back()
        screen<ScreenDeviceList>()
        tap("Porch")
        val video2 = screen<ScreenVideo>()
        // open_main becomes enabled once the player is ready.
        waitFor(what = "player") { video2.findViewById<View>(R.id.open_main).isEnabled }
        tap(video2.findViewById<View>(R.id.open_main))
        waitFor(what = "door buttons") { video2.findViewById<View>(R.id.open_2).visibility == View.VISIBLE }
        // Two enabled doors show a second button but no third.
        assertEquals(View.GONE, video2.findViewById<View>(R.id.open_3).visibility)
        tap(video2.findViewById<View>(R.id.open_2))
        // The second button reaches the station as Output=1 in the alarmout request.
        waitFor(what = "door 1 opened") { requests("alarmout_cgi?action=set&Status=1&Output=1") > 0 }
    }

    @Test
    fun faceRecognitionSettingsAndConfidants() {
        // Set before launch so the screen reads 60 when it opens.
        station.set("facecfg", "Threshold", "60")
        list()
        openSettings()
        // a threshold under 75 is raised to 80 with a warning; melody off is saved
        option("Face recognition")
        var face = screen<ScreenSettingsDeviceFace>()
        // The raise to 80 is sent as soon as the screen opens, not on Save.
        waitFor(what = "threshold raised") { station.get("facecfg", "Threshold") == "80" }
        assertTrue(string(R.string.face_threshold_alert) in texts())
        tap(string(R.string.app_ok))
        tap(face.findViewById<View>(R.id.melody))
        tap(face.findViewById<View>(R.id.vSave))
        waitFor(what = "melody off") { station.get("facecfg", "PlayMelody") == "off" }
        option("Face recognition")
        face = screen()
        assertFalse(face.findViewById<SettingsCheckBox>(R.id.melody).isChecked)
        assertFalse(string(R.string.face_threshold_alert) in texts())

        // a new confidant (name limit), three photos, one removed and taken again
        tap("Add a face")
        tap("New person")
        val create = screen<ScreenFaceAddCreateConfidant>()
        // 64 characters keep Create disabled; "Anna" enables it.
        create.edit(R.id.vField, "a".repeat(64))
        assertFalse(create.findViewById<View>(R.id.vCreate).isEnabled)
        create.edit(R.id.vField, "Anna")
        tap(create.findViewById<View>(R.id.vCreate))
        var capture = screen<ScreenFaceAddCapture>()
        // Creating adds the person on the station before any photo is taken.
        assertEquals(listOf("Anna"), station.faces.map { it.name })
        for (n in 1..3) capture(capture, n)
        waitFor(what = "3 photos shown") { "Photos taken: 3 of 3" in texts() }
        assertEquals(View.VISIBLE, capture.findViewById<View>(R.id.vFinish).visibility)
        tap(capture.findViewById<View>(R.id.vClearIcon_2))
        tapInDialog(string(R.string.app_delete))
        waitFor(what = "photo removed") { synchronized(station) { station.faces[0].photos.size } == 2 }
        // Finish becomes INVISIBLE, not GONE, once fewer than three photos remain.
        waitFor(what = "finish hidden") { capture.findViewById<View>(R.id.vFinish).visibility == View.INVISIBLE }
        // The target count is 3 again, because the total dropped back to 2.
        capture(capture, 3)
        tap(capture.findViewById<View>(R.id.vFinish))
        screen<ScreenFaceAddFinish>()
        waitFor(what = "finish text") { "Anna has been added" in texts() }
        tap("Finish")
        screen<ScreenSettingsDeviceFace>()

        // one more photo for the chosen confidant, then her page
        tap("Add a face")
        tap("Choose a person")
        screen<ScreenFaceConfidants>()
        waitFor(what = "confidant list") { "Anna" in texts() && "Face base: Porch" in texts() }
        tap("Anna")
        capture = screen()
        // The fourth photo in total; after it, the app opens that person's page.
        capture(capture, 4)
        var confidant = screen<ScreenFaceConfidant>()

        // rename, remove a photo, remove the confidant
        val photos = confidant.findViewById<ViewGroup>(R.id.vPhotosContainer)
        waitFor(what = "4 photos") { photos.childCount == 4 }
        confidant.edit(R.id.vName, "Anne")
        tap(confidant.findViewById<View>(R.id.vSave))
        waitFor(what = "renamed") { synchronized(station) { station.faces[0].name } == "Anne" }
        back()
        tap("Face base")
        screen<ScreenFaceConfidants>()
        waitFor(what = "renamed in list") { "Anne" in texts() }
        tap("Anne")
        confidant = screen()
        val photos2 = confidant.findViewById<ViewGroup>(R.id.vPhotosContainer)
        waitFor(what = "4 photos") { photos2.childCount == 4 }
        // Removes the first photo; the dialog asks for confirmation.
        tap(photos2.getChildAt(0).findViewById<View>(R.id.remove))
        tapInDialog(string(R.string.app_delete))
        waitFor(what = "photo removed") { synchronized(station) { station.faces[0].photos.size } == 3 }
        waitFor(what = "3 photos left") { photos2.childCount == 3 }
        // Removing the confidant returns to the list, and the station has no faces left.
        tap(confidant.findViewById<View>(R.id.vRemove))
        tapInDialog(string(R.string.app_delete))
        screen<ScreenFaceConfidants>()
        assertTrue(synchronized(station) { station.faces.isEmpty() })
        waitFor(what = "removed from list") { "Anne" !in texts() }
    }

    /** Waits until the local face detection enables the capture button, takes photo [n] on the station. */
    private fun capture(capture: ScreenFaceAddCapture, n: Int) {
        val button = capture.findViewById<View>(R.id.vSnapshotCapture)
        // Up to 20 s for detection to enable the button.
        waitFor(20000, "face detected") { button.isEnabled }
        tap(button)
        // [n] is the total of photos across all faces on the station, not the count for this
        // capture.
        waitFor(what = "photo $n") { synchronized(station) { station.faces.sumOf { it.photos.size } } == n }
    }

    /** Taps [text] in the dialog shown last. */
    private fun tapInDialog(text: String) = tap(find(windows().last()) { it is android.widget.TextView && it.text.toString() == text }!!)

    /** A user's drag of the slider [id] to [to]. */
    private fun View.drag(id: Int, to: Int) {
        val bar = findViewById<SettingsSeek>(id).vSeekBar
        // Setting progress from code isn't a user change, so the listener is then called with
        // fromUser true, as a finger drag would report.
        bar.progress = to
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, to, true)
    }

    private fun checkBoxOf(doors: ScreenSettingDeviceDoors, name: String): CheckBox {
        // The door's label and its vEnabled checkbox share a parent.
        val label = find(doors) { it is android.widget.TextView && it.text.toString() == name }!!
        return (label.parent as View).findViewById(R.id.vEnabled)
    }

    private fun door(name: String, column: String): Int {
        // Reads the stored Doors row for this device with the given name (the name is passed as a
        // selection argument), fails if there is none, and returns the named integer column.
        activity.get().contentResolver.query(Contract.Doors.CONTENT_URI, null, "camera_id=${device.id} AND name=?", arrayOf(name), null)!!.use {
            assertTrue(it.moveToNext())
            return it.getInt(it.getColumnIndexOrThrow(column))
        }
    }
}
