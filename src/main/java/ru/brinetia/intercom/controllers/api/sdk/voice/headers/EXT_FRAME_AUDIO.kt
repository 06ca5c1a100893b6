package ru.brinetia.intercom.controllers.api.sdk.voice.headers

import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk

class EXT_FRAME_AUDIO {
    var audioEncodeType:Int = 0 //Тип кодирования аудио данных;
    var audioChannels:Int = 0 //Число аудио каналов;
    var audioBits:Int = 0 //Бит на аудио пакет;
    var reserve:String = "" //Резерв;
    var audioSamples:Int = 0 //Число отсчетов на секунду;
    var audioBitrate:Int = 0 //Битрейт аудио пакета;




    /**
     * Field widths 2+2+2+2+4+4 sum to 16, matching LENGTH; changing any width or order changes the
     * wire layout and breaks that match.
     */
    fun serializeData():ByteArray{
        return ControllerApiSdk.concatArrays(
                    ControllerApiSdk.numToByte(audioEncodeType,2),
                    ControllerApiSdk.numToByte(audioChannels,2),
                    ControllerApiSdk.numToByte(audioBits,2),
                    ControllerApiSdk.stringToByte(reserve,2),
                    ControllerApiSdk.numToByte(audioSamples,4),
                    ControllerApiSdk.numToByte(audioBitrate,4))
    }

    companion object {
        /**
         * Must equal the byte count produced by serializeData.
         */
        const val LENGTH = 16
    }
}
