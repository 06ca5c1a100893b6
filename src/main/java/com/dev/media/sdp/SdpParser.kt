/*
 * Parses an SDP text into an SdpInEntity. The entity holds the connection address and, for audio
 * and for video, the media port, RTCP address and port, direction and codec list. Every getter
 * scans the same CRLF-split line array on its own, finding sections by "m=audio" and "m=video" and
 * reading attribute rows by prefix, so the call order in parse() does not matter. Nothing is
 * changed after construction. Parsing errors are logged and become null, -1 or a skipped codec;
 * only a missing connection address makes parse() throw.
 */
package com.dev.media.sdp

import com.dev.media.Codecs
import com.dev.media.entities.sdp.SdpEntity
import com.dev.media.entities.sdp.SdpInEntity
import com.dev.media.utils.log.Logs

class SdpParser(sdp: String) {
    private val MEDIA_AUDIO = "m=audio"
    private val MEDIA_VIDEO = "m=video"
    private val RTP_AVP_ = "RTP/AVP "
    private val RTP_AVPF_ = "RTP/AVPF "
    private val A_RTCP = "a=rtcp:"
    private val A_RTPMAP = "a=rtpmap:"
    private val A_FMTP = "a=fmtp:"

    /**
     * Only CRLF separates lines, and trailing empty entries are dropped, so text using bare LF
     * stays a single line.
     */
    private var splittedSDP: Array<String> = sdp.split("\r\n".toRegex())
        .dropLastWhile { it.isEmpty() }.toTypedArray()

    /**
     * Kept unchanged so parse() can pass the raw text on in the entity.
     */
    private var srcSdp: String = sdp

    /**
     * Kotlin's String(ByteArray) decodes the bytes as UTF-8.
     */
    constructor(sdpBytes: ByteArray) : this(String(sdpBytes))

