/*
 * Bundles an outgoing SDP description, callback hooks, and the audio and video socket buffer,
 * packet buffer and receive timeout settings; buffer sizes start at DEFAULT (-1) and timeouts at
 * INFINITY (0).
 */
package com.dev.media.entities

import com.dev.media.entities.sdp.SdpOutEntity

class MediaSettingsEntity (
    var sdp: SdpOutEntity,
    val callbacks: Callbacks ) {

    var INFINITY = 0
        private set

    val DEFAULT = -1



    val DEFAULT_AUDIO_PACKET_SIZE = 512
    val DEFAULT_VIDEO_PACKET_SIZE = 2048

    var recv_audio_timeout = INFINITY
    var send_audio_sock_buf_size = DEFAULT
    var recv_audio_sock_buf_size = DEFAULT
    var recv_audio_pack_buf_size = DEFAULT_AUDIO_PACKET_SIZE

    /**
     * Copies the audio timeout once at construction, so later changes to the audio timeout don't
     * carry over.
     */
    var recv_video_timeout = recv_audio_timeout
    var send_video_sock_buf_size = DEFAULT
    var recv_video_sock_buf_size = DEFAULT
    var recv_video_pack_buf_size = DEFAULT_VIDEO_PACKET_SIZE


    /**
     * Hooks default to no-ops and frame suppliers to null, so callers set only those they need.
     */
    class Callbacks {
        var onAudioFrame: (ByteArray) -> Unit = {}
        var onNeedAudioFrame: () -> ByteArray? = { null }
        var onErrorSendAudio: (Exception) -> Unit = {}
        var onErrorRecvAudio: (Exception) -> Unit = {}

        var onVideoFrame: (ByteArray) -> Unit = {}
        var onNeedVideoFrame: () -> ByteArray? = { null }
        var onErrorSendVideo: (Exception) -> Unit = {}
        var onErrorRecvVideo: (Exception) -> Unit = {}
    }

}
