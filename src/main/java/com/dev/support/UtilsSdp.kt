/*
 * Builds an outgoing SDP description on the local IP address with two ports from NetHelper,
 * offering PCMU, PCMA and telephone events for audio and H264 for video, both send-receive;
 * returns null when no local address is found.
 */
package com.dev.support

import com.dev.media.Codecs
import com.dev.media.entities.sdp.SdpEntity
import com.dev.media.entities.sdp.SdpOutEntity
import com.dev.media.utils.NetHelper

object UtilsSdp {

    fun createSdp(): SdpOutEntity? {
        val ip = NetHelper.getLocalIpAddress() ?: return null
        val sdp = SdpOutEntity(ip, NetHelper.getFreePort(), NetHelper.getFreePort())

        sdp.addCodec(SdpEntity.MediaType.AUDIO, Codecs.PCMU())
        sdp.addCodec(SdpEntity.MediaType.AUDIO, Codecs.PCMA())
        sdp.addCodec(SdpEntity.MediaType.AUDIO, Codecs.TEL_EVENT())

        sdp.addCodec(SdpEntity.MediaType.VIDEO, Codecs.H264())

        sdp.audioMode = SdpEntity.SEND_RECV
        sdp.videoMode = SdpEntity.SEND_RECV
        return sdp
    }

}
