package com.dev.media.utils

/**
 * Unsigned values in network byte order (big-endian).
 */
object BytesUtils {

    /**
     * Only the low 16 bits are kept, so 0x1234 gives 0x12, 0x34 and 65536 gives 0, 0.
     */
    fun intToTwoByteArray(value: Int): ByteArray =
        byteArrayOf(((value shr 8) and 0xFF).toByte(), (value and 0xFF).toByte())

    /**
     * Reads only bytes[0] and bytes[1], and the result is always 0..65535.
     */
    fun twoBytesToInt(bytes: ByteArray): Int =
        ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)

    fun oneByteToInteger(byte: Byte): Int = byte.toInt() and 0xFF
}
