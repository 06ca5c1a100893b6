package com.dev.support.media.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.dev.support.media.audio.codec.Encoder
import com.dev.support.media.audio.codec.G711ACodec
import com.dev.support.media.audio.codec.G711UCodec
import com.evsaria.dev.java.classes.callbacks.Callback1
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsMapper
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.libaecm.AEC

/**
 * Microphone frames for a SIP call: 16-bit mono PCM, echo removed, gain applied, encoded with
 * G.711 A-law (3) or µ-law (7); any other encode type throws VoiceException(CODEC).
 */
class VoiceRecorder(
        encodeType: Int,
        sampleRate: Int,
        frameSize: Int,
        private val micGain: Float,
        private val aec: AEC?
) {

    companion object {
        /**
         * This delay is passed on every echoCancellation call.
         */
        private const val ECHO_DELAY = 45

        /**
         * One frame for both laws: 0x5F decodes to 160 (A-law) and 384 (µ-law) of 32767, near
         * silence in either, while zero bytes decode loud.
         */
        val silence = ByteArray(160) { 0x5F }
    }

    /**
     * Properties initialise in order, so an unsupported type throws before the AudioRecord is
     * created.
     */
    private val encoder: Encoder = when (encodeType) {
        3 -> G711ACodec()
        7 -> G711UCodec()
        else -> throw VoiceException(VoiceException.CODEC)
    }
    /**
     * The buffer holds at least one frame: 160 samples of 16 bits need 320 bytes. A smaller or
     * negative (error) getMinBufferSize falls back to that.
     */
    private val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frameSize * 2)
    )
    /**
     * This is a var because the echo canceller's result replaces the array.
     */
    private var samples = ShortArray(frameSize)
    /**
     * One byte per sample. It is reused for every frame, so callers must copy it before the next
     * sipFrame.
     */
    private val payload = ByteArray(frameSize)
    private var onFrame: Callback1<ByteArray>? = null

    fun start() {
        recorder.startRecording()
    }

    /**
     * Blocks until a frame is read; null when the recorder gives nothing. The returned array is
     * reused by the next call.
     */
    fun sipFrame(): ByteArray? {
        // A negative error code from read counts as an empty read.
        if (recorder.read(samples, 0, samples.size) <= 0) return null
        if (aec != null) samples = aec.echoCancellation(samples, samples.size, ECHO_DELAY)
        for (i in samples.indices)
            // The gained value is clamped, not wrapped: 20000 with gain 2.0 gives 32767, not a
            // negative sample.
            samples[i] = (samples[i] * micGain).coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()

        // The copy is taken before the main-thread post, so the callback never sees samples
        // overwritten by the next read.
        onFrame?.let { callback ->
            val pcm = ToolsMapper.toBytes(samples.copyOf())
            ToolsThreads.main { callback.callback(pcm) }
        }

        encoder.encode(samples, samples.size, payload, 0)
        return payload
    }

    fun destroy() {
        try {
            // An IllegalStateException from stop is only logged, so release always runs.
            if (recorder.state == AudioRecord.STATE_INITIALIZED) recorder.stop()
        } catch (e: IllegalStateException) {
            err(e)
        }
        recorder.release()
    }

    fun setOnFrame(onFrame: Callback1<ByteArray>?) {
        this.onFrame = onFrame
    }
}
