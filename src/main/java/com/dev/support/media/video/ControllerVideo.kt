package com.dev.support.media.video

import com.dev.sip.logic.call.`in`.SipInCall

/**
 * Video of incoming SIP calls: one VideoRedirector per call.
 */
object ControllerVideo {

    private val redirectors = HashMap<SipInCall, VideoRedirector>()

    /**
     * onPrepare gets the video-only SDP on the main thread, or null when the call has no video.
     */
    fun startRedirectVideo(call: SipInCall, onPrepare: (videoSdp: String?) -> Unit) {
        val redirector = VideoRedirector(call)
        // The redirector is stored before prepare, so onCallEnd can stop one that is still
        // preparing.
        redirectors[call] = redirector
        redirector.prepare { videoSdp ->
            if (videoSdp != null) redirector.start()
            onPrepare(videoSdp)
        }
    }

    fun onCallEnd(call: SipInCall) {
        redirectors.remove(call)?.stop()
    }
}
