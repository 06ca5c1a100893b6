/*
 * Assembles an SDP text line by line into one CRLF-terminated string held in sdpBody, reading
 * addresses, ports, codecs and modes from a local SdpOutEntity. setSdpEntity must run first,
 * because every method that reads localSdp would otherwise hit the uninitialized lateinit
 * property. Callers either chain the add methods themselves or call fromAnother. fromAnother
 * writes the session lines, then media sections negotiated against a remote SdpEntity, pruning the
 * local entity as it goes. build hands back the text and empties the buffer, while buildEntity
 * empties it and returns the possibly modified entity.
 */
package com.dev.media.sdp

import com.dev.media.Codecs
import com.dev.media.Codecs.Codec
import com.dev.media.entities.sdp.SdpEntity
import com.dev.media.entities.sdp.SdpOutEntity

/**
 * Holds mutable per-instance state, so one instance builds one description at a time; every public
 * add method returns this for chaining.
 */
class SdpBuilder {
    companion object {
        /**
         * Shared by all instances through the companion object and writable, so changing it alters
         * the s= line of every later build on any builder.
         */
        var SESSION_NAME = "null"
        val IN = "IN"
        val IP4 = "IP4"
        val AS = "AS:"
        val TIAS = "TIAS:"
        val v = "v="
        val o = "o="
        val s = "s="
        val i = "i="
        val u = "u="
        val e = "e="
        val p = "p="
        val c = "c="
        val b = "b="
        val t = "t="
        val r = "r="
        val z = "z="
        val k = "k="
        val a = "a="
        val m = "m="
    }

    /**
     * Set only by setSdpEntity: with useNewInstance it is a new SdpOutEntity built from the
     * argument, otherwise the caller's own object, which negotiation in addMedia(remoteSdp) then
     * changes in place.
     */
    private lateinit var localSdp: SdpOutEntity
    private val RTCP = "rtcp:"
    private val RTPMAP = "rtpmap:"
    private val RTP_AVPF = "RTP/AVPF"
    private val RTP_AVP = "RTP/AVP"
    private val PTIME = "ptime:"
    private val FMTP = "fmtp:"

    /**
     * Every writer appends complete lines ending in CRLF, so the order of calls is the order of
     * lines in the output.
     */
    private var sdpBody = ""


    /**
     * Clearing after reading lets the same builder start a new description without leftover lines;
     * localSdp is kept.
     */
    fun build(): String {
        val result = sdpBody
        clear()
        return result
    }

    /**
     * Discards any text written so far, so call build first if the string is also needed.
     */
    fun buildEntity(): SdpOutEntity {
        clear()
        return localSdp
    }

    fun clear() {
        sdpBody = ""
    }

    /**
     * Also drops pending text, so lines written from a previously set entity are not mixed into
     * the new one.
     */
    fun setSdpEntity(sdp: SdpOutEntity, useNewInstance: Boolean): SdpBuilder {
        clear()
        localSdp = if (useNewInstance) SdpOutEntity(sdp) else sdp
        return this
    }

    /**
     * Lines are written in the order v, o, s, c, t, then one block per media type.
     */
    fun fromAnother(remoteSdp: SdpEntity): SdpBuilder {
        addVersion()
        // addOrigin and addConnection read localSdp.ip, so an entity must already be set before
        // fromAnother.
        addOrigin()
        addSession()
        addConnection()
        addTiming()
        addMedia(remoteSdp)
        return this
    }

    /**
     * The caller supplies the full prefix, e.g. addAttr(a, "sendrecv") appends a=sendrecv followed
     * by CRLF.
     */
    fun addAttr(attribute: String, value: String): SdpBuilder {
        sdpBody += attribute + value + "\r\n"
        return this
    }

    fun addVersion(): SdpBuilder {
        sdpBody += v + "0\r\n"
        return this
    }

    /*
    * o=- 0 0 IN IP4 192.168.0.10
    */
    fun addOrigin(): SdpBuilder {
        // The same millisecond value fills both the session id and the session version fields, so
        // the two are always equal here.
        val time = System.currentTimeMillis()
        sdpBody += o + "- " + time + " " + time + " " + IN + " " + IP4 + " " + this.localSdp.ip + "\r\n"
        return this
    }

    /*
    * s=phone-call
    */
    fun addSession(): SdpBuilder {
        // The space after s= means the default name renders as "s= null".
        sdpBody += s + " " + SESSION_NAME + "\r\n"
        return this
    }

    /*
    * c=IN IP4 192.168.0.10/255
    */
    fun addConnection(): SdpBuilder {
        sdpBody += c + IN + " " + IP4 + " " + this.localSdp.ip + "\r\n"
        return this
    }

