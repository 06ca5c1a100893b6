/*
 * Turns an incoming MP6 byte stream into an MP4 file. onNewData passes bytes to MP6_Decoder, whose
 * callbacks queue video and audio frames. A polling thread writes the video frames raw to a side
 * file. G.711 audio frames are decoded to PCM, scaled and encoded by a lazily created AAC encoder,
 * and a second thread writes its output with ADTS headers to another side file. onStreamEnd waits
 * for these workers, muxes both side files into file, deletes them and posts onFinish to the main
 * thread. stopAndRelease can cancel the whole process at any point.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card

import android.media.MediaFormat
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl
import com.evsaria.dev.brinetia.medea_recorder.MediaRecorderStream
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsThreads

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer

import ru.brinetia.intercom.controllers.api.sdk.voice.codec.G711ACodec
import ru.brinetia.intercom.controllers.api.sdk.voice.codec.G711UCodec

class MP6_to_MP4_Writer(val file: File) {

    /**
     * Runs on the main thread after the MP4 step, whether or not writeMp4 succeeded, since
     * writeMp4 swallows its own exceptions.
     */
    var onFinish = { }

    private val decoder = MP6_Decoder()

    private val fileAudio = File(file.path + ".MP6_to_MP4_Writer.audio")
    private val fileVideo = File(file.path + ".MP6_to_MP4_Writer.video")
    /**
     * The frame queues are shared between the decoder callbacks and the worker threads. Every
     * access synchronizes on the list itself.
     */
    private val framesAudio = ArrayList<MP6_Decoder.FrameAudio>()
    private val framesVideo = ArrayList<MP6_Decoder.FrameVideo>()
    private var fileOutputStreamAudio: FileOutputStream? = null
    private var fileOutputStreamVideo: FileOutputStream? = null

    /**
     * Created on the first audio frame. Whether it is null decides if onStreamEnd waits for the
     * audio threads and if writeMp4 adds an audio track.
     */
    private var aac: AAC? = null
    /**
     * These flags are written and polled across threads with no locking. Each worker loop checks
     * stoped before each pass.
     */
    private var stoped = false
    private var streamIsEnd = false
    private var videoWriterIsEnd = false
    private var audioEncoderIsEnd = false
    private var audioWriterIsEnd = false
    private var audioEncoderIsStopped = false

    init {
        decoder.onVideoFrame = { parseVideoFrame(it) }
        decoder.onAudioFrame = { parseAudioFrame(it) }
        // Both raw files sit in the output file's directory under names derived from the output
        // file's name.
        fileAudio.createNewFile()
        fileVideo.createNewFile()
        fileOutputStreamAudio = FileOutputStream(fileAudio)
        fileOutputStreamVideo = FileOutputStream(fileVideo)
        // The video writer starts at once. The audio threads start only when the first audio frame
        // arrives.
        startVideoWriter()
    }

    /**
     * Once stoped is set, every worker loop exits and the raw files are removed. Called on success
     * too, after writeMp4 has read them.
     */
    fun stopAndRelease() {
        stoped = true
        fileOutputStreamAudio?.close()
        fileOutputStreamVideo?.close()
        fileAudio.delete()
        fileVideo.delete()
    }

    fun onNewData(newData: ByteArray) {
        if (stoped){
            return
        }
        decoder.onNewData(newData)
    }

    fun onStreamEnd() {

        streamIsEnd = true
        ToolsThreads.thread {
            // Waits for all started workers to drain their queues before closing the streams, so
            // writeMp4 reads complete raw files. If audio never arrived, the audio workers never
            // start and only the video writer is awaited.
            while (!stoped && (!videoWriterIsEnd
                    || (aac != null && (!audioWriterIsEnd
                    || !audioEncoderIsEnd)))) Thread.sleep(100)
            // A writer stopped meanwhile builds nothing.
            if (stoped) return@thread

            // Both streams are closed before writeMp4 so it reads complete files.
            fileOutputStreamAudio?.close()
            fileOutputStreamVideo?.close()

            writeMp4()
            stopAndRelease()

            ToolsThreads.main(onFinish)
        }

    }

    /**
     * Runs on whatever thread the decoder invokes its callback from.
     */
    private fun parseVideoFrame(frame: MP6_Decoder.FrameVideo) {
        synchronized(framesVideo) {
            framesVideo.add(frame)
        }
    }

    private fun parseAudioFrame(frame: MP6_Decoder.FrameAudio) {
        initAAC_ifNeed(frame)
        synchronized(framesAudio) {
            framesAudio.add(frame)
        }
    }

    private fun startVideoWriter() {
        videoWriterIsEnd = false
        ToolsThreads.thread {
            try {
                while (!stoped) {
                    var frame: MP6_Decoder.FrameVideo? = null
                    synchronized(framesVideo) {
                        // Frames are removed from the front, so they are written in the order they
                        // arrived.
                        if (framesVideo.isNotEmpty()) frame = framesVideo.removeAt(0)
                    }
                    if (frame == null) {
                        // The end flag is set only when the queue is empty and the stream has
                        // ended, so no queued frame is lost.
                        if (streamIsEnd) {
                            videoWriterIsEnd = true
                            continue
                        }
                        ToolsThreads.sleep(100)
                        continue
                    }
                    // The frames are appended back to back with no framing, and H264TrackImpl
                    // later parses that raw stream.
                    fileOutputStreamVideo?.write(frame!!.data)
                    fileOutputStreamVideo?.flush()
                }
            } catch (e: InterruptedIOException){
                err(e)
            }catch (e: IOException) {
                err(e)
            } finally {
                videoWriterIsEnd = true
            }
        }
    }

    private fun startAudioEncoder() {

        ToolsThreads.thread {
            while (!stoped) {
                var frame: MP6_Decoder.FrameAudio? = null
                synchronized(framesAudio) {
                    if (!framesAudio.isEmpty()) frame = framesAudio.removeAt(0)
                }
                if (frame == null) {
                    if (streamIsEnd) {
                        audioEncoderIsEnd = true
                        continue
                    }
                    ToolsThreads.sleep(100)
                    continue
                }

                // One 16-bit sample is produced per G.711 byte.
                val lin = ShortArray(frame!!.data.size)

                // PCMU uses the µ-law codec, and any other format falls back to A-law.
                if (frame!!.getStreamFormat() === MP6_Decoder.Companion.StreamFormat.PCMU) {
                    val decoder = G711UCodec()
                    decoder.decode(lin, frame!!.data, frame!!.data.size, 0)
                } else {
                    val decoder = G711ACodec()
                    decoder.decode(lin, frame!!.data, frame!!.data.size, 0)
                }

                val linNormal = pcmToFloat(lin)
                // Each sample takes two bytes, written in ByteBuffer's default big-endian order.
                // For example, a 160-byte frame gives 160 samples and 320 bytes.
                val buffer = ByteBuffer.allocate(frame!!.data.size * 2)
                for (l in linNormal) buffer.putShort(l)

                frame!!.data = buffer.array()

                aac!!.doInput(frame!!.data, frame!!.nTimestamp.toLong())
            }
            // Reached only after stoped is set. The audio writer waits for this flag before
            // releasing the encoder.
            audioEncoderIsStopped = true
        }
    }

    // Scales decoded PCM samples down by a factor of 600
    private fun pcmToFloat(lin: ShortArray): ShortArray {
        val res=  ShortArray(lin.size)
        // Integer division truncates toward zero, so 12000 becomes 20 and -599 becomes 0.
        for (i in lin.indices) res[i] = ((lin[i]) / 600).toShort()
        return res
    }

    private fun startAudioWriter() {
        ToolsThreads.thread {

            try {
                while (!stoped) {
                    // Polls the encoder for finished AAC output and writes each frame before
                    // checking for the end.
                    val audio = aac!!.doOutput()
                    if (audio != null) {
                        val outData = addADTSHeader(audio)
                        fileOutputStreamAudio?.write(outData)
                        fileOutputStreamAudio?.flush()
                        continue
                    }
                    // The writer ends only when the encoder thread has drained its input and no
                    // output is pending.
                    if (audioEncoderIsEnd) {
                        audioWriterIsEnd = true
                        continue
                    }

                    ToolsThreads.sleep(100)
                }
            } catch (e: IOException) {
                err(e)
            } finally {
                audioWriterIsEnd = true
                // The encoder is released once neither audio thread can use it any more.
                while (!audioEncoderIsStopped) ToolsThreads.sleep(10)
                aac?.release()
            }

        }
    }

    private fun initAAC_ifNeed(frame: MP6_Decoder.FrameAudio) {
        if (aac != null) return

        // The sample and bitrate settings come from the first audio frame only. Values in later
        // frames are not checked.
        aac = AAC(MediaRecorderStream.instanceAudio(MediaFormat.MIMETYPE_AUDIO_AAC, frame.nAudioSamples, frame.nAudioBitrate, 1))
        aac?.start()
        // The encoder and writer threads start once, together with the encoder.
        startAudioEncoder()
        startAudioWriter()

    }

    fun writeMp4() {
        try {
            // A video track is always required. If the raw video cannot be parsed, the exception
            // is swallowed and file is not written.
            val h264Track = H264TrackImpl(FileDataSourceImpl(fileVideo))
            val aacTrack = if (aac != null) AACTrackImpl(FileDataSourceImpl(fileAudio)) else null
            val movie = Movie()
            movie.addTrack(h264Track)
            if (aacTrack != null) movie.addTrack(aacTrack)
            val mp4file = DefaultMp4Builder().build(movie)
            val fc = FileOutputStream(file).channel
            mp4file.writeContainer(fc)
            fc.close()
        } catch (e: Exception) {
        }

    }

    // Prepends a 7-byte ADTS header to a raw AAC frame
    fun addADTSHeader(aacFrame: ByteArray): ByteArray {
        // The frame length is counted with the header included. For a 300-byte frame, 307 is split
        // into 64 for byte 3, 307 shr 3 = 38 for byte 4, and (3 shl 5) + 31 = 127 for byte 5.
        val adtsHeader = ByteArray(7)
        val fullDataLength = aacFrame.size + 7
        adtsHeader[0] = 0xFF.toByte()
        adtsHeader[1] = 0xF1.toByte()
        adtsHeader[2] = 108.toByte()
        adtsHeader[3] = (64 + (fullDataLength shr 11)).toByte()
        adtsHeader[4] = (fullDataLength and 2047 shr 3).toByte()
        adtsHeader[5] = ((fullDataLength and 7 shl 5) + 31).toByte()
        adtsHeader[6] = 0xFC.toByte()
        val data = ByteArray(fullDataLength)
        System.arraycopy(adtsHeader, 0, data, 0, 7)
        System.arraycopy(aacFrame, 0, data, 7, aacFrame.size)
        return data
    }

}
