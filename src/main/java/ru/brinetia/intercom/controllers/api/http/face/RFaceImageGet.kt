/*
 * Downloads one stored face image from the device's face database. A parameter-error reply is
 * rejected before the base class handles it. On success, the raw body bytes are wrapped in a
 * FaceUserImage.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import java.nio.charset.Charset

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.controllers.face.FaceUserImage
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.exceptions.IncorrectResponseServerException

class RFaceImageGet(device: Device, val confidantId: Int, val confidantImageEntityId: Int) :
        RIntercomRequest<RFaceImageGet.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/facedb_cgi?action=getpic&id=${confidantId}&index=${confidantImageEntityId}")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    /**
     * The check runs before super.onRawResponse, so an error reply never reaches instanceResponse.
     * The match is a plain substring test on the reply text.
     */
    override fun onRawResponse(result: ApiResult) {
        var responseText = String(result.text.toByteArray(), Charset.forName("UTF-8"))
        if (responseText.contains("Request failed:Param error")) throw IncorrectResponseServerException(responseText)
        super.onRawResponse(result)
    }

    override fun instanceResponse(result: ApiResult) = Response(result, confidantId, confidantImageEntityId)

    class Response(result: ApiResult, confidantId: Int, confidantImageEntityId:Int) : RIntercomResponse(result) {
        // The image index comes first and confidantId second. The image content is result.bytes,
        // not the decoded text.
        val image = FaceUserImage(confidantImageEntityId,confidantId,result.bytes)
    }
}
