/*
 * Reads fields at fixed offsets from a STUN address attribute's value: the family at index 1, the
 * port at 2–3 and the IPv4 octets at 4–7.
 */
package com.dev.media.stun.attributes.parsers

import com.dev.media.utils.BytesUtils

object AttributesValuesParser {

    fun parseProtocolFamily(bytes: ByteArray): Int {
        return  BytesUtils.oneByteToInteger(bytes[1])
    }

    fun parseIp(bytes: ByteArray): String? {
        if (bytes.size > 7) {
            val octet0: Int = BytesUtils.oneByteToInteger(bytes[4])
            val octet1: Int = BytesUtils.oneByteToInteger(bytes[5])
            val octet2: Int = BytesUtils.oneByteToInteger(bytes[6])
            val octet3: Int = BytesUtils.oneByteToInteger(bytes[7])
            return octet0.toString() + "." + octet1 + "." + octet2 + "." + octet3
        }
        return null
    }

    fun parsePort(bytes: ByteArray): Int {
        val portBytes = ByteArray(2)
        System.arraycopy(bytes, 2, portBytes, 0, 2)
        return BytesUtils.twoBytesToInt(portBytes)
    }
}
