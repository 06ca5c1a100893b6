/*
 * Reads the face recognition settings from the device. Response splits the reply into name=value
 * pieces and copies the known names into a SettingFaceRecognition.
 */
package ru.brinetia.intercom.controllers.api.http.face

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import java.util.regex.Pattern

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingFaceRecognition

class RFaceSettingsGet(device: Device) : RIntercomRequest<RFaceSettingsGet.Response>(device) {

    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/facecfg_cgi?action=get")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()

    override fun instanceResponse(result: ApiResult) = Response(result)


    class Response(result: ApiResult) : RIntercomResponse(result) {
        val settings = SettingFaceRecognition()

        init {
            val text = result.text
            // Both groups are greedy, so the split falls at the last '='. For example, "a=b=c"
            // gives the name "a=b" and the value "c".
            val RE_SETTING = Pattern.compile("(.*)=(.*)")
            // Commas, carriage returns and line feeds all separate entries. Empty pieces fail the
            // pattern and are skipped.
            val settingsString = text.split(",|\r|\n".toRegex())
            for (s in settingsString) {
                val m = RE_SETTING.matcher(s)
                if (m.matches()) {
                    // This trim removes spaces and all control characters below a space.
                    var name = m.group(1).trim { it <= ' ' }
                    var value = m.group(2).trim { it <= ' ' }

                    // on becomes 1 and off becomes 0. Any other value for a switch, and any
                    // unknown name, leaves that field unchanged. For example,
                    // "Enable=on,Threshold=60" sets enable to 1 and threshold to 60. A Threshold
                    // or TrainTimeout that is not numeric makes toInt throw.
                    if (name == "Enable" && value == "on") settings.enable = 1
                    else if (name == "Enable" && value == "off") settings.enable = 0
                    else if (name == "DoublePush" && value == "on") settings.doublePush = 1
                    else if (name == "DoublePush" && value == "off") settings.doublePush = 0
                    else if (name == "Threshold") settings.threshold = value.toInt()
                    else if (name == "TrainTimeout") settings.trainTimeout = value.toInt()
                    else if (name == "PlayMelody" && value == "on") settings.playMelody = 1
                    else if (name == "PlayMelody" && value == "off") settings.playMelody = 0
                }
            }
        }
    }
}
