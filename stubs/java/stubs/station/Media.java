// Stand-in for the door station's camera and microphone: makes the pictures (JPEG via
// javax.imageio) and the SD-card clips in the station's MP6 frame format (H.264 Annex-B video of
// I_PCM macroblocks + G.711 A-law audio) that the app's MP6_Decoder reads.
package stubs.station;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;

public final class Media {

    static final int W = 64, H = 48, FPS = 5;

    /** A w x h JPEG: a gradient, a bar whose place follows the time t (ms) and a round "face". */
    static byte[] jpeg(int w, int h, long t) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int bar = (int) (t / 1000 % w);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double dx = (x - w / 2.0) / (h / 3.0), dy = (y - h / 2.0) / (h / 2.5);
                int rgb = (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x60;
                if (dx * dx + dy * dy < 1) rgb = 0xE0B090;
                if (Math.abs(x - bar) < 3) rgb = 0xFFFFFF;
                img.setRGB(x, y, rgb);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** A 2-second MP6 clip starting at t: 10 H.264 key frames (5 fps) and 50 A-law audio frames of 40 ms. */
    static byte[] mp6(long t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < 2 * FPS; f++) {
            int ms = f * 1000 / FPS;
            byte[] v = h264Frame(f);
            out.writeBytes(le(32 + 12 + v.length).putShort((short) 0).put((byte) 1).put((byte) 0x0e).putInt(32 + v.length).putInt(ms)
                    .putInt(0x06070809).putShort((short) 16).putShort((short) 32).putShort((short) 1).putShort((short) W).putShort((short) H)
                    .put((byte) 0).put((byte) 0).put((byte) FPS).put(new byte[7]).putInt(ms).putInt(0x0A0B0C0D).put(v).array());
            for (int a = 0; a < 1000 / FPS / 40; a++) {
                int ams = ms + a * 40;
                byte[] s = new byte[320];
                for (int i = 0; i < s.length; i++) s[i] = alaw((int) (8000 * Math.sin(2 * Math.PI * 440 * (ams * 8 + i) / 8000.0)));
                out.writeBytes(le(12 + 32 + s.length).putShort((short) 0).put((byte) 1).put((byte) 0x0d).putInt(32 + s.length).putInt(ams)
                        .putInt(0x06070809).putShort((short) 16).putShort((short) 32).putShort((short) 3).putShort((short) 1).putShort((short) 16)
                        .put(new byte[2]).putInt(8000).putInt(16000).putInt(ams).putInt(0x0A0B0C0D).put(s).array());
            }
        }
        return out.toByteArray();
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    /** SPS + PPS + one IDR slice of I_PCM macroblocks (baseline profile), each with a start code. */
    public static byte[] h264Frame(int f) {
        Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(0).ue(0).ue(1).u(1, 0)
                .ue(W / 16 - 1).ue(H / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).trail();
        Bits pps = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
                .u(1, 1).u(1, 0).u(1, 0).trail();
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(f % 2).u(4, 0).u(1, 0).u(1, 0).se(0).ue(1);
        for (int my = 0; my < H / 16; my++)
            for (int mx = 0; mx < W / 16; mx++) {
                slice.ue(25).align();
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) slice.u(8, 16 + ((mx * 16 + x) * 3 + (my * 16 + y) + f * 12) % 200);
                for (int i = 0; i < 64; i++) slice.u(8, 128 + 8 * mx);
                for (int i = 0; i < 64; i++) slice.u(8, 128 - 8 * my);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x67, sps.bytes());
        nal(out, 0x68, pps.bytes());
        nal(out, 0x65, slice.trail().bytes());
        return out.toByteArray();
    }

    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xFF) <= 3) { out.write(3); zeros = 0; }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** Bit writer for the H.264 syntax elements u(n), ue(v), se(v). */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;
        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) { out.write(cur); cur = 0; n = 0; }
            }
            return this;
        }
        Bits ue(int v) { int len = 32 - Integer.numberOfLeadingZeros(v + 1); return u(len - 1, 0).u(len, v + 1); }
        Bits se(int v) { return ue(v > 0 ? 2 * v - 1 : -2 * v); }
        Bits align() { while (n != 0) u(1, 0); return this; }
        Bits trail() { return u(1, 1).align(); }
        byte[] bytes() { return out.toByteArray(); }
    }

    /** G.711 A-law of one 16-bit sample. */
    static byte alaw(int pcm) {
        int mask = 0xD5, v = pcm >> 3;
        if (v < 0) { mask = 0x55; v = -v - 1; }
        int seg = 0;
        while (seg < 8 && v > (0x20 << seg) - 1) seg++;
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int a = seg << 4 | (seg < 2 ? v >> 1 : v >> seg) & 0xF;
        return (byte) (a ^ mask);
    }
}
