/*
 * Holds one intercom device's connection and feature settings for a door station, camera or SIP
 * door station, and derives from them the HTTP, RTSP and snapshot addresses, a database row and an
 * MD5 identifier. Each instance registers event-bus handlers when it is created, and these
 * handlers update its network, cloud and camdrive fields whenever an event carries the same id.
 * Devices are ordered by a numeric weight computed from their dotted IPv4 address.
 */
package ru.brinetia.intercom.models

import android.content.ContentValues
import com.dev.sip.utils.DomainResolver
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.eventBus.EventBus
import java.io.Serializable
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.cloud.ControllerCloud
import ru.brinetia.intercom.models.events.EventDeviceChangedCamdrive
import ru.brinetia.intercom.models.events.EventDeviceChangedCloudOn
import ru.brinetia.intercom.models.events.EventDeviceChangedNetworkParams
import ru.brinetia.intercom.support.ToolsMac

class Device : Serializable, Comparable<Device> {
    var id = 0
    var name = ""
    var position = 0

    var ip = ""
    var mac = ""
    var dataPort = 0
    var httpPort = 0
    var rtspPort = 0
    var stream = 0
    var user = "admin"
    var password = ""
    var controllerType = 1
    var model = ""
    var isMute = false

    var softwareVersion = ""
    var status = Status.NONE

    var isPushOn: Boolean = false
    var isPushSupport: Boolean = false
    var camDriveValue = Constants.CAMDRIVE_VALUE_NONE
    var camDriveEnabled: Boolean = false
    var isFaceRecognition = false
    var isSdCard: Boolean = false
    var cloudProxy = ""
    var pushServer = ""
    var isCloudOn = false

    var url: String? = null
    var deviceType = DeviceType.DOOR_STATION
    var sipNumber: String? = null

    /**
     * The handlers read id when an event arrives, not when they are registered, so an id assigned
     * after construction still matches later events. Events for other ids leave this device
     * unchanged.
     */
    private val eventBus = EventBus
            .subscribe(EventDeviceChangedCloudOn::class){
                if(it.deviceId == this.id){
                    this.isCloudOn = it.isCloudOn
                }
            }
            .subscribe(EventDeviceChangedNetworkParams::class){
                if(it.deviceId == this.id){
                    this.dataPort = it.dataPort
                    this.httpPort = it.httpPort
                    this.rtspPort = it.rtspPort
                    this.ip = it.ip
                }
            }
            .subscribe(EventDeviceChangedCamdrive::class){
                if(it.deviceId == this.id){
                    this.camDriveEnabled = it.camDriveEnabled
                    this.camDriveValue = it.camDriveValue
                }
            }

    /**
     * The case is changed first, then the existing separators are stripped and sepChar is inserted
     * again. A null sepChar throws at the !! check.
     */
    fun getMac(sepChar: String?, upper: Boolean): String {
        val mac = if (upper) mac.uppercase(Locale.getDefault()) else mac.lowercase(Locale.getDefault())
        return ToolsMac.putMacSeparators(ToolsMac.removeMacSeparators(mac), sepChar!!, 17)
    }

    /**
     * Compares ignoring case against each argument and stops at the first match. With no arguments
     * it returns false.
     */
    fun isModel(vararg models: String): Boolean {
        for (m in models)
            if (this.model.lowercase(Locale.getDefault()) == m.lowercase(Locale.getDefault()))
                return true
        return false
    }

    val httpUrl: String
        get() {
            return "http://${DomainResolver.getName(ip)}:${httpPort}"
        }

    val rtspUrl: String
        get() {
            return getRtspUrl(stream)
        }

    /**
     * Only door stations get host, port and a stream path here. Stream 0 gives /av0_0, stream 1
     * gives /av0_1, and any other value adds no path. Other device types append url directly after
     * the credentials.
     */
    fun getRtspUrl(stream: Int): String {
        val builder = StringBuilder("rtsp://")
        builder.append(this.user)
                .append(":")
                .append(this.password)
                .append("@")

        if (deviceType == DeviceType.DOOR_STATION) {
            builder.append(ControllerCloud.getServer(this, true, true))
                    .append(":")
                    .append(rtspPort)

            when (stream) {
                0 -> builder.append("/av0_0")
                1 -> builder.append("/av0_1")
            }
        } else {
            builder.append(this.url)
        }


        return builder.toString()
    }

