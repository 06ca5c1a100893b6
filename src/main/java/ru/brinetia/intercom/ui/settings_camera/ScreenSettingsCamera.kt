package ru.brinetia.intercom.ui.settings_camera

import android.text.Selection
import android.view.View
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsFilesAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.SettingsField
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.eventBus.EventBus
import java.io.File
import java.io.IOException
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventDeviceChanged
import ru.brinetia.intercom.ui._root.GUI

class ScreenSettingsCamera(val device: Device) : Screen(R.layout.screen_camera_settings) {

    private val vName: SettingsField = findViewById(R.id.vName)
    private val vUrl: SettingsField = findViewById(R.id.vUrl)
    private val vUser: SettingsField = findViewById(R.id.vUser)
    private val vPassword: SettingsField = findViewById(R.id.vPassword)
    private val vRemove: View = findViewById(R.id.vRemove)
    private val vSave: View = findViewById(R.id.vSave)
    private val vMenu: View = findViewById(R.id.vMenu)

    companion object {
        const val URL_PREFIX = "rtsp://"
    }

    init {

        GUI.initAppMenuFor(vMenu)

        vSave.setOnClickListener { saveDevice() }

        vRemove.setOnClickListener { remove() }

        vName.text = device.name
        vUser.text = device.user
        vPassword.text = device.password
        vUrl.text = URL_PREFIX + device.url

        vName.vFieldLayout.counterMaxLength = Constants.DEVICE_NAME_LENGTH_MAX
        vName.vFieldLayout.isCounterEnabled = true

        // Sets the error to an empty string for empty text. The prefix listener below recomputes
        // the same error on every change, using a length test instead.
        vUrl.addOnTextChanged { vUrl.error = if (vUrl.text.isEmpty()) "" else null }

        vName.addOnTextChanged {
            // Length is checked on the untrimmed text, as saveDevice does, so padding spaces count
            // toward the limit.
            if (it.length > Constants.DEVICE_NAME_LENGTH_MAX) {
                vName.error = ToolsResources.s(R.string.add_camera_error_name_max_l)
                return@addOnTextChanged
            }
            // Trimming every char up to ' ' treats a name made only of spaces or control
            // characters as empty.
            if (it.trim { char -> char <= ' ' }.isEmpty()) {
                vName.error = ToolsResources.s(R.string.add_camera_error_name_empty)
                return@addOnTextChanged
            }
            vName.error = null
        }
        ToolsTextAndroid.setFilters(vUser.vField, ToolsTextAndroid.filterSpecChars)
        ToolsTextAndroid.setFilters(vPassword.vField, ToolsTextAndroid.filterSpecChars)

        // Keeps the "rtsp://" prefix in front of the entered address
        vUrl.addOnTextChanged { text ->
            if (!text.startsWith(URL_PREFIX)) {
                if (text.startsWith("rtsp:/")) vUrl.text = URL_PREFIX + vUrl.text.substring(6)
                else {
                    vUrl.text = URL_PREFIX
                    Selection.setSelection(vUrl.vField.text, vUrl.text.length)
                }
            }

            vUrl.error = if (text.length <= URL_PREFIX.length) "" else null
        }
    }

    private fun saveDevice() {
        val url = vUrl.text.trim().replace(URL_PREFIX, "")
        val user = vUser.text.trim()
        val password = vPassword.text.trim()
        val name = vName.text.trim()

        if (url.isEmpty()) {
            vUrl.error = ""
            return
        }

        // Returns without a message; the name listener has already shown why the name is rejected.
        if (name.isEmpty()) return
        if (vName.text.length > Constants.DEVICE_NAME_LENGTH_MAX) return

        device.name = name
        device.user = user
        device.password = password
        device.url = url
        // Must come after the url assignment, since the ip is taken from the new url.
        device.ip = device.ipFromUrl

        // The screen's Device is changed in place before editDevice, and the event below carries
        // only its id.
        ControllerDevices.editDevice(device)
        ToolsToast.show(R.string.app_settings_saved)

        EventBus.post(EventDeviceChanged(device.id))
        Navigator.remove(this)
    }

    private fun remove() {
        // Nothing is deleted unless the user confirms; cancel just closes the dialog.
        SplashAlert()
                .setText(ToolsResources.s(R.string.start_panel_remove) + " " + device.name + "?")
                .setOnEnter(R.string.app_delete) { removeNow() }
                .setOnCancel(R.string.app_cancel)
                .asDialogShow()
    }

    private fun removeNow() {
        ControllerDevices.removeDevice(device.id)
        ControllerArchive.clearCash(device)

        try {
            // The cached preview is <disk cache dir>/<id>.jpg. canonicalPath can throw
            // IOException, which is logged, and the result of delete is not checked.
            val file = File(ToolsFilesAndroid.getDiskCacheDir().canonicalPath + File.separator + device.id + ".jpg")
            if (file.exists())
                file.delete()
        } catch (e: IOException) {
            Debug.err(e)
        }

        // The name is read from the in-memory Device, which still holds it after the stored device
        // is removed.
        ControllerJournal.logDeviceRemoved(device.name)

        Navigator.remove(this)
    }

}
