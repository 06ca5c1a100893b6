/*
 * Downloads a recording from the device over a socket into a temporary file, then hands the file
 * back to the caller in chunks. make starts a worker thread that runs connectAndReadIntoFile and
 * then readFile, deletes the file and calls the finish callback. Any exception is logged and
 * passed to onError on the main thread unless release was called first. release and the socket
 * field are shared between the caller and the worker: closing the socket makes a blocked read on
 * the worker fail.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card

import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsMath
import com.evsaria.dev.java.tools.ToolsThreads

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Socket

import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.api.sdk.exception.SdCardException
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderAccept
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderComm
import ru.brinetia.intercom.controllers.cloud.ControllerCloud
import ru.brinetia.intercom.models.Device

/**
 * device supplies the server lookup, data port and credentials, and mCardFile supplies the time
 * range, channels and snapshot flag of the request.
 */
class SdCardRequestFile(val device: Device, val mCardFile: MSdCardFileInfo) {

    companion object{
        /**
         * These values go into Header.nRecType, and the photo value is chosen when
         * mCardFile.isSnapshot is true.
         */
        val REC_TYPE_VIDEO = 0
        val REC_TYPE_PHOTO = 1
    }

    private var released = false

    private var socket: Socket? = null
    /**
     * Called on the main thread after every received header with the running total of payload
     * bytes.
     */
    var onProgress: (downSize:Int) -> Unit = {}

    /**
     * Closing the socket makes a blocked read in connectAndReadIntoFile throw, and because
     * released is already true, make only logs that error and does not call onError.
     */
    fun release(){
        released = true
        socket?.close()
    }

