/*
 * Keeps the app's stored list of intercom devices (cameras and door stations) in step with the
 * devices themselves, and holds the app's rules for device passwords. Device rows live behind a
 * content provider; deviceFromCursor turns a row into a Device, and editDevice writes a Device
 * back by its _id. The update methods send HTTP and SDK requests one after another through
 * callbacks. Each reply is copied into the Device, saved, and announced on the EventBus. A failed
 * check marks the device disconnected and shows a notification only when its status was not
 * already DISCONNECT, so repeated failures raise one notice.
 */
package ru.brinetia.intercom.controllers.devices

import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.utils.UtilsCursor
import com.evsaria.dev.java.classes.items.Item
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsDate
import com.evsaria.dev.java.tools.ToolsText
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http.camdrive.RCamdriveGet
import ru.brinetia.intercom.controllers.api.http.controller.RControllerInfoGet
import ru.brinetia.intercom.controllers.api.http.network.RNetworkInfoGet
import ru.brinetia.intercom.controllers.api.http.network.RNetworkInfoSet
import ru.brinetia.intercom.controllers.api.http.rtsp.RRtspInfoGet
import ru.brinetia.intercom.controllers.api.http.system.RSystemInfoGet
import ru.brinetia.intercom.controllers.api.sdk.sd_card.SdCardRequestDayContent
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.Controller
import ru.brinetia.intercom.models.device.SettingNetwork
import ru.brinetia.intercom.models.events.EventDeviceAdd
import ru.brinetia.intercom.models.events.EventDeviceChangedCamdrive
import ru.brinetia.intercom.models.events.EventDeviceChangedConnectionStatus
import ru.brinetia.intercom.models.events.EventDeviceChangedSdCard
import ru.brinetia.intercom.models.events.EventDeviceRemove
import ru.brinetia.intercom.models.events.EventInternetConnectionChanged
import ru.brinetia.intercom.support.ToolsMac
import ru.brinetia.intercom.ui.settings_camera.ScreenSettingsCamera
import ru.brinetia.intercom.ui.settings_door_station.ScreenSettingsDoorStation

object ControllerDevices {

    val FORBIDDEN_PASSWORDS = arrayOf("user", "user1", "user2", "admin", "Admin", "User", "User1", "User2", "USER", "USER1", "USER2", "ADMIN")
    val PASSWORD_MIN_SIZE = 8
    val PASSWORD_MAX_SIZE = 12

    /**
     * Checks run in order and the first failing one returns false. Example: "Short1" has 6
     * characters, fewer than 8, so it fails at once. "Door.Key" with user "admin" has 8
     * characters, does not contain "admin" in any case, and passes the digit rule through its ".";
     * it then passes if it has characters from both the LATIN and LATIN_UPPER sets. An empty user
     * name is contained in every string, so it makes every password fail.
     */
    fun passwordIsCorrect(user: String, password: String): Boolean {
        if (password.length > PASSWORD_MAX_SIZE) return false
        if (password.length < PASSWORD_MIN_SIZE) return false

        val passwordLowerCase = password.lowercase()
        val userLowerCase = user.lowercase()

        if (passwordLowerCase.contains(userLowerCase)) return false
        if (FORBIDDEN_PASSWORDS.contains(password)) return false
        if (!ToolsText.isContainsChars(password, arrayOf(ToolsText.LATIN))) return false
        if (!ToolsText.isContainsChars(password, arrayOf(ToolsText.LATIN_UPPER))) return false
        // A digit from ToolsText.NUMBERS or a literal "." satisfies this last rule.
        if (!(ToolsText.isContainsChars(password, arrayOf(ToolsText.NUMBERS)) || password.contains("."))) return false

        return true
    }

    /**
     * Each internet connection change starts a shallow refresh of all door stations, and nothing
     * waits for it to finish.
     */
    fun init() {
        EventBus.subscribeHard(EventInternetConnectionChanged::class) {
            updateAllDoorStations(false) {}
        }

    }

    fun startDeviceSetting(device: Device) {
        if (device.deviceType == Device.DeviceType.CAMERA) Navigator.to(ScreenSettingsCamera(device))
        else Navigator.to(ScreenSettingsDoorStation(device))
    }

    fun getAllDevices(isDoorStationOnly: Boolean) = getAllDevices(isDoorStationOnly, null)

