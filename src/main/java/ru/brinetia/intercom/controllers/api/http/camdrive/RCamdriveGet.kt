/*
 * Reads camdrive settings with a GET to camdrive_cgi?action=get. It exposes Enable and Type from
 * the reply through the base response's string and integer lookups.
 */
package ru.brinetia.intercom.controllers.api.http.camdrive

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RCamdriveGet(device: Device) : RIntercomRequest<RCamdriveGet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl(getServer() + "/cgi-bin/camdrive_cgi?action=get")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result) {

        var enable = ""

        /**
         * This initializer runs before the init block below. What integer yields for a missing
         * Type is decided by the base class.
         */
        var type = integer("Type")

        init {
            // When string gives null for a missing Enable, enable falls back to "close".
            enable = string("Enable") ?: "close"
        }

    }

}
