/*
 * Checks the program's SDP answer by testing one fixed local description against parsed caller
 * offers, first with areCompatible and then with modify. The string that modify returns is split
 * into CRLF lines and searched. All offers share one session header, so each test passes only
 * media and attribute lines, and a line given before the first m= line is session-level. The tests
 * also show that modify narrows the local audio codecs to those it answered with.
 */
package com.dev.media.sdp

import com.dev.media.Codecs
import com.dev.media.entities.sdp.SdpEntity.MediaType
import com.dev.media.entities.sdp.SdpOutEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The answer the program builds to a caller's offer (SipInCall: areCompatible, then modify). */
class SdpAnswerTest {

    /** The program's offer as UtilsSdp.createSdp builds it. */
    private fun local() = SdpOutEntity("127.0.0.1", 20000, 20002).apply {
        // PCMU is added first, yet the first test answers with PCMA alone, because the caller's
        // order (8 before 0) decides which shared codec is kept.
        addCodec(MediaType.AUDIO, Codecs.PCMU(), false)
        addCodec(MediaType.AUDIO, Codecs.PCMA(), false)
        addCodec(MediaType.AUDIO, Codecs.TEL_EVENT(), false)
        addCodec(MediaType.VIDEO, Codecs.H264(), false)
    }

    private fun offer(vararg lines: String) = SdpParser("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=x\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" +
            lines.joinToString("") { "$it\r\n" }).parse()

    private fun lines(sdp: String) = sdp.split("\r\n")

    @Test
    fun answerKeepsTheCallersFirstSupportedCodecAndTelephoneEventWithItsPayloadNumbers() {
        // The caller numbers telephone-event 96 and H264 97, and the answer must reuse these
        // numbers.
        val remote = offer("m=audio 30000 RTP/AVP 8 0 96", "a=rtpmap:8 PCMA/8000", "a=rtpmap:96 telephone-event/8000", "a=sendrecv",
                "m=video 30002 RTP/AVP 97", "a=rtpmap:97 H264/90000", "a=sendrecv")
        val sdp = local()
        assertTrue(sdp.areCompatible(remote))
        val answer = lines(sdp.modify(remote))
        // Port 20000 is the local one, while the payload list holds only the first shared codec
        // and telephone-event.
        assertTrue(answer.toString(), answer.containsAll(listOf("c=IN IP4 127.0.0.1", "m=audio 20000 RTP/AVP 8 96", "a=rtpmap:8 PCMA/8000",
                "a=rtpmap:96 telephone-event/8000", "m=video 20002 RTP/AVP 97", "a=rtpmap:97 H264/90000", "a=sendrecv")))
        assertFalse(answer.toString(), answer.any { it.contains("PCMU") })
        // modify also changed the local object's audioCodecs, dropping PCMU.
        assertEquals(listOf("PCMA/8000", "telephone-event/8000"), sdp.audioCodecs.map { it.nameAndClockRate })
    }

    @Test
    fun mediaTheCallerLacksOrCannotShareIsLeftOutOrDeclined() {
        // audio only: no video line in the answer
        val audioOnly = local()
        // Payload 0 is static, so it needs no rtpmap line to match PCMU.
        val answer = audioOnly.modify(offer("m=audio 30000 RTP/AVP 0", "a=sendrecv"))
        assertTrue(answer, answer.contains("m=audio 20000 RTP/AVP 0\r\n") && !answer.contains("m=video"))

        // G.722 and telephone-event only: audio declined with port 0, nothing to talk with
        val g722 = offer("m=audio 30000 RTP/AVP 9 101", "a=rtpmap:9 G722/8000", "a=rtpmap:101 telephone-event/8000", "a=sendrecv")
        // telephone-event alone is no codec to talk with, so this offer is incompatible.
        assertFalse(local().areCompatible(g722))
        // A fresh local() is taken because modify changes the object it is called on.
        val declined = local().modify(g722)
        assertTrue(declined, declined.contains("m=audio 0 ") && declined.contains("a=inactive") && !declined.contains("G722"))

        // a secured profile (SRTP) gives no codecs the program can share
        assertFalse(local().areCompatible(offer("m=audio 30000 RTP/SAVP 0", "a=sendrecv")))

        // video alone still makes a call (early video, no talk)
        assertTrue(local().areCompatible(offer("m=video 30002 RTP/AVP 99", "a=rtpmap:99 H264/90000", "a=sendonly")))
    }

    @Test
    fun answerLinesKeepTheSdpOrderAndTheRtcpAttributeEndsItsLine() {
        val sdp = local().apply { audioRtcpIp = "127.0.0.1"; audioRtcpPort = 20001 }
        val answer = lines(sdp.modify(offer("m=audio 30000 RTP/AVP 0", "a=sendrecv")))
        // Only each line's key before '=' is compared, and the keys must come in the order v, o,
        // s, c, t.
        assertEquals(listOf("v", "o", "s", "c", "t"), answer.take(5).map { it.substringBefore('=') })
        assertTrue(answer.toString(), answer.containsAll(listOf("a=rtcp:20001 IN IP4 127.0.0.1", "a=sendrecv")))
    }

    @Test
    fun directionIsTheSectionsOwnElseTheSessionsElseSendRecv() {
        val remote = offer("m=audio 30000 RTP/AVP 0 8", "a=rtpmap:0 PCMU/8000")
        assertTrue(remote.canSendAudio() && remote.canRecvAudio())
        assertTrue(offer("m=audio 30000 RTP/AVP 0", "a=recvonly").canRecvAudio())
        // The session-level sendonly applies because the audio section names no direction of its
        // own.
        assertTrue(offer("a=sendonly", "m=audio 30000 RTP/AVP 0", "a=rtpmap:0 PCMU/8000").run { canSendAudio() && !canRecvAudio() })
        // the video section's direction is not the audio section's
        assertTrue(offer("m=audio 30000 RTP/AVP 0", "m=video 30002 RTP/AVP 97", "a=rtpmap:97 H264/90000", "a=sendonly").canRecvAudio())
    }
}