    /**
     * Returns every stored door station whose MAC matches, so two rows with the same MAC both come
     * back. An empty MAC returns an empty list without querying the provider.
     */
    fun getDoorStationByMac(mac: String) : ArrayList<Device> {
        val list = ArrayList<Device>()

        if (mac.isEmpty()) return list

        for (device in getAllDevices(true)) {
            Debug.info("XPush", "ControllerDevices getDoorStationByMac: find mac[$mac] check[${device.mac}]")
            if (ToolsMac.isMacEquals(device.mac, mac)) {
                list += device
            }
        }

        return list
    }

    fun getAllDevices(sortColumn: String?) = getAllDevices(false, sortColumn)

    /**
     * sortColumn is passed as the provider's sort order, and null leaves the order to the
     * provider. With isDoorStationOnly, rows whose device_type is 1 are left out.
     */
    fun getAllDevices(isDoorStationOnly: Boolean, sortColumn: String?): ArrayList<Device> {
        val list = ArrayList<Device>()
        val c = SupAndroid.appContext!!.contentResolver.query(Contract.Devices.CONTENT_URI, null, null, null, sortColumn)
        while (c!!.moveToNext()) {
            val column = c.getColumnIndex("device_type")
            // The column index is the same for every row, so a cursor without device_type yields
            // an empty list.
            if (column == -1) continue
            val type = c.getInt(column)
            if (isDoorStationOnly && type == 1) continue
            list.add(deviceFromCursor(c))
        }
        c.close()
        return list
    }

    //
    //  Methods
    //

    fun setDeviceDisconnected(device: Device) = setDeviceStatus(device, Device.Status.DISCONNECT)

    fun setDeviceConnected(device: Device) = setDeviceStatus(device, Device.Status.CONNECT)

    fun setDeviceNone(device: Device) = setDeviceStatus(device, Device.Status.NONE)

    /**
     * The row is written before the event is posted, so listeners that read the provider already
     * see the new status. editDevice skips devices with no saved id, but the event is still posted
     * for them.
     */
    fun setDeviceStatus(device: Device, status: Device.Status) {
        device.status = status
        editDevice(device)
        EventBus.post(EventDeviceChangedConnectionStatus(device.id, status))
    }

    fun editDevice(device: Device) {
        // An id of 0 or less means the device has no saved row, so nothing is written.
        if (device.id <= 0) return
        SupAndroid.appContext!!.contentResolver.update(Contract.Devices.CONTENT_URI, device.toContentValue(), "_id=" + device.id, null)
    }

    /**
     * The new row id is read from the Uri that insert returns. Default doors are created under
     * that id before EventDeviceAdd is posted, so listeners can find them.
     */
    fun addDevice(device: Device): Long {
        val id = ContentUris.parseId(SupAndroid.appContext!!.contentResolver.insert(Contract.Devices.CONTENT_URI, device.toContentValue()))
        addDefaultDoors(id)
        EventBus.post(EventDeviceAdd(id))
        return id
    }

    /**
     * Looks the device up by its _id, the same query getDeviceAtId runs. If several rows matched,
     * the last one read would win.
     */
    fun getDeviceAtMac(cam_id: Int): Device? {
        var device: Device? = null

        val czr = SupAndroid.appContext!!.contentResolver.query(Contract.Devices.CONTENT_URI, null, "_id=" + cam_id, null, null)
        while (czr!!.moveToNext()) {
            device = deviceFromCursor(czr)
        }
        czr.close()

        return device
    }

    @JvmStatic
    fun getDeviceAtId(cam_id: Int): Device? {
        var device: Device? = null

        val czr = SupAndroid.appContext!!.contentResolver.query(Contract.Devices.CONTENT_URI, null, "_id=" + cam_id, null, null)
        while (czr!!.moveToNext()) {
            device = deviceFromCursor(czr)
        }
        czr.close()

        return device
    }