    /**
     * Both start and stop times are zero, which in SDP marks a session with no fixed start or end.
     */
    fun addTiming(): SdpBuilder {
        sdpBody += t + "0 0" + "\r\n"
        return this
    }

    /*
    * m=audio 12000 RTP/AVP 0 13 98 99
    * a=rtpmap:0 PCMU/8000
    * a=rtpmap:13 CN/8000
    * a=rtpmap:98 telephone-event/8000
    * a=fmtp:98 0-15
    * a=rtpmap:99 telephone-event/32000
    * a=fmtp:99 0-15
    *
    * m=video 12000 RTP/AVP 26
    * a=rtpmap:26 JPEG/90000
    * a=sendrecv
    */
    fun addMedia(): SdpBuilder {
        addMediaIfNeed(SdpEntity.MediaType.AUDIO)
        addMediaIfNeed(SdpEntity.MediaType.VIDEO)
        return this
    }

    /**
     * Builds a section purely from the local entity, with no negotiation and no change to
     * localSdp.
     */
    private fun addMediaIfNeed(mediaType: SdpEntity.MediaType) {
        val codecs =
            when (mediaType) {
                SdpEntity.MediaType.AUDIO -> this.localSdp.audioCodecs
                SdpEntity.MediaType.VIDEO -> this.localSdp.videoCodecs
            }

        // A media type with no local codecs gets no m= line at all.
        if (codecs.isEmpty()) return

        var media = m
        media = when (mediaType) {
            SdpEntity.MediaType.AUDIO -> media + "audio " + this.localSdp.audioPort + " " + RTP_AVP
            SdpEntity.MediaType.VIDEO -> media + "video " + this.localSdp.videoPort + " " + RTP_AVP
        }

        var codecsSdp: String = media
        var codecsData = ""
        var codecsFmtp = ""
        var codecsExtra = ""

        // Payload numbers go onto the m= line while attribute lines are grouped by kind, e.g.
        // codecs 0 and 98 with fmtp 0-15 give rtpmap 0, rtpmap 98, then fmtp 98.
        codecs.forEach { codec ->
            codecsSdp += addCodec(codec)
            codecsData += a + RTPMAP + codec.sdpCode + " " + codec.nameAndClockRate + "\r\n"
            if (codec.fmtpData != null) {
                codecsFmtp += a + FMTP + codec.sdpCode + " " + codec.fmtpData + "\r\n"
            }
            if (codec.extraData != null) {
                codecsExtra += a + codec.extraData + "\r\n"
            }
        }

        // The m= line is closed here because addCodec only appends space-separated payload
        // numbers.
        sdpBody += codecsSdp
        sdpBody += "\r\n"

        sdpBody += codecsData

        if (codecsFmtp.isNotEmpty()) {
            sdpBody += codecsFmtp
        }

        if (codecsExtra.isNotEmpty()) {
            sdpBody += codecsExtra
        }

        // An rtcp attribute is written only when an address is set and the port is positive, so
        // port 0 suppresses it.
        when(mediaType){
            SdpEntity.MediaType.AUDIO -> {
                val ip = this.localSdp.audioRtcpIp
                if(ip != null && this.localSdp.audioRtcpPort > 0){
                    addRtcp(this.localSdp.audioRtcpPort, ip)
                }
            }
            SdpEntity.MediaType.VIDEO -> {
                val ip = this.localSdp.videoRtcpIp
                if(ip != null && this.localSdp.videoRtcpPort > 0){
                    addRtcp(this.localSdp.videoRtcpPort, ip)
                }
            }
        }

        val mode = if (mediaType == SdpEntity.MediaType.AUDIO) {
            this.localSdp.audioMode
        } else {
            this.localSdp.videoMode
        }
        // The mode string is appended as is and always ends the section.
        sdpBody += a + mode + "\r\n"
    }

    fun addMedia(remoteSdp: SdpEntity): SdpBuilder {
        addMediaIfNeed(remoteSdp, SdpEntity.MediaType.AUDIO)
        addMediaIfNeed(remoteSdp, SdpEntity.MediaType.VIDEO)
        return this
    }

