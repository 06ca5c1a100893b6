package com.dev.sip

import android.javax.sip.SipFactory
import com.dev.sip.dtmf.DtmfRfc2833
import com.dev.sip.dtmf.DtmfSymbolsUtils
import com.dev.sip.utils.HeadersUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Door codes as RFC 2833 events, and the refresh time of a registration. */
class SipRulesTest {

    @Test
    fun everyDoorCodeSymbolMapsToItsEventAndOthersAreRefused() {
        assertEquals((0..15).toList(), "0123456789*#ABCD".map { DtmfSymbolsUtils.convertSymbolToInt(it) })
        assertEquals(listOf(12, 13, 14, 15), "abcd".map { DtmfSymbolsUtils.convertSymbolToInt(it) })
        assertEquals(listOf(-1, -1, -1), "eZ+".map { DtmfSymbolsUtils.convertSymbolToInt(it) })
    }

    @Test
    fun eachDigitIsFourGrowingPacketsThenThreeEndPackets() {
        val packets = DtmfRfc2833.create("#7")
        assertEquals(14, packets.size)
        val first = packets.take(7)
        assertEquals(listOf(true, false, false, false, false, false, false), first.map { it.marker })
        assertEquals(listOf(160, 320, 480, 640, 800, 800, 800), first.map { (it.data[2].toInt() and 0xff shl 8) or (it.data[3].toInt() and 0xff) })
        assertArrayEquals(byteArrayOf(11, 10, 0, 160.toByte()), first[0].data)
        assertArrayEquals(byteArrayOf(11, 0x8A.toByte(), 3, 32), first[6].data)
        assertEquals(listOf(7, 160), listOf(packets[7].data[0].toInt(), packets[7].data[3].toInt() and 0xff))
        assertEquals(setOf(101), packets.map { it.payloadNumber }.toSet())
    }

    private val messages = SipFactory.getInstance().apply { pathName = "android.gov.nist" }.createMessageFactory()
    private val register = messages.createRequest("REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:20000;branch=z9hG4bK1\r\n" +
            "From: <sip:100@127.0.0.1>;tag=1\r\nTo: <sip:100@127.0.0.1>\r\nCall-ID: 1\r\nCSeq: 1 REGISTER\r\nMax-Forwards: 70\r\n" +
            "Contact: <sip:100@127.0.0.1:20000>\r\nExpires: 60\r\nContent-Length: 0\r\n\r\n")

    private fun ok(vararg headers: String) = messages.createResponse("SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:20000;branch=z9hG4bK1\r\n" +
            "From: <sip:100@127.0.0.1>;tag=1\r\nTo: <sip:100@127.0.0.1>;tag=2\r\nCall-ID: 1\r\nCSeq: 1 REGISTER\r\n" +
            headers.joinToString("") { "$it\r\n" } + "Content-Length: 0\r\n\r\n")

    @Test
    fun refreshTimeComesFromExpiresThenFromOurContactElseNone() {
        assertEquals(30, HeadersUtils.getExpires(register, ok("Contact: <sip:100@127.0.0.1:20000>;expires=90", "Expires: 30")))
        assertEquals(90, HeadersUtils.getExpires(register, ok("Contact: <sip:100@127.0.0.1:20000>;expires=90")))
        assertEquals(45, HeadersUtils.getExpires(register, ok("Contact: <sip:100@10.0.0.9:5060>;expires=3600, <sip:100@127.0.0.1:20000>;expires=45")))
        assertEquals(-1, HeadersUtils.getExpires(register, ok("Contact: <sip:100@10.0.0.9:5060>;expires=3600, <sip:100@10.0.0.8:5060>;expires=45")))
        assertEquals(-1, HeadersUtils.getExpires(register, ok()))
    }
}