    fun deviceFromCursor(cursor: Cursor): Device {
        val device = Device()
        val cu = UtilsCursor(cursor)
        device.id = cu.integer("_id")
        device.name = cu.string("name") ?: "null"
        device.ip = cu.string("ip") ?: "127.0.0.1"
        device.mac = cu.string("mac") ?: "00:00:00:00:00:00"
        device.dataPort = cu.integer("dataPort")
        device.httpPort = cu.integer("webPort")
        device.rtspPort = cu.integer("rtspPort")
        device.user = cu.string("user") ?: "admin"
        device.password = cu.string("pass") ?: "admin"
        device.stream = cu.integer("stream")
        device.controllerType = cu.integer("type")
        device.model = cu.string("model") ?: "null"
        device.isFaceRecognition = cu.bool("face_recognition", false)!!
        device.camDriveValue = cu.integer("CAM_DRIVE_VALUE", 0)!!
        device.camDriveEnabled = cu.bool("CAM_DRIVE_ENABLED", false)!!
        device.isSdCard = cu.bool("SD_CARD", false)!!
        device.softwareVersion = cu.string("SOFTWARE_VERSION") ?: ""
        device.isPushOn = cu.bool("PUSH_ON")
        device.isCloudOn = cu.bool("IS_CLOUD_ON")
        device.isPushSupport = cu.bool("PUSH_SUPPORT")
        device.pushServer = cu.string("PUSH_SERVER") ?: ""
        device.cloudProxy = cu.string("CLOUD_PROXY") ?: ""
        device.url = cu.string("url", "")
        device.deviceType = cu.integer("device_type")
        device.position = cu.integer("position")
        device.isMute = cu.integer("mute") > 0
        // A stored status of 1 maps to CONNECT and -1 maps to DISCONNECT. Any other value, 0
        // included, maps to NONE.
        device.status = when(cursor.getInt(cursor.getColumnIndex("status"))) {
            1 -> Device.Status.CONNECT
            -1 -> Device.Status.DISCONNECT
            else -> Device.Status.NONE
        }


        // A row with an empty ip takes the address parsed from its url. A webPort of 0 becomes 80.
        // For example, ip "" with webPort 0 yields ipFromUrl and port 80.
        if (device.ip.isEmpty()) device.ip = device.ipFromUrl
        if (device.httpPort == 0) device.httpPort = 80

        return device
    }

    // Doors

    private fun addDefaultDoors(camera_id: Long) {

        // Existing door rows for this camera are deleted first, so calling this again leaves three
        // rows rather than six.
        SupAndroid.appContext!!.contentResolver.delete(Contract.Doors.CONTENT_URI, "camera_id=" + camera_id, null)

        // Three rows are added at positions 0, 1 and 2, with icons 0, 1 and 2. Only the first, the
        // door, starts enabled.
        val doorValues = ContentValues()
        doorValues.put("name", ToolsResources.s(R.string.doors_door))
        doorValues.put("icon", 0)
        doorValues.put("camera_id", camera_id)
        doorValues.put("enable", 1)
        doorValues.put("position", 0)
        SupAndroid.appContext!!.contentResolver.insert(Contract.Doors.CONTENT_URI, doorValues)

        val lightValues = ContentValues()
        lightValues.put("name", ToolsResources.s(R.string.doors_light))
        lightValues.put("icon", 1)
        lightValues.put("camera_id", camera_id)
        lightValues.put("enable", 0)
        lightValues.put("position", 1)
        SupAndroid.appContext!!.contentResolver.insert(Contract.Doors.CONTENT_URI, lightValues)

        val alarmValues = ContentValues()
        alarmValues.put("name", ToolsResources.s(R.string.doors_alarm))
        alarmValues.put("icon", 2)
        alarmValues.put("camera_id", camera_id)
        alarmValues.put("enable", 0)
        alarmValues.put("position", 2)
        SupAndroid.appContext!!.contentResolver.insert(Contract.Doors.CONTENT_URI, alarmValues)

    }

    fun checkCameraExist(device: Device): Boolean {
        // A device counts as existing when any stored row has the same ip and webPort, compared as
        // strings. The name and MAC are not checked.
        val c = SupAndroid.appContext!!.contentResolver.query(Contract.Devices.CONTENT_URI, null, "ip=? AND webPort=?", arrayOf(device.ip, device.httpPort.toString()), null)
        val result = c!!.count > 0
        c.close()
        return result
    }

