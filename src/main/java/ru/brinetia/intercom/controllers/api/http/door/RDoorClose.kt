/*
 * Switches a door output on the intercom off. It sends a GET to the device's alarm-output CGI with
 * Status 0 for the output chosen by doorPosition, which is the reverse of RDoorOpen's Status 1.
 * The reply is wrapped in a Response that parses nothing itself.
 */
package ru.brinetia.intercom.controllers.api.http.door

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RDoorClose(device: Device, val doorPosition: Int, val timeOutMs: Int) : RIntercomRequest<RDoorClose.Response>(device) {

    /**
     * The read timeout is always Constants.REQUEST_TIMEOUT. The caller's timeOutMs goes only to
     * setConnectionTimeout.
     */
    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/alarmout_cgi")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .param("action", "set")
            .param("Status", "0")
            .param("Output", doorPosition)
            .setConnectionTimeout(timeOutMs)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {}
}
