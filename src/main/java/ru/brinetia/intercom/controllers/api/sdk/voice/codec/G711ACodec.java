/*
 * Converts 16-bit PCM samples to and from G.711 A-law bytes, one byte per sample, through two
 * lookup tables that the static block fills once at class load. Encoding indexes the 4096-entry
 * table with a sample's top 12 bits; decoding indexes the 256-entry table with the byte.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice.codec;

public class G711ACodec implements Encoder, Decoder {
	// Lookup tables: 12-bit linear PCM -> A-law byte, A-law byte -> 16-bit PCM
	private static byte[] table12to8 = new byte[4096];
	private static short[] table8to16 = new short[256];

	static {
		// Indices 0..15 (samples 0..255) get codes 0..15; their mirrors 4095-i (samples -256..-1)
		// get the same codes with the sign bit set.
		for (int i = 0; i < 16; i++) {
			int value = i ^ 0x55;
			table12to8[i] = (byte) value;
			table12to8[4095 - i] = (byte) (value + 128);
		}

		int step = 1;
		int segmentBase = 16;
		// Steps 1 to 64 fill segments 1..7, each of 16 codes spanning step indices; sample 1000
		// gives index 62, inside step 2's range 32..63, so code 32+15=47.
		while (step <= 64) {
			int index = step << 4;
			for (int j = 0; j < 16; j++) {
				int value = (j + segmentBase) ^ 0x55;
				byte positive = (byte) value;
				byte negative = (byte) (value + 128);
				int end = index + step;
				for (; index < end; index++) {
					table12to8[index] = positive;
					table12to8[4095 - index] = negative;
				}
				index = end;
			}
			step <<= 1;
			segmentBase += 16;
		}

		for (int i = 0; i < 16; i++) {
			int value = i << 4;
			table8to16[i ^ 0x55] = (short) value;
			// Casting 65536 - value to short yields -value, so negative codes decode to the
			// negated magnitude.
			table8to16[(i + 128) ^ 0x55] = (short) (65536 - value);
		}

		for (int segment = 1; segment <= 7; segment++) {
			int code = segment << 4;
			for (int j = 0; j < 16; j++) {
				// Shift binds looser than +, so this is (j+16) << (segment+3); segment 2, j 15
				// gives 992, the bottom of code 47's range 992..1023.
				int value = (j + 16) << segment + 3;
				table8to16[code ^ 0x55] = (short) value;
				table8to16[(code + 128) ^ 0x55] = (short) (65536 - value);
				code++;
			}
		}
	}

	public int decode(short[] samples, byte[] data, int count, int offset) {
		int i = 0;
		while (i < count) {
			// Writes samples from index 0 while reading data from offset.
			samples[i] = table8to16[data[offset] & 0xFF];
			i++;
			offset++;
		}
		return count;
	}

	public int encode(short[] samples, int count, byte[] data, int offset) {
		int i = 0;
		while (i < count) {
			data[offset] = table12to8[(samples[i] & 0xFFFF) >> 4];
			i++;
			offset++;
		}
		return count;
	}

	public int getSampleCount(int size) {
		return size;
	}
}
