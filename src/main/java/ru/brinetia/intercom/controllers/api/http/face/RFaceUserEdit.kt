package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

/**
 * Renames the existing face user userId on the device. The name goes into the query string
 * encoded as every request parameter is.
 */
class RFaceUserEdit(device: Device, val userId: Int, val name: String) : RIntercomRequest<RFaceUserEdit.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl(getServer() + "/cgi-bin/facedb_cgi?action=edit&id=$userId")
            .param("name", name)
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    /**
     * Has no body fields, so callers learn only what RIntercomResponse reports.
     */
    class Response(result: ApiResult) : RIntercomResponse(result)

}
