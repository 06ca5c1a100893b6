/*
 * Models a session's media description: address, audio and video ports, direction modes, RTCP
 * endpoints and ordered codec lists. From these it answers whether each medium can send or
 * receive. Codec lists change only through the protected add and remove methods, which match
 * entries by nameAndClockRate ignoring case, so each name appears at most once. Readers get copies
 * of the lists. Subclasses supply the sdp text and may widen field access. Equality compares every
 * field and codec order.
 */
package com.dev.media.entities.sdp

import com.dev.media.Codecs.Codec
import java.io.Serializable

abstract class SdpEntity(
    protected open var ip: String,
    protected open var audioPort: Int,
    protected open var videoPort: Int
) : Serializable {
    protected open var audioMode = SEND_RECV
    protected open var videoMode = SEND_RECV
    protected open var audioRtcpIp: String? = null
    protected open var videoRtcpIp: String? = null
    /**
     * A value of -1 means no RTCP port was set.
     */
    protected open var audioRtcpPort = -1
    protected open var videoRtcpPort = -1
    protected val audioCodecsList = ArrayList<Codec>()
    protected val videoCodecsList = ArrayList<Codec>()

    protected open fun addCodecs(type: MediaType, codecs: ArrayList<Codec>) =
        codecs.forEach { addCodec(type, it) }

    @JvmOverloads
    protected open fun addCodec(type: MediaType, codec: Codec, toFirstPlace: Boolean = false) {
        // Removing first keeps one entry per name, so adding an existing codec with toFirstPlace
        // moves it to index 0 instead of duplicating it.
        removeCodec(type, codec)
        if (type == MediaType.AUDIO)
            audioCodecsList.apply {
                if (toFirstPlace) add(0, codec) else add(codec)
            }
        else
            videoCodecsList.apply {
                if (toFirstPlace) add(0, codec) else add(codec)
            }
    }

    protected open fun removeCodec(type: MediaType, codec: Codec) =
        removeCodec(type, codec.nameAndClockRate)

    /**
     * The iterator's remove is used so entries can be dropped while walking the list without a
     * ConcurrentModificationException.
     */
    protected open fun removeCodec(type: MediaType, name: String) {
        val codecs = if (type == MediaType.AUDIO) audioCodecsList else videoCodecsList
        val iterator = codecs.iterator()
        while (iterator.hasNext())
            if (iterator.next().nameAndClockRate.equals(name, ignoreCase = true))
                iterator.remove()
    }

    fun hasCodec(type: MediaType, codec: Codec) =
        hasCodec(type, codec.nameAndClockRate)

    fun hasCodec(type: MediaType, name: String): Boolean {
        val codecs = if (type == MediaType.AUDIO) audioCodecsList else videoCodecsList
        for (codec in codecs)
            if (codec.nameAndClockRate.equals(name, ignoreCase = true))
                return true
        return false
    }

    /**
     * Unlike hasCodec, this match is case-sensitive and returns the stored instance rather than
     * the argument.
     */
    fun getCodec(mediaType: MediaType, codec: Codec): Codec? {
        val codecs = if (mediaType == MediaType.AUDIO) audioCodecsList else videoCodecsList
        for (currentCodec in codecs)
            if (currentCodec.nameAndClockRate == codec.nameAndClockRate)
                return currentCodec
        return null
    }

    /**
     * Each read builds a new list, so callers cannot change the codecs held here.
     */
    val audioCodecs get() = ArrayList(audioCodecsList)
    val videoCodecs get() = ArrayList(videoCodecsList)

    /**
     * The check is order-sensitive and uses Codec.equals: [A, B] against [B, A] gives false.
     */
    fun areCodecsEquals(a: ArrayList<Codec>, b: ArrayList<Codec>) =
        if (a.size == b.size) a.indices.all { a[it].equals(b[it]) }
        else false

    /**
     * Sending needs at least one codec, a port above zero and a mode other than inactive or
     * recvonly. For example, videoPort 0 with mode sendrecv gives false.
     */
    fun canSendVideo() = videoCodecsList.isNotEmpty() && videoPort > 0 &&
            !(videoMode == INACTIVE || videoMode == RECV_ONLY)

    fun canRecvVideo() = videoCodecsList.isNotEmpty() && videoPort > 0 &&
            !(videoMode == INACTIVE || videoMode == SEND_ONLY)

    fun canWorkWithVideo() = canSendVideo() || canRecvVideo()
    fun isOnlyVideo() = canWorkWithVideo() && !canWorkWithAudio()

    fun canSendAudio() = audioCodecsList.isNotEmpty() && audioPort > 0 &&
            !(audioMode == INACTIVE || audioMode == RECV_ONLY)

    fun canRecvAudio() = audioCodecsList.isNotEmpty() && audioPort > 0 &&
            !(audioMode == INACTIVE || audioMode == SEND_ONLY)

    fun canWorkWithAudio() = canSendAudio() || canRecvAudio()
    /**
     * False when neither medium is usable, because canWorkWithAudio must then be true.
     */
    fun isOnlyAudio() = !canWorkWithVideo() && canWorkWithAudio()
    abstract val sdp: String
    override fun equals(other: Any?) = when {
        other !is SdpEntity -> false
        ip != other.ip -> false
        audioPort != other.audioPort -> false
        videoPort != other.videoPort -> false
        audioMode != other.audioMode -> false
        videoMode != other.videoMode -> false
        audioRtcpIp != other.audioRtcpIp -> false
        audioRtcpPort != other.audioRtcpPort -> false
        videoRtcpIp != other.videoRtcpIp -> false
        videoRtcpPort != other.videoRtcpPort -> false
        !areCodecsEquals(audioCodecs, other.audioCodecs) -> false
        !areCodecsEquals(videoCodecs, other.videoCodecs) -> false
        else -> true
    }

    companion object {
        /**
         * These are the SDP direction attribute values compared against audioMode and videoMode.
         */
        val SEND_RECV = "sendrecv"
        val RECV_ONLY = "recvonly"
        val SEND_ONLY = "sendonly"
        val INACTIVE = "inactive"
    }

    enum class MediaType {
        AUDIO, VIDEO
    }
}
