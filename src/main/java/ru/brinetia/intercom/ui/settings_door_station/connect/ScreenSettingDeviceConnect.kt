/*
 * Edits a door station's connection settings: user, password, address, three ports and the main or
 * sub stream choice. The constructor fills the fields from the Device and adds validation watchers
 * and character filters. It also wires a dialog that keeps the stream choice in curStream. Saving
 * validates the input and, only when something differs, writes the values into the same Device
 * object, posts an event and resubscribes it. It then persists the device, refreshes its info,
 * closes the screen and shows a toast.
 */
package ru.brinetia.intercom.ui.settings_door_station.connect

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.splash.SplashRadioButtons
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.eventBus.EventBus

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventDeviceChangedNetworkParams
import ru.brinetia.intercom.support.ToolsNetwork
import ru.brinetia.intercom.ui.password_change.ScreenPasswordChange

class ScreenSettingDeviceConnect(val device: Device) : Screen(R.layout.screen_device_settings_connect) {

    private val vUser: EditText = findViewById(R.id.vUser)
    private val vPassword: EditText = findViewById(R.id.vPassword)
    private val vIp: EditText = findViewById(R.id.vIp)
    private val vTcpPort: EditText = findViewById(R.id.vTcpPort)
    private val vHttpPort: EditText = findViewById(R.id.vHttpPort)
    private val vRtspPort: EditText = findViewById(R.id.vRtspPort)
    private val vStreamContainer: LinearLayout = findViewById(R.id.vStreamContainer)
    private val vStream: TextView = findViewById(R.id.vStream)
    private val vSave: View = findViewById(R.id.vSave)
    private val vChangePassword: View = findViewById(R.id.vChangePassword)

    /**
     * The pending stream choice: 0 means main and any other value means sub. It reaches
     * device.stream only when save() succeeds.
     */
    private var curStream: Int = device.stream

    init {
        vSave.setOnClickListener { save() }

        vUser.setBackgroundColor(ToolsResources.getColor(R.color.transparent))
        vPassword.setBackgroundColor(ToolsResources.getColor(R.color.transparent))
        vIp.setBackgroundColor(ToolsResources.getColor(R.color.transparent))
        vTcpPort.setBackgroundColor(ToolsResources.getColor(R.color.transparent))
        vHttpPort.setBackgroundColor(ToolsResources.getColor(R.color.transparent))
        vRtspPort.setBackgroundColor(ToolsResources.getColor(R.color.transparent))

        vUser.setText(device.user)
        vPassword.setText(device.password)
        vIp.setText(device.ip)
        vTcpPort.setText("${device.dataPort}")
        vRtspPort.setText("${device.rtspPort}")
        vHttpPort.setText("${device.httpPort}")

        vChangePassword.setOnClickListener {
            Navigator.to(ScreenPasswordChange(device, false) { })
        }

        // A non-null empty error flags the field as invalid without message text, and null clears
        // the flag. These watchers only mark fields; save() repeats its own emptiness checks.
        vUser.addTextChangedListener(TextWatcherChanged { vUser.error = if (vUser.length() == 0) "" else null })
        vPassword.addTextChangedListener(TextWatcherChanged { vPassword.error = if (vPassword.length() == 0) "" else null })
        vTcpPort.addTextChangedListener(TextWatcherChanged { vTcpPort.error = if (vTcpPort.length() == 0) "" else null })
        vRtspPort.addTextChangedListener(TextWatcherChanged { vRtspPort.error = if (vRtspPort.length() == 0) "" else null })
        vHttpPort.addTextChangedListener(TextWatcherChanged { vHttpPort.error = if (vHttpPort.length() == 0) "" else null })
        vIp.addTextChangedListener(TextWatcherChanged { vIp.error = if (ToolsNetwork.isCorrectDoorStationUrl(it)) null else "" })

        // Only the address, user and password get this filter; the port fields are left
        // unfiltered.
        ToolsTextAndroid.setFilters(vIp, ToolsTextAndroid.filterSpecChars)
        ToolsTextAndroid.setFilters(vUser, ToolsTextAndroid.filterSpecChars)
        ToolsTextAndroid.setFilters(vPassword, ToolsTextAndroid.filterSpecChars)

        vStream.setText(if (curStream == 0) R.string.settings_stream_main else R.string.settings_stream_sub)

        vStreamContainer.setOnClickListener {
            // The dialog pre-checks the option matching curStream. onChange sets curStream to 1
            // when b is true and to 0 otherwise, and relabels vStream to match.
            SplashRadioButtons()
                    .add(R.string.settings_stream_main).checked(curStream == 0)
                    .add(R.string.settings_stream_sub).checked(curStream != 0)
                    .onChange { radioButton, b ->
                        curStream = if (b) 1 else 0
                        vStream.setText(if (b) R.string.settings_stream_sub else R.string.settings_stream_main)
                    }
                    .setOnEnter(R.string.app_ok)
                    .setTitle(R.string.device_stream)
                    .asDialogShow()
        }
    }

