/*
 * Turns one 20-byte little-endian SD-card file record into fields, either from a byte array or by
 * reading exactly LENGTH bytes from a stream through from(). The raw tmStart and tmEnd stay in
 * their SDK encoding. timeStart, timeEnd and duration convert them through ControllerApiSdk on
 * each access, and isSnapshot tests the photo bit of the record type.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card

import com.evsaria.dev.java.tools.ToolsDate
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk

class MSdCardFileInfo {

    var nRecType = SdCardRequestDayContent.REC_TYPE_NONE
    var nOpenChannel = 0.toByte()
    var nSubChannel = 0.toByte()
    var mark = 0.toByte()
    var rsvd = 0.toByte()
    var tmStart = 0
    var tmEnd = 0
    var nRecSize = 0

    constructor()

    /**
     * Reads, in order, a 4-byte type, four single bytes and three 4-byte ints, 20 bytes in all to
     * match LENGTH; a shorter array makes ByteBuffer throw BufferUnderflowException.
     */
    constructor(src: ByteArray) {
        val buffer = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN)
        nRecType = buffer.int
        nOpenChannel = buffer.get()
        nSubChannel = buffer.get()
        mark = buffer.get()
        rsvd = buffer.get()
        tmStart = buffer.int
        tmEnd = buffer.int
        nRecSize = buffer.int
    }

    val timeStart: Long
        get() = ControllerApiSdk.parseSdkDateToDate(tmStart)


    val timeEnd: Long
        get() = ControllerApiSdk.parseSdkDateToDate(tmEnd)


    val duration: Long
        get() = timeEnd - timeStart

    /**
     * Kotlin's and binds tighter than !=, so this tests only the photo bit; that bit is the Int
     * sign bit, so any negative nRecType counts as a snapshot.
     */
    val isSnapshot: Boolean
        get() = nRecType and SdCardRequestDayContent.REC_TYPE_PHOTO != 0

    override fun toString(): String {
        return "HeaderFileInfo(nRecType[$nRecType] nOpenChannel[$nOpenChannel] nSubChannel[$nSubChannel] mark[$mark] rsvd[$rsvd] tmStart[$tmStart(${ToolsDate.dateToStringFull(timeStart)})] tmEnd[$tmEnd(${ToolsDate.dateToStringFull(timeEnd)})] nRecSize[$nRecSize])"
    }

    override fun equals(other: Any?): Boolean {
        return if (other is MSdCardFileInfo) {
            nRecType == other.nRecType
                    && nOpenChannel == other.nOpenChannel
                    && nSubChannel == other.nSubChannel
                    && mark == other.mark
                    && rsvd == other.rsvd
                    && tmStart == other.tmStart
                    && tmEnd == other.tmEnd
                    && nRecSize == other.nRecSize
        } else super.equals(other)
    }

    companion object {

        const val LENGTH = 20

        @Throws(IOException::class)
        fun from(inputStream: DataInputStream): MSdCardFileInfo {
            // readFully blocks until all 20 bytes arrive, or throws EOFException if the stream
            // ends first.
            val b = ByteArray(LENGTH)
            inputStream.readFully(b)
            return MSdCardFileInfo(b)
        }
    }

}
