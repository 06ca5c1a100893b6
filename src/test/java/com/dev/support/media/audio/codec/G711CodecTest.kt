/*
 * Encodes a sine tone with the A-law and μ-law codecs, decodes it and checks that the level, sign
 * and order of the samples survive within a tolerance. It also checks that the station codecs,
 * imported as StationA and StationU, give byte-identical output. The helpers encoded and decoded
 * allocate one byte per sample or one sample per byte and hand the arrays to a lambda. The
 * argument orders differ: encode takes samples, count, bytes and offset, while decode takes
 * samples, bytes, count and offset.
 */
package com.dev.support.media.audio.codec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.sin
import ru.brinetia.intercom.controllers.api.sdk.voice.codec.G711ACodec as StationA
import ru.brinetia.intercom.controllers.api.sdk.voice.codec.G711UCodec as StationU

class G711CodecTest {

    /**
     * Amplitude 12000 with a period of 20 samples gives 8 full periods in 160 samples; sample 5 is
     * 12000·sin(π/2) = 12000.
     */
    private val tone = ShortArray(160) { (12000 * sin(it * 2 * Math.PI / 20)).toInt().toShort() }

    private fun encoded(encode: (ShortArray, ByteArray) -> Unit) = ByteArray(tone.size).also { encode(tone, it) }

    private fun decoded(bytes: ByteArray, decode: (ByteArray, ShortArray) -> Unit) = ShortArray(bytes.size).also { decode(bytes, it) }

    @Test
    fun aLawRoundTripKeepsTheSignal() {
        val a = G711ACodec()
        val back = decoded(encoded { s, b -> a.encode(s, s.size, b, 0) }) { b, s -> a.decode(s, b, b.size, 0) }
        // The tolerance grows with the level, |x|/16 + 16: for 12000 that is 766, and for 0 it is
        // 16.
        for (i in tone.indices) assertTrue("sample $i: ${tone[i]} -> ${back[i]}", abs(back[i] - tone[i]) <= abs(tone[i].toInt()) / 16 + 16)
    }

    @Test
    fun muLawRoundTripKeepsSignAndOrder() {
        val u = G711UCodec()
        val back = decoded(encoded { s, b -> u.encode(s, s.size, b, 0) }) { b, s -> u.decode(s, b, b.size, 0) }
        for (i in tone.indices) {
            assertEquals("sign of sample $i", Integer.signum(tone[i].toInt()), Integer.signum(back[i].toInt()))
            // Checks every pair of the 160 samples, so any two input samples in strict order must
            // decode in the same order or as equals.
            for (j in tone.indices) if (tone[i] < tone[j]) assertTrue(back[i] <= back[j])
        }
    }

    @Test
    fun muLawKeepsTheLevelUpToFullScale() {
        // The extremes -32768 and 32767 are appended, so 162 samples reach full scale at both
        // ends.
        val input = tone + shortArrayOf(Short.MIN_VALUE, Short.MAX_VALUE)
        val u = G711UCodec()
        // Both this codec's bytes and the station encoder's bytes are decoded by this decoder and
        // must meet the same tolerance.
        for (bytes in listOf(ByteArray(input.size).also { u.encode(input, input.size, it, 0) }, ByteArray(input.size).also { StationU().encode(input, input.size, it, 0) })) {
            val back = ShortArray(bytes.size).also { u.decode(it, bytes, bytes.size, 0) }
            for (i in input.indices) assertTrue("sample $i: ${input[i]} -> ${back[i]}", abs(back[i] - input[i]) <= abs(input[i].toInt()) / 16 + 16)
        }
    }

    @Test
    fun silenceDecodesToSilence() {
        val zeros = ShortArray(160)
        for (codec in listOf(G711ACodec(), G711UCodec())) {
            val bytes = ByteArray(160).also { (codec as Encoder).encode(zeros, 160, it, 0) }
            // The largest absolute decoded value must be 0, so an all-zero input comes back
            // exactly silent for each law.
            assertEquals(0, ShortArray(160).also { (codec as Decoder).decode(it, bytes, 160, 0) }.maxOf { abs(it.toInt()) })
        }
    }

    @Test
    fun stationCodecsMatchTheSipCodecs() {
        // The arrays are compared as lists, because assertEquals on two arrays would compare their
        // identity.
        assertEquals(encoded { s, b -> G711UCodec().encode(s, s.size, b, 0) }.toList(), encoded { s, b -> StationU().encode(s, s.size, b, 0) }.toList())
        assertEquals(encoded { s, b -> G711ACodec().encode(s, s.size, b, 0) }.toList(), encoded { s, b -> StationA().encode(s, s.size, b, 0) }.toList())
    }
}
