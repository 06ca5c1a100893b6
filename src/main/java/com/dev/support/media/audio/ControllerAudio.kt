package com.dev.support.media.audio

import android.view.Window
import com.dev.sip.logic.call.`in`.SipInCall
import com.evsaria.dev.android.tools.ToolsStorage
import ru.brinetia.libaecm.AEC

/**
 * Audio of incoming SIP calls: one CallAudio per call, and the audio settings they share.
 */
object ControllerAudio {

    /**
     * There is one entry per call, from onCall until onCallEnd.
     */
    private val calls = HashMap<SipInCall, CallAudio>()

    fun getEchoSampleRate(): AEC.SamplingFrequency = AEC.SamplingFrequency.FS_8000Hz

    fun getEchoAggressiveness(): AEC.AggressiveMode = AEC.AggressiveMode.MOST_AGGRESSIVE

    /**
     * G.711 runs at 8 kHz, 160 samples (20 ms) per frame.
     */
    fun getSampleRate() = 8000

    /**
     * G.711 gives one byte per sample, so an encoded frame is also 160 bytes.
     */
    fun getSipFrameSize() = 160

    /**
     * The gain stored by the app settings (1.0..3.0); the stored default 0 means 1.
     */
    fun getMicGain() = ToolsStorage.getFloat("SP_MIC_GAIN_VALUE", 0f).coerceAtLeast(1f)

    /**
     * Throws VoiceException when the call offers neither PCMA nor PCMU.
     */
    fun onCall(call: SipInCall, window: Window) {
        // When CallAudio throws, nothing is stored for the call and early media never starts.
        val callAudio = CallAudio(call.audioCodecs, window)
        calls[call] = callAudio
        callAudio.startEarlyMedia(call)
    }

    fun onCallAccept(call: SipInCall, onRecvAudioTimeout: () -> Unit) {
        getCall(call)?.onCallAccept(call, onRecvAudioTimeout)
    }

    fun onCallEnd(call: SipInCall) {
        // remove gives null for an unknown call, so a second end does nothing.
        calls.remove(call)?.onCallEnd()
    }

    fun getCall(call: SipInCall): CallAudio? = calls[call]
}
