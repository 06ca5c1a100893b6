/*
 * Asks the device's face database to capture a new face image for user userId. Response reads the
 * device's reply as lines of key=value. It either records the new image index or turns the
 * device's error code into a typed exception.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import java.util.regex.Pattern

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantImageDataBaseIsFull
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantImageReachedMaximum
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantNotFoundException
import ru.brinetia.intercom.controllers.api.http.face.exceptions.FaceNotDetectException
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.exceptions.IncorrectResponseServerException

class RFaceImageCreate(device: Device, val userId: Int) : RIntercomRequest<RFaceImageCreate.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/facedb_cgi?action=trigger&id=$userId")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        // Stays -1 unless a reply with status=1 carries an index line.
        var id = -1

        init {
            var status = -1
            id = -1
            val RE_STATUS = Pattern.compile("status=(.*)")
            val RE_INDEX = Pattern.compile("index=(.*)")
            val RE_ERROR = Pattern.compile("error=(.*)")
            // A status line must come before the index or error lines it governs. Lines that come
            // before any status line are skipped, because status is still -1. For example,
            // "status=1" then "index=3" gives id 3, while "status=0" then "error=2" throws
            // ConfidantNotFoundException.
            LOOP@ for (l in result.text.lines()) {
                var m = RE_STATUS.matcher(l)
                if (m.matches()) {
                    status = m.group(1).toInt()
                    continue@LOOP
                }
                // The patterns use matches(), so the whole line must fit. A value that is not
                // numeric makes toInt throw NumberFormatException.
                if (status == 1) {
                    m = RE_INDEX.matcher(l)
                    if (m.matches()) id = m.group(1).toInt()
                    continue
                } else if (status == 0) {
                    m = RE_ERROR.matcher(l)
                    if (m.matches()) {
                        val currStatus = m.group(1).toInt()
                        // Error code 1, and any code not listed, falls to
                        // IncorrectResponseServerException, which carries the full reply text.
                        when (currStatus) {
                            0 -> throw FaceNotDetectException()
                            2 -> throw ConfidantNotFoundException()
                            3 -> throw ConfidantImageDataBaseIsFull()
                            4 -> throw ConfidantImageReachedMaximum()
                            else -> throw IncorrectResponseServerException(result.text)
                        }
                    }

                }
            }
        }
    }
}
