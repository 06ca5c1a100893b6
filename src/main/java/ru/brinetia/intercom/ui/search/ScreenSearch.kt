/*
 * Shows the devices a Searcher finds on the local network, ordered by ipSum, and opens the
 * add-device screen when one is tapped. On creation it polls Wi-Fi every two seconds. Once Wi-Fi
 * is connected, reload clears the list and starts a new Searcher whose callbacks insert cards and
 * end the progress state. The wifiCheckKey counter cancels delayed checks that are still pending
 * when a newer check starts or the screen is destroyed.
 */
package ru.brinetia.intercom.ui.search

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.tools.ToolsThreads

import java.net.SocketException

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.add_device.ScreenAddDevice

class ScreenSearch : Screen(R.layout.screen_search) {

    private val vProgress = findViewById<View>(R.id.vProgress)
    private val vEmpty = findViewById<TextView>(R.id.vEmpty)
    private val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
    private val vRefresh = findViewById<View>(R.id.vRefresh)
    private val adapter = RecyclerCardAdapter()

    private var searcher: Searcher? = null
    /**
     * Any touch on the list turns this off, and reload turns it back on.
     */
    private var scrollToTopWhenNewDevice = true
    private var willOpenAddDeviceScreen: Boolean = false
    /**
     * The only write here is cancelAddDeviceScreen, which sets it to 0.
     */
    private var opedAddDeviceScreenKey: Long = 0
    private var wifiCheckKey: Long = 0

    init {

        // Drops snapshot loaders from any earlier search screen, because they hold views that no
        // longer exist.
        CardSearchDevice.snapshotRequests.clear()

        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        vRecycler.itemAnimator = null
        vRecycler.setOnTouchListener { _, _ ->
            scrollToTopWhenNewDevice = false
            // Returning false lets the RecyclerView still handle the touch and scroll.
            return@setOnTouchListener false
        }

        vRefresh.setOnClickListener {
            checkWifiNetworkWithStart()
            cancelAddDeviceScreen()
        }

        checkWifiNetworkWithStart()


    }

    // Retries every 2 seconds until Wi-Fi is connected, then starts the search
    fun checkWifiNetworkWithStart() {
        // A later call or onDestroy increases the counter, so older callbacks return early. For
        // example, two quick refresh taps give keys 1 and 2, and only the callback holding key 2
        // goes on.
        val key = ++wifiCheckKey
        ToolsThreads.main(2000)
        {
            if (key != wifiCheckKey) return@main
            try {
                val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                val info =
                    (connManager as ConnectivityManager).getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (info != null && info.isConnected) {
                    reload()
                } else {
                    // While Wi-Fi is down, the refresh button and the empty message are shown.
                    onFinish()
                    checkWifiNetworkWithStart()
                }
            } catch (e: Exception) {
            }
        }

    }

    override fun onStop() {
        super.onStop()
        cancelAddDeviceScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Invalidates any pending Wi-Fi check.
        wifiCheckKey++
        searcher?.release()
    }

    override fun onResume() {
        super.onResume()
    }

    @Throws(SocketException::class)
    private fun reload() {
        scrollToTopWhenNewDevice = true
        searcher = Searcher({ onNewDevice(it) }, { onFinish() })
        adapter.clear()

        vProgress.visibility = View.VISIBLE
        vEmpty.visibility = View.GONE
        vRefresh.visibility = View.INVISIBLE
        willOpenAddDeviceScreen = false
        cancelAddDeviceScreen()

        // The Searcher is read when the 300 ms delay ends, not when it is scheduled.
        ToolsThreads.main(300) { searcher?.start() }
    }

    /**
     * Only devices not already saved lead to ScreenAddDevice. The search is released before the
     * screen is replaced.
     */
    fun toDevice(device: Device) {
        if (!ControllerDevices.checkCameraExist(device)) {
            searcher?.release()
            Navigator.replace(this, ScreenAddDevice(device))
        } else ToolsToast.show(R.string.add_camera_already_added)
    }

    fun onNewDevice(device: Device) {
        val list = adapter.get(CardSearchDevice::class)
        for (i in 0 until list.size) {
            // Inserts the card in ascending ipSum order, with equal sums going after existing
            // cards. For example, with sums [5, 9] a device with sum 7 goes to index 1. Only an
            // insertion can scroll to the top, and an appended card never does.
            if (device.ipSum() < list[i].device.ipSum()) {
                adapter.add(i, CardSearchDevice(this, device))
                if (scrollToTopWhenNewDevice) vRecycler.scrollToPosition(0)
                return
            }
        }
        adapter.add(CardSearchDevice(this, device))
    }

    fun onFinish() {
        vRefresh.visibility = View.VISIBLE
        vProgress.visibility = View.INVISIBLE
        if (adapter.isEmpty) {
            vEmpty.visibility = View.VISIBLE
            // An empty result marks the screen as ready to open the add-device screen.
            willOpenAddDeviceScreen = true
        }
    }

    private fun cancelAddDeviceScreen() {
        opedAddDeviceScreenKey = 0
    }
}
