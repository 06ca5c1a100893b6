/*
 * Settings screen for one door-station device. It binds the name field, the sub-screen entries,
 * the cloud switch and the remove button to the given Device, and saves changes through
 * ControllerDevices and EventBus events. On each resume it hides the options and sends
 * RAccountInfoGet; the admin-only entries appear only if that request completes. The name is saved
 * when the screen stops. Video settings open only after both a video-info request and a snapshot
 * capture succeed, and the snapshot is decoded off the main thread.
 */
package ru.brinetia.intercom.ui.settings_door_station

import android.view.View

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsField
import com.evsaria.dev.android.views.settings.SettingsSwitcher
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.splash.SplashProgressTransparent
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.http_api.ExceptionHttpNotOk
import com.evsaria.dev.java.tools.ToolsThreads

import java.util.concurrent.TimeoutException

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http.account.RAccountInfoGet
import ru.brinetia.intercom.controllers.api.http.video.RVideoInfoGet
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.cloud.ControllerCloud
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.VideoParameters
import ru.brinetia.intercom.models.events.EventDeviceChanged
import ru.brinetia.intercom.models.events.EventDeviceChangedCloudOn
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui.settings_door_station.audio.ScreenSettingsDeviceAudio
import ru.brinetia.intercom.ui.settings_door_station.connect.ScreenSettingDeviceConnect
import ru.brinetia.intercom.ui.settings_door_station.doors.ScreenSettingDeviceDoors
import ru.brinetia.intercom.ui.settings_door_station.face.ScreenSettingsDeviceFace
import ru.brinetia.intercom.ui.settings_door_station.video.ScreenSettingDeviceVideo

class ScreenSettingsDoorStation(val device: Device) : Screen(R.layout.screen_device_settings) {

    /**
     * Hidden by updateAccess while the account request runs, and shown again by onAdminUpdated
     * whether or not the user is admin.
     */
    private val vOptionsContainer = findViewById<View>(R.id.vOptionsContainer)

    private val settingsName = findViewById<SettingsField>(R.id.vName)
    private val settingsConnect = findViewById<Settings>(R.id.vConnect)
    private val settingsDoors  = findViewById<Settings>(R.id.vDoors)
    private val settingsVideo = findViewById<Settings>(R.id.vVideo)
    private val settingsAudio = findViewById<Settings>(R.id.vAudio)
    private val settingsFace = findViewById<Settings>(R.id.vFace)

    internal val vCloud = findViewById<SettingsSwitcher>(R.id.vCloud)

    private val vRemove = findViewById<View>(R.id.vRemove)
    private val vMenu = findViewById<View>(R.id.vMenu)

