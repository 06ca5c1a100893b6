/*
 * Converts between 16-bit PCM and G.711 A-law bytes, one byte per sample, using two lookup tables
 * that the static block fills once when the class loads.
 */
package com.dev.support.media.audio.codec;

public class G711ACodec implements Encoder, Decoder {

    /**
     * Indexed by the unsigned sample shifted right 4: entries 0..2047 serve non-negative samples,
     * and the entry at 4095 minus each position holds the mirrored code plus 0x80.
     */
    private static byte[] table12to8 = new byte[4096];

    private static short[] table8to16 = new short[256];

    static {
        int val;
        int i, clip;
        int index;
        int bit;
        int pos;
        int end;
        for (i = 0; i < 16; i++) {
            val = i ^ 0x55;
            table12to8[i] = (byte) val;
            table12to8[4095 - i] = (byte) (val + 0x80);
        }
        // each segment doubles the number of linear values per code
        bit = 16;
        // index runs 1, 2, 4 .. 64, so each of a segment's 16 codes fills index entries starting
        // at pos = index*16; with index 4, entries 64..127 take four per code, with bit at 48.
        for (index = 1; index <= (1 << 6); index <<= 1) {
            pos = index << 4;
            for (i = 0; i < 16; i++) {
                val = (i + bit) ^ 0x55;
                for (end = pos + index; pos < end; pos++) {
                    table12to8[pos] = (byte) val;
                    table12to8[4095 - pos] = (byte) (val + 0x80);
                }
            }
            bit += 16;
        }

        for (i = 0; i < 16; i++) {
            val = i << 4;
            table8to16[i ^ 0x55] = (short) val;
            table8to16[(i + 0x80) ^ 0x55] = (short) (65536 - val);
        }
        for (index = 1; index <= 7; index++) {
            bit = index << 4;
            for (i = 0; i < 16; i++) {
                val = i + 16;
                // For example index 1, i 0 gives 16<<4 = 256, and index 7, i 15 gives 31<<10 =
                // 31744; negative codes store 65536 minus that, which the short cast turns into
                // the negation.
                val <<= index + 3;
                clip = 65536 - val;
                table8to16[(bit + i) ^ 0x55] = (short) val;
                table8to16[(bit + i + 128) ^ 0x55] = (short) clip;
            }
        }
    }

    public G711ACodec() {

    }

    /**
     * Decode A-law bytes to PCM samples
     *
     * @param dst short pcm values
     * @param src byte encoded values
     * @param samples samples to write
     */
    @Override
    public int decode(short[] dst, byte[] src, int samples, int offset_src) {
        int i;
        int offset = offset_src;
        int res = samples;
        for (i = 0; i < res; i++) {
            dst[i] = table8to16[src[offset] & 0xff];
            offset++;
        }
        return samples;
    }

    @Override
    public int encode(short[] src, int samples, byte[] dst, int offset_src) {
        int i;
        int offset = offset_src;
        int res = samples;
        for (i = 0; i < res; i++) {
            dst[offset] = table12to8[(src[i] & 0xffff) >> 4];
            offset++;
        }
        return samples;
    }

    @Override
    public int getSampleCount(int samples) {
        return (samples);
    }


}
