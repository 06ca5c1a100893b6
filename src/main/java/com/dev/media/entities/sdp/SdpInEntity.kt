/*
 * Builds a session description from already parsed values and keeps the raw text as sdp. It widens
 * the base getters to public while setters stay protected, so outside code can read fields but not
 * change them. Codec lists and RTCP fields are filled in init through the base class members.
 */
package com.dev.media.entities.sdp

import com.dev.media.Codecs.Codec

class SdpInEntity(
    ip: String,
    audioPort: Int,
    audioRtcpIp: String?,
    audioRtcpPort: Int,
    override var audioMode: String,
    audioCodecs: ArrayList<Codec>,
    videoPort: Int,
    videoRtcpIp: String?,
    videoRtcpPort: Int,
    override var videoMode: String,
    videoCodecs: ArrayList<Codec>,
    override val sdp: String
) : SdpEntity(ip, audioPort, videoPort) {
    // Getters are made public here, setters stay protected.
    public override var ip: String
        get() = super.ip
        /**
         * The setter writes through to the base property, because the override would otherwise
         * hide the base storage.
         */
        protected set(value) {
            super.ip = value
        }

    public override var audioPort: Int
        get() = super.audioPort
        protected set(value) {
            super.audioPort = value
        }

    public override var videoPort: Int
        get() = super.videoPort
        protected set(value) {
            super.videoPort = value
        }

    public override var audioRtcpIp: String?
        get() = super.audioRtcpIp
        protected set(value) {
            super.audioRtcpIp = value
        }

    public override var audioRtcpPort: Int
        get() = super.audioRtcpPort
        protected set(value) {
            super.audioRtcpPort = value
        }

    public override var videoRtcpIp: String?
        get() = super.videoRtcpIp
        protected set(value) {
            super.videoRtcpIp = value
        }

    public override var videoRtcpPort: Int
        get() = super.videoRtcpPort
        protected set(value) {
            super.videoRtcpPort = value
        }

    /**
     * Codecs are added in the given order. A later entry with the same name and clock rate
     * replaces an earlier one and moves to the end, so [A, B, a] becomes [B, a].
     */
    init {
        this.audioRtcpIp = audioRtcpIp
        this.audioRtcpPort = audioRtcpPort
        addCodecs(MediaType.AUDIO, audioCodecs)
        this.videoRtcpIp = videoRtcpIp
        this.videoRtcpPort = videoRtcpPort
        this.audioRtcpIp = audioRtcpIp
        addCodecs(MediaType.VIDEO, videoCodecs)
    }
}