    @JvmStatic
    fun updateController(device: Device, controller: Controller) {
        // Unknown controller types leave the stored type unchanged
        when (controller.type ?: "1") {
            "1" -> device.controllerType = 1
            "3" -> device.controllerType = 2
            "3n" -> device.controllerType = 3
        }
        editDevice(device)

        // The device's contact rows are replaced as a whole. All rows for the id are deleted, then
        // each entry from controller.toContentValues() is inserted with device_id added. Unsaved
        // devices keep no contacts.
        if (device.id > 0) {
            val deviceCtc = arrayOf(device.id.toString())
            SupAndroid.appContext!!.contentResolver.delete(Contract.Contacts.CONTENT_URI, "device_id=?", deviceCtc)
            for (values in controller.toContentValues()) {
                values.put("device_id", device.id)
                SupAndroid.appContext!!.contentResolver.insert(Contract.Contacts.CONTENT_URI, values)
            }
        }
    }

    @JvmStatic
    fun getController(deviceId: Int): Controller {
        val deviceCtc = arrayOf(deviceId.toString())
        val cursor = SupAndroid.appContext!!.contentResolver.query(Contract.Contacts.CONTENT_URI, null, "device_id=?", deviceCtc, "number")
        val controller = Controller()
        while (cursor!!.moveToNext()) {
            val contact = Controller.Contact()
            contact.number = cursor.getInt(cursor.getColumnIndex("number"))
            contact.status = cursor.getInt(cursor.getColumnIndex("status")) > 0
            contact.delay = cursor.getInt(cursor.getColumnIndex("delay"))
            controller.addContact(contact)
        }
        cursor.close()
        return controller
    }

    @JvmStatic
    fun getDoorName(doorPosition: Int, deviceId: Int): String {
        val selection = "camera_id=" + deviceId +
                " AND position=" + doorPosition
        val czr = SupAndroid.appContext!!.contentResolver.query(Contract.Doors.CONTENT_URI, null, selection, null, null)
        var data = ""
        if (czr != null) {
            if (czr.moveToNext()) {
                data = czr.getString(czr.getColumnIndex(Contract.Doors.NAME))
            }
            czr.close()
        }

        return data
    }

    /**
     * Only the device row is deleted here. EventDeviceRemove is posted after the delete.
     */
    fun removeDevice(id: Int) {
        SupAndroid.appContext!!.contentResolver.delete(Contract.Devices.CONTENT_URI, "_id=" + id, null)
        EventBus.post(EventDeviceRemove(id))
    }

