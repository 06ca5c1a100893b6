/*
 * Requests one image from the device's images CGI and exposes the raw reply bytes without decoding
 * them. The request is a GET with the standard timeouts. Nothing here checks the format or the
 * length of the bytes.
 */
package ru.brinetia.intercom.controllers.api.http.images

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RImageGet(device: Device) : RIntercomRequest<RImageGet.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl(getServer() + "/cgi-bin/images_cgi")
            .param("channel", 0)
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        val bytes = result.bytes

    }

}
