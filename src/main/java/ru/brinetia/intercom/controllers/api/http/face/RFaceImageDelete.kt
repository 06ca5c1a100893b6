/*
 * Removes one stored face image from the device's face database. The image is picked by
 * confidantEntityId as id and confidantImageEntityId as index.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RFaceImageDelete(device: Device, val confidantEntityId: Int, val confidantImageEntityId: Int) :
        RIntercomRequest<RFaceImageDelete.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/facedb_cgi?action=removepic&id=${confidantEntityId}&index=${confidantImageEntityId}")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    /**
     * The reply body is not read here. Anything beyond the base RIntercomResponse handling is left
     * to the caller.
     */
    class Response(result: ApiResult) : RIntercomResponse(result)
}
