/*
 * Looks up one face user by id. It fetches the device's whole face list with the same GET that
 * RFaceUsersGet uses, then filters on the client side. No request asks for a single entry. Each
 * lookup therefore costs a full list download and a full parse.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http.ControllerApiHttp
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.models.Device

class RFaceUserGet(device: Device, val id: Int) : RIntercomRequest<RFaceUserGet.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl(getServer() + "/cgi-bin/facedb_cgi?action=list")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(id, result)

    class Response(id: Int, result: ApiResult) : RIntercomResponse(result) {

        var user: FaceUser? = null

        init {
            // The loop has no break, so if ids repeat, the last match wins. If no entry has the
            // id, user stays null and nothing throws.
            for (user in ControllerApiHttp.parseFaceUsersResponse(result.text)) {
                if (user.id == id) this.user = user
            }
        }

    }

}
