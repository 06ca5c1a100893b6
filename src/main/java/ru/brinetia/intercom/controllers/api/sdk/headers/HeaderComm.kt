/*
 * Mirrors a 28-byte block made of seven 4-byte integers. from() reads exactly LENGTH bytes from a
 * stream, and the secondary constructor decodes them as little-endian integers in declaration
 * order. serializeData packs the same seven fields back into bytes in that same order using
 * ControllerApiSdk.numToByte. The no-argument constructor leaves every field at zero so callers
 * can fill a header before serializing it.
 */
package ru.brinetia.intercom.controllers.api.sdk.headers

import com.evsaria.dev.java.tools.ToolsCollections

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk

class HeaderComm() {

    var flag = 0       // 4
    var command = 0    // 4
    var logonID = 0    // 4
    var priority = 0   // 4
    var misc = 0       // 4
    var errorCode = 0  // 4
    var bufferSize = 0 // 4


    companion object {
        /**
         * Seven fields times 4 bytes gives 28; from() sizes its read buffer with this value.
         */
        const val LENGTH = 28

        fun from(inputStream: DataInputStream): HeaderComm {
            val buffer = ByteArray(LENGTH)
            // readFully blocks until all 28 bytes arrive and throws EOFException if the stream
            // ends first, so a partial header is never decoded.
            inputStream.readFully(buffer)
            return HeaderComm(buffer)
        }

    }

    constructor(src: ByteArray) : this() {
        // Fields are read one after another from offset 0. A source shorter than 28 bytes throws
        // BufferUnderflowException, and any extra bytes are ignored. For example, leading bytes 01
        // 00 00 00 give flag = 1.
        val byteBuffer = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN)
        flag = byteBuffer.int
        command = byteBuffer.int
        logonID = byteBuffer.int
        priority = byteBuffer.int
        misc = byteBuffer.int
        errorCode = byteBuffer.int
        bufferSize = byteBuffer.int
    }

    fun serializeData(): ByteArray {
        // This order must match the reads in the constructor, or a header will not decode to the
        // same fields.
        return ToolsCollections.combine(
                ControllerApiSdk.numToByte(flag, 4)
                , ControllerApiSdk.numToByte(command, 4)
                , ControllerApiSdk.numToByte(logonID, 4)
                , ControllerApiSdk.numToByte(priority, 4)
                , ControllerApiSdk.numToByte(misc, 4)
                , ControllerApiSdk.numToByte(errorCode, 4)
                , ControllerApiSdk.numToByte(bufferSize, 4)
        )
    }

    override fun toString(): String {
        return "HeaderComm(" +
                "flag[$flag] " +
                "command[$command] " +
                "logonID[$logonID] " +
                "priority[$priority] " +
                "misc[$misc] " +
                "errorCode[$errorCode] " +
                "bufferSize[$bufferSize]" +
                ")"
    }
}
