package com.evsaria.dev.java.tools

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ToolsMapper {

    /**
     * 16-bit samples to bytes, low byte first (PCM order).
     */
    fun toBytes(shorts: ShortArray): ByteArray {
        // The order must be set before asShortBuffer, because the view takes the byte order at
        // creation.
        val buffer = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Writes through the view into the backing array: 0x1234 becomes bytes 34 12.
        buffer.asShortBuffer().put(shorts)
        return buffer.array()
    }

    /**
     * The first four bytes as an int, high byte first: "HHDV" gives 0x48484456.
     */
    fun toInt(bytes: ByteArray) = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.BIG_ENDIAN).int

}
