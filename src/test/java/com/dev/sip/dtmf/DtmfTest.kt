/*
 * Checks how keypad symbols map to event numbers, and which packets DtmfRfc2833.create builds for
 * a string of keys.
 */
package com.dev.sip.dtmf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Door codes as RFC 2833 events (the door button of the SIP call screen). */
class DtmfTest {

    @Test
    fun everyDoorCodeSymbolMapsToItsEventAndOthersAreRefused() {
        assertEquals((0..15).toList(), "0123456789*#ABCD".map { DtmfSymbolsUtils.convertSymbolToInt(it) })
        // Letters are accepted in either case. Any other character maps to -1.
        assertEquals(listOf(12, 13, 14, 15), "abcd".map { DtmfSymbolsUtils.convertSymbolToInt(it) })
        assertEquals(listOf(-1, -1, -1), "eZ+".map { DtmfSymbolsUtils.convertSymbolToInt(it) })
    }

    @Test
    fun eachDigitIsFourGrowingPacketsThenThreeEndPackets() {
        val packets = DtmfRfc2833.create("#7")
        // Two keys at seven packets each.
        assertEquals(14, packets.size)
        val first = packets.take(7)
        assertEquals(listOf(true, false, false, false, false, false, false), first.map { it.marker })
        // Bytes 2–3 hold the big-endian duration. It grows by 160 per packet and stays at 800 for
        // the three end packets.
        assertEquals(listOf(160, 320, 480, 640, 800, 800, 800), first.map { (it.data[2].toInt() and 0xff shl 8) or (it.data[3].toInt() and 0xff) })
        assertArrayEquals(byteArrayOf(11, 10, 0, 160.toByte()), first[0].data)
        // The last packet of '#' has event 11, the end bit with volume 10 (0x8A), and duration 800
        // = 0x0320.
        assertArrayEquals(byteArrayOf(11, 0x8A.toByte(), 3, 32), first[6].data)
        // The second key starts over at event 7 with duration 160.
        assertEquals(listOf(7, 160), listOf(packets[7].data[0].toInt(), packets[7].data[3].toInt() and 0xff))
        assertEquals(setOf(101), packets.map { it.payloadNumber }.toSet())
    }
}
