/*
 * Produces SDP from an SdpOutEntity with one reused SdpBuilder: newOne emits a full offer section
 * by section, modify merges a remote SdpInEntity into the local one, and areSdpCompatible builds
 * that merge as an entity rather than text. createOnlyVideoSDP edits finished SDP text.
 */
package com.dev.media.sdp

import com.dev.media.entities.sdp.SdpInEntity
import com.dev.media.entities.sdp.SdpOutEntity

internal class SdpCreator {
    private val sdpBuilder = SdpBuilder()

    fun newOne(sdp: SdpOutEntity): String {
        // The flag is false here and in modify, and true in fromAnotherPrivate, which ends with
        // buildEntity instead of build.
        return sdpBuilder.setSdpEntity(sdp, false)
            .addVersion()
            .addOrigin()
            .addSession()
            .addConnection()
            .addTiming()
            .addMedia()
            .build()
    }

    fun modify(localSdp: SdpOutEntity, remoteSdp: SdpInEntity): String {
        return sdpBuilder.setSdpEntity(localSdp, false)
            .fromAnother(remoteSdp)
            .build()
    }

    private fun fromAnotherPrivate(localSdp: SdpOutEntity, remoteSdp: SdpInEntity): SdpOutEntity {
        return sdpBuilder.setSdpEntity(localSdp, true)
            .fromAnother(remoteSdp)
            .buildEntity()
    }

    // Blanks out the lines from the audio media section up to the video media line
    fun createOnlyVideoSDP(localSDP: String): String? {
        // Split on CRLF with trailing empty strings dropped; e.g. lines v, o, m=audio, a=rtpmap,
        // m=video, a=rtpmap come back as v, o, m=video, a=rtpmap.
        val splittedSDP = localSDP.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val sdp = StringBuilder()
        val videoLine = splittedSDP.indexOfFirst { it.contains("m=video") }
        val audioLine = splittedSDP.indexOfFirst { it.contains("m=audio") }

        // No video section gives null; no audio section returns the input unchanged.
        if (videoLine == -1) return null
        if (audioLine == -1) return localSDP

        // If the audio section follows the video one, this blanks from m=audio to the end.
        for (i in audioLine until splittedSDP.size) {
            if (splittedSDP[i].contains("m=video")) break
            splittedSDP[i] = ""
        }

        for (i in splittedSDP.indices) {
            // Blanked lines and any originally empty ones are skipped, and the last line gets no
            // trailing CRLF.
            if (splittedSDP[i] == "") continue
            sdp.append(splittedSDP[i])
            if (i != splittedSDP.size - 1) sdp.append("\r\n")
        }

        return sdp.toString()
    }

    fun areSdpCompatible(localSdp: SdpOutEntity, remoteSdp: SdpInEntity): Boolean {
        val sdpEntity = fromAnotherPrivate(localSdp, remoteSdp)
        return sdpEntity.canWorkWithVideo() || sdpEntity.canWorkWithAudio()
    }

}
