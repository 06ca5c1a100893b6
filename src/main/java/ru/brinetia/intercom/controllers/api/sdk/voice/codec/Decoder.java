/*
 * Declares decoding a byte buffer into short samples, plus size-to-sample-count conversion.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.codec;

public interface Decoder {
	public int decode(short[] samples, byte[] data, int count, int offset);

	public int getSampleCount(int size);
}