    /**
     * Every device with this MAC is checked at once, and callback runs exactly once. The first
     * success reports (true, that device). If all checks fail, the last one to finish reports
     * (false, its device). Example with three devices: fail, fail, then success gives (true,
     * third). Three failures give false when counter reaches 3.
     */
    fun checkDeviceEnabled(mac: String, callback: (Boolean, Device?) -> Unit) {
        val devices = getDoorStationByMac(mac)

        if (devices.isEmpty()) {
            callback (false, null)
            Debug.info("XPush", "ControllerDevices checkDeviceEnabled: devices list is empty mac[$mac]")
            return
        }

        val sended = Item(false)
        val counter = Item(0)

        for (device in devices) {
            checkDeviceEnabled(device) {
                // Replies may arrive on different threads, so the counter and the sent flag change
                // only while holding the lock on sended.
                synchronized(sended) {
                    counter.a++
                    if (!sended.a) {
                        if (it) {
                            sended.a = true
                            callback(true, device)
                        } else {
                            if (counter.a == devices.size) {
                                sended.a = true
                                callback(false, device)
                            }
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun checkDeviceEnabled(device: Device?, callback: (Boolean) -> Unit) {
        // A null device fails at once without a request.
        device ?: return callback(false)
        // Read before the request so that only a change to DISCONNECT sets the status and shows a
        // notification. Devices without a saved id (id below 1) are never marked.
        val wasDisconnected = device.status == Device.Status.DISCONNECT
        updateInfoSystem(device, {
            if (device.status != Device.Status.CONNECT) {
                device.status = Device.Status.CONNECT
                editDevice(device)
            }
            callback(true)
        }, {
            Debug.err(it)
            if (device.id >= 1 && !wasDisconnected) {
                setDeviceDisconnected(device)
                ControllerNotifications.showDisconnected(device)
            }
            callback(false)
        })
    }

    /**
     * Nothing is written and no event is posted when the value is unchanged.
     */
    fun setDeviceSDCard(d: Device, isSdCard: Boolean) {
        if (d.isSdCard != isSdCard) {
            d.isSdCard = isSdCard
            editDevice(d)
            EventBus.post(EventDeviceChangedSdCard(d.id, isSdCard))
        }
    }

    /**
     * Success and error both count toward the total, so onComplete runs once, after the last
     * device answers either way. Example: with 2 door stations, it runs when the second reply
     * raises counter to 2. An empty list completes at once.
     */
    fun updateAllDoorStations(deepUpdate: Boolean, onComplete: () -> Unit) {
        val counter = Item(0)
        val devices = getAllDevices(true)
        if (devices.isEmpty()) {
            onComplete()
            return
        }
        devices.forEach {
            updateInfo(it, deepUpdate, {
                counter.a++
                if (counter.a == devices.size) onComplete()
            }, {
                Debug.err(it)
                counter.a++
                if (counter.a == devices.size) onComplete()
            })
        }
    }

    @JvmStatic
    fun updateInfo(d: Device, deepUpdate: Boolean, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        // The disconnect notification is shown only when the status changes to DISCONNECT.
        // Repeated failures therefore do not raise repeated notifications. The status is read
        // before the request, since a failed request marks the device disconnected itself.
        val wasDisconnected = d.status == Device.Status.DISCONNECT
        // Each step in the chain below gets this same handler, so the first failing step stops the
        // chain and the later requests are never sent.
        val error = {
            e: Throwable ->
            onError(e)
            if (!wasDisconnected) {
                setDeviceDisconnected(d)
                ControllerNotifications.showDisconnected(d)
            }
        }
        // The order is system, camdrive, controller, rtsp (deep updates only), SD card, then
        // network, and the device is marked CONNECT only after all of them. The camdrive and SD
        // card steps turn their own failures into completion, so they never stop the chain.
        try {
            updateInfoSystem(d, {
                updateInfoCamdrive(d, {
                    updateInfoController(d, {
                                        updateInfoRtsp(deepUpdate, d, {
                                            updateSdCard(d, {
                                                updateInfoNetwork(deepUpdate, d, {
                                                    d.status = Device.Status.CONNECT
                                                    editDevice(d)
                                                    onComplete()
                                                }, error)
                                            }, error)
                                        }, error)
                    }, error)
                }, error)
            }, error)
        } catch (e: Exception) {
            // Only exceptions thrown while the first request starts reach this point. They report
            // the error but do not mark the device disconnected.
            onError(e)
        }
    }

    @JvmStatic
    fun updateDeviceOnline(d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        val wasDisconnected = d.status == Device.Status.DISCONNECT
        val error = {
            e: Throwable ->
            onError(e)
            if (!wasDisconnected) {
                setDeviceDisconnected(d)
                ControllerNotifications.showDisconnected(d)
            }
        }
        try {
            updateInfoNetwork(false, d, {
                setDeviceConnected(d)
                onComplete()
            }, error)
        } catch (e: Exception) {
            onError(e)
        }
    }

    //
    //  Api
    //

    fun updateInfoSystem(d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit)  {
        // A successful reply alone is enough to mark the device CONNECT. The model, software
        // version and face recognition flag are stored in the same write.
        RSystemInfoGet(d)
                .onResponse {
                    d.model = it.deviceModel
                    d.softwareVersion = it.softwareVersion
                    d.isFaceRecognition = it.faceRecognition
                    d.status = Device.Status.CONNECT

                    editDevice(d)
                    onComplete()
                }
                .onError(onError)
                .send()
    }

    /**
     * A failed camdrive request is not passed to onError. The device is reset to
     * CAMDRIVE_VALUE_NONE and disabled instead, and the same event is posted, so listeners see a
     * state either way.
     */
    fun updateInfoCamdrive(d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit)  {
        RCamdriveGet(d)
                .onResponse {
                    d.camDriveValue = it.type
                    // Camdrive counts as enabled only when the reply's enable field is exactly
                    // "open".
                    d.camDriveEnabled = it.enable == "open"
                    editDevice(d)
                    EventBus.post(EventDeviceChangedCamdrive(d.id, d.camDriveValue, d.camDriveEnabled))
                    onComplete()
                }
                .onError {
                    d.camDriveValue = Constants.CAMDRIVE_VALUE_NONE
                    d.camDriveEnabled = false
                    editDevice(d)
                    EventBus.post(EventDeviceChangedCamdrive(d.id, d.camDriveValue, d.camDriveEnabled))
                    onComplete()
                }
                .send()
    }

    fun updateInfoController(d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit)  {
        RControllerInfoGet(d)
                .onResponse {
                    updateController(d, it.controller)
                    onComplete()
                }
                .onError(onError)
                .send()
    }

    fun updateInfoRtsp(deepUpdate: Boolean, d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit)  {
        // Shallow updates keep the stored RTSP port and send no request.
        if (!deepUpdate) {
            onComplete()
            return
        }
        RRtspInfoGet(d)
                .onResponse {
                    d.rtspPort = it.rtspPort
                    editDevice(d)
                    onComplete()
                }
                .onError(onError)
                .send()

    }

    fun updateInfoNetwork(deepUpdate: Boolean, d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit)  {
        RNetworkInfoGet(d)
                .onResponse {
                    // The data port is taken from the reply only on a deep update. The push and
                    // cloud fields are refreshed every time.
                    if (deepUpdate) {
                        d.dataPort = it.dataPort
                    }
                    if (it.macAddress != null) d.mac = it.macAddress ?: "".lowercase()
                    d.isPushSupport = it.supportPush
                    d.isPushOn = it.pushOpen == 1
                    d.pushServer = it.pushMainServer
                    d.cloudProxy = it.cloudProxy
                    editDevice(d)

                    // setDeviceConnected saves the device again and posts the connection event
                    // before the push setting is checked.
                    setDeviceConnected(d)
                    // A failure while turning push on is logged and still completes the step, so
                    // it never marks the device disconnected.
                    updatePushEnabledIfNeed(d, onComplete, {Debug.err(it); onComplete()})
                }
                .onError(onError)
                .send()
    }

    /**
     * Opens the device's RTSP stream in a muted player, and exactly one of the two callbacks runs.
     * Info code 5 counts as success. Error code 101 counts as failure, while other error codes
     * only stop the player. If neither has arrived after 3500 ms, the camera is treated as
     * available. The listeners and the timeout all run on the main thread, so isFinish is read and
     * set from that thread only.
     */
    fun checkCameraIsAvailable(d: Device, onComplete: () -> Unit, onError: () -> Unit) {
        val player = BrinetiaMediaPlayer()

        var isFinish = false

        player.setCustomAudioProcession()
        player.setMute(true)

        player.setOnErrorListener { mp, what ->
            ToolsThreads.main {
                mp?.apply {
                    if (what == 101 && !isFinish) {
                        onError()
                        isFinish = true
                    }
                    mp.stop()
                }
            }
        }

        player.setOnInfoListener { mp, what ->
            ToolsThreads.main {
                mp?.apply {
                    if (what == 5) {
                        if (!isFinish) {
                            isFinish = true
                            onComplete()
                            mp.stop()
                        }
                    }
                }
            }
        }

        player.setUrl(d.rtspUrl)
        player.play()

        ToolsThreads.main(3500L) {
            if (!isFinish) {
                isFinish = true
                onComplete()
                player.stop()
            }
        }

    }

    fun updatePushEnabledIfNeed(device: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        // Push is set only on devices that support it and have it off, or whose server differs
        // from Constants.PUSH_SERVER ignoring case. A server that matches except for letter case
        // needs no request.
        if (device.isPushSupport && (!device.isPushOn || !ToolsMac.equalsNoCase(device.pushServer, Constants.PUSH_SERVER))) {
            val network = SettingNetwork()

            network.pushOpen = 1
            network.pushMainServer = Constants.PUSH_SERVER

            // The local fields are changed only after the device accepts the new setting, so a
            // failed request leaves the stored values as they were.
            RNetworkInfoSet(device, network)
                    .onComplete {
                        device.pushServer = Constants.PUSH_SERVER
                        device.isPushOn = true
                        editDevice(device)
                        onComplete()
                    }
                    .onError(onError)
                    .send()
        } else {
            onComplete()
        }
    }

    //
    //  Services
    //

    fun updateSdCard(d: Device, onComplete: () -> Unit, onError: (Throwable) -> Unit)  {
        // Asks for today's recordings, from the start of the day to 86400000 ms (24 hours) later.
        // Any answer marks the card present and any failure marks it absent. Either way the step
        // completes, so onError is never called.
        SdCardRequestDayContent(d, ToolsDate.getStartOfDay(), ToolsDate.getStartOfDay() + 86400000L, false)
                .make({
                    setDeviceSDCard(d, true)
                    onComplete()
                }, {
                    setDeviceSDCard(d, false)
                    onComplete()
                })
    }

}
