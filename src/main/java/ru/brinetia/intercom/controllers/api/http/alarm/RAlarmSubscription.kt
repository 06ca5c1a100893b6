/*
 * Sends a GET to the device's alarmchangestate CGI for channel 0, naming both sensor alarm
 * parameters. The reply is wrapped in a plain response with no parsing of its own.
 */
package ru.brinetia.intercom.controllers.api.http.alarm

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RAlarmSubscription(device: Device) : RIntercomRequest<RAlarmSubscription.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        // Both alarm names travel in one parameter value, joined by a semicolon. The connect and
        // read timeouts share one constant.
        return HttpRequest()
                .setUrl(getServer() + "/cgi-bin/alarmchangestate_cgi")
                .param("channel", "0")
                .param("parameter", "SensorAlarm;SensorOutAlarm")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result)

}
