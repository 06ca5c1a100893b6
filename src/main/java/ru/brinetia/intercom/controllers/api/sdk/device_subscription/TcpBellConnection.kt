/*
 * Keeps a long-lived TCP subscription to an intercom device and turns the alarm lines it streams
 * into calls, door-state updates, journal entries and connection status. start first refreshes the
 * controller data and then the system info over HTTP, and each step moves on even when it fails.
 * It then runs startConnection on a background thread. That loop opens a socket, sends the
 * subscription request and polls the stream; any exception closes the socket, reports on the main
 * thread and retries a second later. The status field is written through setConnectionStatus and
 * read by on_Ok and on_Error to decide what to log.
 */
package ru.brinetia.intercom.controllers.api.sdk.device_subscription

import android.content.ContentValues
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsThreads
import java.net.Socket
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeoutException
import ru.brinetia.intercom.controllers.api.http.controller.RControllerInfoGet
import ru.brinetia.intercom.controllers.api.http.system.RSystemInfoGet
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.cloud.ControllerCloud
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.Controller
import ru.brinetia.intercom.models.events.EventOpenDoorController
import ru.brinetia.intercom.models.exceptions.NotAuthorizedAccessException

class TcpBellConnection(val device: Device) {

    companion object {
        /**
         * Milliseconds of silence allowed before the read loop throws TimeoutException, and also
         * the value passed in the cloud TCP header; polling in 500 ms steps gives 60 empty polls.
         */
        val TIMEOUT = 30000
    }

    /**
     * Checked before each connection attempt and on each poll, so a stop request takes effect
     * within about 500 ms; start clears it.
     */
    private var stop = false
    /**
     * NONE until the first response or failure, then CONNECT or DISCONNECT as set by on_Ok and
     * on_Error.
     */
    var status: TcpBellConnection.Status = Status.NONE

    enum class Status { NONE, CONNECT, DISCONNECT }
    /**
     * Fields of one parsed alarm line: event time in ms, alarm type, active flag, and the channel
     * number, which is also used as the contact index.
     */
    class AlarmState(var time: Long, var type: String, var status: Boolean, var number: Int)

    fun stop() {
        this.stop = true
    }

    /**
     * Clearing stop here lets a stopped connection be started again; the socket thread begins only
     * after both HTTP requests have finished, whether they succeeded or not.
     */
    fun start() {
        stop = false
        make_controllerApi(device) {
            make_systemInfo(device) {
                ToolsThreads.thread {
                    startConnection()
                }
            }
        }
    }

    fun startConnection() {
        // Each pass is one connection attempt; returning is the only way out, and it happens only
        // once stop is set.
        while (true) {
            if (stop) return
            var socket: Socket? = null
            try {

                // Cloud devices are reached through the cloud server, which first receives a
                // header naming the device, port and timeout; other devices are reached at the
                // address from getServer on the device's HTTP port.
                if (ControllerCloud.isCloud(device)) {
                    socket = Socket(ControllerCloud.SERVER_IP, ControllerCloud.TCP_PORT)
                    socket.getOutputStream().write(ControllerCloud.createTcpHeader(device, device.httpPort, TIMEOUT))
                } else {
                    socket = Socket(ControllerCloud.getServer(device, true, true), device.httpPort)
                }

                // One request subscribes to both SensorAlarm and SensorOutAlarm; the blank line
                // after Keep-Alive ends the headers and the socket stays open for streamed events.
                socket.getOutputStream().write("GET /cgi-bin/alarmchangestate_cgi?channel=0&parameter=SensorAlarm;SensorOutAlarm&user=${device.user}&pwd=${device.password} HTTP/1.1\r\n".toByteArray())
                socket.getOutputStream().write("Connection: Keep-Alive\r\n\r\n".toByteArray())
                socket.getOutputStream().flush()

                // Reset on every received chunk, so only continuous silence counts: after 29.5 s
                // of quiet, one chunk restores the full 30000.
                var waitTimeout = TIMEOUT
                val inputStream = socket.getInputStream()
                while (true) {
                    if (stop) {
                        socket.close()
                        break
                    } else if (inputStream.available() == 0) {
                        ToolsThreads.sleep(500)
                        waitTimeout -= 500
                        if (waitTimeout <= 0) throw TimeoutException()
                    } else {
                        waitTimeout = TIMEOUT

                        // Reads only what is buffered at this moment, so a line split across two
                        // reads is processed as two partial strings.
                        val strBuff = ByteArray(inputStream.available())
                        inputStream.read(strBuff)
                        val strBytes = String(strBuff, Charset.forName("UTF-8"))

                        for (str in strBytes.split("\n")) {
                            for (c in str.toCharArray()) {
                                // A line containing 200 OK confirms the subscription; on_Ok is
                                // posted to the main thread.
                                if (str.contains("200 OK")) {
                                    ToolsThreads.main { on_Ok() }
                                }
                            }

                            // Goes to the outer catch, so bad credentials are reported through
                            // on_Error and retried after a second like any other failure.
                            if (str.contains("401 Unauthorized")) {
                                throw NotAuthorizedAccessException()
                            }
                            checkAlarm(str)
                        }
                    }
                }


            } catch (e: Exception) {
                // Timeouts, 401 responses and socket errors all end up here; the sleep limits
                // reconnects to about one per second.
                socket?.close()
                ToolsThreads.main { on_Error(e) }
                ToolsThreads.sleep(1000)
            }
        }
    }