    init {

        // Attaches the shared app menu to this screen's menu button.
        GUI.initAppMenuFor(vMenu)

        vRemove.setOnClickListener { removeDevice() }

        //  Name
        settingsName.setText(device.name)
        settingsName.setMaxLength(100)
        // The checker always returns null and only sets or clears the field's error. A name longer
        // than DEVICE_NAME_LENGTH_MAX or made only of whitespace shows an error, while
        // setMaxLength(100) separately limits typing.
        settingsName.setErrorChecker {
            if (it.length > Constants.DEVICE_NAME_LENGTH_MAX) settingsName.setError(R.string.add_camera_error_name_max_l)
            else if (it.trim().isEmpty()) settingsName.setError(R.string.add_camera_error_name_empty)
            else settingsName.setError(null)
            null
        }
        // On direct-to-TV builds, clicking the field explicitly opens the keyboard.
        if (ToolsAndroid.isDirectToTV()) {
            settingsName.setOnClickListener {
                settingsName.showKeyboard()
            }
        }

        //  Connect
        settingsConnect.setOnClickListener { Navigator.to(ScreenSettingDeviceConnect(device)) }

        //  Doors
        settingsDoors.setOnClickListener { startDoors() }

        //  Video
        settingsVideo.setOnClickListener { startVideo() }

        //Audio
        settingsAudio.setOnClickListener { ScreenSettingsDeviceAudio.start(device) }

        //Face
        settingsFace.setOnClickListener { ScreenSettingsDeviceFace.start(device) }

        //Cloud
        vCloud.visibility =
            if (device.camDriveEnabled && device.camDriveValue == Constants.CAMDRIVE_VALUE_INTERCOM && ControllerCloud.IS_ENABLED && device.cloudProxy.length > 0) View.VISIBLE else View.INVISIBLE

        // The switch starts from the stored flag. The branch below treats an unchecked state at
        // click time as a request to turn the cloud off.
        vCloud.isChecked = device.isCloudOn
        vCloud.setOnClickListener {
            if (!vCloud.isChecked) {
                // Turning off needs confirmation. Cancel, or hiding the dialog without pressing
                // enter, puts the switch back to checked, and the device is left untouched.
                SplashAlert()
                    .setTitle(R.string.app_attention)
                    .setText(R.string.intercom_cloud_alert)
                    .setOnCancel(R.string.app_cancel) { vCloud.isChecked = true }
                    .setOnEnter(R.string.app_disable) {
                        // The switch is unchecked here, so isCloudOn becomes false. It is
                        // persisted and announced before removeAsCloud runs and access is
                        // refreshed.
                        device.isCloudOn = vCloud.isChecked
                        ControllerDevices.editDevice(device)
                        EventBus.post(EventDeviceChangedCloudOn(device.id, device.isCloudOn))
                        ControllerCloud.removeAsCloud(device)
                        updateAccess()
                    }
                    .setOnHide { if (!(it as SplashAlert).isEnterClicked) vCloud.isChecked = true }
                    .asDialogShow()
            } else {
                // Turning on needs no confirmation. Here the event is posted before editDevice,
                // the reverse of the disable branch.
                device.isCloudOn = vCloud.isChecked
                EventBus.post(EventDeviceChangedCloudOn(device.id, device.isCloudOn))
                ControllerDevices.editDevice(device)
                updateAccess()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Access is re-checked on every resume, so the options hide and reappear each time the
        // screen returns.
        updateAccess()
    }

    override fun onStop() {
        // Saves the name before the base class stops the screen.
        saveDeviceName()
        super.onStop()
    }

    private fun onAdminUpdated(isAdmin: Boolean) {
        settingsVideo.visibility = if (isAdmin) View.VISIBLE else View.GONE
        settingsAudio.visibility = if (isAdmin) View.VISIBLE else View.GONE
        // Face settings need admin rights and face recognition on the device. Also, camDrive must
        // be off or set to something other than CAMDRIVE_VALUE_CAMDRIVE.
        settingsFace.visibility =
            if (isAdmin && device.isFaceRecognition && (!device.camDriveEnabled || device.camDriveValue != Constants.CAMDRIVE_VALUE_CAMDRIVE)) View.VISIBLE else View.GONE
        vOptionsContainer.visibility = View.VISIBLE
    }

    private fun saveDeviceName() {
        // An empty or overlong name is not saved, and the device keeps its previous name, matching
        // the error checker's cases.
        if (settingsName.getText().isEmpty()) return
        if (settingsName.getText().length > Constants.DEVICE_NAME_LENGTH_MAX) return
        // For example, "  " is neither empty nor too long but trims to "". If that differs from
        // the current name, the device is renamed to its ip.
        val newName = settingsName.getText().trim()
        if (newName != device.name) {
            device.name = if (newName.isEmpty()) device.ip else newName
            ControllerDevices.editDevice(device)
        }
        // Posted even when the name did not change.
        EventBus.post(EventDeviceChanged(device.id))
    }

    private fun startDoors() {
        // Re-reads the device from ControllerDevices by id instead of using the constructor's
        // instance. The !! throws if that id is no longer stored.
        val d = ControllerDevices.getDeviceAtId(device.id)!!
        // Devices with controllerType 1 get a toast instead of the doors screen.
        if (d.controllerType == 1) ToolsToast.show(R.string.doors_error)
        else Navigator.to(ScreenSettingDeviceDoors(d))
    }

    fun updateAccess() {
        // Kept invisible until onAdminUpdated runs from either callback below.
        vOptionsContainer.visibility = View.INVISIBLE
        ToolsApi.sendProgressDialog(RAccountInfoGet(device)
            .onComplete { onAdminUpdated(true) }
            .onError {
                // Only timeouts and non-OK HTTP replies show a toast. Any other error silently
                // falls through to the non-admin layout.
                if (it is TimeoutException || it is ExceptionHttpNotOk) {
                    ToolsToast.show(R.string.app_error_not_available_device)
                }
                onAdminUpdated(false)
            })
    }

    private fun removeDevice() {
        SplashAlert()
            .setText(ToolsResources.s(R.string.start_panel_remove) + " " + device.name + "?")
            .setOnEnter(R.string.app_delete) { removeDevice_now() }
            .setOnCancel(R.string.app_cancel)
            .asDialogShow()
    }

    /**
     * Clears notifications, the stored device, archive cache, push registration and background
     * subscription, then closes this screen. device.name is still readable for the journal because
     * this screen holds its own reference.
     */
    private fun removeDevice_now() {
        ControllerNotifications.hideAllForDevice(device.id)
        ControllerDevices.removeDevice(device.id)
        ControllerArchive.clearCash(device)
        ControllerPush.sendDevices()
        ControllerJournal.logDeviceRemoved(device.name)
        ControllerBackgroundWork.unsubscribeDevice(device.id)
        ControllerBackgroundWork.update()
        Navigator.remove(this)
    }

    private fun startVideo() {
        // The progress splash must be hidden on each of the three outcomes: snapshot success,
        // snapshot failure and request error.
        val vProgress: SplashProgressTransparent = ToolsView.showProgressDialog()
        ToolsApi.send(RVideoInfoGet(device)
            .onResponse { r: RVideoInfoGet.Response ->
                ControllerArchive.captureSnapshotFromDevice(device, false, {
                    // Bitmap decoding runs on a worker thread. The screen is then opened on the
                    // main thread with the four picture values from the video-info response.
                    ToolsThreads.thread {
                        val bitmap = ToolsBitmap.decode(it.data)
                        ToolsThreads.main {
                            vProgress.hide()
                            Navigator.to(
                                ScreenSettingDeviceVideo(
                                    device,
                                    VideoParameters(
                                        r.brightness,
                                        r.contrast,
                                        r.chroma,
                                        r.saturation
                                    ),
                                    bitmap
                                )
                            )
                        }
                    }
                }) { vProgress.hide(); ToolsToast.show(R.string.app_error_not_available_device) }
            }
            .onError {
                vProgress.hide()
                ToolsToast.show(R.string.app_error_not_available_device)
            })
    }
}
