/*
 * Plays received G.711 audio: decodeAndPlayAudio strips each frame's header, decodes up to 160
 * payload bytes into 16-bit samples, gives them to the shared echo canceller, optionally copies
 * them to a main-thread callback, and writes them to a mono AudioTrack. The constructor builds the
 * track on STREAM_MUSIC; setStreamType rebuilds it on another stream, and stopPlaying releases it.
 */
package com.dev.support.media.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.view.Window
import com.dev.support.media.audio.codec.Decoder
import com.dev.support.media.audio.codec.G711ACodec
import com.dev.support.media.audio.codec.G711UCodec
import com.evsaria.dev.java.classes.callbacks.Callback1
import com.evsaria.dev.java.tools.ToolsMapper
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.libaecm.AEC

class ByteAudioPlayer
(
    audioType : Int,
    private val sampleRate : Int,
    private val audioFormat : Int,
    private val echoCanceller: AEC,
    private val audioFocusWindow: Window

){

    private var onFrame: Callback1<ByteArray>? = null
    private var audioTrack: AudioTrack? = null
    // Stream of the current track; it is -1 only until the constructor's createTrack sets it.
    private var streamType = -1

    private val decoder: Decoder?
    private val decodedAudio: ShortArray
    // Buffers reused for every frame; G.711 gives one sample per byte, so 160 bytes decode to 160
    // samples.
    private val rawAudio: ByteArray
    private var minBufferSize = 0

    init {
        // Codes 7 and 3 match the PCMU and PCMA codes that CallAudio.getAudioType produces; any
        // other code leaves no decoder.
        decoder = when (audioType) {
            7 -> G711UCodec()
            3 -> G711ACodec()
            else -> null
        }

        rawAudio = ByteArray(160)
        decodedAudio = ShortArray(160)
        // Computed once, then used as the buffer size of every track that createTrack builds.
        minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                audioFormat
        )
        createTrack(AudioManager.STREAM_MUSIC)
    }

    fun setStreamType(streamType: Int) {
        // The old track is stopped, flushed and released before a new one replaces it.
        if (audioTrack!!.state == AudioTrack.STATE_INITIALIZED) audioTrack!!.stop()
        audioTrack!!.flush()
        audioTrack!!.release()
        createTrack(streamType)
    }

    fun getStreamType() = streamType

    private fun createTrack(streamType: Int) {
        this.streamType = streamType
        // The window's volume keys then adjust the same stream that the new track plays on.
        audioFocusWindow.volumeControlStream =streamType
        audioTrack = AudioTrack(
                streamType,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                audioFormat,
                minBufferSize,
                AudioTrack.MODE_STREAM
        )
        if (audioTrack!!.state == AudioTrack.STATE_INITIALIZED) audioTrack!!.play()
    }

    fun stopPlaying() {
        if (audioTrack!!.state == AudioTrack.STATE_INITIALIZED) audioTrack!!.stop()
        audioTrack!!.flush()
        audioTrack!!.release()
    }

    fun decodeAndPlayAudio(rtpSoundFrame: ByteArray?) {
        // The first 12 bytes are the RTP header
        if (rtpSoundFrame == null || rtpSoundFrame.size < 12) return
        // Example: a 172-byte frame copies min(160, 160) = 160 bytes; a 100-byte frame copies only
        // 88.
        val payloadSize = minOf(rtpSoundFrame.size - 12, rawAudio.size)
        System.arraycopy(rtpSoundFrame, 12, rawAudio, 0, payloadSize)
        decoder!!.decode(decodedAudio, rawAudio, rawAudio.size, 0)
        // The samples reach the echo canceller before playback, so it has the signal about to be
        // played as its far-end reference.
        echoCanceller.farendBuffer(decodedAudio, decodedAudio.size)

        if (onFrame != null) {
            // Copied because decodedAudio is overwritten by the next frame before the main-thread
            // callback may run.
            val frame = decodedAudio.copyOf()
            val bfrme = ToolsMapper.toBytes(frame)
            ToolsThreads.main { onFrame?.callback(bfrme) }
        }

        audioTrack!!.write(decodedAudio, 0, decodedAudio.size)
    }

    fun setOnFrame(onFrame: Callback1<ByteArray>?) {
        this.onFrame = onFrame
    }

}
