/*
 * Collects a door station's address, HTTP port, login and name, and checks each field as it is
 * typed. On Add it builds a Device, rejects duplicates and asks ControllerDevices.updateInfo to
 * read the device's info. The success callback then checks the model and the credentials; the
 * error callback logs to the journal and shows a toast or alert. Every path that saves a device
 * ends in addDevice_GoToList, which stores it, refreshes push and background work, and swaps this
 * screen for the device list. The progress dialog and the lazily built error alert are shared by
 * these steps.
 */
package ru.brinetia.intercom.ui.add_device

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.splash.SplashProgressWithTitle
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged
import com.evsaria.dev.android.views.views.ViewEditText
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.tools.ToolsText
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.UnsupportedModelException
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.exceptions.NotAuthorizedAccessException
import ru.brinetia.intercom.support.ToolsNetwork
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.password_change.ScreenPasswordChange

/**
 * The screen is compared with Navigator.getCurrent() before dialogs open, and removed after
 * saving. If device is a door station, its values prefill the form.
 */
class CardDoorStation(
        val screen: ScreenAddDevice,
        val device: Device?
) : Card(R.layout.screen_add_device_door_station) {

    /**
     * The progress dialog is shown before updateInfo runs. Each outcome path hides it again.
     */
    private var dialogProgress = SplashProgressWithTitle().setTitleSize(14f).setTitle(R.string.add_camera_check)
    /**
     * Built on the first error and reused, so repeated failures never stack more than one alert.
     */
    private var vDialogError: Splash? = null

    @SuppressLint("SetTextI18n")
    override fun bindView(view: View) {
        super.bindView(view)
        val vIp = view.findViewById<ViewEditText>(R.id.vIp)
        val vHttp = view.findViewById<ViewEditText>(R.id.vHttp)
        val vUser = view.findViewById<ViewEditText>(R.id.vUser)
        val vPass = view.findViewById<ViewEditText>(R.id.vPass)
        val vName = view.findViewById<ViewEditText>(R.id.vName)
        val vAdd = view.findViewById<View>(R.id.vAdd)

        vUser.setText("admin")
        vPass.setText("admin")

        vAdd.setOnClickListener {
            // Disabled for 150 ms so a double tap cannot start two adds.
            vAdd.isClickable = false
            ToolsThreads.main(150) {vAdd.isClickable = true }
            val ip = vIp.text.toString()
            val http = vHttp.text.toString()
            val user = vUser.text.toString()
            val pass = vPass.text.toString()
            val name = vName.text.toString().trim()
            // If any check fails, nothing happens and the watchers' field errors show which field
            // is wrong. The digits-only port check guarantees that add() receives a numeric
            // string.
            if(ToolsNetwork.isCorrectDoorStationUrl(ip) && http.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty() && ToolsText.isOnly(http, "0123456789")) add(ip, http, user, pass, name)
        }

        // A null error clears the mark, and an empty string sets it.
        vIp.addTextChangedListener(TextWatcherChanged { ip ->
            vIp.setError(if(ToolsNetwork.isCorrectDoorStationUrl(ip)) null else "")
        })
        vHttp.addTextChangedListener(TextWatcherChanged {
            vHttp.setError(it.isEmpty())
        })
        vHttp.addTextChangedListener(TextWatcherChanged {
            vHttp.setError(it.isEmpty() || !ToolsText.isOnly(vHttp.text.toString(), "0123456789"))
        })
        vUser.addTextChangedListener(TextWatcherChanged {
            vUser.setError(it.isEmpty())
        })
        vPass.addTextChangedListener(TextWatcherChanged {
            vPass.setError(it.isEmpty())
        })
        // The watchers are registered above, before these setText calls, so prefilled values are
        // validated at once.
        if (device != null && device.deviceType == Device.DeviceType.DOOR_STATION) {
            vIp.setText(device.ip)
            vHttp.setText(device.httpPort.toString())
            vPass.setText(device.password)
            vName.setText("")
        } else {
            vIp.setText("192.168.0.99")
        }
        ToolsTextAndroid.setFilters(vUser, ToolsTextAndroid.getFilterSpecChars())
        ToolsTextAndroid.setFilters(vPass, ToolsTextAndroid.getFilterSpecChars())
        vIp.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val replace = s.toString().replace(Regex("[\"^%`\\|<>{}'\\[\\]_/;@#\$&+()*~ ]"), "")
                if (s.toString() != replace) {
                    vIp.setText(replace)
                    vIp.setSelection(replace.length)
                }
            }

        })
    }

    fun setProgressDialog(b: Boolean) {
        if (b) dialogProgress.asDialogShow()
        else dialogProgress.hide()
    }

    fun add(ip: String, httpPort: String, user: String, password: String, name: String) {

        var name = name
        if (name.isEmpty()) name = ip

        val device = Device()

        device.ip = ip
        device.httpPort = httpPort.toInt()
        device.stream = Constants.STREAM_SUB
        device.user = user
        device.password = password
        device.name = name
        device.isCloudOn = true

        // Checked locally before any network call. Duplicates only get a toast.
        if (ControllerDevices.checkCameraExist(device)) {
            ToolsToast.show(R.string.add_camera_already_added)
            return
        }

        setProgressDialog(true)

        try {
            // An IllegalArgumentException thrown synchronously goes through the same error path,
            // so the progress dialog is still hidden.
            ControllerDevices.updateInfo(device, true, { onInfoLoaded(device) }) { throwable -> onInfoLoadError(device, throwable) }
        } catch (throwable: IllegalArgumentException) {
            onInfoLoadError(device, throwable)
        }
    }

    private fun onInfoLoaded(device: Device) {
        // Only models listed in Constants.deviceNames are accepted. Others stop here without
        // saving.
        if(!Constants.deviceNames.contains(device.model)) {
            ToolsToast.show(R.string.app_not_support_model)
            setProgressDialog(false)
            return
        }
        // When passwordIsCorrect rejects the credentials, the device is not saved yet. Either a
        // notice dialog or the password-change screen runs addDevice_GoToList when it finishes.
        if(!ControllerDevices.passwordIsCorrect(device.user, device.password)) {
            // Может сменить пароль камдрайва?)
            if(device.camDriveEnabled && (device.camDriveValue == Constants.CAMDRIVE_VALUE_CAMDRIVE || device.camDriveValue == Constants.CAMDRIVE_VALUE_KTOTAM))
                showCamdrivePwdChangeDialog(device)
            else // или все-таки меняем пароль сами)
                showPwdChangeScreen(device)
        } else {
            addDevice_GoToList(device)
        }
        // Hidden 200 ms later, after the dialog or navigation above has begun.
        ToolsThreads.main(200) { setProgressDialog(false) }
    }

    private fun onInfoLoadError(device: Device, throwable: Throwable) {
        setProgressDialog(false)
        Debug.err(throwable)
        // The journal records a password error only for NotAuthorizedAccessException. Any other
        // failure is logged as not available.
        if (throwable is NotAuthorizedAccessException) ControllerJournal.logAddDeviceErrorPassword(device.ip)
        else ControllerJournal.logAddDeviceNotAvailable(device.ip)

        if(throwable is UnsupportedModelException)
            ToolsToast.show(R.string.app_not_support_model)
        else
            showDeviceCheckAlertDialog()
    }

    fun addDevice_GoToList(device: Device) {
        // addDevice's return value becomes the device's id. After that, push and background work
        // are updated with the new device.
        device.id = ControllerDevices.addDevice(device).toInt()
        ControllerPush.sendDevices()
        ControllerJournal.logAddDevice(device.name)
        ControllerBackgroundWork.update()
        // Reuses an existing device list screen or creates one, then drops this screen from the
        // stack.
        Navigator.reorderOrCreate(ScreenDeviceList::class) { ScreenDeviceList() }
        Navigator.remove(screen)
    }

    private fun showPwdChangeScreen(device: Device) {
        // If the user has already left this screen, the late callback does nothing and the device
        // is not saved.
        if (Navigator.getCurrent() != screen) return
        Navigator.to(ScreenPasswordChange(device, true) { addDevice_GoToList(device) })
    }

    private fun showCamdrivePwdChangeDialog(device: Device) {
        if (Navigator.getCurrent() != screen) return
        SplashAlert()
                .setText(if(device.camDriveValue == Constants.CAMDRIVE_VALUE_CAMDRIVE) R.string.add_camera_camdrive_pwd_change else R.string.add_camera_ktotam_pwd_change)
                .setOnCancel(R.string.app_ok) { addDevice_GoToList(device) }
                .setTitle(R.string.app_attention)
                .asDialogShow()
    }

    private fun showDeviceCheckAlertDialog() {
        if (Navigator.getCurrent() != screen) return

        if (vDialogError == null) {
            vDialogError = SplashAlert().setText(R.string.add_camera_error_message).setTitle(R.string.add_camera_error_title).setOnCancel(R.string.app_ok)
        }

        // Reshown only when hidden, so an alert already on screen is not shown twice.
        if (vDialogError != null && vDialogError!!.isHided) vDialogError?.asDialogShow()
    }

}
