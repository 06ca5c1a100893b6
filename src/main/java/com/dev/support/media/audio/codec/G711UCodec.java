package com.dev.support.media.audio.codec;

public class G711UCodec implements Encoder, Decoder {

    /**
     * Indexed by a 13-bit value, which is the sample shifted right 3 and masked. Negative samples
     * fall in the upper mirrored half.
     */
    private static byte[] table13to8 = new byte[8192];

    private static short[] table8to16 = new short[256];

    static {
        int i;
        int val;
        int bit = 0;
        int clip;
        int index;
        int pos;
        int end;
        // each segment doubles the number of linear values per code
        for (index = 1; index <= (1 << 7); index <<= 1) {
            // Segment index starts at (index<<4)-16, so index 1 starts at 0 and index 2 starts at
            // 16. Each code repeats index times.
            pos = (index << 4) - 16;
            for (i = 0; i < 16; i++) {
                val = (i + bit) ^ 0x7F;
                for (end = pos + index; pos < end; pos++) {
                    table13to8[pos] = (byte) val;
                    table13to8[8191 - pos] = (byte) (val + 0x80);
                }
            }
            bit += 16;
        }
        // Samples -32768..-32641 index past the last negative segment; they clip to its top code.
        java.util.Arrays.fill(table13to8, 4096, 4112, (byte) 0x80);

        for (index = 0; index <= 7; index++) {
            bit = index << 4;
            for (i = 0; i < 16; i++) {
                val = i + 16;
                // Computes ((i+16)<<index - 16)<<3, so index 0, i=0 gives 0 and index 1, i=0 gives
                // 128.
                val <<= index;
                val -= 16;
                val <<= 3;
                // 65536-val becomes -val once cast to short, and that gives the negative code's
                // value.
                clip = 65536 - val;
                table8to16[(bit + i) ^ 0x7F] = (short) val;
                table8to16[(bit + i + 128) ^ 0x7F] = (short) clip;
            }
        }
    }

    public G711UCodec() {

    }

    /**
     * Decode u-law bytes to PCM samples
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
    public int encode(short[] src, int samples, byte[] dst, int offset_dst) {
        int i;
        int offset = offset_dst;
        int res = samples;
        for (i = 0; i < res; i++) {
            // The arithmetic shift keeps the sign, and the 8191 mask then folds negatives into the
            // upper half. For example, -8>>3=-1 gives 8191.
            dst[offset] = table13to8[(src[i] >> 3) & (8192 - 1)];
            offset++;
        }
        return samples;
    }

    @Override
    public int getSampleCount(int samples) {
        return (samples);
    }

}
