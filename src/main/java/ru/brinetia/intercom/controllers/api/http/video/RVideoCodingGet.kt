/*
 * Reads the video encoding settings of a device's two streams from videocoding_cgi and fills one
 * SettingVideoCoding from the text reply. Response splits the body into key=value entries. Keys
 * ending in 1 go to the MAIN stream and keys ending in 2 go to ALTERNATIVE. Unknown keys and
 * entries without '=' are skipped.
 */
package ru.brinetia.intercom.controllers.api.http.video

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import java.util.regex.Pattern

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingVideoCoding

class RVideoCodingGet(device: Device) : RIntercomRequest<RVideoCodingGet.Response>(device) {


    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/videocoding_cgi?action=get")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()


    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        // Created empty and filled only by the init block, so any setting absent from the reply
        // keeps its SettingVideoCoding default.
        val setting = SettingVideoCoding()

        init {
            // Both groups are greedy, so the split falls at the last '=': "A=B=C" gives key "A=B"
            // and value "C".
            val p: Pattern = Pattern.compile("(.*)=(.*)")

            // Commas, carriage returns and newlines all separate entries, so a one-line or
            // multi-line reply parses the same way. The empty piece left between \r and \n has no
            // '=' and is skipped.
            val settings = result.text.split(Pattern.compile(",|\r|\n"))

            for (s in settings) {
                val m = p.matcher(s)
                if (!m.matches()) continue
                val k = m.group(1)!!.trim()
                val v = m.group(2)!!.trim()

                // Numeric values go through toInt, so a value such as "25fps" throws
                // NumberFormatException and aborts the whole Response. A key that appears twice
                // keeps its last value.
                when (k) {

                    "EncType1" -> setting.setEncType(SettingVideoCoding.Stream.MAIN, v)
                    "KeyInterval1" -> setting.setKeyInterval(SettingVideoCoding.Stream.MAIN, v.toInt())
                    "FrameRate1" -> setting.setFrameRate(SettingVideoCoding.Stream.MAIN, v.toInt())
                    "NormalBitrate1" -> setting.setBitrate(SettingVideoCoding.Stream.MAIN, v.toInt())

                    "EncType2" -> setting.setEncType(SettingVideoCoding.Stream.ALTERNATIVE, v)
                    "KeyInterval2" -> setting.setKeyInterval(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                    "FrameRate2" -> setting.setFrameRate(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                    "NormalBitrate2" -> setting.setBitrate(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                }

            }

        }


    }
}