    /**
     * onFrame_worker and onFinish_worker run on the worker thread, and only onError is posted to
     * the main thread.
     */
    fun make(onFrame_worker: (dataBuf: ByteArray) -> Unit, onFinish_worker: () -> Unit, onError: (ex: Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                ControllerApiSdk.sdCardVideoTempMp6Dir().mkdirs()
                val file = File(ControllerApiSdk.sdCardVideoTempMp6Dir(), "${System.currentTimeMillis()}.mp6")
                file.createNewFile()

                connectAndReadIntoFile(file)
                readFile(file, onFrame_worker)

                file.delete()
                onFinish_worker()
            }catch (e: Exception){
                err("error: $e")
                ToolsThreads.main {
                    if (!released) onError(e)
                }
            }
        }
    }

    /**
     * For a file stream, available() gives the bytes left, so chunks are at most 100 KiB: a 250
     * KiB file yields 100, 100 and 50 KiB arrays, each newly allocated.
     */
    internal fun readFile(file: File, onFrame_worker: (dataBuf: ByteArray) -> Unit) {
        val stream = DataInputStream(FileInputStream(file))
        stream.use {
            while (stream.available() > 0){
                val array = ByteArray(ToolsMath.min(stream.available(), 100*1024))
                stream.readFully(array)
                onFrame_worker(array)
            }
        }
    }

    /**
     * Sends the accept header, checks its answer, sends the request, checks that answer, then
     * appends each message's payload to the file until command 57 arrives.
     */
    internal fun connectAndReadIntoFile(file: File) {
        val ip = ControllerCloud.getServer(device, true, true)

        socket = Socket(ip, device.dataPort)
        // If the device sends nothing for 30 seconds, the read throws and the exception reaches
        // the catch in make.
        socket!!.soTimeout = 30000
        val stream = DataInputStream(socket!!.getInputStream())
        val streamOut = socket!!.getOutputStream()
        val streamOutFile  = DataOutputStream(FileOutputStream(file))

        streamOut.write(createAcceptHead());
        streamOut.flush();


        val headInitAnswer = HeaderComm.from(stream)

        // An errorCode of 10 is reported with that code, while an unexpected flag is reported with
        // code 0.
        if (headInitAnswer.errorCode == 10)
            throw SdCardException(headInitAnswer.errorCode);
        // 10 and MAGIC_FLAG are the accepted answer flags
        if (headInitAnswer.flag != 10 && headInitAnswer.flag != ControllerApiSdk.MAGIC_FLAG) {
            throw SdCardException(0);
        }

        streamOut.write(getHeader());
        streamOut.flush();

        val headAskAnswer = HeaderComm.from(stream)
        info("XSDK SdCardRequestFile <- $headAskAnswer")


        if (headAskAnswer.flag != 10 && headAskAnswer.flag != ControllerApiSdk.MAGIC_FLAG)
            throw SdCardException(0);

        var downSize = 0
        var end = false;
        while (true) {
            val comm = HeaderComm.from(stream);
            info("XSDK SdCardRequestFile <- $comm")

            // Each header is followed by bufferSize payload bytes, copied through a buffer of at
            // most 102400 bytes: bufferSize 250000 is written as 102400, 102400 and 45200.
            if (comm.bufferSize > 0) {
                val buffer = ByteArray(ToolsMath.min(comm.bufferSize, 100*1024))
                var remaining = comm.bufferSize
                while (remaining > 0) {
                    val count = ToolsMath.min(remaining, buffer.size)
                    stream.readFully(buffer, 0, count)
                    streamOutFile.write(buffer, 0, count)
                    remaining -= count
                }
                streamOutFile.flush()

                downSize += comm.bufferSize
            }


            // Once set, end stays true, so any later 57 reports downSize instead of -1.
            if (comm.command == 56)
                end = true;

            // Command 57 finishes the transfer; without a prior 56 the progress is reported as -1
            if(!end && comm.command == 57){
                ToolsThreads.main { onProgress(-1) }
            } else
                ToolsThreads.main { onProgress(downSize) }


            // A payload carried by the 57 message is already written before the file is closed and
            // the loop ends.
            if (comm.command == 57) {
                try {
                    streamOutFile.close();
                } catch (e: Exception) {
                    err(e)
                }
                break;
            }
        }

        socket!!.close()

    }

    /**
     * Authenticates with the device's user and password, using socketType 3.
     */
    private fun createAcceptHead(): ByteArray {
        val head = HeaderAccept()
        head.userName = device.user
        head.password = device.password
        head.flag = ControllerApiSdk.MAGIC_FLAG
        head.socketType = 3
        head.misc = 0
        return head.serializeData()
    }

    /**
     * The command header's bufferSize equals the body length, so the device knows how many request
     * bytes follow it.
     */
    private fun getHeader(): ByteArray {
        val headInfo = Header()
        headInfo.nRecType = if (mCardFile.isSnapshot) REC_TYPE_PHOTO else REC_TYPE_VIDEO
        headInfo.tmStart = mCardFile.tmStart;
        headInfo.tmEnd = mCardFile.tmEnd;
        headInfo.nOpenChannel = mCardFile.nOpenChannel;
        headInfo.nSubChannel = mCardFile.nSubChannel;
        headInfo.nPlayMode = 1;
        headInfo.nPlaySpeed = 0;
        val bodyInfo = headInfo.serializeData()

        // Command header (51) followed by the request body
        val headerInfo = HeaderComm()
        headerInfo.flag = ControllerApiSdk.MAGIC_FLAG
        headerInfo.command = 51
        headerInfo.logonID = 0
        headerInfo.priority = 1
        headerInfo.misc = 0
        headerInfo.bufferSize = bodyInfo.size
        val headerBuf = headerInfo.serializeData()
        info("XSDK SdCardRequestFile -> $headerInfo")
        info("XSDK SdCardRequestFile -> $headInfo")
        return ControllerApiSdk.concatArrays(headerBuf, bodyInfo)
    }

    class Header{
        var nRecType //0 = RECORD 1 = SNAPSHOT
                = 0
        var tmStart = 0
        var tmEnd = 0
        var nOpenChannel = 0.toByte()
        var nSubChannel = 0.toByte()
        var nPlayMode = 0.toByte()
        var nPlaySpeed = 0.toByte()


        /**
         * The bytes are written in the order open channel, sub channel, play mode, play speed,
         * record type, start and end, which is not the field declaration order.
         */
        fun serializeData(): ByteArray {
            val b_nOpenChannel = ControllerApiSdk.numToByte(nOpenChannel)
            val b_nSubChannel = ControllerApiSdk.numToByte(nSubChannel)
            val b_nPlayMode = ControllerApiSdk.numToByte(nPlayMode)
            val b_nPlaySpeed = ControllerApiSdk.numToByte(nPlaySpeed)
            val b_nRecType = ControllerApiSdk.numToByte(nRecType)
            val b_tmStart = ControllerApiSdk.numToByte(tmStart)
            val b_tmEnd = ControllerApiSdk.numToByte(tmEnd)
            return ToolsCollections.combine(b_nOpenChannel, b_nSubChannel, b_nPlayMode, b_nPlaySpeed, b_nRecType, b_tmStart, b_tmEnd)
        }


        override fun toString(): String {
            return "Header(nOpenChannel[$nOpenChannel] nSubChannel[$nSubChannel] nPlayMode[$nPlayMode] nPlaySpeed[$nPlaySpeed] nRecType[$nRecType] tmStart[$tmStart] tmEnd[$tmEnd])"
        }

    }

}
