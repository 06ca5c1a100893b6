/*
 * Fetches the device's audio settings with a GET to audio_cgi?action=get and parses the plain-text
 * reply into a SettingAudio. Parsing runs in the response's init block, so the setting is filled
 * as soon as the response object is built. The reply is cut into name=value pieces, and six known
 * names map onto the mic and volume fields. Any other names are ignored.
 */
package ru.brinetia.intercom.controllers.api.http.audio

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingAudio
import java.util.regex.Pattern

class RAudioInfoGet(device: Device) : RIntercomRequest<RAudioInfoGet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl(getServer() + "/cgi-bin/audio_cgi?action=get")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result) {

        var setting = SettingAudio()

        init {

            // Both groups are greedy, so a piece with two equals signs splits at the last one:
            // "a=b=3" gives name "a=b" and value "3".
            val pattern = Pattern.compile("(.*)=(.*)")
            val text = result.text

            // Commas, carriage returns and line feeds all separate entries. Empty or blank pieces
            // fail to match and are skipped.
            for (s in text.split(Pattern.compile(",|\r|\n"))) {
                val matcher = pattern.matcher(s)
                if (matcher.matches()) {
                    val name = matcher.group(1).trim()
                    val value = matcher.group(2).trim()

                    // A non-integer value for a known name makes toInt throw, and the exception
                    // escapes the constructor. Names absent from the reply keep SettingAudio's
                    // defaults.
                    when (name) {
                        "AudioInVol" -> setting.mic = value.toInt()
                        "AudioOutVol" -> setting.volume = value.toInt()
                        "AudioInVolMulti" -> setting.micMulti = value.toInt()
                        "AudioOutVolMulti" -> setting.volumeMulti = value.toInt()
                        "AudioInVolTalk" -> setting.micTalk = value.toInt()
                        "AudioOutVolTalk" -> setting.volumeTalk = value.toInt()
                    }
                }
            }

        }

    }
}
