/*
 * Serializes a short media frame header: two flags, a stream code, a buffer size and a timestamp,
 * each written at a fixed width and joined in declaration order.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.headers

import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk

class HV_FRAME_HEAD {

    var zeroFlag:Int = 0
    var oneFlag:Int = 0
    var steamFlag:Int = 0 //Код потока;
    var bufferSize:Int = 0 //Размер буфера в байтах;
    var timestamp:Int = 0 //Медиа пакета в единицу времени;

    fun serializeData():ByteArray{
        return ControllerApiSdk.concatArrays(
                    ControllerApiSdk.numToByte(zeroFlag,2),
                    ControllerApiSdk.numToByte(oneFlag,1),
                    ControllerApiSdk.numToByte(steamFlag,1),
                    ControllerApiSdk.numToByte(bufferSize,4),
                    ControllerApiSdk.numToByte(timestamp,4))
    }

    companion object {
        /**
         * 12 is 2+1+1+4+4, the widths passed to numToByte above, with oneFlag and steamFlag taking
         * one byte each.
         */
        const val LENGTH = 12
    }
}
