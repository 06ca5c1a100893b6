/*
 * Reads video encoding settings from cameras that answer param.cgi?action=list and maps them into
 * a SettingVideoCoding for the MAIN and ALTERNATIVE streams. Response parses key=value entries the
 * same way as the videocoding variant, but accepts two key families: the Stream.S0/S1 keys and the
 * H264/H264_2 keys. Both families can set the same stream, so the result depends on the order of
 * entries in the reply. The frameRates set stops a later key-frame interval from overwriting a
 * frame rate that a Framerate key already set.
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

//Для камер BD
class RVideoCodingGetBdCamera(device: Device) : RIntercomRequest<RVideoCodingGetBdCamera.Response>(device) {

    /**
     * Uses the admin param.cgi path with the same shared timeout for connecting and reading.
     */
    override fun instanceHttpRequest() = HttpRequest()
            .setUrl("${getServer()}/cgi-bin/admin/param.cgi?action=list")
            .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
            .setReadTimeout(Constants.REQUEST_TIMEOUT)
            .setGET()


    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result) {

        val setting = SettingVideoCoding()

        init {
            // The greedy groups split each entry at its last '='; pieces without '=' are ignored.
            val p: Pattern = Pattern.compile("(.*)=(.*)")

            val settings = result.text.split(Pattern.compile(",|\r|\n"))
            // Streams whose frame rate came from a Framerate key, which the key-frame interval
            // of the older keys does not override.
            val frameRates = HashSet<SettingVideoCoding.Stream>()

            for (s in settings) {
                val m = p.matcher(s)
                if (!m.matches()) continue
                val k = m.group(1)!!.trim()
                val v = m.group(2)!!.trim()

                // Later entries overwrite earlier ones for the same stream. For example,
                // S0.EncodeType=h265 followed by H264Compression leaves MAIN as "h264", since the
                // H264Compression value itself is ignored. A non-numeric value on any numeric key
                // throws from toInt and aborts the Response.
                when (k) {

                    "root.Image.I0.Appearance.Stream.S0.EncodeType" -> setting.setEncType(SettingVideoCoding.Stream.MAIN, v)
                    "root.Image.I0.Appearance.Stream.S1.EncodeType" -> setting.setEncType(SettingVideoCoding.Stream.ALTERNATIVE, v)
                    "root.Image.I0.Appearance.H264Compression" -> setting.setEncType(SettingVideoCoding.Stream.MAIN, "h264")
                    "root.Image.I0.Appearance.H264_2Compression" -> setting.setEncType(SettingVideoCoding.Stream.ALTERNATIVE, "h264")
                    "root.Image.I0.Appearance.Stream.S0.VideoKeyFrameInterval" -> setting.setKeyInterval(SettingVideoCoding.Stream.MAIN, v.toInt())
                    "root.Image.I0.Appearance.Stream.S1.VideoKeyFrameInterval" -> setting.setKeyInterval(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                    "root.Image.I0.Appearance.H264VideoKeyFrameInterval" -> {
                        // This key sets MAIN's key interval and also fills its frame rate from the
                        // same number.
                        setting.setKeyInterval(SettingVideoCoding.Stream.MAIN, v.toInt())
                        // The frame-rate write is skipped once S0.Framerate has been seen. With
                        // S0.Framerate=25 and then H264VideoKeyFrameInterval=50, MAIN keeps frame
                        // rate 25 and gets key interval 50. In the opposite order, 50 is written
                        // first and the Framerate entry then replaces it with 25, so both orders
                        // end at 25.
                        if (SettingVideoCoding.Stream.MAIN !in frameRates) setting.setFrameRate(SettingVideoCoding.Stream.MAIN, v.toInt())
                    }
                    "root.Image.I0.Appearance.H264_2VideoKeyFrameInterval" -> {
                        // This is the same dual write for ALTERNATIVE, using this key's number as
                        // its key interval.
                        setting.setKeyInterval(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                        // Guarded by S1.Framerate in the same way: a frame rate already taken from
                        // S1.Framerate is left unchanged.
                        if (SettingVideoCoding.Stream.ALTERNATIVE !in frameRates) setting.setFrameRate(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                    }
                    "root.Image.I0.Appearance.Stream.S0.Framerate" -> { setting.setFrameRate(SettingVideoCoding.Stream.MAIN, v.toInt()); frameRates.add(SettingVideoCoding.Stream.MAIN) }
                    "root.Image.I0.Appearance.Stream.S1.Framerate" -> { setting.setFrameRate(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt()); frameRates.add(SettingVideoCoding.Stream.ALTERNATIVE) }
                    "root.Image.I0.Appearance.Stream.S0.Bitrate" -> setting.setBitrate(SettingVideoCoding.Stream.MAIN, v.toInt())
                    "root.Image.I0.Appearance.Stream.S1.Bitrate" -> setting.setBitrate(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())
                    "root.Image.I0.Appearance.H264Bitrate" -> setting.setBitrate(SettingVideoCoding.Stream.MAIN, v.toInt())
                    "root.Image.I0.Appearance.H264_2Bitrate" -> setting.setBitrate(SettingVideoCoding.Stream.ALTERNATIVE, v.toInt())

                }

            }

        }


    }
}
