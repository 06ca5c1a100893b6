/*
 * Fills the list with cards built from ControllerDevices sorted by position. Three event-bus
 * subscriptions, held for the screen's life, keep the list current. On the first show it chains
 * startup dialogs. When the background-work alert is enabled, onDialogsNext waits until that alert
 * is confirmed. Otherwise onDialogsNext runs at once.
 */
package ru.brinetia.intercom.ui.device_list

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.models.events.EventDeviceAdd
import ru.brinetia.intercom.models.events.EventDeviceChanged
import ru.brinetia.intercom.models.events.EventDeviceRemove
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui.add_device.ScreenAddDevice
import ru.brinetia.intercom.ui.search.ScreenSearch

/**
 * The main screen: one card per stored device, in the order of their position, a way to add or
 * search for devices and the app menu.
 */
class ScreenDeviceList : Screen(R.layout.screen_device_list) {

    private val vRecycler: RecyclerView = findViewById(R.id.vRecycler)
    private val vEmptyText: View = findViewById(R.id.vEmptyText)
    private val vAdd: View = findViewById(R.id.vAdd)
    private val vSearch: View = findViewById(R.id.vSearch)
    private val vMenu: View = findViewById(R.id.vMenu)

    private val adapter = RecyclerCardAdapter()
    /**
     * Any device added, removed or changed rebuilds the list.
     */
    private val eventBus = EventBus
        .subscribe(EventDeviceAdd::class) { reload() }
        .subscribe(EventDeviceRemove::class) { reload() }
        .subscribe(EventDeviceChanged::class) { reload() }

    init {
        GUI.initAppMenuFor(vMenu, devicesDeviceSettings = false)

        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        // Both buttons push a new screen. Any device added there reaches this list through the
        // event subscriptions above.
        vAdd.setOnClickListener { Navigator.to(ScreenAddDevice()) }
        vSearch.setOnClickListener { Navigator.to(ScreenSearch()) }

        // The list is filled once here. After that it is rebuilt only from the subscriptions.
        reload()
    }

    /**
     * The background-work notice comes first (shown again only while its check box is ticked),
     * then the first-start SIP question and the firmware notice.
     */
    override fun onFirstShow() {
        super.onFirstShow()
        // A missing key counts as true, so the alert shows on a fresh install.
        if (ToolsStorage.getBoolean(KEY_SHOW_BACKGROUND_WORK_DIALOG, true)) {
            // The alert cannot be cancelled, so the enter button is the only way on. Its handler
            // is given onDialogsNext to continue the chain.
            SplashAlert()
                .setText(R.string.device_list_background_work)
                .setCheckbox(R.string.device_list_background_work_show_again)
                .setOnEnter(R.string.app_ok, ScreenDeviceListBackgroundWorkDialog { onDialogsNext() })
                .setCancelable(false)
                .asDialogShow()
        } else {
            // With the alert switched off, the follow-up dialogs start straight away.
            onDialogsNext()
        }
    }

    private fun onDialogsNext() {
        // The instance is created and not kept.
        ScreenDeviceListFirstShow()
        // ControllerPush is given the context and decides whether the notice is shown.
        ControllerPush.showSoftwareDialogIfNeed(context)
    }

    private fun reload() {
        // Clearing first makes every event a full rebuild. Removed devices disappear, and the
        // cards follow the current position order.
        adapter.clear()
        for (device in ControllerDevices.getAllDevices("position")) adapter.add(CardDevice(device))
        // The empty-state text shows only when no card was added.
        vEmptyText.visibility = if (adapter.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val KEY_SHOW_BACKGROUND_WORK_DIALOG = "DeviceListActivity_showBackgroundWorkDialog"
    }
}
