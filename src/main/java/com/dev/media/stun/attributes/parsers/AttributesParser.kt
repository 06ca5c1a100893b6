/*
 * Turns one raw STUN attribute into a typed address object. Bytes 0–1 give the attribute type,
 * bytes 2–3 are skipped, and the rest is the value, whose family, IP and port
 * AttributesValuesParser reads. Only SOURCE-ADDRESS, CHANGED-ADDRESS and MAPPED-ADDRESS types
 * produce a result; null input or any other type gives null.
 */
package com.dev.media.stun.attributes.parsers

import com.dev.media.stun.attributes.AttributeAddress
import com.dev.media.stun.attributes.ChangedAddress
import com.dev.media.stun.attributes.MappedAddress
import com.dev.media.stun.attributes.SourceAddress
import com.dev.media.utils.BytesUtils

class AttributesParser {

    fun parseAttributes(bytes: ByteArray?): AttributeAddress? {
        if (bytes == null) {
            return null
        }

        // Input must hold at least 4 bytes; a 12-byte attribute leaves an 8-byte value, which is
        // long enough for parseIp.
        val valueLength = bytes.size-4
        val valueBytes = ByteArray(valueLength)
        System.arraycopy(bytes, 4, valueBytes, 0, valueLength)

        val type: Int = getType(bytes)
        val protocolFamily: Int = getProtocolFamily(valueBytes)
        // parseIp returns null when the value is shorter than 8 bytes, so a short attribute
        // gives null.
        val ip: String = getIp(valueBytes) ?: return null
        val port: Int = getPort(valueBytes)

        when (type) {
            AttributeAddress.SOURCE_ADDRESS -> return SourceAddress(protocolFamily, ip, port)
            AttributeAddress.CHANGED_ADDRESS -> return ChangedAddress(protocolFamily, ip, port)
            AttributeAddress.MAPPED_ADDRESS -> return MappedAddress(protocolFamily, ip, port)
        }
        return null
    }

    private fun getType(bytes: ByteArray): Int {
        val typeBytes = ByteArray(2)
        System.arraycopy(bytes, 0, typeBytes, 0, 2)
        return BytesUtils.twoBytesToInt(typeBytes)
    }

    private fun getProtocolFamily(valueBytes: ByteArray): Int {
        return AttributesValuesParser.parseProtocolFamily(valueBytes)
    }

    private fun getIp(valueBytes: ByteArray): String? {
        return AttributesValuesParser.parseIp(valueBytes)
    }

    private fun getPort(valueBytes: ByteArray): Int {
        return AttributesValuesParser.parsePort(valueBytes)
    }
}
