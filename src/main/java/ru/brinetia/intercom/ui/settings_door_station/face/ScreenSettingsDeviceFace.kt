/*
 * A door station's face recognition settings screen: start fetches the current settings and only
 * then opens the screen with them. Init wires the widgets, fills them from params and, if the
 * fetched threshold is under 75, sends a corrected copy at once. Saving compares the widgets with
 * params and sends RFaceSettingsSet only when something differs. Every successful write, including
 * a reset to defaults, ends in onSettingsSaved, which replaces params and refreshes the widgets.
 */
package ru.brinetia.intercom.ui.settings_door_station.face

import android.view.View
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.face.RFaceSettingsGet
import ru.brinetia.intercom.controllers.api.http.face.RFaceSettingsSet
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingFaceRecognition
import ru.brinetia.intercom.ui.settings_door_station.face.add.info.ScreenFaceAddInfo
import ru.brinetia.intercom.ui.settings_door_station.face.faces_base.ScreenFaceConfidants
import ru.brinetia.intercom.ui.settings_door_station.face.seekbar_bubble.SettingsThreshold

/**
 * params is a var because onSettingsSaved swaps in the object that was last written successfully.
 */
class ScreenSettingsDeviceFace(val device: Device, var params: SettingFaceRecognition) : Screen(R.layout.screen_face_settings) {

    private val settingsEnabled: SettingsCheckBox = findViewById(R.id.vEnabled)
    private val settingsPlayMelody: SettingsCheckBox = findViewById(R.id.melody)
    private val settingsThreshold: SettingsThreshold = findViewById(R.id.threshold)
    private val settingsToAddFace: Settings = findViewById(R.id.add_faces)
    private val settingsToFacesBase: Settings = findViewById(R.id.faces_base)
    private val settingsDefault: Settings = findViewById(R.id.vDefault_settings)
    private val vSave: View = findViewById(R.id.vSave)

    init {

        settingsThreshold.setScrollUpdater(findViewById(R.id.vScroll))

        settingsToAddFace.setOnClickListener {
            Navigator.to(ScreenFaceAddInfo(device))
        }

        settingsToFacesBase.setOnClickListener {
            Navigator.to(ScreenFaceConfidants(device, false))
        }
        settingsDefault.setOnClickListener {
            setDefaultSettings()
        }

        // The widgets first show the fetched values; the forced threshold of 80 reaches them only
        // after the write succeeds and onSettingsSaved refreshes them.
        updateSettings()

        // A threshold below 75 is raised to 80 and saved right away, with a warning to the user
        if (params.threshold < 75) {
            SplashAlert().setText(R.string.face_threshold_alert).setTitle(R.string.app_attention).setOnCancel(R.string.app_ok).asDialogShow()
            params.threshold = 80
            saveSettingsNow()
        }

        vSave.setOnClickListener {
            saveSettings()
        }

    }

    override fun onResume() {
        super.onResume()
        ToolsThreads.main(300L) { settingsThreshold.vSeekBar.locatePositionOnScreen()}
    }

    /**
     * Only the Yes button leads to setDefaultSettingsNow; cancelling leaves params and the widgets
     * unchanged.
     */
    private fun setDefaultSettings() {
        SplashAlert()
                .setText(R.string.app_default_alert)
                .setOnEnter(R.string.app_yes) { setDefaultSettingsNow()  }
                .setOnCancel(R.string.app_cancel)
                .asDialogShow()
    }

    private fun updateSettings() {
        // Flags are stored as ints, and only 1 counts as checked, so any other value shows an
        // unchecked box.
        settingsEnabled.isChecked = params.enable == 1
        settingsPlayMelody.isChecked = params.playMelody == 1
        settingsThreshold.update(params)
    }

    private fun saveSettings() {
        // The screen closes and the toast shows before the comparison, so both happen even when
        // nothing is sent.
        Navigator.remove(this)

        ToolsToast.show(R.string.app_settings_saved)

        // For example, with enable 1, threshold 80 and melody 0 in params, and the same values in
        // the widgets, no request is made.
        if (params.enable == (if (settingsEnabled.isChecked) 1 else 0) && params.threshold == settingsThreshold.progress.toInt() && params.playMelody == (if (settingsPlayMelody.isChecked) 1 else 0)) return

        // The widget values overwrite params, and the whole object is then sent.
        params.enable = if(settingsEnabled.isChecked) 1 else 0
        params.threshold = settingsThreshold.progress.toInt()
        params.playMelody = if (settingsPlayMelody.isChecked) 1 else 0

        saveSettingsNow()
    }

    private fun saveSettingsNow() {
        // On success the same params object is handed back to onSettingsSaved; on error, params
        // keeps whatever was assigned before the call.
        ToolsApi.sendProgressDialog(RFaceSettingsSet(device, params).onComplete { onSettingsSaved(params) }.onError { ToolsToast.show(R.string.app_error_not_available_device) })
    }

    fun setDefaultSettingsNow() {
        // Defaults are whatever SettingFaceRecognition builds from the device alone; they replace
        // params only once the write completes.
        val recognition = SettingFaceRecognition(device)
        ToolsApi.sendProgressDialog(RFaceSettingsSet(device, recognition).onComplete { onSettingsSaved(recognition) }.onError { ToolsToast.show(R.string.app_error_not_available_device) })
    }

    private fun onSettingsSaved(params: SettingFaceRecognition) {
        ToolsToast.show(R.string.app_settings_saved)
        this.params = params
        updateSettings()
    }


    companion object {

        fun start(device: Device) {
            // No screen is created until the fetch responds; on error only a toast appears.
            ToolsApi.sendProgressDialog(RFaceSettingsGet(device)
                    .onResponse { Navigator.to(ScreenSettingsDeviceFace(device, it.settings)) }
                    .onError { ToolsToast.show(R.string.app_error_not_available_device) })
        }

    }

}
