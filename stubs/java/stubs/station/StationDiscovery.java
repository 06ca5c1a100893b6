// Stand-in for the door station's LAN discovery answer: on the 28-byte search request
// (flag 0x4567, command 5) it sends back to the sender 28 + 140 bytes: the header and its
// HeaderInfo (user, device type, name, IP byte-reversed, MAC, web and data ports, mask...).
// Listens on 127.0.0.1 at the given UDP port (the app's broadcast target must point there).
package stubs.station;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class StationDiscovery {

    static final int DEVICE_TYPE = 8455; // one of the app's door-station search ids

    private final Station st;
    private final int port0;
    private DatagramSocket socket;

    StationDiscovery(Station st, int port) { this.st = st; this.port0 = port; }

    void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port0));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    ByteBuffer q = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                    if (p.getLength() < 28 || q.getInt(0) != StationData.FLAG || q.getInt(4) != 5) continue;
                    byte[] a = answer();
                    socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                } catch (IOException ignored) { }
            }
        }, "station-discovery");
        t.setDaemon(true);
        t.start();
    }

    void stop() { if (socket != null) socket.close(); }

    int port() { return socket.getLocalPort(); }

    private byte[] answer() {
        ByteBuffer b = ByteBuffer.allocate(168).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(StationData.FLAG).putInt(5).putInt(0).putInt(0).putInt(0).putInt(0).putInt(140);
        synchronized (st) {
            put(b, 28, st.user, 17);
            b.putInt(28 + 36, DEVICE_TYPE);
            put(b, 28 + 40, st.get("systeminfo", "HostName"), 64);
            b.position(28 + 104);
            b.put(new byte[]{1, 0, 0, 127}); // 127.0.0.1, low byte first
            for (String x : st.mac.split("[:-]")) b.put((byte) Integer.parseInt(x, 16));
            b.putShort((short) st.httpPort()).putShort((short) st.dataPort())
                    .putInt(0x00FFFFFF).putInt(0x0100007F).putInt(0).putInt(0).putShort((short) 0).putInt(1); // mask, gateway, multicast, dns, multiport, channels
        }
        return b.array();
    }

    private static void put(ByteBuffer b, int off, String s, int max) {
        byte[] x = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < Math.min(x.length, max - 1); i++) b.put(off + i, x[i]);
    }
}
