/*
 * Writes audio settings to the device with a GET to audio_cgi, using action=set plus one parameter
 * per SettingAudio field that is zero or more. The device's reply must read exactly OK once line
 * breaks are removed. Otherwise a ResponseServerException carrying the reply text is thrown before
 * the base class sees the result.
 */
package ru.brinetia.intercom.controllers.api.http.audio

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingAudio
import ru.brinetia.intercom.models.exceptions.ResponseServerException

class RAudioInfoSet(device: Device, val setting: SettingAudio) : RIntercomRequest<RAudioInfoSet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        val request = HttpRequest()
                .setUrl(getServer() + "/cgi-bin/audio_cgi")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
        request.param("action", "set")
        // A field of -1 or lower is left out of the query. A field of 0 is still sent, so mic = 0
        // gives AudioInVol=0.
        if (setting.mic > -1) request.param("AudioInVol", setting.mic)
        if (setting.volume > -1) request.param("AudioOutVol", setting.volume)
        if (setting.micMulti > -1) request.param("AudioInVolMulti", setting.micMulti)
        if (setting.volumeMulti > -1) request.param("AudioOutVolMulti", setting.volumeMulti)
        if (setting.micTalk > -1) request.param("AudioInVolTalk", setting.micTalk)
        if (setting.volumeTalk > -1) request.param("AudioOutVolTalk", setting.volumeTalk)

        return request
    }


    override fun onRawResponse(result: ApiResult) {
        // "OK\r\n" counts as success, but "OK " with a trailing space, or any other text, fails.
        // Because the throw comes before the super call, failing replies skip the base handling.
        if (result.text.replace("\r|\n".toRegex(), "") != "OK")
            throw ResponseServerException(result.text)
        super.onRawResponse(result)
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result)
}
