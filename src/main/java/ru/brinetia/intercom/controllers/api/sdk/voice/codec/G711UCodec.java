/*
 * Converts 16-bit PCM samples to and from G.711 u-law bytes, one byte per sample, through two
 * tables built once at class load. Encoding indexes the 8192-entry table with the sample shifted
 * right by 3 and masked to 13 bits; decoding indexes the 256-entry table with the byte.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.codec;

public class G711UCodec implements Encoder, Decoder {
	// Lookup tables: 13-bit linear PCM -> u-law byte, u-law byte -> 16-bit PCM
	private static byte[] table13to8 = new byte[8192];
	private static short[] table8to16 = new short[256];

	static {
		int step = 1;
		int segmentBase = 0;
		while (step <= 128) {
			// Segments cover indices 0..15, 16..47, 48..111 and so on up to 2032..4079; indices
			// 4080..4095 are never written and keep 0, which equals the top positive code
			// 127^0x7F.
			int index = (step << 4) - 16;
			for (int j = 0; j < 16; j++) {
				int value = (j + segmentBase) ^ 0x7F;
				byte positive = (byte) value;
				byte negative = (byte) (value + 128);
				int end = index + step;
				for (; index < end; index++) {
					table13to8[index] = positive;
					table13to8[8191 - index] = negative;
				}
				index = end;
			}
			step <<= 1;
			segmentBase += 16;
		}
		// Samples -32768..-32641 index past the last negative segment; they clip to its top code.
		java.util.Arrays.fill(table13to8, 4096, 4112, (byte) 0x80);

		for (int segment = 0; segment <= 7; segment++) {
			int code = segment << 4;
			for (int j = 0; j < 16; j++) {
				// Sample 1000 gives index 125, in step 8's range 112..239, as code 49; segment 3,
				// j 1 decodes to ((17<<3)-16)<<3 = 960.
				int value = (((j + 16) << segment) - 16) << 3;
				int index = code ^ 0x7F;
				table8to16[index] = (short) value;
				table8to16[index + 128] = (short) (65536 - value);
				code++;
			}
		}
	}

	public int decode(short[] samples, byte[] data, int count, int offset) {
		int i = 0;
		while (i < count) {
			samples[i] = table8to16[data[offset] & 0xFF];
			i++;
			offset++;
		}
		return count;
	}

	public int encode(short[] samples, int count, byte[] data, int offset) {
		int i = 0;
		while (i < count) {
			// >> binds tighter than &, so a negative sample such as -1 sign-extends and lands at
			// index 8191.
			data[offset] = table13to8[0x1FFF & samples[i] >> 3];
			i++;
			offset++;
		}
		return count;
	}

	public int getSampleCount(int size) {
		return size;
	}
}
