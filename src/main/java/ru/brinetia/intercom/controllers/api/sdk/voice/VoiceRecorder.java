/*
 * Turns microphone input into fixed-size encoded frames for TcpVoiceClient's send loop. The
 * constructor picks the encoder, switches to the headset mic and opens an AudioRecord. start
 * begins capture, and destroy stops and releases the recorder and switches the headset mic back.
 * Each frame call reads one chunk and passes it through the echo canceller if one is set. Chunks
 * gather in a 320-sample buffer; once it is full, frame applies gain, posts the PCM as bytes to
 * onFrame on the main thread and returns the encoded bytes.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evsaria.dev.android.tools.ToolsMediaButton;
import com.evsaria.dev.java.classes.callbacks.Callback1;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.tools.ToolsMapper;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.nio.ShortBuffer;

import kotlin.Unit;

import ru.brinetia.intercom.app.Constants;
import ru.brinetia.intercom.controllers.api.sdk.voice.codec.Encoder;
import ru.brinetia.intercom.controllers.api.sdk.voice.codec.G711ACodec;
import ru.brinetia.intercom.controllers.api.sdk.voice.codec.G711UCodec;
import ru.brinetia.intercom.controllers.api.sdk.voice.exceptions.VoiceException;
import ru.brinetia.intercom.controllers.app.ControllerAppSettings;
import ru.brinetia.libaecm.AEC;

/**
 * Reads 16-bit mono PCM from the microphone, optionally removes echo, applies gain, and encodes
 * with G.711 A-law or µ-law. Any other encode type, including CODEC_G726, throws
 * VoiceException(CODEC).
 */
public class VoiceRecorder {

    /**
     * These are encode-type values as reported in the device's talk info; only the two G.711 types
     * get an encoder.
     */
    public static final int CODEC_G726 = 1;
    public static final int CODEC_G711A = 3;
    public static final int CODEC_G711U    = 7;

    private final AudioRecord recorder;
    private final byte[] outBuffer;
    private final AEC echoCanceller;
    private final Encoder encoder;
    /**
     * Joins two 160-sample reads into one 320-sample frame; its backing array is also what gets
     * gained and encoded.
     */
    private final ShortBuffer shortBuffer = ShortBuffer.allocate(320);
    private Callback1<byte[]> onFrame;
    private short[] inBuffer;
    /**
     * Read once when the recorder is built, so a settings change takes effect with the next
     * recorder.
     */
    private final float micGain = ControllerAppSettings.INSTANCE.getMicGainValue();

    private short[] sipShorts;
    private short[] sipProcessedShorts;
    private byte[] sipBytes;


    public VoiceRecorder(int encodeType, int rate, int frameSize, AEC aecmHandle) throws VoiceException {
        shortBuffer.limit(320);
        echoCanceller = aecmHandle;
        switch (encodeType) {
            case CODEC_G711A:
                encoder = new G711ACodec();
                break;
            case CODEC_G711U:
                encoder = new G711UCodec();
                break;
            default:
                throw new VoiceException(VoiceException.CODEC);
        }

        ToolsMediaButton.INSTANCE.startHeadsetMic();
        int minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        // For a 320-sample frame each read takes half, 160 samples, so frame returns data on every
        // second call.
        inBuffer = new short[frameSize == 320 ?  frameSize / 2 : frameSize];
        // G.711 writes one byte per sample, so the output holds frameSize bytes.
        outBuffer = new byte[frameSize];

        sipShorts = new short[frameSize];
        sipProcessedShorts = new short[frameSize];
        sipBytes = new byte[frameSize];


    }


    /**
     * For 160-sample reads, the first call fills positions 0–159 and returns null, and the second
     * fills 160–319, then encodes and returns the frame. The returned array is reused for the next
     * frame, so callers must finish with it before calling again.
     */
    public byte[] frame() {
        recorder.read(inBuffer, 0, inBuffer.length);
        // The canceller's result replaces inBuffer, so later reads go into whichever array it
        // returned.
        if(echoCanceller != null)inBuffer = echoCanceller.echoCancellation(inBuffer, inBuffer.length, Constants.INSTANCE.getEchoDelay());
        if (shortBuffer.position() < 160) {
            shortBuffer.put(inBuffer);
            return null;
        } else {
            shortBuffer.put(inBuffer);
            short [] gain = gain(shortBuffer.array(), micGain);

            if(onFrame != null) {
                // onFrame is checked again inside the posted task because it may be cleared before
                // the main thread runs it.
                ToolsThreads.INSTANCE.main(()->{
                    if(onFrame != null) onFrame.callback(ToolsMapper.INSTANCE.toBytes(gain));
                    return Unit.INSTANCE;
                });
            }

            encoder.encode(gain, outBuffer.length, outBuffer, 0);
            // clear sets the position back to 0, so the next call starts a new frame.
            shortBuffer.clear();
            return outBuffer;
        }
    }

    /**
     * Scales in place and clamps to the 16-bit range, so 20000 at gain 2.0 becomes 32767. A gain
     * of 0 leaves the samples untouched rather than silencing them.
     */
    private short [] gain(short [] buffer, float gain){
        if(gain != 0){
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (short) Math.max(Math.min(buffer[i] * gain, Short.MAX_VALUE), Short.MIN_VALUE);
            }
        }
        return buffer;
    }

    public void start() {
        recorder.startRecording();
    }

    /**
     * Stops capture only if the recorder initialized, then releases it either way.
     */
    public void destroy() {
        ToolsMediaButton.INSTANCE.stopHeadsetMic();
        try {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
        } catch (IllegalStateException e) {
            Debug.INSTANCE.err(e);
        }
        recorder.release();
    }

    public void setOnFrame(Callback1<byte[]> onFrame) {
        this.onFrame = onFrame;
    }
}
