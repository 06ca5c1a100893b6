/*
 * Writes caller-provided frames straight to the muxer as samples on a track made from the given
 * format, without encoding. start adds the track and marks the stream inited, and each step writes
 * at most one queued frame.
 */
package com.evsaria.dev.brinetia.medea_recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaRecorderNoCodecStream extends MediaRecorderStream {

    private int trackIndex = -1;

    private MediaFormat format;

    public MediaRecorderNoCodecStream(MediaFormat format) {
        this.format = format;
    }

    @Override
    public void start() {
        trackIndex = muxer.muxer.addTrack(format);
        onInited();
    }

    @Override
    public void release() {

    }

    @Override
    public void step(long _presentationTimeUs) {
        // Frames queued before the muxer starts are kept, not dropped, and are written by later
        // steps.
        if(!muxer.isStarted() || !muxer.isMuxerStarted()) return;
        Frame f;
        synchronized (frames) {
            if(frames.isEmpty())return;
            f = frames.remove(0);
        }
        if(f == null || f.bytes == null || f.bytes.length == 0) return;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.size = f.bytes.length;
        bufferInfo.offset = 0;
        // A value of -1 means the sample is stamped with the recorder's getTime.
        bufferInfo.presentationTimeUs = _presentationTimeUs > -1 ? _presentationTimeUs : muxer.getTime();
        bufferInfo.flags = f.isKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;

        ByteBuffer mBuffer = ByteBuffer.wrap(f.bytes);
        mBuffer.position(bufferInfo.offset);
        mBuffer.limit(bufferInfo.offset + bufferInfo.size);
        muxer.muxer.writeSampleData(trackIndex, mBuffer, bufferInfo);
        recordedFramesCount++;
    }

}
