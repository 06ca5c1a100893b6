/*
 * Fetches the device's system information from systeminfo_cgi and checks it before use. Response
 * rejects an empty or "error" body with IOException, copies the named values into its fields, and
 * then throws UnsupportedModelException if the reported model is not in Constants.deviceNames.
 * Both checks run in the init block, so a failed or unsupported device shows up while the Response
 * is being constructed, which means instanceResponse can throw.
 */
package ru.brinetia.intercom.controllers.api.http.system

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import java.io.IOException

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.controllers.api.http._root.UnsupportedModelException
import ru.brinetia.intercom.models.Device

class RSystemInfoGet(device: Device) : RIntercomRequest<RSystemInfoGet.Response>(device) {


    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/systeminfo_cgi")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        // These three stay non-null; when string returns null, the ?: fallbacks in init leave them
        // as empty strings.
        var softwareVersion = ""
        var deviceModel = ""
        var deviceUUID = ""

        // The nullable fields take whatever string returns, null included.
        var hostName: String? = null
        var channelNum: Int = 0
        var standard: String? = null
        var deviceID: Int = 0
        var webVersion: String? = null
        var hardwareVersion: String? = null
        var camdrive: Boolean = false
        var faceRecognition: Boolean = false

        init {
            // This test runs before any field is read. The match ignores case but must cover the
            // whole body, so "ERROR" fails here.
            if (result.text.length == 0 || result.text.equals("error", ignoreCase = true)) throw IOException("Error in server answer [" + result.text + "]")

            hostName = string("HostName")
            channelNum = integer("ChannelNum")
            standard = string("Standard")
            deviceID = integer("DeviceID")
            softwareVersion = string("SoftwareVersion") ?: ""
            webVersion = string("WebVersion")
            hardwareVersion = string("HardwareVersion")
            deviceModel = string("DeviceModel") ?: ""
            deviceUUID = string("DeviceUUID") ?: ""
            camdrive = bool("Camdrive")
            faceRecognition = bool("FaceRecognition")

            // This runs last, after every field is assigned, so the model is checked only once the
            // body has passed the error test and been read.
            if (!Constants.deviceNames.contains(deviceModel)) throw UnsupportedModelException(deviceModel)
        }

    }

}
