/*
 * Writes the four image parameters held in a VideoParameters to video channel 0, sending them as
 * query parameters of a GET. The reply carries no data of its own.
 */
package ru.brinetia.intercom.controllers.api.http.video

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.VideoParameters

class RVideoInfoSet(
    device: Device,
    val setting: VideoParameters
): RIntercomRequest<RVideoInfoSet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
            .setUrl("${getServer()}/cgi-bin/videoparameter_cgi")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()
            .apply {
                // action=set and channel=0 mirror the query that RVideoInfoGet uses to read the
                // same values back.
                param("action", "set")
                param("channel", "0")
                param("Brightness", setting.brightness)
                param("Contrast", setting.contrast)
                param("Chroma", setting.chroma)
                param("Saturation", setting.saturation)
            }
    }

    override fun instanceResponse(result: ApiResult): Response = Response(result)

    /**
     * Adds no fields, so only what RIntercomResponse extracts from the reply is available.
     */
    class Response(result: ApiResult) : RIntercomResponse(result)

}
