// Stand-in for the door station's binary data port (the SDK protocol, little-endian): the
// 112-byte login header, talk (socket type 2: LOGON_TALK_INFO for G.711 A-law 8 kHz, then audio
// packets received and counted) and the SD card (socket type 3: day listing, command 0x32, and
// file download, command 0x33, answered with 56-chunks and a closing 57) of Station.recordings.
package stubs.station;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a loopback TCP port where each accepted connection runs on a pooled daemon thread. It
 * reads a 112-byte little-endian header, takes the socket type from its second int, and checks the
 * XOR-decoded user and password fields at offsets 12 and 29 against the Station while holding its
 * lock. Type 2 replies with a 28-byte header and a 152-byte info block, or with error 8 when login
 * fails or talk is busy, then counts incoming command-3 packets into talkFrames and talkBytes.
 * Type 3 lists recordings on command 0x32 and streams one in 32 KiB command-56 chunks closed by 57
 * on 0x33.
 */
class StationData {

    static final int FLAG = 0x4567, PHOTO = 0x80000000, REC_SENSOR = 0x01;
    private static final byte[] KEY = "*(!@#$%^nanshanshenzhenchina20060704!@#$%^)*".getBytes(StandardCharsets.US_ASCII);

    private final Station st;
    private final int port0;
    private ServerSocket server;
    private ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    volatile int talkSessions, talkFrames;
    volatile long talkBytes;

    StationData(Station st, int port) { this.st = st; this.port0 = port; }

    void start() throws IOException {
        server = new ServerSocket(port0, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(Station::daemon);
        pool.execute(() -> {
            while (!server.isClosed()) {
                try { Socket s = server.accept(); pool.execute(() -> serve(s)); } catch (IOException ignored) { }
            }
        });
    }

    void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    int port() { return server.getLocalPort(); }

    private void serve(Socket s) {
        open.add(s);
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteBuffer accept = read(in, 112);
            accept.getInt();
            int type = accept.getInt();
            boolean ok;
            synchronized (st) { ok = st.user.equals(decode(accept, 12)) && st.password.equals(decode(accept, 29)); }
            if (type == 2) talk(in, out, ok);
            else if (type == 3) files(in, out, ok);
        } catch (IOException ignored) {
            // the app closes the socket when it is done
        } finally {
            open.remove(s);
        }
    }

    private void talk(DataInputStream in, OutputStream out, boolean ok) throws IOException {
        if (!ok || st.talkBusy) { out.write(header(0, 8, 0).array()); return; }
        ByteBuffer info = le(28 + 152).put(header(0, 0, 152).array()).putInt(1);
        byte[] name = st.get("systeminfo", "HostName").getBytes(StandardCharsets.UTF_8);
        info.put(name, 0, Math.min(name.length, 127)).position(28 + 132);
        info.putInt(0).putInt(st.talkCodec).putInt(1).putInt(16).putInt(8000); // machine type, codec (3 A-law), mono, 16 bit, 8 kHz
        out.write(info.array());
        talkSessions++;
        while (true) {
            ByteBuffer h = read(in, 28);
            int size = h.getInt(24);
            in.readFully(new byte[size]);
            if (h.getInt(4) == 3 && size > 44) { talkFrames++; talkBytes += size - 44; }
        }
    }

    private void files(DataInputStream in, OutputStream out, boolean ok) throws IOException {
        out.write(header(0, ok ? 0 : 10, 0).array());
        if (!ok) return;
        while (true) {
            ByteBuffer h = read(in, 28);
            ByteBuffer b = read(in, h.getInt(24));
            if (h.getInt(4) == 0x32) {
                boolean photo = (b.getInt(0) & PHOTO) != 0;
                List<Station.Recording> found = new ArrayList<>();
                synchronized (st) {
                    for (Station.Recording r : st.recordings)
                        if (r.photo == photo && Integer.compareUnsigned(sdk(r.start), b.getInt(8)) >= 0
                                && Integer.compareUnsigned(sdk(r.end), b.getInt(12)) <= 0 && found.size() < 50) found.add(r);
                }
                ByteBuffer reply = le(28 + 20 * found.size()).put(header(0x32, 0, 20 * found.size()).array());
                for (Station.Recording r : found)
                    reply.putInt(r.photo ? PHOTO | REC_SENSOR : REC_SENSOR).putInt(0).putInt(sdk(r.start)).putInt(sdk(r.end)).putInt(Math.max(1, r.data.length / 1024));
                out.write(reply.array());
            } else if (h.getInt(4) == 0x33) {
                Station.Recording rec = null;
                synchronized (st) {
                    for (Station.Recording r : st.recordings)
                        if (r.photo == (b.getInt(4) == 1) && sdk(r.start) == b.getInt(8)) rec = r;
                }
                out.write(header(0x33, 0, 0).array());
                for (int off = 0; rec != null && off < rec.data.length; off += 32 * 1024) {
                    int n = Math.min(32 * 1024, rec.data.length - off);
                    out.write(le(28 + n).put(header(56, 0, n).array()).put(rec.data, off, n).array());
                }
                out.write(header(57, 0, 0).array());
            }
            out.flush();
        }
    }

    private static ByteBuffer header(int command, int error, int size) {
        return le(28).putInt(FLAG).putInt(command).putInt(0).putInt(0).putInt(0).putInt(error).putInt(size);
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static ByteBuffer read(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The 17-byte name/password field at off, undone with the app's own XOR rule (it is its own inverse). */
    private static String decode(ByteBuffer b, int off) {
        byte[] o = new byte[17];
        int n = 0;
        for (; n < 17 && b.get(off + n) != 0; n++) {
            byte c = b.get(off + n), x = (byte) (c ^ KEY[n % KEY.length]);
            o[n] = x <= 0 ? c : x;
        }
        return new String(o, 0, n, StandardCharsets.UTF_8);
    }

    /** The station's date word: (year-2000)<<26 | month<<22 | day<<17 | hour<<12 | minute<<6 | second, local time. */
    static int sdk(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return (c.get(Calendar.YEAR) - 2000) << 26 | (c.get(Calendar.MONTH) + 1) << 22 | c.get(Calendar.DATE) << 17
                | c.get(Calendar.HOUR_OF_DAY) << 12 | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.SECOND);
    }
}
