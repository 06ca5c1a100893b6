/*
 * Reads the brightness, contrast, chroma and saturation of video channel 0 with one HTTP GET and
 * exposes them as integers on Response.
 */
package ru.brinetia.intercom.controllers.api.http.video

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RVideoInfoGet(
    device: Device
) : RIntercomRequest<RVideoInfoGet.Response>(device) {

    /**
     * channel=0 is the same channel that RVideoInfoSet writes to.
     */
    override fun instanceHttpRequest(): HttpRequest = HttpRequest()
        .setUrl("${getServer()}/cgi-bin/videoparameter_cgi?action=get&channel=0")
        .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
        .setReadTimeout(Constants.REQUEST_TIMEOUT)
        .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(
        result: ApiResult
    ) : RIntercomResponse(result) {

        // All four values are looked up by key through integer when Response is constructed.
        // Because they are var fields, later changes to them have no effect on the device.
        var brightness = integer("Brightness")
        var contrast = integer("Contrast")
        var chroma = integer("Chroma")
        var saturation = integer("Saturation")

    }
}
