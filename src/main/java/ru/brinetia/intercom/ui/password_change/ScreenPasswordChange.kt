/*
 * Shows a password-change form for one device and, on success, saves the new password and closes
 * itself. Both fields are length-capped, and Save is enabled only while the first field passes
 * ControllerDevices.passwordIsCorrect and the retype field is non-empty. On click, changePassword
 * checks the trimmed values and then sends RAccountPasswordChange. On success it stores the
 * password, saves and resubscribes the device, and captures a snapshot. onFinish then runs whether
 * the capture succeeds or fails: it saves and resubscribes again, posts EventDeviceChanged,
 * removes this screen and calls onChanged.
 */
package ru.brinetia.intercom.ui.password_change

import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http.account.RAccountPasswordChange
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventDeviceChanged

class ScreenPasswordChange(val device: Device, val showTitle: Boolean, val onChanged: () -> Unit) : Screen(R.layout.screen_password) {

    private val vSave: Button = findViewById(R.id.vSave)
    private val vPass: EditText = findViewById(R.id.vPass)
    private val vPassRetype: EditText = findViewById(R.id.vPassRetype)
    private val vTitle: View = findViewById(R.id.vTitle)


    init {
        // Both fields get the same filters, including a 15-character cap, so they accept the same
        // input.
        ToolsTextAndroid.setFilters(vPass, ToolsTextAndroid.filterSpecChars, ToolsTextAndroid.filterLetterOrDigit, InputFilter.LengthFilter(15))
        ToolsTextAndroid.setFilters(vPassRetype, ToolsTextAndroid.filterSpecChars, ToolsTextAndroid.filterLetterOrDigit, InputFilter.LengthFilter(15))

        vTitle.visibility = if (showTitle) View.VISIBLE else View.GONE

        // Save starts disabled and is only re-evaluated by the text watchers below, so an empty
        // form can't be submitted.
        vSave.isEnabled = false
        vSave.setOnClickListener { changePassword() }

        vPass.addTextChangedListener(TextWatcherChanged { updateSaveEnabled() })
        vPassRetype.addTextChangedListener(TextWatcherChanged { updateSaveEnabled() })
    }

    private fun updateSaveEnabled() {
        // These checks use the raw text, while changePassword trims it. The two fields are only
        // compared when Save is clicked.
        vSave.isEnabled = ControllerDevices.passwordIsCorrect(device.user, vPass.text.toString()) && vPassRetype.text.isNotEmpty();
    }

    @Suppress("NAME_SHADOWING")
    private fun changePassword() {
        val pass = vPass.text.toString().trim()
        val passRetype = vPassRetype.text.toString().trim()

        // Checks run in this order and only the first failing one shows a toast. The trimmed value
        // "admin" is rejected before the retype is looked at.
        if (pass == "admin") {
            ToolsToast.show(R.string.password_match_default)
        } else if (passRetype.isEmpty()) {
            ToolsToast.show(R.string.password_no_retype)
        } else if (pass != passRetype) {
            ToolsToast.show(R.string.password_no_match_retype)
        } else {
            // The third argument is true only when the device's camDriveValue equals
            // Constants.CAMDRIVE_VALUE_INTERCOM.
            RAccountPasswordChange(device, pass, device.camDriveValue == Constants.CAMDRIVE_VALUE_INTERCOM)
                    .onComplete {
                        // The local device is changed only after the request succeeds. On error it
                        // keeps its old password and the screen stays open.
                        device.password = pass
                        ControllerDevices.editDevice(device)
                        ControllerBackgroundWork.resubscribeDevice(device)

                        // Both the success and failure callbacks lead to onFinish, so a failed
                        // snapshot is only logged and never blocks closing the screen.
                        ControllerArchive.captureSnapshotFromDevice(device, false, {
                            onFinish()
                        }, {
                            Debug.err(it)
                            onFinish()
                        })

                    }
                    .onError { ToolsToast.show(R.string.add_camera_error_title) }
                    .send()
        }
    }

    /**
     * Runs after the snapshot step, so the device is saved and resubscribed a second time.
     * onChanged is called only after the screen has been removed from the Navigator.
     */
    private fun onFinish() {
        ControllerDevices.editDevice(device)
        ControllerBackgroundWork.resubscribeDevice(device)
        EventBus.post(EventDeviceChanged(device.id))
        Navigator.remove(this)
        onChanged()
    }

}
