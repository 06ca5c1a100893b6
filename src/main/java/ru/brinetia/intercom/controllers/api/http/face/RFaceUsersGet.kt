/*
 * Fetches every face user from the device and parses the reply into users when Response is built.
 * Any parse failure therefore surfaces at construction. RFaceUserGet runs the same request and
 * picks one entry from this list.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http.ControllerApiHttp
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RFaceUsersGet(device: Device) : RIntercomRequest<RFaceUsersGet.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl(getServer() + "/cgi-bin/facedb_cgi?action=list")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        // The parsing is delegated to ControllerApiHttp, so the format rules live there.
        val users = ControllerApiHttp.parseFaceUsersResponse(result.text)

    }

}
