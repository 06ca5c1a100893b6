/*
 * Switches a door output on the intercom on. It sends the alarm-output CGI a GET with Status 1 for
 * the output chosen by doorPosition. The reply is wrapped in a Response that parses nothing
 * itself.
 */
package ru.brinetia.intercom.controllers.api.http.door

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RDoorOpen(device: Device, val doorPosition: Int) : RIntercomRequest<RDoorOpen.Response>(device) {

    /**
     * Only a connection timeout is set here, Constants.REQUEST_TIMEOUT_DOOR. No read timeout is
     * set, unlike RDoorClose.
     */
    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/alarmout_cgi")
            .param("action", "set")
            .param("Status", "1")
            .param("Output", doorPosition)
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT_DOOR)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {}
}
