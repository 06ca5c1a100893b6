package com.dev.support.media.audio.codec;

/**
 * Encoders turn 16-bit PCM samples into encoded bytes. The offset applies only to the destination,
 * and the source is read from index 0.
 */
public interface Encoder {

    /**
     * Encode samples
     *
     * @param source read samples from source
     * @param samples count read samples
     * @param destination write encoded samples to destination
     * @return count write samples
     */
    public int encode(short[] source, int samples, byte[] destination, int offset);

    /**
     * Sample conversion for the output
     *
     * @param samples count read samples
     * @return bytes count
     */
    public int getSampleCount(int samples);
}
