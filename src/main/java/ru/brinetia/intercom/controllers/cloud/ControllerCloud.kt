/*
 * Decides for each device whether HTTP and TCP traffic goes straight to the device or through a
 * fixed proxy server, and builds the URL, port, header and TCP preamble for that choice. Devices
 * routed through the proxy are kept by id in one shared list. setAsCloud adds a device and, five
 * seconds later, updateConnectionInfo fetches its network and then RTSP parameters, saves them and
 * posts change events. A change in the internet connection empties the list, and each callback
 * checks the list again before it writes anything.
 */
package ru.brinetia.intercom.controllers.cloud

import com.dev.sip.utils.DomainResolver
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber
import com.evsaria.dev.java.libs.http_api.HttpRequest
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsThreads

import java.nio.ByteBuffer
import java.nio.ByteOrder

import ru.brinetia.intercom.controllers.api.http.network.RNetworkInfoGet
import ru.brinetia.intercom.controllers.api.http.rtsp.RRtspInfoGet
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventDeviceChangedNetworkParams
import ru.brinetia.intercom.models.events.EventInternetConnectionChanged

object ControllerCloud {

    val IS_ENABLED = false
    val IS_USE_ALWAYS = false
    val PORT = 443
    val TCP_PORT = 5000

    val SERVER_TEST = System.getProperty("intercom.cloud.server", "203.0.113.10")
    val SERVER_RELEASE = System.getProperty("intercom.cloud.server", "203.0.113.10")
    val SERVER_URL_PART = "/Brinetia/DeviceProxy"

    val SERVER_IP = if (ToolsAndroid.isDebug()) SERVER_TEST else SERVER_RELEASE
    val SERVER = "$SERVER_IP$SERVER_URL_PART"
    val HEADER = "X-Requested-Signature"

    val cloudDevices = ArrayList<Int>()
    /**
     * Subscribing when the object is initialised means any internet connection change drops every
     * proxy route, so devices fall back to direct addresses until setAsCloud runs again.
     */
    val eventBus: EventBusSubscriber = EventBus.subscribe(EventInternetConnectionChanged::class) { reset() }

    fun reset(){
        cloudDevices.clear()
    }

    fun removeAsCloud(device: Device) {
        cloudDevices.remove(device.id)
    }

    fun setAsCloud(device: Device): Boolean {
        if (!IS_ENABLED) return false
        if (!device.isCloudOn) return false
        cloudDevices.add(device.id)
        // The refresh runs on the main thread after 5000 ms. It does nothing if the device has
        // left the list by then.
        ToolsThreads.main(5000L) { updateConnectionInfo(device) }
        return true
    }

    /**
     * All three must hold: the feature flag, the device's own cloud setting, and either membership
     * in the list or IS_USE_ALWAYS.
     */
    fun isCloud(device: Device): Boolean = IS_ENABLED && (cloudDevices.contains(device.id) || IS_USE_ALWAYS) && device.isCloudOn

    fun getServer(device: Device, noPort: Boolean =false, noHttp: Boolean = false): String {
        var server = if (isCloud(device)) SERVER else "${DomainResolver.getName(device.ip)}${if (noPort) "" else ":${device.httpPort}"}"
        if(!noHttp && !server.startsWith("http://")) server = "http://$server"
        return server
    }

    fun getHttpPort(device: Device): Int = if (isCloud(device)) 80 else device.httpPort

    fun addHeaders(device: Device, httpRequest: HttpRequest) {
        httpRequest.header(HEADER, device.cloudProxy)
    }

    fun updateConnectionInfo(device: Device) {
        if (!cloudDevices.contains(device.id)) return
        RNetworkInfoGet(device)
                .onResponse { r ->
                    if (!cloudDevices.contains(device.id)) return@onResponse
                    device.dataPort = r.dataPort
                    device.httpPort = r.port
                    device.ip = r.ip
                    ControllerDevices.editDevice(device)
                    EventBus.post(EventDeviceChangedNetworkParams(device.id, device.dataPort, device.httpPort, device.rtspPort, device.ip))

                    // The RTSP request is built only after the device's ip and ports have been
                    // updated. Its reply posts a second change event that carries the new
                    // rtspPort.
                    RRtspInfoGet(device)
                            .onResponse {
                                if (!cloudDevices.contains(device.id)) return@onResponse
                                device.rtspPort = it.rtspPort
                                ControllerDevices.editDevice(device)
                                EventBus.post(EventDeviceChangedNetworkParams(device.id, device.dataPort, device.httpPort, device.rtspPort, device.ip))
                            }
                            .onError {
                                err(it)
                            }
                            .send()
                }
                .onError {
                    err(it)
                }
                .send()

    }

    // Port and timeout, then the proxy signature and an end marker
    fun createTcpHeader(device: Device, port: Int, timeOut: Int): ByteArray {
        // The layout is 4 bytes of port, 4 bytes of timeout, then the signature and the marker,
        // encoded with Kotlin's default UTF-8. The total length is 8 plus both string lengths.
        var bytes = ToolsCollections.combine(
                asNetworkBytes(port),
                asNetworkBytes(timeOut),
                device.cloudProxy.toByteArray(),
                "---end-of-authentication".toByteArray()
        )
        return bytes
    }

    fun asNetworkBytes(value: Int): ByteArray {
        var buffer = ByteBuffer.allocate(4)
        // With little-endian order, 5000 (0x1388) is written as the bytes 0x88, 0x13, 0x00, 0x00.
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(value)
        return buffer.array()
    }

}
