package ru.brinetia.intercom.controllers.api.sdk.device_subscription

import android.content.Intent
import androidx.core.content.ContextCompat
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.magic_box.ServiceNetworkCheck
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber

import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventDeviceAdd
import ru.brinetia.intercom.models.events.EventDeviceRemove

/**
 * Keeps one alarm connection (TcpBellConnection) per door station: in the background for every
 * stored door station, and in the foreground for a device being watched.
 */
object ControllerBackgroundWork {

    /**
     * Keyed by device id, with at most one connection per device.
     */
    private val connections = HashMap<Int, TcpBellConnection>()
    /**
     * Ids held open by subscribeDevice, kept even when the device is not in the stored list.
     */
    private val foreground = HashSet<Int>()
    /**
     * Kept in a field because the bus holds subscribers weakly; without it the subscriptions would
     * be dropped.
     */
    private var eventBus: EventBusSubscriber? = null

    fun init() {
        // The bus delivers these events on the main thread.
        eventBus = EventBus
            .subscribe(EventDeviceAdd::class) { update() }
            .subscribe(EventDeviceRemove::class) { update() }
        update()
        // The network check runs in its own process with the notification App configures.
        ContextCompat.startForegroundService(SupAndroid.appContext!!, Intent(SupAndroid.appContext, ServiceNetworkCheck::class.java))
    }

    /**
     * Starts a connection for each door station that has none and stops those of removed devices,
     * unless the device is subscribed in the foreground.
     */
    fun update() {
        val devices = ControllerDevices.getAllDevices(true)
        // An existing connection is left as it is; changed settings need resubscribeDevice.
        for (device in devices) if (!connections.containsKey(device.id)) start(device)
        // Iterates over a copy, since entries are removed inside the loop.
        for (id in ArrayList(connections.keys))
            if (devices.none { it.id == id } && !foreground.contains(id)) connections.remove(id)?.stop()
    }

    @JvmStatic
    fun subscribeDevice(device: Device) {
        // Cameras have no alarm stream.
        if (device.deviceType == Device.DeviceType.CAMERA) return
        foreground.add(device.id)
        if (!connections.containsKey(device.id)) start(device)
    }

    @JvmStatic
    fun unsubscribeDevice(deviceId: Int) {
        foreground.remove(deviceId)
        // A device that is still stored keeps its background connection.
        if (ControllerDevices.getAllDevices(true).none { it.id == deviceId }) connections.remove(deviceId)?.stop()
    }

    /**
     * Address, ports or credentials changed: the old connection is dropped and a new one started.
     */
    fun resubscribeDevice(device: Device) {
        // The old connection is stopped first, so two never run for one id.
        connections.remove(device.id)?.stop()
        start(device)
    }

    fun stop() {
        for (c in connections.values) c.stop()
        connections.clear()
        // After this, update or subscribeDevice start connections again from nothing.
        foreground.clear()
        SupAndroid.appContext!!.stopService(Intent(SupAndroid.appContext, ServiceNetworkCheck::class.java))
    }

    private fun start(device: Device) {
        val connection = TcpBellConnection(device)
        connections[device.id] = connection
        connection.start()
    }
}