    private fun addMediaIfNeed(
        remoteSdp: SdpEntity,
        mediaType: SdpEntity.MediaType
    ) {
        val codecs =
            when (mediaType) {
                SdpEntity.MediaType.AUDIO -> remoteSdp.audioCodecs
                SdpEntity.MediaType.VIDEO -> remoteSdp.videoCodecs
            }
        // If the remote offers nothing of this type, the local entity drops that media and no
        // section is written.
        if (codecs.isEmpty()) {
            this.localSdp.removeAllAndClear(mediaType)
            return
        }
        // Collects local Codec objects, in remote order, for codecs both sides support.
        val compatibleCodecs = ArrayList<Codec>()
        codecs.forEach { check ->
            if (this.localSdp.hasCodec(mediaType, check)) {
                //update sdp code on local sdp
                val codec = this.localSdp.getCodec(mediaType, check)

                // Only the first shared codec plus any telephone-event is accepted: remote [PCMA,
                // PCMU, telephone-event] with all three local yields [PCMA, telephone-event]; if
                // telephone-event comes first, later regular codecs are refused since the list is
                // no longer empty.
                if (codec != null && (compatibleCodecs.isEmpty() || check.nameAndClockRate == Codecs.TEL_EVENT().nameAndClockRate)) {
                    this.localSdp.updateCodecSdpCode(mediaType, check)
                    compatibleCodecs.add(codec)
                }
            }
        }
        // Prunes the local entity to the accepted codecs so buildEntity returns the negotiated
        // set.
        this.localSdp.removeAllExcept(mediaType, compatibleCodecs)

        if (mediaType == SdpEntity.MediaType.AUDIO) {
            // An audio section left with telephone-event as its only codec is cleared entirely.
            if (this.localSdp.audioCodecs.size == 1 && this.localSdp.audioCodecs.get(0).nameAndClockRate == Codecs.TEL_EVENT().nameAndClockRate) {
                this.localSdp.removeAllAndClear(SdpEntity.MediaType.AUDIO)
            }
        }

        when (mediaType) {
            SdpEntity.MediaType.AUDIO -> {
                // With no codecs left the section is disabled: port 0 and inactive mode, which the
                // m= and mode lines below then carry.
                if (this.localSdp.audioCodecs.isEmpty()) {
                    this.localSdp.audioPort = 0
                    this.localSdp.audioMode = SdpEntity.INACTIVE
                }
            }
            SdpEntity.MediaType.VIDEO -> {
                if (this.localSdp.videoCodecs.isEmpty()) {
                    this.localSdp.videoPort = 0
                    this.localSdp.videoMode = SdpEntity.INACTIVE
                }
            }
        }

        var media = m
        media = when (mediaType) {
            SdpEntity.MediaType.AUDIO -> media + "audio " + this.localSdp.audioPort + " " + RTP_AVP
            SdpEntity.MediaType.VIDEO -> media + "video " + this.localSdp.videoPort + " " + RTP_AVP
        }

        var codecsSdp: String = media
        var codecsData = ""

        // Uses addCodecData, so unlike the local-only path each codec's rtpmap, fmtp and extra
        // lines stay together.
        compatibleCodecs.forEach { codec ->
            codecsSdp += addCodec(codec)
            codecsData += addCodecData(codec)
        }

        sdpBody += codecsSdp
        sdpBody += "\r\n"

        sdpBody += codecsData

        when(mediaType){
            SdpEntity.MediaType.AUDIO -> {
                val ip = this.localSdp.audioRtcpIp
                if(ip != null && this.localSdp.audioRtcpPort > 0){
                    addRtcp(this.localSdp.audioRtcpPort, ip)
                }
            }
            SdpEntity.MediaType.VIDEO -> {
                val ip = this.localSdp.videoRtcpIp
                if(ip != null && this.localSdp.videoRtcpPort > 0){
                    addRtcp(this.localSdp.videoRtcpPort, ip)
                }
            }
        }

        val mode = if (mediaType == SdpEntity.MediaType.AUDIO) {
            this.localSdp.audioMode
        } else {
            this.localSdp.videoMode
        }
        sdpBody += a + mode + "\r\n"
    }


    /**
     * The leading space separates payload numbers, e.g. "m=audio 12000 RTP/AVP" plus " 0" and "
     * 98".
     */
    private fun addCodec(codec: Codec): String {
        return " " + codec.sdpCode
    }

    /**
     * fmtp and extra lines appear only when the codec carries that data; extraData must already
     * contain its attribute name, since only a= is prefixed.
     */
    private fun addCodecData(codec: Codec): String {
        val rtpmap = a + RTPMAP + codec.sdpCode + " " + codec.nameAndClockRate + "\r\n"
        val fmtp = if (codec.fmtpData != null) {
            a + FMTP + codec.sdpCode + " " + codec.fmtpData + "\r\n"
        } else {
            null
        }
        val extra = if (codec.extraData != null) {
            a + codec.extraData + "\r\n"
        } else {
            null
        }

        var data = "" + rtpmap

        if (fmtp != null) {
            data += fmtp
        }

        if (extra != null) {
            data += extra
        }

        return data
    }

    fun addRtcp(port: Int, ip: String): SdpBuilder {
        // a trailing line break ends the attribute line
        sdpBody += a + RTCP + port + " " + IN + " " + IP4 + " " + ip + "\r\n"
        return this
    }
}