    //==============================================================================================
    fun getIpAddress(): String? = try {
        // Takes field index 2 of the first row starting with SdpBuilder.c; a row with fewer than
        // three fields throws, which the catch turns into null.
        getRowStart(SdpBuilder.c)?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }
            ?.toTypedArray()?.get(2)
    } catch (e: Exception) {
        Logs.e(this, "[getIpAddress] error: $e")
        null
    }

    /**
     * getIpAddress() must find an address, or the !! throws; every other value falls back to null,
     * -1, INACTIVE or an empty list.
     */
    fun parse(): SdpInEntity = SdpInEntity(
        getIpAddress()!!,
        getPort(SdpEntity.MediaType.AUDIO),
        getRtcpIp(SdpEntity.MediaType.AUDIO),
        getRtcpPort(SdpEntity.MediaType.AUDIO),
        getMediaMode(SdpEntity.MediaType.AUDIO),
        getCodecs(SdpEntity.MediaType.AUDIO),
        getPort(SdpEntity.MediaType.VIDEO),
        getRtcpIp(SdpEntity.MediaType.VIDEO),
        getRtcpPort(SdpEntity.MediaType.VIDEO),
        getMediaMode(SdpEntity.MediaType.VIDEO),
        getCodecs(SdpEntity.MediaType.VIDEO),
        srcSdp
    )

    //==============================================================================================
    private fun getPort(portType: SdpEntity.MediaType): Int = getRowStart(if (portType == SdpEntity.MediaType.AUDIO) MEDIA_AUDIO else MEDIA_VIDEO)
        ?.let {
            try {
                // Reads the second field of the first matching media row, so "m=audio 4000 RTP/AVP
                // 0" gives 4000; a non-numeric field is logged, and the null becomes -1.
                it.split(" ".toRegex()).dropLastWhile { s -> s.isEmpty() }.toTypedArray()[1].toInt()
            } catch (e: Exception) {
                Logs.e(this, "[getPort] error: $e")
                null
            }
        } ?: -1

    /**
     * Collects the payload types of the first section of this media type, mapping 0 and 8 directly
     * and the others through their rtpmap and fmtp rows inside that section.
     */
    private fun getCodecs(codecType: SdpEntity.MediaType): ArrayList<Codecs.Codec> {
        val codecs = arrayListOf<Codecs.Codec>()

        val tOfMediaName = if (codecType == SdpEntity.MediaType.AUDIO) MEDIA_AUDIO else MEDIA_VIDEO
        // mediaIndex: first line after the media line, endIndex: line where the media section ends
        var mediaIndex = -1
        var endIndex: Int = -1
        for (i in splittedSDP.indices) {
            // A later matching media line overwrites mediaIndex, but the loop breaks at the first
            // boundary after a section, so only the first section of this type is parsed.
            if (splittedSDP[i].contains(tOfMediaName)) {
                // A media row on the last line leaves mediaIndex at -1, so that type gets no
                // codecs.
                mediaIndex = if (splittedSDP.size > i + 1) i+1 else -1
            } else if (mediaIndex > -1
                && (splittedSDP[i].contains(if (tOfMediaName == MEDIA_AUDIO) MEDIA_VIDEO else MEDIA_AUDIO)
                        || i == splittedSDP.size - 1)) {
                // The end is either the other media type's row or the last line.
                endIndex = i
                break
            }
        }

        if (endIndex > -1 && mediaIndex > -1) {
            var first: List<String> = splittedSDP[mediaIndex-1].split(RTP_AVP_)
                .dropLastWhile { it.isEmpty() }
            // "RTP/AVPF " does not contain "RTP/AVP " because F follows AVP, so the first split
            // leaves one piece and the AVPF split is tried.
            if (first.size <= 1) {
                first = splittedSDP[mediaIndex-1].split(RTP_AVPF_)
                    .dropLastWhile { it.isEmpty() }
            }

            // For "m=audio 4000 RTP/AVP 0 8 101", first[1] is "0 8 101", giving payload types 0, 8
            // and 101. Any other profile, such as RTP/SAVP, has no first[1] and gives no codecs.
            val list = first.getOrNull(1)?.split(" ")?.dropLastWhile { it.isEmpty() } ?: emptyList() //get codecs

            for (code in list) {
                try {
                    when {
                        code == null -> null
                        // Static types 0 and 8 are added without looking for an rtpmap row.
                        code == "0" -> codecs.add(Codecs.PCMU())
                        code == "8" -> codecs.add(Codecs.PCMA())
                        else -> parseCodec(code.trim(), mediaIndex, if (splittedSDP.size - endIndex == 1 )splittedSDP.size else endIndex)?.let { codec -> codecs.add(codec) }
                    }
                } catch (e: Exception) {
                    Logs.e(this, "[getCodecs] error: $e")
                }
            }
        }

        return codecs
    }

    /**
     * For "a=rtpmap:101 telephone-event/8000" the info is "telephone-event/8000", and "a=fmtp:101
     * 0-15" adds "0-15". With no rtpmap row the result is null and the type is skipped.
     */
    private fun parseCodec(code: String, fromIndex: Int, toIndex: Int): Codecs.Codec? = getRowStartInRange(A_RTPMAP + code + " ", fromIndex, toIndex)?.run {
        getAllFrom(1, split(" ".toRegex()))?.let { info ->
            Codecs.Codec(info, code.toInt(), getRowStartInRange(A_FMTP + code + " ", fromIndex, toIndex)?.let { resp -> if (resp.contains(" ")) getAllFrom(1, resp.split(" ".toRegex())) else null })
        }
    }

    //==============================================================================================
    private fun getMediaMode(mediaType: SdpEntity.MediaType): String {
        val mediaLine = if (mediaType == SdpEntity.MediaType.AUDIO) MEDIA_AUDIO else MEDIA_VIDEO
        val otherMediaLine = if (mediaType == SdpEntity.MediaType.AUDIO) MEDIA_VIDEO else MEDIA_AUDIO
        var mediaIndex = -1
        for (i in splittedSDP.indices) {
            // Each line that mentions this media type starts a scan that stops at the other type's
            // row, and the first direction row found wins.
            if (splittedSDP[i].contains(mediaLine)) mediaIndex = i
            else continue

            // The scan ends at the other media type's line, so a direction row from its section is
            // not taken.
            for (j in mediaIndex until splittedSDP.size) {
                when {
                    splittedSDP[j].contains(otherMediaLine) -> break
                    splittedSDP[j].contains(SdpBuilder.a + SdpEntity.SEND_RECV) -> return SdpEntity.SEND_RECV
                    splittedSDP[j].contains(SdpBuilder.a + SdpEntity.SEND_ONLY) -> return SdpEntity.SEND_ONLY
                    splittedSDP[j].contains(SdpBuilder.a + SdpEntity.RECV_ONLY) -> return SdpEntity.RECV_ONLY
                    splittedSDP[j].contains(SdpBuilder.a + SdpEntity.INACTIVE) -> return SdpEntity.INACTIVE
                }
            }
        }
        // No media line of this type yields INACTIVE. A section without a direction row takes the
        // session-level one, given before the first media line, or else sendrecv, the SDP default.
        if (mediaIndex == -1) return SdpEntity.INACTIVE
        // Session-level rows are those before the first "m=" line.
        val session = splittedSDP.takeWhile { !it.startsWith("m=") }
        // When several session direction rows exist, this list order decides, with sendrecv first.
        return listOf(SdpEntity.SEND_RECV, SdpEntity.SEND_ONLY, SdpEntity.RECV_ONLY, SdpEntity.INACTIVE)
            .firstOrNull { mode -> session.any { it.contains(SdpBuilder.a + mode) } } ?: SdpEntity.SEND_RECV
    }

    //==============================================================================================
    private fun getRtcpIp(mediaType: SdpEntity.MediaType): String? = getRtcpRow(mediaType)?.split(" ")?.last()

    private fun getRtcpPort(mediaType: SdpEntity.MediaType): Int = getRtcpRow(mediaType)?.split(" ")?.get(0)?.split(":")?.get(1)?.toIntOrNull() ?: -1

    /**
     * Returns the first row starting with "a=rtcp:" at or after the first line that mentions this
     * media type, or null if there is none.
     */
    private fun getRtcpRow(mediaType: SdpEntity.MediaType): String? {
        val mediaLine = if (mediaType == SdpEntity.MediaType.AUDIO) MEDIA_AUDIO else MEDIA_VIDEO
        val otherMediaLine = if (mediaType == SdpEntity.MediaType.AUDIO) MEDIA_VIDEO else MEDIA_AUDIO
        var mediaIndex = -1
        for (i in splittedSDP.indices) {
            if (splittedSDP[i].contains(mediaLine)) mediaIndex = i
            else continue

            for (j in mediaIndex until splittedSDP.size) {
                if (splittedSDP[j].contains(otherMediaLine)) continue
                if (splittedSDP[j].startsWith(A_RTCP)) return splittedSDP[j]
            }
        }
        return null
    }

    //==============================================================================================
    private fun getRowStart(param: String): String? {
        for (i in splittedSDP.indices) {
            // The prefix test runs on the untrimmed row, but the returned row is trimmed.
            if (splittedSDP[i].startsWith(param)) return splittedSDP[i].trim()
        }
        return null
    }

    private fun getRowStartInRange(param: String, from: Int, to: Int): String? {
        // The range is from inclusive and to exclusive, so callers must keep to at most the array
        // size.
        for (i in from until to) {
            if (splittedSDP[i].startsWith(param)) return splittedSDP[i].trim()
        }
        return null
    }

    /**
     * Joins the list items from index "from" onward with single spaces: ["a=fmtp:101", "0-15"]
     * from 1 gives "0-15". It returns null for a null list, an index past the end or an empty
     * result.
     */
    private fun getAllFrom(from: Int, list: List<String>?): String? {
        list?.let {
            if (from >= it.size) return null
            var res = ""
            for (i in from until it.size) {
                res += list[i]
                if (i+1 < it.size) res += " "
            }
            if (res.isNotEmpty()) return res
        }
        return null
    }
}
