/*
 * Sends push settings to the intercom as GET parameters to the same network CGI, with action=set.
 * The reply counts as success only if it is the bare text OK; the parsed Response carries no
 * fields.
 */
package ru.brinetia.intercom.controllers.api.http.network

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingNetwork
import ru.brinetia.intercom.models.exceptions.ResponseServerException

class RNetworkInfoSet(device: Device, val setting: SettingNetwork) : RIntercomRequest<RNetworkInfoSet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {

        val request = HttpRequest().setUrl("${getServer()}/cgi-bin/network_cgi")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
        request.param("action", "set")
        // The switch parameter is added only for pushOpen == 1. Any other value omits it rather
        // than sending a closed state.
        if (setting.pushOpen == 1) request.param("PushKitSwitch", "open")
        // A null server leaves its parameter out, so that value is not sent to the device.
        if (setting.pushMainServer != null) request.param("PushKitMainServer", setting.pushMainServer!!)
        if (setting.pushAltServer != null) request.param("PushKitAltServer", setting.pushAltServer!!)

        return request
    }

    override fun onRawResponse(result: ApiResult) {
        // Every CR and LF is stripped before the exact comparison. For example, OK\r\n passes,
        // while OK with a trailing space fails. On failure this throws with the raw text and never
        // reaches the base handling.
        if (result.text.replace("\n|\r".toRegex(), "") == "OK") super.onRawResponse(result)
        else throw ResponseServerException(result.text)
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {
    }
}
