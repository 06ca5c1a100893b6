/*
 * Builds the outer audio frame header as bytes: each field is written in declaration order at a
 * fixed width, and the nested EXT_FRAME_AUDIO block is serialized between the length and the
 * timestamp.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.headers

import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk

class EXT_FRAME_AUDIO_HEAD {

    var startFlag:Long = 0
    var nVer:Int = 0 // Версия протрокола;
    var leight:Int = 0 // Размер фрейма;
    var frameInfo:EXT_FRAME_AUDIO = EXT_FRAME_AUDIO();
    var timestamp:Int = 0  // Медиа пакета в единицу времени;
    var endFlag:Int = 0


    fun serializeData():ByteArray{
        return ControllerApiSdk.concatArrays(
                    ControllerApiSdk.numToByte(startFlag,4),
                    ControllerApiSdk.numToByte(nVer,2),
                    ControllerApiSdk.numToByte(leight,2),
                    frameInfo.serializeData(),
                    ControllerApiSdk.numToByte(timestamp,4),
                    ControllerApiSdk.numToByte(endFlag,4))
    }

    companion object {
        /**
         * 32 is the sum of the widths 4+2+2+16+4+4, with the nested block counted at its own
         * LENGTH of 16, so widths, order and this constant must change together.
         */
        const val LENGTH = 32
    }
}
