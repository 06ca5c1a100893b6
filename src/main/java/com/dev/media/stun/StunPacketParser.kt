/*
 * Turns a received STUN datagram into a ParsedPacket holding its message type, 16-byte transaction
 * ID and address attributes. Input shorter than the 20-byte header yields null. Otherwise the type
 * comes from bytes 0-1 and the ID from bytes 4-19. The body length in bytes 2-3 drives a walk over
 * the attributes in 12-byte steps, each handed to AttributesParser. ParsedPacket then finds
 * attributes by their runtime class name.
 */
package com.dev.media.stun

import com.dev.media.stun.attributes.AttributeAddress
import com.dev.media.stun.attributes.ChangedAddress
import com.dev.media.stun.attributes.MappedAddress
import com.dev.media.stun.attributes.SourceAddress
import com.dev.media.stun.attributes.parsers.AttributesParser
import com.dev.media.utils.BytesUtils

class StunPacketParser {

    private val attributesParser: AttributesParser = AttributesParser()

    fun parseBytes(packetBytes: ByteArray?): ParsedPacket? {

        if (packetBytes == null || packetBytes.size < 20) {
            return null
        }

        return ParsedPacket(getMessageType(packetBytes),
                getTransactionID(packetBytes),
                getAttributes(packetBytes))
    }

    private fun getMessageType(packetBytes: ByteArray): MessageType {

        val msgTypeBytes = ByteArray(2)
        System.arraycopy(packetBytes, 0, msgTypeBytes, 0, 2)

        val msgType = BytesUtils.twoBytesToInt(msgTypeBytes)

        // Unrecognised type values map to NULL, so such a packet still parses.
        when (msgType) {

            BINDING_REQUEST -> return MessageType.BINDING_REQUEST
            BINDING_RESPONSE -> return MessageType.BINDING_RESPONSE
            BINDING_ERROR_RESPONSE -> return MessageType.BINDING_ERROR_RESPONSE
            else -> return MessageType.NULL
        }

    }

    private fun getTransactionID(packetBytes: ByteArray): ByteArray {

        val transactionID = ByteArray(16)
        System.arraycopy(packetBytes, 4, transactionID, 0, 16)

        return transactionID
    }


    private fun getAttributes(packetBytes: ByteArray): Array<AttributeAddress>? {

        val lengthBytes = ByteArray(2)
        System.arraycopy(packetBytes, 2, lengthBytes, 0, 2)

        // Clamping to the bytes actually received keeps every copy below in bounds when the header
        // claims more. The upper bound is never negative, because parseBytes already required 20
        // bytes.
        var attrLength = BytesUtils.twoBytesToInt(lengthBytes)
                .coerceIn(0, packetBytes.size - 20)
        val transactionIDBytes = ByteArray(16)

        System.arraycopy(packetBytes, 4, transactionIDBytes, 0, 16)

        val attributesBytes = ByteArray(attrLength)

        val attributesAddressList = ArrayList<AttributeAddress>()
        var fromIndex = 20

        // Each pass reads the remaining attribute bytes and advances by one 12-byte address attribute
        while (attrLength > 0) {

            // The remaining bytes are moved to the front of the buffer, so the parser always sees
            // the current attribute at index 0. With a declared length of 36, passes start at
            // offsets 20, 32 and 44 with 36, 24 and 12 bytes.
            System.arraycopy(
                    packetBytes, fromIndex, attributesBytes, 0, attrLength)


            val attributeAddress = attributesParser.parseAttributes(attributesBytes)

            if (attributeAddress != null) {
                attributesAddressList.add(attributeAddress)
            }

            // A length that is not a multiple of 12 still ends the loop, e.g. 30 goes 30, 18, 6,
            // then -6.
            attrLength -= 12
            fromIndex += 12
        }

        return attributesAddressList.toTypedArray()
    }

    enum class MessageType {
        NULL,
        BINDING_REQUEST,
        BINDING_RESPONSE,
        BINDING_ERROR_RESPONSE
    }

    class ParsedPacket internal constructor(
            val messageType: MessageType, val transactionID: ByteArray, private val attributes: Array<AttributeAddress>?) {

        val chandedAddress: ChangedAddress
            get() {
                return getAttribute(ChangedAddress::class.java.simpleName) as ChangedAddress
            }

        val mappedAddress: MappedAddress?
            get() {
                return getAttribute(MappedAddress::class.java.simpleName) as MappedAddress?
            }

        val sourceAddress: SourceAddress?
            get() {
                return getAttribute(SourceAddress::class.java.simpleName) as SourceAddress?
            }

        /**
         * Returns the first attribute whose class simple name matches exactly, or null when none
         * matches or the array is null.
         */
        private fun getAttribute(attributeName: String): AttributeAddress? {
            if (attributes == null) {
                return null
            }

            for (attributeAddress in attributes) {
                if (attributeAddress.javaClass.simpleName == attributeName) {
                    return attributeAddress
                }
            }

            return null
        }
    }

    companion object {

        private const val BINDING_REQUEST = 0x0001
        private const val BINDING_RESPONSE = 0x0101
        private const val BINDING_ERROR_RESPONSE = 0x0111
    }

}
