/*
 * Asks the device's face database to add a user under the given name, then reads the new user's id
 * from the reply. The request is a GET with the name as a parameter and the shared timeout for
 * both connect and read. Response parses the reply as soon as it is built, so a bad reply throws
 * at that point.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.exceptions.IncorrectResponseServerException

class RFaceUserAdd(device: Device, val name: String) : RIntercomRequest<RFaceUserAdd.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl(getServer() + "/cgi-bin/facedb_cgi?action=add")
            .param("name", name)
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        // Stays -1 only if parsing fails before it is set, and then the init block throws anyway.
        var id = -1

        init {
            // The server answers in the form "id=<number>"
            val list = result.text
                    .replace("\n", "")
                    .replace("\r", "")
                    .split("=")

            // A reply with no "=", such as "error", splits into one piece, so it throws with the
            // raw text.
            if (list.size <= 1) throw IncorrectResponseServerException(result.text)

            // "id=17\r\n" becomes "id=17", then ["id", "17"], then 17. Any pieces after the second
            // are ignored. A piece that is not a number makes toInt throw NumberFormatException.
            id = list[1].toInt()
        }

    }

}
