/*
 * Parses a logon talk record from raw bytes into typed fields, following the C struct quoted
 * below: a 4-byte version, a 128-byte device name, then five 4-byte ints. Each int is read by
 * copying its slice and wrapping it in a little-endian ByteBuffer, and the offsets run back to
 * back up to LENGTH.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.headers

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Arrays

// typedef struct{
//    int nVer; //版本号
//    char szDeviceName[128]; //设备名称
//    int nMachineType; //设备类型
//    int audioEncodeType;//音频编码类型,对应于帧头结构体中的audioEncodeType
//    int audioChannels;//音频通道数
//    int audioBits;//音频fmt格式
//    int audioSamples;//音频采样率
//}LOGON_TALK_INFO, *LPTELOGON_TALK_INFO;

class LOGON_TALK_INFO(src: ByteArray) {
    var version:Int = 0
    var deiceName:String = ""
    var nMachineType:Int = 0
    var audioEncodeType:Int = 0
    var audioChannels:Int = 0
    var audioBits:Int = 0
    var audioSamples:Int = 0
    init {
        // Arrays.copyOfRange zero-pads a slice that runs past the end of src but throws when its
        // start is beyond src.length, so src needs at least 148 bytes, and a 148-byte src reads
        // audioSamples as 0.
        var buffer: ByteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(src, 0, 4)).order(ByteOrder.LITTLE_ENDIAN)
        version = buffer.int

        var stringBytes = Arrays.copyOfRange(src, 4, 132)
        var charset = Charset.forName("UTF-8")
        deiceName = String(stringBytes, charset)

        buffer = ByteBuffer.wrap(Arrays.copyOfRange(src, 132, 136)).order(ByteOrder.LITTLE_ENDIAN)
        nMachineType = buffer.int

        buffer = ByteBuffer.wrap(Arrays.copyOfRange(src, 136, 140)).order(ByteOrder.LITTLE_ENDIAN)
        audioEncodeType = buffer.int

        buffer = ByteBuffer.wrap(Arrays.copyOfRange(src, 140, 144)).order(ByteOrder.LITTLE_ENDIAN)
        audioChannels = buffer.int

        buffer = ByteBuffer.wrap(Arrays.copyOfRange(src, 144, 148)).order(ByteOrder.LITTLE_ENDIAN)
        audioBits = buffer.int

        buffer = ByteBuffer.wrap(Arrays.copyOfRange(src, 148, 152)).order(ByteOrder.LITTLE_ENDIAN)
        audioSamples = buffer.int

    }
    companion object {
        /**
         * 152 is 4 + 128 + 5×4, the end offset of the last field read in init.
         */
        const val LENGTH = 152
    }
}
