/*
 * Wraps an Android MediaCodec encoder that is created from the format's MIME type. The caller
 * pushes raw bytes with doInput and polls doOutput for encoded frames. The constructor only
 * configures the codec. start must run before doInput or doOutput, because it starts the codec and
 * caches the buffer arrays they index into. release stops and frees the codec for good.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AAC {

    /**
     * Dequeue timeouts are in microseconds, so each wait lasts up to 10 ms.
     */
    private static final int TIMIOUT = 10000;

    private final MediaCodec codec;

    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    public AAC(MediaFormat format) throws IOException {
        codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void start(){
        codec.start();
        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();
    }

    public void release(){
        codec.stop();
        codec.release();
    }

    /**
     * Blocks until all of data is queued, splitting it across as many input buffers as needed,
     * each with the same timestamp; for 5000 bytes and a 4096-byte buffer it queues 4096, then
     * 904.
     */
    void doInput(byte data[], long  presentationTimeTusc) {
        int offset = 0;
        while(offset >= 0) {
            int inputBufferIndex = codec.dequeueInputBuffer(TIMIOUT);

            // -1 means no buffer freed up within the timeout, so it just retries.
            if (inputBufferIndex == -1)
                continue;

            int count = 0;

            ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
            inputBuffer.clear();
            if (data.length - offset > inputBuffer.limit()){
                inputBuffer.put(data, offset, inputBuffer.limit());
                count = inputBuffer.limit();
                offset += inputBuffer.limit();
            }else{
                inputBuffer.put(data, offset, data.length - offset);
                count = data.length - offset;
                // Marks the last chunk so the loop ends after queueing it.
                offset = -1;
            }

            codec.queueInputBuffer(inputBufferIndex, 0, count, presentationTimeTusc, 0);

        }
    }

    public byte[] doOutput(){
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMIOUT);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED  || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Only refreshes the cached array; the caller must poll again to get data.
            codecOutputBuffers = codec.getOutputBuffers();
            return null;
        }

        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) return null;

        ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];

        // Codec-config buffers carry setup data, not audio, so they are skipped. They are
        // released back to the codec here.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){
            codec.releaseOutputBuffer(outputBufferIndex, false);
            return null;
        }

        // Limit and position bound the copy to the valid region the codec reported.
        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
        outputBuffer.position(bufferInfo.offset);
        byte[] outData = new byte[bufferInfo.size];
        outputBuffer.get(outData, 0, outData.length);

        codec.releaseOutputBuffer(outputBufferIndex, false);

        return  outData;
    }

}
