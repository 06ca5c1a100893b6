// Stand-in for the door station (intercom panel) the app talks to: its HTTP cgi API with digest
// auth and the alarm stream (StationHttp), the binary data port (StationData), UDP discovery
// (StationDiscovery), an RTSP port that answers requests but streams nothing (the player stand-in
// only connects). Keeps what the app sets and answers later reads from it. Loopback only.
// Start: java -cp <classes> stubs.station.Station --http 8080 --data 5000 --discovery 5001
//        [--rtsp 8554] [--user admin] [--password admin] [--model DS06M] [--mac 00:1A:2B:3C:4D:5E]
// Console: bell [n] | door <n> open|close | event <type> <state> <n> | state | quit
// HTTP (no auth): /stub/bell?n=0 | /stub/door?n=0&state=open | /stub/event?type=SensorAlarm&state=1&n=0 | /stub/state
package stubs.station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Station {

    /** One face-database entry: id, name and its photos (JPEG). */
    public static class FaceUser {
        public final int id; public String name; public final List<byte[]> photos = new ArrayList<>();
        FaceUser(int id, String name) { this.id = id; this.name = name; }
    }

    /** One SD-card recording: a photo (JPEG) or a video (MP6 frames). */
    public static class Recording {
        public final boolean photo; public final long start, end; public final byte[] data;
        Recording(boolean photo, long start, long end, byte[] data) { this.photo = photo; this.start = start; this.end = end; this.data = data; }
    }

    public String user = "admin", password = "admin", mac = "00:1A:2B:3C:4D:5E";
    /** false: the user has no administrator rights, so pwdgrp_cgi answers 401. */
    public boolean admin = true;
    public final Map<String, Map<String, String>> cgi = new LinkedHashMap<>();
    public final List<FaceUser> faces = new ArrayList<>();
    public final List<Recording> recordings = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();
    public final boolean[] outputs = new boolean[3];
    /** Talk: answer logins as busy (error 8), and the codec offered in LOGON_TALK_INFO (3 A-law, 7 mu-law). */
    public volatile boolean talkBusy;
    public volatile int talkCodec = 3;
    int nextFaceId = 1;
    private int rtspPort;
    private ServerSocket rtsp;

    final StationHttp http;
    final StationData data;
    final StationDiscovery discovery;

    public Station(int httpPort, int dataPort, int discoveryPort) { this(httpPort, dataPort, discoveryPort, 554, "DS06M"); }

    public Station(int httpPort, int dataPort, int discoveryPort, int rtspPort, String model) {
        http = new StationHttp(this, httpPort);
        data = new StationData(this, dataPort);
        discovery = new StationDiscovery(this, discoveryPort);
        this.rtspPort = rtspPort;
        group("systeminfo", "HostName", model, "ChannelNum", "1", "Standard", "PAL", "DeviceID", "1",
                "SoftwareVersion", "2.1.0", "WebVersion", "1.0", "HardwareVersion", "1.0", "DeviceModel", model,
                "DeviceUUID", "00000000-0000-0000-0000-000000000001", "Camdrive", "0", "FaceRecognition", "1");
        group("camdrive", "Enable", "close", "Type", "2");
        group("controller", "Type", "3", "Delay0", "3", "Delay1", "5");
        group("rtsp", "RtspSwitch", "open", "RtspAuth", "open", "RtspPacketSize", "1400", "RtspPort", "" + rtspPort);
        group("network", "IPAddress", "127.0.0.1", "Port", "0", "DataPort", "0", "MACAddress", mac,
                "PushKitSwitch", "close", "PushKitMainServer", "", "PushKitAltServer", "", "CloudProxy", "");
        group("audio", "AudioInVol", "7", "AudioOutVol", "7", "AudioInVolMulti", "1", "AudioOutVolMulti", "1",
                "AudioInVolTalk", "7", "AudioOutVolTalk", "7");
        group("videoparameter", "Brightness", "50", "Contrast", "50", "Chroma", "50", "Saturation", "50");
        group("videocoding", "EncType1", "h264", "KeyInterval1", "25", "FrameRate1", "25", "NormalBitrate1", "2048",
                "EncType2", "h264", "KeyInterval2", "15", "FrameRate2", "15", "NormalBitrate2", "512");
        group("facecfg", "Enable", "on", "DoublePush", "off", "Threshold", "60", "TrainTimeout", "10", "PlayMelody", "on");
    }

    private void group(String name, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        cgi.put(name, m);
    }

    public synchronized void start() throws Exception {
        http.start();
        data.start();
        discovery.start();
        rtsp(true);
        cgi.get("network").put("Port", "" + httpPort());
        cgi.get("network").put("DataPort", "" + dataPort());
        cgi.get("network").put("MACAddress", mac);
        long now = System.currentTimeMillis() / 1000 * 1000;
        record(now - 600_000);
    }

    public synchronized void stop() {
        http.stop();
        data.stop();
        discovery.stop();
        rtsp(false);
    }

    /**
     * Opens or closes the RTSP port (kept across reopening; 0 picks a free one, then stored as
     * RtspPort). Each connection's request line is recorded as "RTSP <line>" and answered 200 OK.
     */
    public synchronized void rtsp(boolean on) {
        try {
            if (rtsp != null) rtsp.close();
            rtsp = null;
            if (!on) return;
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), rtspPort));
            rtspPort = server.getLocalPort();
            set("rtsp", "RtspPort", "" + rtspPort);
            rtsp = server;
            daemon(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.setSoTimeout(3000);
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        synchronized (this) { requests.add("RTSP " + line); }
                        // Every answer says CSeq 1 and only the request line is read. An RTSP
                        // server following RFC 2326 instead echoes the CSeq of each request and
                        // reads its headers.
                        s.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException ignored) { }
                }
            }).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Thread daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); return t; }

    public int httpPort() { return http.port(); }
    public int dataPort() { return data.port(); }
    public int discoveryPort() { return discovery.port(); }

    /** Value of a cgi setting, e.g. get("audio", "AudioInVol"). */
    public synchronized String get(String group, String key) { return cgi.get(group).get(key); }
    public synchronized void set(String group, String key, String value) { cgi.get(group).put(key, value); }

    /** Someone pressed the call button: alarm event SensorAlarm, plus a photo and a clip on the SD card. */
    public void bell() { bell(0); }
    public void bell(int n) {
        event("SensorAlarm", 1, n);
        synchronized (this) { record(System.currentTimeMillis() / 1000 * 1000); }
        event("SensorAlarm", 0, n);
    }

    /** Door (alarm output / controller contact) n opened or closed: state and SensorOutAlarm event. */
    public void door(int n, boolean open) {
        synchronized (this) { if (n >= 0 && n < outputs.length) outputs[n] = open; }
        event("SensorOutAlarm", open ? 1 : 0, n);
    }

    /** Sends one alarm line "yyyy-MM-dd;HH:mm:ss;type;state;n" to every alarm-stream client. */
    public void event(String type, int state, int n) {
        http.broadcast(new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss").format(new Date()) + ";" + type + ";" + state + ";" + n + "\r\n");
    }

    /** Number of open alarm-stream connections (the app's bell subscriptions). */
    public int alarmClients() { return http.alarmClients(); }
    /** Talk: sessions accepted, audio frames and G.711 bytes received. */
    public int talkSessions() { return data.talkSessions; }
    public int talkFrames() { return data.talkFrames; }
    public long talkBytes() { return data.talkBytes; }

    /** Adds a photo and a 2-second clip starting at time t (ms) to the SD card. */
    public void record(long t) {
        recordings.add(new Recording(true, t, t, Media.jpeg(320, 240, t)));
        recordings.add(new Recording(false, t, t + 2000, Media.mp6(t)));
    }

    public synchronized String state() {
        StringBuilder b = new StringBuilder();
        cgi.forEach((g, m) -> m.forEach((k, v) -> b.append(g).append('.').append(k).append('=').append(v).append('\n')));
        b.append("user=").append(user).append("\npassword=").append(password).append('\n');
        for (int i = 0; i < outputs.length; i++) b.append("output").append(i).append('=').append(outputs[i] ? 1 : 0).append('\n');
        for (FaceUser f : faces) b.append("face.").append(f.id).append('=').append(f.name).append(',').append(f.photos.size()).append('\n');
        b.append("recordings=").append(recordings.size()).append("\nalarmClients=").append(alarmClients())
                .append("\ntalkSessions=").append(talkSessions()).append("\ntalkFrames=").append(talkFrames())
                .append("\ntalkBytes=").append(talkBytes()).append('\n');
        return b.toString();
    }

    /** Runs one console/HTTP control command; returns its answer. */
    public String command(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "bell": bell(a.length > 1 ? Integer.parseInt(a[1]) : 0); return "OK";
            case "door": door(Integer.parseInt(a[1]), a.length > 2 && a[2].equals("open")); return "OK";
            case "event": event(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3])); return "OK";
            case "state": return state();
            default: return "unknown command: " + line;
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Station s = new Station(Integer.parseInt(o.getOrDefault("http", "8080")), Integer.parseInt(o.getOrDefault("data", "5000")),
                Integer.parseInt(o.getOrDefault("discovery", "5001")), Integer.parseInt(o.getOrDefault("rtsp", "8554")),
                o.getOrDefault("model", "DS06M"));
        s.user = o.getOrDefault("user", s.user);
        s.password = o.getOrDefault("password", s.password);
        s.mac = o.getOrDefault("mac", s.mac);
        s.start();
        System.out.println("station: http " + s.httpPort() + ", data " + s.dataPort() + ", discovery " + s.discoveryPort() + " on 127.0.0.1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String l;
        while ((l = in.readLine()) != null && !l.trim().equals("quit")) if (!l.isBlank()) System.out.println(s.command(l));
        if (l == null) Thread.currentThread().join(); // no console: run until killed
        s.stop();
    }
}