    /**
     * Returns false without any message when validation fails, leaving the screen open. The click
     * listener ignores the result.
     */
    private fun save(): Boolean {
        val user = vUser.text.toString()
        val password = vPassword.text.toString()
        val url = ToolsNetwork.toDoorStationUrl(vIp.text.toString())
        val tcpPort = vTcpPort.text.toString()
        val httpPort = vHttpPort.text.toString()
        val sRtspPort = vRtspPort.text.toString()
        // Every field must be non-empty and the converted address must pass
        // isCorrectDoorStationUrl before anything is written.
        if (user.isEmpty() || password.isEmpty() || !ToolsNetwork.isCorrectDoorStationUrl(url) || tcpPort.isEmpty() || sRtspPort.isEmpty() || httpPort.isEmpty()) return false
        // Network parameters changed: apply them and resubscribe the device
        if (device.ip != url || device.user != user || device.password != password || device.dataPort != tcpPort.toInt() || device.rtspPort != sRtspPort.toInt() || device.httpPort != httpPort.toInt() || curStream != device.stream) {
            // The passed Device instance itself is mutated. Ports compare as parsed ints, so
            // retyping 554 as "0554" counts as unchanged and skips this block.
            device.ip = url
            device.dataPort = tcpPort.toInt()
            device.rtspPort = sRtspPort.toInt()
            device.httpPort = httpPort.toInt()
            device.stream = curStream
            device.user = user
            device.password = password
            // The event carries the new ports and address but not the user, password or stream.
            EventBus.post(EventDeviceChangedNetworkParams(device.id, tcpPort.toInt(), httpPort.toInt(), sRtspPort.toInt(), url))
            // This runs after the fields are assigned so the resubscription sees the new values.
            ControllerBackgroundWork.resubscribeDevice(device)
        }
        // The device is persisted even when nothing changed.
        ControllerDevices.editDevice(device)
        updateParams()
        Navigator.remove(this)
        ToolsToast.show(R.string.app_settings_saved)
        return true
    }

    private fun updateParams() {
        // The MAC is captured before the refresh so the success callback can tell whether
        // updateInfo changed it.
        val lastMac = device.mac
        ControllerDevices.updateInfo(
                device,
                false,
                {
                    // Only a MAC that went from null to known, or changed to another value,
                    // triggers the push and the snapshot. For example, null to a value fires both,
                    // while a value to null fires neither.
                    if (device.mac != null && device.mac != lastMac) {
                        ControllerPush.sendDevices()
                        ControllerArchive.captureSnapshotFromDevice(device, false, {}, { Debug.err(it) })
                    }
                },
                {
                    // Refresh failures are only logged, since the screen is already closed by
                    // then.
                    Debug.err(it)
                }
        )
    }
}