    /**
     * Column names differ from some field names: httpPort goes to webPort and password goes to
     * pass. PUSH_SUPPORT and mute are stored as 1/0 integers, while the other flags are put as
     * Booleans.
     */
    fun toContentValue(): ContentValues {
        val cv = ContentValues()
        cv.put("ip", ip)
        cv.put("mac", mac)
        cv.put("dataPort", dataPort)
        cv.put("webPort", httpPort)
        cv.put("rtspPort", rtspPort)
        cv.put("stream", stream)
        cv.put("user", user)
        cv.put("pass", password)
        cv.put("name", name)
        cv.put("type", controllerType)
        cv.put("model", model)
        cv.put("face_recognition", isFaceRecognition)
        cv.put("CAM_DRIVE_VALUE", camDriveValue)
        cv.put("CAM_DRIVE_ENABLED", camDriveEnabled)
        cv.put("SD_CARD", isSdCard)
        cv.put("SOFTWARE_VERSION", softwareVersion)
        cv.put("PUSH_ON", isPushOn)
        cv.put("IS_CLOUD_ON", isCloudOn)
        cv.put("PUSH_SUPPORT", if (isPushSupport) 1 else 0)
        cv.put("PUSH_SERVER", pushServer)
        cv.put("CLOUD_PROXY", cloudProxy)
        cv.put("url", url)
        cv.put("device_type", deviceType)
        cv.put("position", position)
        cv.put("mute", if (isMute) 1 else 0)

        // Status is stored as -1 for DISCONNECT, 0 for NONE and 1 for CONNECT.
        when (status) {
            Status.DISCONNECT -> cv.put("status", -1)
            Status.NONE -> cv.put("status", 0)
            Status.CONNECT -> cv.put("status", 1)
            else -> cv.put("status", 0)
        }

        return cv
    }

    fun ipSum(): Long {
        val ip = ip.split(".").toTypedArray()
        return try {
            Integer.parseInt(ip[3]) + Integer.parseInt(ip[2]) * 255L + Integer.parseInt(ip[1]) * 255L * 255L + Integer.parseInt(ip[0]) * 255L * 255L * 255L
        } catch (e: Exception) {
            err(e)
            -1
        }

    }

    override fun compareTo(other: Device): Int {
        return ipSum().compareTo(other.ipSum())
    }

    /**
     * SIP door stations hash their sipNumber and all other devices hash their id. The result is
     * null when sipNumber is null or empty, when id ≤ 0, or when digesting fails. Otherwise each
     * of the 16 digest bytes becomes two lowercase hex digits.
     */
    val hash: String?
        get() {
            val plainText: String
            if (deviceType == DeviceType.SIP_DOORSTATION) {
                if (sipNumber == null) return null
                if (sipNumber?.isEmpty() == true) return null
                plainText = "" + (sipNumber ?: "")
            } else {
                if (id <= 0) return null
                plainText = "$id"
            }

            try {
                val md = MessageDigest.getInstance("MD5")
                md.update(plainText.toByteArray())
                val digest = md.digest()
                val sb = StringBuffer()
                for (bit in digest) sb.append(String.format("%02x", bit))
                return sb.toString()
            } catch (e: Exception) {

            }

            return null
        }

    fun getSnapshotUrl(): String {

        // When ip is empty, the host is taken from url. When httpPort ≤ 0, the colon is kept but
        // no port follows it.
        val ip = if (this.ip.isEmpty()) ipFromUrl else this.ip

        return "http://${DomainResolver.getName(ip)}:${if (httpPort > 0) httpPort.toString() else ""}/cgi-bin/images_cgi?channel=0&user=${user}&pwd=${password}"
    }

    val ipFromUrl: String get() {
        return try {
            InetAddress.getByName(URL("http://" + (url ?: "")).host).hostAddress
        } catch (e: Exception) {
            err(e)
            ""
        }
    }

    val sipName: String get(){
        // A blank name falls back to sipNumber with a leading sip: removed. If sipNumber is null
        // in that case, this throws.
        return if(name.trim().isEmpty()) if(sipNumber!!.startsWith("sip:")) sipNumber!!.substring(4) else sipNumber!! else name
    }

    object Type {
        const val SINGLE = 1
        const val MULTIPLE = 2
        const val MULTIPLE_ENDLESS = 3
    }

    /**
     * These values are held in deviceType and written to the device_type column. DOOR_STATION is
     * the default value.
     */
    object DeviceType {
        const val DOOR_STATION = 0
        const val CAMERA = 1
        const val SIP_DOORSTATION = 2
    }

    enum class Status {
        NONE,
        CONNECT,
        DISCONNECT
    }

    companion object {
        const val BD_SERIES = "BD series"
        const val B_SERIES = "B series"

        const val BD_SERIES_URL_POSTFIX = "/h264_2"
        const val B_SERIES_URL_POSTFIX = "/av0_1"
    }
}
