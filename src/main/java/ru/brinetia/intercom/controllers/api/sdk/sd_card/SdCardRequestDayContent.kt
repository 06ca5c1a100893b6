/*
 * Asks a device, over a socket to a server picked by ControllerCloud, for its SD-card recordings
 * between two dates. make runs connect on a worker thread and posts the array or the exception
 * back through ToolsThreads.main, dropping both once release has been called. connect logs in,
 * sends the 0x32 search command with a Header body, waits for the reply and keeps only the records
 * inside the range.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card

import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsDate
import com.evsaria.dev.java.tools.ToolsThreads
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.api.sdk.exception.SdCardException
import ru.brinetia.intercom.controllers.api.sdk.exception.SdCardNotFound
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderAccept
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderComm
import ru.brinetia.intercom.controllers.cloud.ControllerCloud
import ru.brinetia.intercom.models.Device

class SdCardRequestDayContent(val device: Device, val startDate: Long, val endDate: Long, val snapshotsMode: Boolean) {

    /**
     * Assigned in connect before any I/O so that release can close it from another thread; it is
     * null until then, so an early release only sets the flag.
     */
    private var socket: Socket? = null
    /**
     * Converted once; the same SDK values go into the search request and into the filter in
     * connect.
     */
    private var tmStart = ControllerApiSdk.parseDateToSdkDate(startDate)
    private var tmEnd = ControllerApiSdk.parseDateToSdkDate(endDate)
    internal var released = false

    fun release() {
        released = true
        socket?.close()
    }

    fun make(onResult: (Array<MSdCardFileInfo>) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                val infos = connect()
                ToolsThreads.main {
                    // Checked inside the posted block, so a release that happens after the worker
                    // finishes but before this block runs still suppresses the callback.
                    if (released) return@main
                    onResult(infos)
                }
            } catch (e: Exception) {
                ToolsThreads.main {
                    if (released) return@main
                    onError(e)
                }
            }
        }
    }

    @Throws(IOException::class)
    internal fun connect(): Array<MSdCardFileInfo> {
        val socket = Socket(ControllerCloud.getServer(device, true, true), device.dataPort)
        this.socket = socket
        // Any single blocking read that takes longer than 30 s throws SocketTimeoutException,
        // which make delivers to onError.
        socket.soTimeout = 30000
        val stream = DataInputStream(socket.getInputStream())
        val outputStream = socket.getOutputStream()
        outputStream.write(createAcceptHead())
        outputStream.flush()
        val comm = HeaderComm.from(stream)
        // An errorCode of 10 is reported with its own code; any flag other than 10 or MAGIC_FLAG
        // becomes SdCardException(0).
        if (comm.errorCode == 10) throw SdCardException(comm.errorCode)
        if (comm.flag != 10 && comm.flag != ControllerApiSdk.MAGIC_FLAG) throw SdCardException(0)

        outputStream.write(getHeader())
        outputStream.flush()
        // Wait up to 10 seconds for the reply
        var c = 10000
        // c counts down milliseconds: up to 100 sleeps of 100 ms, leaving as soon as one byte is
        // readable.
        while (c > 0)
            if (stream.available() < 1) {
                ToolsThreads.sleep(100)
                c -= 100
            } else
                break
        // Checked again after the loop, so only a real timeout, not an early break, raises
        // SdCardNotFound.
        if (stream.available() < 1) throw SdCardNotFound()

        val comm2 = HeaderComm.from(stream)
        info("XSDK <- $comm2")
        if (comm2.flag != 10 && comm2.flag != ControllerApiSdk.MAGIC_FLAG) throw SdCardException(0)


        val list = ArrayList<MSdCardFileInfo>()
        // A reply with an error code or an empty buffer yields an empty array, not an exception.
        if (comm2.bufferSize > 0 && comm2.errorCode == 0) {

            // Integer division: a bufferSize of 50 gives 2 records, and the last 10 bytes are left
            // unread.
            val count = comm2.bufferSize / MSdCardFileInfo.LENGTH
            for (i in 0 until count) {
                val fileInfo = MSdCardFileInfo.from(stream)
                info("XSDK <- [${(i + 1)}/$count] $fileInfo")
                // Keeps only records that lie wholly inside the range, compared as raw SDK ints;
                // one that starts before tmStart or ends after tmEnd is dropped.
                if (fileInfo.tmStart >= tmStart && fileInfo.tmEnd <= tmEnd) list.add(fileInfo)
            }

        }


        socket.close();

        return list.toTypedArray()
    }

    private fun createAcceptHead(): ByteArray {
        val ah = HeaderAccept()
        ah.userName = (device.user)
        ah.password = (device.password)
        // MAGIC_FLAG is one of the two flag values accepted in the replies.
        ah.flag = (ControllerApiSdk.MAGIC_FLAG)
        ah.socketType = (3)
        ah.misc = (0)
        return ah.serializeData()
    }

    private fun getHeader(): ByteArray {
        val schFile = Header()
        schFile.nRecType = REC_TYPE_ALL
        // In snapshot mode the type becomes 0xFF or 0x80000000, which is 0x800000FF, a negative
        // Int.
        if (snapshotsMode) schFile.nRecType = schFile.nRecType or REC_TYPE_PHOTO

        schFile.tmStart = tmStart
        schFile.tmEnd = tmEnd

        val schFileBytes = schFile.serializeData()

        val ghComm = HeaderComm()
        ghComm.flag = ControllerApiSdk.MAGIC_FLAG
        ghComm.command = 0x32
        ghComm.logonID = 0
        ghComm.priority = 1
        ghComm.misc = 0
        // Tells the device how many body bytes follow the command header; the two are concatenated
        // in that order.
        ghComm.bufferSize = schFileBytes.size

        val bytes = ghComm.serializeData()
        info("XSDK -> $ghComm")
        info("XSDK -> $schFile")
        return ControllerApiSdk.concatArrays(bytes, schFileBytes)
    }

    /**
     * Search request body: the record type, two channel bytes, two reserved zero bytes and the
     * SDK-encoded range, serialized in that order.
     */
    class Header {
        var nRecType = REC_TYPE_NONE
        var nOpenChannel = 0.toByte()
        var nSubChannel = 0.toByte()
        var rsvd = ByteArray(2)
        var tmStart = 0
        var tmEnd = 0

        fun serializeData(): ByteArray {
            return ToolsCollections.combine(
                    ControllerApiSdk.numToByte(nRecType),
                    ControllerApiSdk.numToByte(nOpenChannel),
                    ControllerApiSdk.numToByte(nSubChannel),
                    rsvd,
                    ControllerApiSdk.numToByte(tmStart),
                    ControllerApiSdk.numToByte(tmEnd))
        }

        override fun toString(): String {
            return "Header(nRecType[$nRecType] nOpenChannel[$nOpenChannel] nSubChannel[$nSubChannel] rsvd[${rsvd[0]},${rsvd[1]}] tmStart[$tmStart (${ToolsDate.dateToStringFull(ControllerApiSdk.parseSdkDateToDate(tmStart))})] tmEnd[$tmEnd (${ToolsDate.dateToStringFull(ControllerApiSdk.parseSdkDateToDate(tmEnd))}])"
        }


    }

    companion object {
        /**
         * Bit flags for record types. REC_TYPE_ALL sets the low eight bits, while PREREC and PHOTO
         * are high bits, with PHOTO being the Int sign bit.
         */
        val REC_TYPE_NONE = 0x00
        val REC_TYPE_SENSOR = 0x01
        val REC_TYPE_MOTION = 0x02
        val REC_TYPE_VILOST = 0x04
        val REC_TYPE_RFALM = 0x08
        val REC_TYPE_NETALM = 0x10
        val REC_TYPE_TIMER = 0x20
        val REC_TYPE_MANUAL = 0x40
        val REC_TYPE_ALL = 0xFF
        val REC_TYPE_PREREC = 0x40000000
        val REC_TYPE_PHOTO = 0x80000000.toInt()
    }

}
