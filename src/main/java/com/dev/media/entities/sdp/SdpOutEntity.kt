/*
 * Holds the local session description (address, audio and video ports, modes, RTCP endpoints and
 * codec lists) and turns it into SDP text through an SdpCreator. Callers edit the fields and codec
 * lists, then read sdp for a fresh offer or call modify with a remote SdpInEntity to get text
 * shaped by it. Both paths cache the last string next to a copy of the entity, and reuse the
 * string while the entity still equals that copy.
 */
package com.dev.media.entities.sdp

import com.dev.media.Codecs
import com.dev.media.sdp.SdpCreator

class SdpOutEntity : SdpEntity {
    private val sdpCreator = SdpCreator()
    /**
     * Cached SDP text and the copy of this entity it was built from; sdp compares this entity
     * against the copy to decide whether to rebuild.
     */
    private var lastSdp: String? = null
    private var lastSdpSnapshot: SdpEntity? = null

    constructor(ip: String, audioPort: Int, videoPort: Int) : super(
        ip,
        audioPort,
        videoPort
    )

    /**
     * Each overridden property and codec method is declared public and only delegates to
     * SdpEntity.
     */
    public override var ip: String
        get() = super.ip
        set(value) {
            super.ip = value
        }

    public override var audioPort: Int
        get() = super.audioPort
        set(value) {
            super.audioPort = value
        }

    public override var videoPort: Int
        get() = super.videoPort
        set(value) {
            super.videoPort = value
        }

    public override var audioMode: String
        get() = super.audioMode
        set(value) {
            super.audioMode = value
        }

    public override var videoMode: String
        get() = super.videoMode
        set(value) {
            super.videoMode = value
        }

    public override var audioRtcpIp: String?
        get() = super.audioRtcpIp
        set(value) {
            super.audioRtcpIp = value
        }

    public override var audioRtcpPort: Int
        get() = super.audioRtcpPort
        set(value) {
            super.audioRtcpPort = value
        }

    public override var videoRtcpIp: String?
        get() = super.videoRtcpIp
        set(value) {
            super.videoRtcpIp = value
        }

    public override var videoRtcpPort: Int
        get() = super.videoRtcpPort
        set(value) {
            super.videoRtcpPort = value
        }

    /**
     * Copy constructor used for the cache snapshot: copies the nine properties above and both
     * codec lists through addCodecs.
     */
    constructor(sdp: SdpOutEntity) : this(sdp.ip, sdp.audioPort, sdp.videoPort) {
        audioMode = sdp.audioMode
        videoMode = sdp.videoMode
        audioRtcpIp = sdp.audioRtcpIp
        audioRtcpPort = sdp.audioRtcpPort
        videoRtcpIp = sdp.videoRtcpIp
        videoRtcpPort = sdp.videoRtcpPort
        addCodecs(MediaType.AUDIO, sdp.audioCodecs)
        addCodecs(MediaType.VIDEO, sdp.videoCodecs)
    }

    public override fun addCodecs(type: MediaType, codecs: ArrayList<Codecs.Codec>) {
        super.addCodecs(type, codecs)
    }

    public override fun addCodec(type: MediaType, codec: Codecs.Codec, toFirstPlace: Boolean) {
        super.addCodec(type, codec, toFirstPlace)
    }

    public override fun removeCodec(type: MediaType, codec: Codecs.Codec) {
        super.removeCodec(type, codec)
    }

    public override fun removeCodec(type: MediaType, name: String) {
        super.removeCodec(type, name)
    }

    /**
     * Keeps only local codecs whose nameAndClockRate exactly matches an entry in exceptCodecs,
     * ordered as in exceptCodecs and keeping the local objects with their own sdpCode; e.g. local
     * [A, B, C] with except [C, A, D] becomes [C, A]. An empty exceptCodecs clears the list.
     */
    fun removeAllExcept(type: MediaType, exceptCodecs: ArrayList<Codecs.Codec>) {
        if (exceptCodecs.isNotEmpty()) {
            val alsoExist = ArrayList<Codecs.Codec>()
            if (type == MediaType.AUDIO) {
                for (toKeep in exceptCodecs) {
                    for (current in audioCodecsList) {
                        if (toKeep.nameAndClockRate == current.nameAndClockRate) {
                            alsoExist.add(current)
                            break
                        }
                    }
                }
                audioCodecsList.apply {
                    clear()
                    addAll(alsoExist)
                }
            } else {
                for (toKeep in exceptCodecs) {
                    for (current in videoCodecsList) {
                        if (toKeep.nameAndClockRate == current.nameAndClockRate) {
                            alsoExist.add(current)
                            break
                        }
                    }
                }
                videoCodecsList.apply {
                    clear()
                    addAll(alsoExist)
                }
            }
        } else
            removeAll(type)
    }

    fun removeAll(type: MediaType) {
        if (type == MediaType.AUDIO) audioCodecsList.clear() else videoCodecsList.clear()
    }

    /**
     * Besides dropping the codecs, marks the media as unused: port and RTCP port become -1, the
     * RTCP address null and the mode INACTIVE.
     */
    fun removeAllAndClear(type: MediaType) {
        removeAll(type)
        if (type == MediaType.AUDIO) {
            audioPort = -1
            audioRtcpIp = null
            audioRtcpPort = -1
            audioMode = SdpEntity.INACTIVE
        } else {
            videoPort = -1
            videoRtcpIp = null
            videoRtcpPort = -1
            videoMode = SdpEntity.INACTIVE
        }
    }

    /**
     * Copies anotherCodec's sdpCode onto the first local codec whose nameAndClockRate matches
     * ignoring case, unlike the exact match in removeAllExcept; nothing changes if none matches.
     */
    fun updateCodecSdpCode(mediaType: MediaType, anotherCodec: Codecs.Codec) {
        val iterator = if (mediaType == MediaType.AUDIO) audioCodecsList.iterator() else videoCodecsList.iterator()
        while (iterator.hasNext()) {
            val codec = iterator.next()
            if (!codec.nameAndClockRate.equals(anotherCodec.nameAndClockRate, ignoreCase = true)) continue
            if (mediaType == MediaType.AUDIO)
                audioCodecsList[audioCodecsList.indexOf(codec)].sdpCode = anotherCodec.sdpCode
            else
                videoCodecsList[videoCodecsList.indexOf(codec)].sdpCode = anotherCodec.sdpCode
            break
        }
    }

    override val sdp: String
        get() {
            // Rebuilds when nothing is cached or the entity no longer equals the snapshot; the
            // snapshot is taken before building, so later edits are caught on the next read.
            if (lastSdp == null || lastSdpSnapshot != this) {
                lastSdpSnapshot = SdpOutEntity(this)
                lastSdp = sdpCreator.newOne(this)
            }
            return lastSdp!!
        }

    fun modify(remoteSdp: SdpInEntity): String {
        // The snapshot is taken before the creator runs, so the new text replaces the cache only
        // when nothing was cached or the entity no longer equals that snapshot afterwards;
        // otherwise the earlier cached string is returned.
        lastSdpSnapshot = SdpOutEntity(this)
        val sdp = sdpCreator.modify(this, remoteSdp)
        if (lastSdp == null || lastSdpSnapshot != this) {
            lastSdp = sdp
            lastSdpSnapshot = SdpOutEntity(this)
        }
        return lastSdp!!
    }

    /**
     * True when merging with the remote description leaves working audio or video, as decided in
     * SdpCreator.areSdpCompatible.
     */
    fun areCompatible(remoteSdp: SdpInEntity): Boolean {
        return sdpCreator.areSdpCompatible(this, remoteSdp)
    }
}
