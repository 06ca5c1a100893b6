package com.dev.support.media.audio.codec;

/**
 * Decoders turn an encoded byte range into 16-bit PCM samples. The read offset applies only to the
 * source, and the destination is filled from index 0.
 */
public interface Decoder {

    /**
     * Decode samples
     *
     * @param destination write decoded samples to destination
     * @param source read encoded samples from source
     * @param samples count decoded samples
     * @return  count decoded samples
     */
    public int decode(short[] destination, byte[] source, int samples, int readoffset);

    /**
     * Sample conversion for the input
     *
     * @param samples count write samples
     * @return bytes count
     */
    public int getSampleCount(int samples);
}
