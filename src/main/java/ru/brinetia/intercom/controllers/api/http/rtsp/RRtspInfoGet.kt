/*
 * Reads the device's RTSP settings with one GET to rtsp_cgi; instanceHttpRequest describes the
 * call and instanceResponse wraps the returned ApiResult in a Response that reads four named
 * values from it.
 */
package ru.brinetia.intercom.controllers.api.http.rtsp

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RRtspInfoGet(device: Device) : RIntercomRequest<RRtspInfoGet.Response>(device) {


    /**
     * Connection and read timeouts both use the same shared REQUEST_TIMEOUT constant.
     */
    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/rtsp_cgi?action=get")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)

            .setGET()


    override fun instanceResponse(result: ApiResult) = Response(result)

    /**
     * Property initializers run after the RIntercomResponse constructor, so string and integer can
     * use whatever it has set up from result.
     */
    class Response(result: ApiResult) : RIntercomResponse(result) {

        var rtspSwitch: String? = string("RtspSwitch")
        var rtspAuth: String? = string("RtspAuth")
        var rtspPacketSize: Int = integer("RtspPacketSize")
        var rtspPort: Int = integer("RtspPort")

    }
}
