/*
 * Asks the device's face database to remove the entry whose id is confidantId. The id goes
 * straight into the URL. Response adds nothing to RIntercomResponse, so the caller learns only
 * what that base type takes from the reply.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RFaceUserDelete(device: Device, val confidantId: Int) : RIntercomRequest<RFaceUserDelete.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl(getServer() + "/cgi-bin/facedb_cgi?action=remove&id=$confidantId")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    /**
     * No body parsing here: a successful call does not confirm that anything was removed.
     */
    class Response(result: ApiResult) : RIntercomResponse(result)

}
