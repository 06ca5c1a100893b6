/*
 * Fetches the camera's general video coding settings with one HTTP GET and turns the plain-text
 * reply into a SettingVideoCoding for a main and an alternative stream. instanceHttpRequest
 * supplies the GET, and instanceResponse wraps the returned ApiResult in Response. Response does
 * all of its parsing in its init block, so the setting is complete as soon as the object exists.
 * The reply is read as key=value pairs, and only keys the parser recognises change the setting.
 */
package ru.brinetia.intercom.controllers.api.http.video

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingVideoCoding
import java.util.regex.Pattern

class RVideoCodingGetSvCamera(
    device: Device
) : RIntercomRequest<RVideoCodingGetSvCamera.Response>(device) {

    /**
     * The URL is getServer() plus a fixed CGI query, and both timeouts use
     * Constants.REQUEST_TIMEOUT.
     */
    override fun instanceHttpRequest(): HttpRequest = HttpRequest()
        .setUrl("${getServer()}/cgi-bin/operator/operator.cgi?action=get.video.general&format=inf")
        .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
        .setReadTimeout(Constants.REQUEST_TIMEOUT)
        .setGET()

    override fun instanceResponse(result: ApiResult): Response = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        val setting: SettingVideoCoding = SettingVideoCoding()

        init {
            // Both groups are greedy, so a piece splits at its last '=': "a=b=c" gives param "a=b"
            // and value "c". A piece with no '=' does not match and is ignored.
            val pattern = Pattern.compile("(.*)=(.*)")
            // Pairs may be separated by commas or line breaks. A CRLF leaves an empty piece
            // between CR and LF, and that piece then fails to match.
            val response = result.text.split(Pattern.compile(",|\r|\n"))

            for (s in response) {
                val matcher = pattern.matcher(s)
                if (matcher.matches()) {
                    // Trimming drops every character up to and including space, so tabs and other
                    // control characters around keys and values go too.
                    val param = matcher.group(1).trim { it <= ' ' }
                    val value = matcher.group(2).trim { it <= ' ' }

                    // Keys ending in _0 feed the MAIN stream and keys ending in _1 feed the
                    // ALTERNATIVE one, and any other key is skipped. Numeric values go through
                    // toInt, so non-integer text throws NumberFormatException out of the
                    // constructor. The alternative codec can come from two keys, and whichever
                    // appears later in the reply is set last.
                    if (param == "media_profile_codec_0") setting.setEncType(SettingVideoCoding.Stream.MAIN, codecName(value))
                    else if (param == "media_profile_gop_0") setting.setKeyInterval(SettingVideoCoding.Stream.MAIN, value.toInt())
                    else if (param == "media_profile_framerate_0") setting.setFrameRate(SettingVideoCoding.Stream.MAIN, value.toInt())
                    else if (param == "media_profile_ratecontrol_targetBitrate_0") setting.setBitrate(SettingVideoCoding.Stream.MAIN, value.toInt())

                    else if (param == "root.Image.I0.Appearance.Stream.S1.EncodeType") setting.setEncType(SettingVideoCoding.Stream.ALTERNATIVE, value)
                    else if (param == "media_profile_codec_1") setting.setEncType(SettingVideoCoding.Stream.ALTERNATIVE, codecName(value))

                    else if (param == "media_profile_gop_1") setting.setKeyInterval(SettingVideoCoding.Stream.ALTERNATIVE, value.toInt())
                    else if (param == "media_profile_framerate_1") setting.setFrameRate(SettingVideoCoding.Stream.ALTERNATIVE, value.toInt())
                    else if (param == "media_profile_ratecontrol_targetBitrate_1") setting.setBitrate(SettingVideoCoding.Stream.ALTERNATIVE, value.toInt())

                }
            }
        }

        /** Both streams number their codec alike: 3 is h265, 2 is mjpeg, any other h264. */
        private fun codecName(value: String) = if (value == "3") "h265" else if (value == "2") "mjpeg" else "h264"

    }

}
