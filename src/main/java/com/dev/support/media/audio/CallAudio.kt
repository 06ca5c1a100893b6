/*
 * Wires one call's audio: received frames pass through an AudioBufferDynamic into ByteAudioPlayer,
 * and outgoing frames come from a VoiceRecorder, or as paced silence, through onNeedAudioFrame.
 * One AEC is shared, fed far-end samples by the player and passed to the recorder. Call
 * startEarlyMedia if needed, then onCallAccept, then onCallEnd; construction throws VoiceException
 * when neither PCMA nor PCMU is offered.
 */
package com.dev.support.media.audio

import android.media.AudioFormat
import android.view.Window
import com.dev.media.Codecs
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.support.settings.ControllerSipSettings
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsPermission
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.brinetia.AudioBufferDynamic
import com.evsaria.dev.java.classes.callbacks.Callback1
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsThreads
import java.net.SocketTimeoutException
import ru.brinetia.libaecm.AEC

class CallAudio(
        audioCodecs : ArrayList<Codecs.Codec>,
        audioFocusWindow: Window
) {

    /**
     * Each silence frame is returned only after this pause, which paces onNeedAudioFrame while no
     * recorder output is used.
     */
    private val SILENCE_DELAY: Long = 300

    /**
     * Property initializers run in declaration order, so aec and audioType must come before the
     * player that needs both.
     */
    private val aec: AEC = AEC(
            ControllerAudio.getEchoSampleRate(),
            ControllerAudio.getEchoAggressiveness()
    )

    val audioType: Int = getAudioType(audioCodecs)
    private val byteAudioPlayer: ByteAudioPlayer = ByteAudioPlayer(
            audioType,
            ControllerAudio.getSampleRate(),
            AudioFormat.ENCODING_PCM_16BIT,
            aec,
            audioFocusWindow
    )
    private val audioBuffer: AudioBufferDynamic
    private var voiceRecorder: VoiceRecorder? = null

    private var outputFrameCallback: Callback1<ByteArray>? = null
    private var inputFrameCallback: Callback1<ByteArray>? = null
    private var hasMicPermission : Boolean = false

    /**
     * Setting this stops and rebuilds the player's AudioTrack on the new stream.
     */
    var outStreamType: Int get() = byteAudioPlayer.getStreamType()
        set(stream) = byteAudioPlayer.setStreamType(stream)

    init {
        // Assigned in init once byteAudioPlayer exists, since every buffered frame is handed to
        // its decodeAndPlayAudio.
        audioBuffer = AudioBufferDynamic { frame: ByteArray -> byteAudioPlayer.decodeAndPlayAudio(frame) }
        audioBuffer.minimumSize = 5
        audioBuffer.bufferCurrentSize = 10
        audioBuffer.dropStep = 50
        audioBuffer.dropCount = 2
        audioBuffer.autoStopTime = 20 * 1000L

        ToolsAndroid.isEchoCancelerAvailable()
    }

    fun startEarlyMedia(call: SipInCall) {
        initAudio(call, true)
    }

    fun onCallAccept(call: SipInCall, onRecvAudioTimeout : ()->Unit) {
        // The recorder gets the same AEC that the player feeds, plus any output callback already
        // set.
        voiceRecorder = VoiceRecorder(
                audioType,
                ControllerAudio.getSampleRate(),
                ControllerAudio.getSipFrameSize(),
                ControllerAudio.getMicGain(),
                aec)
        voiceRecorder?.setOnFrame(outputFrameCallback)
        var e: Exception? = null

        hasMicPermission = ToolsPermission.hasMicrophonePermission()

        // Несколько попыток запустить запись с микрофона
        for (i in 0..19) {
            // There are up to 20 attempts with no pause between them; e keeps the last failure, or
            // null once start succeeds.
            e = try {
                voiceRecorder?.start()
                null
            } catch (_e: Exception) {
                _e
            }

            if (e == null) break
        }

        // A missing permission, or a start that failed all 20 times, only shows a toast; the call
        // still goes on to initAudio.
        if(e!=null || !hasMicPermission) {
            ToolsToast.show(ControllerSipSettings.mic_not_found);
            err("AudioProvider", "[onCallAccept] "+e)
        }

        // Replaces the early-media callbacks, so outgoing audio now comes from the recorder unless
        // microphone permission is missing.
        initAudio(call, false);
        // Only a SocketTimeoutException on receive runs onRecvAudioTimeout, on the main thread;
        // other errors are ignored here.
        call.mediaCallbacks.onErrorRecvAudio = { if(it is SocketTimeoutException) ToolsThreads.main { onRecvAudioTimeout.invoke() } }

    }

    private fun initAudio(call: SipInCall, sendSilence : Boolean){
        // hasMicPermission is read on every request, while sendSilence stays as it was when the
        // callbacks were installed.
        call.mediaCallbacks.onNeedAudioFrame = {
            when {
                sendSilence || !hasMicPermission -> {
                    ToolsThreads.sleep(SILENCE_DELAY)
                    VoiceRecorder.silence
                }
                else -> voiceRecorder?.sipFrame()
            }
        }

        call.mediaCallbacks.onAudioFrame = { frame -> audioBuffer.add(frame)  }
    }

    fun onCallEnd() {
        // The buffer that feeds the player is released before the player itself is stopped.
        audioBuffer.release()
        voiceRecorder?.destroy()
        byteAudioPlayer.stopPlaying()
    }

    fun setOnOutputFrame(outputFrameCallback: Callback1<ByteArray>) {
        this.outputFrameCallback = outputFrameCallback
        voiceRecorder?.setOnFrame(outputFrameCallback)
    }

    fun setOnInputFrame(inputFrameCallback: Callback1<ByteArray>) {
        this.inputFrameCallback = inputFrameCallback
        byteAudioPlayer.setOnFrame(inputFrameCallback)
    }

    private fun getAudioType(audioCodecs: ArrayList<Codecs.Codec>): Int{

        // Example: [PCMU, PCMA, TEL_EVENT] gives 3, [PCMA, PCMU] gives 7, and an empty list stays
        // -1 and throws.
        var audioType = -1

        audioCodecs.forEach {
            // The last known codec in the list decides; unknown codecs and telephone events leave
            // the result unchanged.
            when(it.nameAndClockRate){
                Codecs.PCMA().nameAndClockRate -> audioType = 3
                Codecs.PCMU().nameAndClockRate -> audioType = 7
                Codecs.TEL_EVENT().nameAndClockRate -> {
                    // DTMF
                }
                else -> {}
            }
        }

        if (audioType == -1) throw VoiceException(VoiceException.CODEC)
        else return audioType
    }

}
