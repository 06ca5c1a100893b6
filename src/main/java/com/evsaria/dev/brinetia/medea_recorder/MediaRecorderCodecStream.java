/*
 * Feeds queued raw frames through a MediaCodec encoder built from the format's MIME type and
 * writes the encoded output to the recorder's muxer. Each step queues at most one pending frame as
 * input and takes at most one output buffer, so buffers can remain in the codec across steps. The
 * track is added only when the codec reports its output format, which marks the stream inited.
 */
package com.evsaria.dev.brinetia.medea_recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRecorderCodecStream extends MediaRecorderStream {

    private static final int TIMIOUT = 10000;

    private final MediaCodec codec;
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    private int trackIndex;

    public MediaRecorderCodecStream(MediaFormat format) throws IOException {
        codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    public void start() {
        codec.start();
        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();
    }

    @Override
    public void release() {
        codec.stop();
        codec.release();
    }

    @Override
    public void step(long _presentationTimeUs) {
        doInput(_presentationTimeUs);
        doOutput(_presentationTimeUs);
    }

    private void doInput(long _presentationTimeUs) {
        if(frames.isEmpty()) return;
        Frame f = frames.get(0);
        // The timeout is in microseconds; -1 means no input buffer is free, and the frame stays
        // queued for a later step.
        int inBuffIndx = codec.dequeueInputBuffer(TIMIOUT);
        if(inBuffIndx == -1) return;
        ByteBuffer inBuff = codecInputBuffers[inBuffIndx];
        inBuff.clear();
        inBuff.put(f.bytes);
        codec.queueInputBuffer(inBuffIndx, 0, f.bytes.length, _presentationTimeUs > -1 ? _presentationTimeUs : muxer.getTime(), f.isKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        synchronized (frames) {
            frames.remove(f);
        }
    }

    private void doOutput(long _presentationTimeUs) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outBuffIndx = codec.dequeueOutputBuffer(bufferInfo, TIMIOUT);
        if(outBuffIndx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The output format is known only now, so the track is added here, which may let the
            // recorder start the muxer.
            trackIndex = muxer.muxer.addTrack(codec.getOutputFormat());
            onInited();
        }
        if(outBuffIndx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) codecOutputBuffers = codec.getOutputBuffers();

        if(outBuffIndx >= 0) {
            ByteBuffer buffer = codecOutputBuffers[outBuffIndx];
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                bufferInfo.size = 0; //   codec config data is not written as a sample
            // Output that arrives before the muxer has started is released without being written,
            // so it is lost.
            if (muxer.isStarted() && muxer.isMuxerStarted() && bufferInfo.size != 0) {
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.offset + bufferInfo.size);
                // The codec's own timestamp is replaced by the caller's time or the recorder
                // clock.
                bufferInfo.presentationTimeUs = _presentationTimeUs > -1 ? _presentationTimeUs : muxer.getTime();
                muxer.muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                recordedFramesCount++;
            }
            codec.releaseOutputBuffer(outBuffIndx, false);
        }

    }

}
