/*
 * Discovers devices on the local network over UDP in two rounds that run one after the other on a
 * single worker thread. First a command header goes to the configured search address and port, and
 * replies are read on the same socket; then a request from BDCamerasSearch goes to port 6666, and
 * replies are read on a second socket bound to port 6667. Each round reads until the 3-second
 * socket timeout throws. Both rounds share finnedList, so an IP is reported only once per search.
 * Each found device and the final onFinish are posted to the main thread, and start closes both
 * sockets before onFinish.
 */
package ru.brinetia.intercom.ui.search

import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.tools.ToolsThreads
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderComm
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderInfo
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.search.bd_cameras.BDCamerasMapper
import ru.brinetia.intercom.ui.search.bd_cameras.BDCamerasSearch

class Searcher(private val onNewDevice: (device: Device) -> Unit,
               val onFinish: () -> Unit) {

    companion object {
        /**
         * Used as soTimeout on both sockets, so each receive loop ends once no datagram arrives
         * for 3000 ms after the last one.
         */
        private const val TIMEOUT_MS = 3000
        // Settings (system properties) can point the search at another address and port.
        private val BROADCAST_SEARCH_IP = System.getProperty("intercom.search.address", "255.255.255.255")
        private val BROADCAST_SEARCH_PORT = Integer.getInteger("intercom.search.port", 59123)
        private const val BD_CAMERAS_SEARCH_PORT = 6666
        private const val BD_CAMERAS_RESPONSE_PORT = 6667
    }

    /**
     * Created unbound, so the first send binds it to an ephemeral port. Broadcast replies come
     * back to that port, which is why the first round also receives on this socket.
     */
    private val broadSocket = DatagramSocket(null)
    /**
     * Bound at construction, so creating a Searcher throws if port 6667 is already taken.
     */
    private val datagramSocket = DatagramSocket(BD_CAMERAS_RESPONSE_PORT)
    /**
     * IPs already reported in either round. Only the worker thread started in start reads or
     * changes it.
     */
    private val finnedList = ArrayList<String>()

    init {
        // Needed to send to a broadcast address such as the default 255.255.255.255.
        broadSocket.broadcast = true
        broadSocket.soTimeout = TIMEOUT_MS
        datagramSocket.broadcast = true
        datagramSocket.soTimeout = TIMEOUT_MS
    }

    private fun closeSockets() {
    }

    /**
     * Each close has its own try, so a failure on the first socket still lets the second one
     * close.
     */
    fun release(){
        try {
            broadSocket.close()
        } catch (e: Exception){
            Debug.err(e)
        }
        try {
            datagramSocket.close()
        } catch (e: Exception){
            Debug.err(e)
        }
        closeSockets()
    }

    fun start() {
        // Both rounds block in receive calls, so they run here off the main thread and strictly in
        // this order.
        ToolsThreads.thread {

            sendSearchMessageBroadcast()
            getSearchMessageBroadcast()

            val request = BDCamerasSearch().createRequestContent()

            sendSearchMessageBDCameras(request)
            getSearchMessageBDCameras()

            release()

            // Posted after release, so by the time listeners get onFinish both sockets are closed
            // and this instance cannot search again.
            ToolsThreads.main { onFinish() }
        }
    }

    internal fun sendSearchMessageBroadcast() {
        val headerComm = HeaderComm()
        // parseReceive accepts only replies whose header carries this same flag.
        headerComm.flag = ControllerApiSdk.MAGIC_FLAG
        headerComm.command = 5

        val buffer = headerComm.serializeData()
        try {
            val packet = DatagramPacket(buffer, buffer.size,
                    InetAddress.getByName(BROADCAST_SEARCH_IP), BROADCAST_SEARCH_PORT)
            broadSocket.send(packet)
        } catch (e: Exception) {
            Debug.err(e)
        }
    }

    // Reads answers until the socket timeout ends the loop
    internal fun getSearchMessageBroadcast() {
        try {
            // Size is 28 header bytes plus 140 info bytes, matching the ranges read in
            // parseReceive; longer datagrams are cut to 168 bytes.
            val result = ByteArray(168)
            // On a receiving packet, this address and port are replaced by the sender's on each
            // receive.
            val packet = DatagramPacket(result, result.size, InetAddress.getByName(BROADCAST_SEARCH_IP),
                    BROADCAST_SEARCH_PORT)
            while (true) {
                broadSocket.receive(packet)
                val parsedData = parseReceive(packet.data)
                parsedData?.let {
                    val listenPort = it.listenPort
                    val webPort = it.webPort
                    val macAddr = it.macAddr
                    val ipLocal = it.ipLocal
                    if (!finnedList.contains(ipLocal)) {
                        finnedList.add(ipLocal!!)
                        val device = Device()
                        device.httpPort = webPort
                        device.dataPort = listenPort
                        device.ip = ipLocal
                        device.mac = macAddr
                        // Types in neither list are labelled as a B series camera. Types in
                        // searchIds keep the Device defaults. Types only in ignoredSearchIds never
                        // get here, because parseReceive returns null for them.
                        if (!Constants.searchIds.contains(it.deviceType) && !Constants.ignoredSearchIds.contains(it.deviceType)) {
                            device.model = "B series"
                            device.deviceType = Device.DeviceType.CAMERA
                        }

                        ToolsThreads.main { onNewDevice.invoke(device) }
                    }
                }
            }
        } catch (e: Exception) {
            Debug.err(e)
        }
    }

    // Bytes 0..28 hold the command header, 28..168 the device info
    private fun parseReceive(bytes: ByteArray): HeaderInfo? {
        val subBytes = bytes.copyOfRange(0, 28)
        val headerComm = HeaderComm(subBytes)
        // A reply without the flag is dropped, and the loop goes on waiting.
        if (headerComm.flag != ControllerApiSdk.MAGIC_FLAG) {
            return null
        }
        val result = HeaderInfo(bytes.copyOfRange(28, 168))
        // searchIds takes priority: a type found in both lists is still accepted, because the
        // ignore test runs only for types outside searchIds.
        if (!Constants.searchIds.contains(result.deviceType)){
            if (Constants.ignoredSearchIds.contains(result.deviceType))
                return null
        }
        return result
    }

    internal fun sendSearchMessageBDCameras(message: ByteArray) {
        try {
            val packet = DatagramPacket(message, message.size, InetAddress.getByName(BROADCAST_SEARCH_IP),
                    BD_CAMERAS_SEARCH_PORT)
            // Sent from the broadcast socket, but the replies are read on datagramSocket at port
            // 6667.
            broadSocket.send(packet)
        } catch (e: Exception) {
            Debug.err(e)
        }
    }

    internal fun getSearchMessageBDCameras() {
        try {
            val buffer = ByteArray(1024)
            val packet = DatagramPacket(buffer, buffer.size)
            while (true) {
                datagramSocket.receive(packet)
                // After receive, length is the size of this datagram, up to 1024. Copying only
                // that many bytes drops any leftover bytes from an earlier, longer reply in the
                // reused buffer.
                val dataLength = packet.length
                val newBuffer = ByteArray(dataLength)
                System.arraycopy(packet.data, 0, newBuffer, 0, dataLength)
                val bdCamerasMapper = BDCamerasMapper()

                val bdCameraStruct = bdCamerasMapper.parseRecievedBytes(newBuffer)

                // Replies the mapper cannot parse are skipped, and reading goes on until the
                // timeout.
                if(bdCameraStruct == null) continue;
                // Checks the same list as the first round, so a camera that answered both requests
                // is reported once.
                if(finnedList.contains(bdCameraStruct.ip)) continue;
                finnedList.add(bdCameraStruct.ip)

                val device = Device()
                device.name = bdCameraStruct.name
                device.model = "BD series"
                device.deviceType = Device.DeviceType.CAMERA
                device.ip = bdCameraStruct.ip
                device.httpPort = bdCameraStruct.port
                device.mac = bdCameraStruct.mac

                ToolsThreads.main { onNewDevice.invoke(device) }
            }
        } catch (e: Exception) {
            Debug.err(e)
        }
    }
}
