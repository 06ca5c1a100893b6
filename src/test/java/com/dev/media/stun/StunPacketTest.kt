/*
 * Checks that STUN packets are built and parsed correctly. The first test builds a binding request
 * carrying a change request for a new IP and port. It checks the 28 bytes: the header, the 16-byte
 * transaction id, then the 8-byte attribute, which also survives a parse round trip. The second
 * test parses a hand-built binding response and reads both addresses. It also checks that 19 bytes
 * parse to null.
 */
package com.dev.media.stun

import com.dev.media.stun.requests.ChangeRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StunPacketTest {

    @Test
    fun bindingRequestCarriesTheChangeRequestAndItsTransactionId() {
        val packet = StunPacket()
        packet.createBindingRequest()
        val tid = packet.generateTransactionID()
        packet.addAttribute(ChangeRequest().apply { setChangeIP(true); setChangePort(true) }.getBytes())
        val bytes = packet.bytes

        assertEquals(28, bytes.size)
        // Type 0x0001 is a binding request, and 8 is the length of the attributes after the
        // 20-byte header.
        assertArrayEquals(byteArrayOf(0, 1, 0, 8), bytes.copyOfRange(0, 4))
        assertArrayEquals(tid, bytes.copyOfRange(4, 20))
        // Attribute type 3 with length 4. The flags value 6 is change IP (4) plus change port (2).
        assertArrayEquals(byteArrayOf(0, 3, 0, 4, 0, 0, 0, 6), bytes.copyOfRange(20, 28))

        val change = ChangeRequest().parse(bytes.copyOfRange(20, 28))!!
        assertArrayEquals(bytes.copyOfRange(20, 28), change.getBytes())
    }

    @Test
    fun bindingResponseGivesTheMappedAndChangedAddresses() {
        fun address(type: Int, port: Int, ip: IntArray) =
                byteArrayOf(0, type.toByte(), 0, 8, 0, 1, (port shr 8).toByte(), port.toByte()) + ByteArray(4) { ip[it].toByte() }
        val tid = ByteArray(16) { it.toByte() }
        val attributes = address(1, 40000, intArrayOf(127, 0, 0, 1)) + address(5, 3479, intArrayOf(127, 0, 0, 2))
        // 0x0101 is the binding response type. The length byte is 24, from two 12-byte attributes.
        val response = byteArrayOf(0x01, 0x01, 0, attributes.size.toByte()) + tid + attributes

        val parsed = StunPacketParser().parseBytes(response)!!
        assertEquals(StunPacketParser.MessageType.BINDING_RESPONSE, parsed.messageType)
        assertArrayEquals(tid, parsed.transactionID)
        assertEquals("127.0.0.1", parsed.mappedAddress?.ip)
        assertEquals(40000, parsed.mappedAddress?.port)
        assertEquals("127.0.0.2", parsed.chandedAddress.ip)
        assertEquals(3479, parsed.chandedAddress.port)
        // 19 bytes is one short of the 20-byte STUN header.
        assertTrue(StunPacketParser().parseBytes(ByteArray(19)) == null)
    }
}
