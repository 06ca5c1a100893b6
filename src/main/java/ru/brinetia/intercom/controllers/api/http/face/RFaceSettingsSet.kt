/*
 * Writes face recognition settings to the device. Only the fields of the given
 * SettingFaceRecognition that are not -1 are sent. The update counts as done only if the device
 * replies with exactly OK.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingFaceRecognition
import ru.brinetia.intercom.models.exceptions.ResponseServerException

class RFaceSettingsSet(device: Device,
                       val setting: SettingFaceRecognition) : RIntercomRequest<RFaceSettingsSet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        val request = HttpRequest()
                .setUrl("${getServer()}/cgi-bin/facecfg_cgi")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()

        // Here -1 means "leave unchanged" and drops that parameter. For example, enable=1,
        // threshold=70 and all others -1 send action=set&Enable=on&Threshold=70.
        request.param("action", "set")
        // Only 1 maps to on. Any other value except -1, such as 0 or 2, is sent as off.
        if (setting.enable != -1) request.param("Enable", if (setting.enable == 1) "on" else "off")
        if (setting.doublePush != -1) request.param("DoublePush", if (setting.doublePush == 1) "on" else "off")
        if (setting.threshold != -1) request.param("Threshold", setting.threshold)
        if (setting.trainTimeout != -1) request.param("TrainTimeout", setting.trainTimeout)
        if (setting.playMelody != -1) request.param("PlayMelody", if (setting.playMelody == 1) "on" else "off")
        return request
    }

    override fun onRawResponse(result: ApiResult) {
        // Line breaks are removed before the comparison, so "OK\r\n" passes. Any other text throws
        // ResponseServerException with the original reply, before super.onRawResponse runs.
        val response = result.text.replace("\r|\n".toRegex(), "")
        if (response != "OK") throw ResponseServerException(result.text)
        super.onRawResponse(result)
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result)
}