    /**
     * Saves the controller from the reply; onFinish runs on error too, so start always reaches the
     * socket stage.
     */
    private fun make_controllerApi(device: Device, onFinish: () -> Unit) {
        RControllerInfoGet(device)
                .onResponse { controllerApi ->
                    ControllerDevices.updateController(device, controllerApi.controller)
                    onFinish()
                }
                .onError { onFinish() }
                .send()
    }

    /**
     * Copies model, software version and the face recognition flag onto the device and saves it;
     * on error the device is left unchanged.
     */
    private fun make_systemInfo(device: Device, onFinish: () -> Unit) {
        RSystemInfoGet(device)
                .onResponse { systemInfo ->
                    device.model = systemInfo.deviceModel
                    device.softwareVersion = systemInfo.softwareVersion
                    device.isFaceRecognition = systemInfo.faceRecognition
                    ControllerDevices.editDevice(device)
                    onFinish()
                }
                .onError { onFinish() }
                .send()
    }

    /**
     * Expects semicolon-separated fields: date and time (joined without a separator to match the
     * pattern), type, state where 1 means active, and channel number. Lines naming neither alarm
     * return early, and malformed lines are caught and logged.
     */
    private fun checkAlarm(strBytes: String) {
        try {
            if (!strBytes.lowercase().contains("sensoralarm") && !strBytes.lowercase().contains("sensoroutalarm"))
                return
            val strBytesSp = strBytes.replace("\\n|\\r".toRegex(), "").split(";")
            val time = SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.getDefault()).parse(strBytesSp[0] + strBytesSp[1]).getTime()
            val alarmState = AlarmState(time, strBytesSp[2], strBytesSp[3] == "1", strBytesSp[4].toInt())

            ToolsThreads.main {
                // An active SensorAlarm starts a call for the device MAC and channel; an inactive
                // one does nothing.
                if (alarmState.type == "SensorAlarm") {
                    if (alarmState.status)
                        ControllerCall.onCallIp(device.mac, alarmState.number)
                } else if (alarmState.type == "SensorOutAlarm") {

                    // The controller is fetched before the database write, and its contacts are
                    // what the change check compares against.
                    val controller = ControllerDevices.getController(device.id)

                    updateDbContactStatus(device, alarmState)

                    writeLogIfStatusChanged(device, alarmState, controller.contacts)

                    EventBus.post(EventOpenDoorController(device, alarmState.number, alarmState.status))
                }
            }

        } catch (e: Exception) {
            err(e)
        }

    }

    /**
     * Logs only when the reported status differs from the stored contact at that index: if contact
     * 1 holds false and a line reports channel 1 as 1, logDoorOpen runs. A null or empty list, or
     * a door with an empty name, logs nothing, and an out-of-range number is caught.
     */
    private fun writeLogIfStatusChanged(device: Device, alarmState: AlarmState, contacts: ArrayList<Controller.Contact>?) {
        try {
            if (contacts != null && contacts.isNotEmpty()) {
                val contact = contacts[alarmState.number]
                if (alarmState.status != contact.status) {
                    val doorName = ControllerDevices.getDoorName(alarmState.number, device.id)
                    if (doorName.isNotEmpty()) {
                        if (alarmState.status) {
                            ControllerJournal.logDoorOpen(device.name, doorName)
                        } else {
                            ControllerJournal.logDoorClosed(device.name, doorName)
                        }
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            Debug.err(e)
        }
    }

    /**
     * Updates the status of every contacts row matching this device id and channel number.
     */
    private fun updateDbContactStatus(device: Device, alarmState: AlarmState) {
        val cv = ContentValues()
        cv.put("status", alarmState.status)
        SupAndroid.appContext!!.contentResolver.update(Contract.Contacts.CONTENT_URI, cv, "device_id=? AND number=?", arrayOf(device.id.toString(), alarmState.number.toString()))
    }

    private fun on_Ok() {
        // A reconnect is logged only after a DISCONNECT, so the first success after NONE is not
        // reported as reestablished.
        if (status == Status.DISCONNECT) {
            ControllerJournal.logDoorConnectionReestablished(device.ip)
            ControllerNotifications.hideDisconnectedForDevice(device.id)
        }
        setConnectionStatus(Status.CONNECT)
    }

    private fun on_Error(e: Exception) {
        err(e)
        // Loss is considered only on the change from CONNECT, so repeated failed retries do not
        // log it again.
        if (status == Status.CONNECT) {
            ControllerDevices.checkDeviceEnabled(device) { enabled ->
                if (!enabled)
                    ControllerJournal.logDoorConnectionLost(device.name)
            }
        }
        setConnectionStatus(Status.DISCONNECT)
    }

    /**
     * NONE maps to Device.Status.NONE. The device is saved only when its status changes and it
     * still exists by id, and the stored position is copied first so editDevice keeps it.
     */
    fun setConnectionStatus(newStatus: Status) {
        this.status = newStatus
        var deviceStatus = Device.Status.NONE
        if (this.status == Status.CONNECT) {
            deviceStatus = Device.Status.CONNECT
        } else if (this.status == Status.DISCONNECT) {
            deviceStatus = Device.Status.DISCONNECT
        }

        if (deviceStatus != device.status) {
            if (ControllerDevices.getDeviceAtId(device.id) != null) {
                val updatedDeviceFromDatabase = ControllerDevices.getDeviceAtId(device.id)!!
                device.position = updatedDeviceFromDatabase.position
                ControllerDevices.setDeviceStatus(device, deviceStatus)
                ControllerDevices.editDevice(device)
            }
        }
    }


}
