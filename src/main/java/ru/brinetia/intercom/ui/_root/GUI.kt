/*
 * Sets up an app menu that opens as a small popup over a given icon view whenever the icon is
 * tapped. The caller's flags decide which items appear, and Settings, Archive and Journal each
 * open their own screen. Device settings opens either the device returned by the caller's id
 * provider or, through the private dialog, a list of all devices to choose from.
 */
package ru.brinetia.intercom.ui._root

import android.view.View
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.splash.SplashMenu
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.about.WidgetAbout
import ru.brinetia.intercom.ui.app_settings.ScreenApplicationSettings
import ru.brinetia.intercom.ui.archive.folders.ScreenArchiveFolders
import ru.brinetia.intercom.ui.journal.ScreenJournal

object GUI {

    fun initAppMenuFor(
        vIcon: View,
        disableSettings: Boolean = false,
        devicesDeviceSettings : Boolean = true,
        disableArchive: Boolean = false,
        disableJournal: Boolean = false,
        deviceIdProvider: (() -> Int)? = null,
    ) {

        // A new menu is built on every click, so the flags captured at setup apply to each
        // opening.
        vIcon.setOnClickListener {
            SplashMenu().apply {
                // The provider runs only when the item is tapped, so the id is current at that
                // moment. An id with no matching device makes the !! throw.
                deviceIdProvider?.also { provider ->
                    add(R.string.action_device_settings) { ControllerDevices.startDeviceSetting(ControllerDevices.getDeviceAtId(provider.invoke())!!) }.textSize(15f)
                }
                // This item appears only when the flag is false, and it is independent of the
                // provider item above.
                if(!devicesDeviceSettings) add(R.string.action_device_settings) { showDevicesDialog() }.textSize(15f)
                if(!disableSettings) add(R.string.action_settings) { Navigator.to(ScreenApplicationSettings()) }.textSize(15f)
                if(!disableArchive) add(R.string.action_archive) { Navigator.to(ScreenArchiveFolders()) }.textSize(15f)
                if(!disableJournal) add(R.string.action_journal) { Navigator.to(ScreenJournal()) }.textSize(15f)
                add(R.string.action_about) { WidgetAbout().asDialogShow() }.textSize(15f)
                add(R.string.action_exit) { ControllerApp.exitByUser() }.textSize(15f)
                vRoot.minimumWidth = 0
                // Popup opens right over the icon
                asPopup().apply {
                    setOffset(ToolsView.dpToPx(4))
                    setAnchor(vIcon, 0, -vIcon.height)
                    setAnimationMs(100)
                    removeSplashBackground()
                    show()
                }
            }
        }
    }


    private fun showDevicesDialog() {
        val devices: List<Device> = ControllerDevices.getAllDevices(false)

        val menu = SplashMenu()
                .setTitle(R.string.start_select_home_phone)

        // One item per device. With an empty list the dialog shows just its title.
        for (device in devices) menu.add(device.name) {
            ControllerDevices.startDeviceSetting(device)
        }

        menu.asDialogShow()
    }

}
