// Stand-in for the door station's web server: the /cgi-bin/*_cgi API (key=value text, LF lines)
// behind a Digest challenge, snapshots, the face database, the long-lived alarm stream
// (alarmchangestate_cgi) and the stand-in's own control calls under /stub/ (no auth).
// A plain socket server: the app looks the challenge up as "WWW-Authenticate" in the JDK's
// case-sensitive header map, a spelling com.sun.net.httpserver cannot send.
package stubs.station;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StationHttp {

    static final String REALM = "intercom";
    static final int MAX_FACE_PHOTOS = 5, MAX_PHOTOS_TOTAL = 100;

    private final Station st;
    private final int port0;
    private final String nonce = UUID.randomUUID().toString().replace("-", ""), opaque = Long.toHexString(System.nanoTime());
    private final List<OutputStream> alarm = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private ExecutorService pool;
    private ScheduledExecutorService timer;

    StationHttp(Station st, int port) { this.st = st; this.port0 = port; }

    void start() throws IOException {
        server = new ServerSocket(port0, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(Station::daemon);
        pool.execute(() -> {
            while (!server.isClosed()) {
                try { Socket s = server.accept(); pool.execute(() -> serve(s)); } catch (IOException ignored) { }
            }
        });
        timer = Executors.newSingleThreadScheduledExecutor(Station::daemon);
        timer.scheduleAtFixedRate(() -> broadcast("\r\n"), 10, 10, TimeUnit.SECONDS); // the app drops a silent stream after 30 s
    }

    void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) { }
        for (OutputStream o : alarm) try { o.close(); } catch (IOException ignored) { }
        alarm.clear();
        timer.shutdownNow();
        pool.shutdownNow();
    }

    int port() { return server.getLocalPort(); }
    int alarmClients() { return alarm.size(); }

    void broadcast(String line) {
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        for (OutputStream o : alarm) {
            try { synchronized (o) { o.write(b); o.flush(); } } catch (IOException e) { alarm.remove(o); }
        }
    }

    /** One request per connection: request line and headers, then the answer and close. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int c = 0, last = 0; !(c == '\n' && last == '\n'); head.write(c)) {
                if (c != '\r') last = c;
                if ((c = in.read()) < 0) return;
            }
            String[] lines = head.toString(StandardCharsets.UTF_8).split("\r?\n");
            // method, target, version; the target may hold raw spaces (the app sends face names unencoded)
            int sp = lines[0].indexOf(' '), v = lines[0].lastIndexOf(" HTTP/");
            if (sp < 0 || v <= sp) return;
            String[] req = {lines[0].substring(0, sp), lines[0].substring(sp + 1, v)};
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
            int qm = req[1].indexOf('?');
            String path = qm < 0 ? req[1] : req[1].substring(0, qm), raw = qm < 0 ? null : req[1].substring(qm + 1);
            Map<String, String> q = query(raw);
            synchronized (st) { st.requests.add(req[0] + " " + req[1]); }
            if (path.startsWith("/stub/")) {
                reply(out, 200, "text/plain", st.command(path.substring(6) + " " + String.join(" ", q.values())).getBytes(StandardCharsets.UTF_8), "");
                return;
            }
            if (!authorized(req[0], headers.get("authorization"), path, raw, q) || (!st.admin && path.equals("/cgi-bin/pwdgrp_cgi"))) {
                reply(out, 401, "text/plain", "401 Unauthorized\n".getBytes(StandardCharsets.UTF_8), "WWW-Authenticate: Digest realm=\"" + REALM
                        + "\", nonce=\"" + nonce + "\", algorithm=\"MD5\", qop=\"auth\", opaque=\"" + opaque + "\"\r\n");
                return;
            }
            String name = path.startsWith("/cgi-bin/") ? path.substring(9) : path;
            if (name.equals("alarmchangestate_cgi")) {
                // held open: Station.event() lines and keep-alive CRLFs go to it until the app closes it
                out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: keep-alive\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                alarm.add(out);
                try { while (in.read() >= 0) { } } finally { alarm.remove(out); }
                return;
            }
            Object r;
            try {
                synchronized (st) { r = answer(name, q); }
            } catch (RuntimeException e) {
                reply(out, 500, "text/plain", ("Request failed:" + e + "\n").getBytes(StandardCharsets.UTF_8), "");
                return;
            }
            if (r == null) reply(out, 404, "text/plain", ("Form " + name + " is not defined\n").getBytes(StandardCharsets.UTF_8), "");
            else if (r instanceof byte[]) reply(out, 200, "image/jpeg", (byte[]) r, "");
            else reply(out, 200, "text/plain", ((String) r).getBytes(StandardCharsets.UTF_8), "");
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void reply(OutputStream out, int code, String type, byte[] body, String extraHeaders) throws IOException {
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Internal Server Error";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n" + extraHeaders + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** The answer of one cgi: a String (text) or byte[] (JPEG); null if the station has no such cgi. */
    private Object answer(String name, Map<String, String> q) {
        String action = q.getOrDefault("action", "get");
        switch (name) {
            case "controller_cgi": {
                Map<String, String> c = st.cgi.get("controller");
                StringBuilder b = new StringBuilder("Type=" + c.get("Type") + "\n");
                for (int i = 0; c.containsKey("Delay" + i); i++)
                    b.append("Delay=").append(c.get("Delay" + i)).append("\nStatus=").append(i < st.outputs.length && st.outputs[i] ? 1 : 0).append('\n');
                return b.toString();
            }
            case "images_cgi": return Media.jpeg(320, 240, System.currentTimeMillis());
            case "alarmout_cgi": {
                int n = Integer.parseInt(q.get("Output"));
                boolean open = "1".equals(q.get("Status"));
                st.door(n, open);
                String delay = st.cgi.get("controller").get("Delay" + n);
                long ms = (long) (Double.parseDouble(delay == null ? "3" : delay) * 1000);
                // a contact with delay 0 stays open until closed (Status=0)
                if (open && ms > 0 && !"3n".equals(st.cgi.get("controller").get("Type")))
                    timer.schedule(() -> st.door(n, false), ms, TimeUnit.MILLISECONDS);
                return "OK\n";
            }
            case "pwdgrp_cgi": {
                if (action.equals("get")) return "User1=" + st.user + "\nPrivilege1=admin\n";
                boolean b64 = "2".equals(st.cgi.get("camdrive").get("Type"));
                String u = b64 ? unbase64(q.get("username")) : q.get("username"), p = b64 ? unbase64(q.get("password")) : q.get("password");
                if (!st.user.equals(u) || p == null || p.isEmpty()) return "The user doesn't find\n";
                st.password = p;
                return "OK\n";
            }
            case "facedb_cgi": return faceDb(action, q);
        }
        Map<String, String> g = name.endsWith("_cgi") ? st.cgi.get(name.substring(0, name.length() - 4)) : null;
        if (g == null) return null;
        if (!action.equals("set")) {
            StringBuilder b = new StringBuilder();
            g.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
            return b.toString();
        }
        q.forEach((k, v) -> { if (g.containsKey(k)) g.put(k, v); });
        return "OK\n";
    }

    private Object faceDb(String action, Map<String, String> q) {
        Station.FaceUser u = null;
        if (q.containsKey("id")) for (Station.FaceUser f : st.faces) if (String.valueOf(f.id).equals(q.get("id"))) u = f;
        int index = q.containsKey("index") ? Integer.parseInt(q.get("index")) : -1;
        String bad = "Request failed:Param error\n";
        switch (action) {
            case "list": {
                StringBuilder b = new StringBuilder();
                for (Station.FaceUser f : st.faces) b.append(f.id).append('\t').append(f.name).append('\t').append(f.photos.size()).append('\n');
                return b.toString();
            }
            case "add": {
                Station.FaceUser f = new Station.FaceUser(st.nextFaceId++, q.getOrDefault("name", ""));
                st.faces.add(f);
                return "id=" + f.id + "\n";
            }
            case "edit": if (u == null) return bad; u.name = q.getOrDefault("name", u.name); return "OK\n";
            case "remove": if (u == null) return bad; st.faces.remove(u); return "OK\n";
            case "trigger": {
                if (u == null) return "status=0\nerror=2\n";
                if (st.faces.stream().mapToInt(f -> f.photos.size()).sum() >= MAX_PHOTOS_TOTAL) return "status=0\nerror=3\n";
                if (u.photos.size() >= MAX_FACE_PHOTOS) return "status=0\nerror=4\n";
                u.photos.add(Media.jpeg(160, 160, System.currentTimeMillis()));
                return "status=1\nindex=" + (u.photos.size() - 1) + "\n";
            }
            case "getpic": return u == null || index < 0 || index >= u.photos.size() ? bad : u.photos.get(index);
            case "removepic": if (u == null || index < 0 || index >= u.photos.size()) return bad; u.photos.remove(index); return "OK\n";
        }
        return bad;
    }

    /** Digest (as challenged), Basic, or the user/pwd query parameters the alarm stream and search snapshot use. */
    private boolean authorized(String method, String a, String path, String rawQuery, Map<String, String> q) {
        if (st.user.equals(q.get("user")) && st.password.equals(q.get("pwd"))) return true;
        if (a == null) return false;
        a = a.trim();
        if (a.startsWith("Basic ")) return (st.user + ":" + st.password).equals(unbase64(a.substring(6)));
        if (!a.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(a.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String uri = p.getOrDefault("uri", ""), qop = p.get("qop");
        if (!st.user.equals(p.get("username")) || !nonce.equals(p.get("nonce")) || !REALM.equals(p.get("realm"))
                || !(uri.equals(path) || uri.equals(path + "?" + rawQuery))) return false;
        String ha1 = md5(st.user + ":" + REALM + ":" + st.password), ha2 = md5(method + ":" + uri);
        String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String unbase64(String s) {
        if (s == null) return null;
        try { return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
