/*
 * Declares encoding short samples into bytes at an offset, plus size-to-sample-count conversion.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.codec;

public interface Encoder {
	public int encode(short[] samples, int count, byte[] data, int offset);

	public int getSampleCount(int size);
}
