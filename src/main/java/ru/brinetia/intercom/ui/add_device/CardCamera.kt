/*
 * Collects a camera's stream URL, name and login on the add-device screen, and can prefill them
 * from a device that was passed in. bindView wires the fields: a layout listener shifts the URL
 * text past the prefix label, text watchers flag an empty URL or name, and the add button passes
 * the trimmed values to add. add turns away a URL that a listed device already uses, fills
 * deviceAdd, and checks the camera behind a progress dialog. If the check succeeds, the device is
 * logged, the screen is removed and the device is stored. If it fails, an alert lets the user
 * cancel or add the device anyway.
 */
package ru.brinetia.intercom.ui.add_device

import android.view.View
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.splash.SplashProgressTransparent
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged
import com.evsaria.dev.android.views.views.ViewEditText
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.models.Device

class CardCamera(
    val screen: ScreenAddDevice,
    val device: Device?
) : Card(R.layout.screen_add_device_camera) {
    /**
     * add fills and stores this object: a passed-in device is changed in place, otherwise a new
     * Device is used.
     */
    val deviceAdd: Device = device ?: Device()

    val dialog: SplashProgressTransparent = SplashProgressTransparent()

    override fun bindView(view: View) {
        super.bindView(view)

        val vRtspPrefix = view.findViewById<View>(R.id.vRtspPrefix)
        val vUrl = view.findViewById<ViewEditText>(R.id.vUrl)
        val vUser = view.findViewById<ViewEditText>(R.id.vUser)
        val vPass = view.findViewById<ViewEditText>(R.id.vPass)
        val vName = view.findViewById<ViewEditText>(R.id.vName)
        val vAdd = view.findViewById<View>(R.id.vAdd)

        // Default credentials that stay in place unless a camera device passed in overwrites them
        // below.
        vUser.setText("admin")
        vPass.setText("admin")

        // Keep the URL text clear of the RTSP prefix label drawn over the field
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            vUrl.setPadding(
                (vRtspPrefix.width + ToolsView.dpToPx(6)).toInt(),
                vUrl.paddingTop,
                vUrl.paddingRight,
                vUrl.paddingBottom
            )
        }

        vUrl.addTextChangedListener(TextWatcherChanged {
            vUrl.setError(it.isEmpty())
        })
        vName.addTextChangedListener(TextWatcherChanged {
            vName.setError(it.isEmpty())
        })

        vAdd.setOnClickListener {
            val url = vUrl.text.toString().trim()
            val name = vName.text.toString().trim()
            val user = vUser.text.toString().trim()
            val pass = vPass.text.toString().trim()

            add(url, name, user, pass)
        }

        device?.let {
            if (it.deviceType == Device.DeviceType.CAMERA) {
                vUrl.setText(
                    if (it.isModel("B series")) vUrl.text!!.append(it.ip)
                        .append("/av0_1").toString()
                    else vUrl.text!!.append(it.ip)
                        .append("/h264_2").toString()
                )
                vUser.setText(it.user)
                vPass.setText(it.password)
            }
        }

        // The name always starts empty, so the user has to type one before add goes ahead.
        vName.setText("")

        // Marks the URL field at once when nothing was prefilled.
        vUrl.setError(vUrl.text!!.isEmpty())
    }

    private fun add(
        url: String,
        name: String,
        user: String,
        pass: String
    ) {

        val alert = SplashAlert()

        // If the URL or the name is empty, the click does nothing and shows no message.
        if (url.isNotEmpty() && name.isNotEmpty()) {
            for (device in ControllerDevices.getAllDevices(false)) {
                // Exact match on the trimmed URL; devices whose url is null are skipped.
                if (device.url != null && device.url == url) {
                    ToolsToast.show(R.string.add_camera_already_added)
                    return
                }
            }

            deviceAdd.deviceType = Device.DeviceType.CAMERA
            deviceAdd.name = name
            deviceAdd.user = user
            deviceAdd.password = pass
            deviceAdd.url = url

            dialog.asDialogShow()

            // The first lambda runs when the check succeeds and the trailing lambda runs when it
            // fails.
            ControllerDevices.checkCameraIsAvailable(deviceAdd,
                {
                    dialog.hide();
                    ControllerJournal.logAddDevice(deviceAdd.name);
                    Navigator.remove(screen);
                    ControllerDevices.addDevice(deviceAdd);
                }
            ) {
                dialog.hide();
                alert.asDialogShow()

                alert.setTitle(R.string.add_camera_error_title);
                alert.setText(R.string.add_camera_add_err);
                alert.setOnCancel(R.string.app_cancel) {
                    alert.hide();
                }
                // Confirming adds the device even though the check failed; this branch does not
                // hide the alert.
                alert.setOnEnter(R.string.add_camera_add_btn) {
                    ControllerJournal.logAddDevice(deviceAdd.name);
                    Navigator.remove(screen);
                    ControllerDevices.addDevice(deviceAdd);
                }
            }

        }
    }
}
