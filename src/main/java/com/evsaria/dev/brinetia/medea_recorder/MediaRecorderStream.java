package com.evsaria.dev.brinetia.medea_recorder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaRecorderStream {

    protected MediaRecorder muxer;
    protected boolean inited;
    protected long recordedFramesCount;

    /**
     * Frames are appended by the caller and removed in step, so they are FIFO.
     */
    protected final ArrayList<Frame> frames = new ArrayList<>();

    void setMuxer(MediaRecorder muxer) {
        this.muxer = muxer;
    }

    public void start() {

    }

    public void step(long _presentationTimeUs) {

    }

    public void release() {
    }

    protected void onInited() {
        inited = true;
        muxer.onStreamInited();
    }

    public boolean isInited() {
        return inited;
    }

    public void addFrame(byte[] bytes, boolean isKey) {
        // Null and empty frames are ignored.
        if (bytes == null || bytes.length == 0) return;
        synchronized (frames) {
            frames.add(new Frame(bytes, isKey));
        }
    }

    public long getRecordedFramesCount() {
        return recordedFramesCount;
    }

    /**
     * csd-0 and csd-1 are set as zero-filled buffers of 21 and 8 bytes. A zero iFrameInterval
     * leaves the key frame interval unset.
     */
    public static MediaFormat instanceVideo(String mime, int width, int height, int bitRate, int frameRate, int iFrameInterval, int colorFormat) throws IOException {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_WIDTH, width);//width of the video in pixels
        format.setInteger(MediaFormat.KEY_HEIGHT, height);//height of the video in pixels
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);//color format, see MediaCodecInfo.CodecCapabilities
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);//average bitrate in bits per second
        format.setInteger("max-bitrate", bitRate); //maximum bitrate in bits per second
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);//frames per second
        format.setByteBuffer("csd-1", ByteBuffer.allocate(8));//empty codec-specific data
        format.setByteBuffer("csd-0", ByteBuffer.allocate(21));//empty codec-specific data

        if (iFrameInterval != 0)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);//interval between key frames

        return format;
    }

    public static MediaFormat instanceAudio(String mime, int sampleRate, int bitRate, int channelCount) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // The AAC LC profile is set whatever mime is passed in.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);//AAC LC profile
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);//samples per second, e.g., 44100
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);//number of channels, e.g., 2 for stereo
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);//average bitrate in bits per second
        return format;
    }

    protected static class Frame {

        public byte[] bytes;
        public boolean isKey;

        public Frame(byte[] bytes, boolean isKey) {
            this.bytes = bytes;
            this.isKey = isKey;
        }
    }

}
