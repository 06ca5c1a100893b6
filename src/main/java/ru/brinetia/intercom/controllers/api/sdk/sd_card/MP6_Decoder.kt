/*
 * Splits a growing byte stream into audio and video frame records and hands each finished frame to
 * a callback. onNewData prepends any bytes left over from the previous call to the new data, then
 * calls parse repeatedly. parse optionally skips a 16-byte header, reads a 12-byte root header,
 * and builds a FrameAudio or FrameVideo from the same buffer. Those constructors read their fields
 * in declaration order and then the payload. A read past the end ends the loop and rewinds to the
 * start of the unfinished record, so that record is parsed again once more bytes arrive.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card

import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsMapper
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MP6_Decoder {

    companion object {

        val START_FLAG = 0x06070809
        val END_FLAG = 0x0a0b0c0d

        val MP6_HEADER_FLAG_HHDV = 0x48484456 // HHDV
        val MP6_HEADER_FLAG_MYAV = 0x4d594156 // MYAV

        val STREAM_FLAG_VP = 0x0b.toByte()
        val STREAM_FLAG_KEY_FRAME_V2 = 0x0c.toByte()
        val STREAM_FLAG_A = 0x0d.toByte()
        val STREAM_FLAG_KEY_FRAME = 0x0e.toByte()

        enum class StreamFormat {
            H264, MJPEG,
            G726, PCMA, PCMU, AAC,
            NONE
        }

    }

    /**
     * Holds bytes not yet consumed, from position to limit; starts empty so the first call has
     * nothing to carry over.
     */
    private var buffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN)
    var onVideoFrame: (FrameVideo) -> Unit = {}
    var onAudioFrame: (FrameAudio) -> Unit = {}

    fun onNewData(newData: ByteArray) {
        // Copies only the unconsumed tail, so a partial record from earlier calls stays in front
        // of the new bytes.
        val currentData = ToolsCollections.subarray(buffer.array(), buffer.position(), buffer.limit() - buffer.position())
        buffer = ByteBuffer.wrap(ToolsCollections.combine(arrayOf(currentData, newData))).order(ByteOrder.LITTLE_ENDIAN)
        // Parse frames until the data runs out, then rewind to the start of the incomplete frame
        var pos = 0
        // The loop has no normal exit; only an exception ends it, and an IllegalArgumentException
        // from readFrameData is not caught here.
        try {
            while (true) {
                pos = buffer.position()
                parse()
            }
        } catch (e: BufferUnderflowException) {
            // A callback runs only after its frame is fully built, so rewinding to the record
            // start never repeats a delivered frame.
            buffer.position(pos)
        }
    }

    private fun parse() {
        // Peeks four bytes and steps back, so the header constructors below read those bytes
        // again.
        val bytes4 = byteArrayOf(buffer.get(), buffer.get(), buffer.get(), buffer.get())
        val bytes4ToInt = ToolsMapper.toInt(bytes4)
        buffer.position(buffer.position() - 4)

        //  MP6 Header
        if (bytes4ToInt == MP6_HEADER_FLAG_HHDV || bytes4ToInt == MP6_HEADER_FLAG_MYAV) {
            // Building the header moves the buffer past its 16 bytes (4 + 4 + 8) before the root
            // header is read.
            val mp6Header = MP6_Header(buffer)
        }

        //  Root Header
        val rootHeader = Root_Header(buffer)

        //  Frame Audio or Video
        if (rootHeader.streamFlag == STREAM_FLAG_A) {
            // Only the audio flag takes this branch; every other streamFlag value, including both
            // key-frame flags, is decoded as video.
            val frame = FrameAudio(rootHeader.zeroFlag, rootHeader.oneFlag, rootHeader.streamFlag, rootHeader.nByteNum, rootHeader.nHeaderTimestamp, buffer)
            onAudioFrame.invoke(frame)
        } else {
            val frame = FrameVideo(rootHeader.zeroFlag, rootHeader.oneFlag, rootHeader.streamFlag, rootHeader.nByteNum, rootHeader.nHeaderTimestamp, buffer)
            onVideoFrame.invoke(frame)
        }
    }

    class MP6_Header(buf: ByteBuffer) {

        var magicFlag = buf.int
        var majorVideoType = buf.get()
        var minorVideoType = buf.get()
        var majorAudioType = buf.get()
        var minorAudioType = buf.get()
        var reserved = byteArrayOf(buf.get(), buf.get(), buf.get(), buf.get(), buf.get(), buf.get(), buf.get(), buf.get())

        override fun toString(): String {
            return "MP6_Header(magicFlag[$magicFlag] majorVideoType[$majorVideoType] minorVideoType[$minorVideoType] majorAudioType[$majorAudioType] minorAudioType[$minorAudioType] reserved[$reserved])"
        }

    }

    open class Frame

    /**
     * Reads 12 bytes: 2 + 1 + 1 + 4 + 4, in the buffer's little-endian order.
     */
    class Root_Header(buf: ByteBuffer) {

        var zeroFlag = buf.short
        var oneFlag = buf.get()
        var streamFlag = buf.get()
        var nByteNum = buf.int
        var nHeaderTimestamp = buf.int

        override fun toString(): String {
            return "Video_Header(zeroFlag[$zeroFlag] oneFlag[$oneFlag] streamFlag[$streamFlag] nByteNum[$nByteNum] nHeaderTimestamp[$nHeaderTimestamp]])"
        }

    }

    class FrameVideo(
            var zeroFlag: Short,
            var oneFlag: Byte,
            var streamFlag: Byte,
            var nByteNum: Int,
            var nHeaderTimestamp: Int,
            buf: ByteBuffer)

        : Frame() {

        /**
         * The fixed fields take 32 bytes: 4 + 5 × 2 + 3 + 7 + 4 + 4.
         */
        var nStartFlag = buf.int
        var nVer = buf.short
        var nLength = buf.short
        var nVideoEncodeType = buf.short
        var nVideoWidth = buf.short
        var nVideoHeight = buf.short
        var cPal = buf.get()
        var cTwoFeild = buf.get()
        var nFrameRate = buf.get()
        var szReserve = byteArrayOf(buf.get(), buf.get(), buf.get(), buf.get(), buf.get(), buf.get(), buf.get())
        var nTimestamp = buf.int
        var nEndFlag = buf.int
        /**
         * Payload length is nByteNum minus nLength; for example, nByteNum 1032 with nLength 32
         * gives 1000 payload bytes.
         */
        var data = readFrameData(buf, nByteNum - nLength)

        /**
         * Only codes 1 and 3 are recognized; any other value gives NONE.
         */
        fun getStreamFormat(): StreamFormat {
            return when (nVideoEncodeType) {
                1.toShort() -> StreamFormat.H264
                3.toShort() -> StreamFormat.MJPEG
                else -> StreamFormat.NONE
            }
        }

        override fun toString(): String {
            return "Video_Header(zeroFlag[$zeroFlag] oneFlag[$oneFlag] streamFlag[$streamFlag] nByteNum[$nByteNum] nHeaderTimestamp[$nHeaderTimestamp] nStartFlag[$nStartFlag] " +
                    "nVer[$nVer] nLength[$nLength] nTimestamp[$nTimestamp] nEndFlag[$nEndFlag] nVideoEncodeType[$nVideoEncodeType] nVideoWidth[$nVideoWidth] nVideoHeight[$nVideoHeight] " +
                    "cPal[$cPal] cTwoFeild[$cTwoFeild] nFrameRate[$nFrameRate] szReserve[$szReserve] " +
                    "getStreamFormat[${getStreamFormat()}] data.size[${data.size}])"
        }

        /**
         * True for either key-frame flag value; the flag comes from the root header, not from the
         * video fields.
         */
        val isKey: Boolean
            get() = this.streamFlag == MP6_Decoder.STREAM_FLAG_KEY_FRAME || this.streamFlag == MP6_Decoder.STREAM_FLAG_KEY_FRAME_V2

    }

    class FrameAudio(
            var zeroFlag: Short,
            var oneFlag: Byte,
            var streamFlag: Byte,
            var nByteNum: Int,
            var nHeaderTimestamp: Int,
            buf: ByteBuffer)

        : Frame() {

        /**
         * The fixed fields take 32 bytes: 4 + 3 × 2 + 2 × 2 + 2 + 4 × 4.
         */
        var nStartFlag = buf.int
        var nVer = buf.short
        var nLength = buf.short
        var nAudioEncodeType = buf.short
        var nAudioChannels = buf.short
        var nAudioBits = buf.short
        var szReserve = byteArrayOf(buf.get(), buf.get())
        var nAudioSamples = buf.int
        var nAudioBitrate = buf.int
        var nTimestamp = buf.int
        var nEndFlag = buf.int
        var data = readFrameData(buf, nByteNum - nLength)

        /**
         * Codes 1, 3, 7 and 8 are recognized; any other value gives NONE.
         */
        fun getStreamFormat(): StreamFormat {
            return when (nAudioEncodeType) {
                1.toShort() -> StreamFormat.G726
                3.toShort() -> StreamFormat.PCMA
                7.toShort() -> StreamFormat.PCMU
                8.toShort() -> StreamFormat.AAC
                else -> StreamFormat.NONE
            }
        }

        override fun toString(): String {
            return "Audio_Header(zeroFlag[$zeroFlag] oneFlag[$oneFlag] streamFlag[$streamFlag] nByteNum[$nByteNum] nHeaderTimestamp[$nHeaderTimestamp] nStartFlag[$nStartFlag] " +
                    "nVer[$nVer] nLength[$nLength] nTimestamp[$nTimestamp] nEndFlag[$nEndFlag] nAudioEncodeType[$nAudioEncodeType] nAudioChannels[$nAudioChannels] " +
                    "nAudioBits[$nAudioBits] nAudioSamples[$nAudioSamples] nAudioBitrate[$nAudioBitrate] szReserve[$szReserve] " +
                    "getStreamFormat[${getStreamFormat()}] data.size[${data.size}])"
        }

    }

}

/**
 * Both checks run before any bytes are read. A negative size escapes onNewData to its caller. A
 * size beyond remaining() raises the same underflow as a short field read, so onNewData waits for
 * more data.
 */
private fun readFrameData(buf: ByteBuffer, size: Int): ByteArray {
    if (size < 0) throw IllegalArgumentException("Invalid frame size: $size")
    if (size > buf.remaining()) throw BufferUnderflowException()
    val data = ByteArray(size)
    buf.get(data)
    return data
}
