// Stand-in for the push server (the app's Constants.PUSH_SERVER host, path /intercom/?event=N):
// records the app's registrations (event 100: token + door-station MACs, 102: token + SIP
// addresses) and delivery confirmations (150: token + push id), shows them (records(), GET
// /records), and sends pushes: send() hands the data map to the callback set with onSend()
// (the Firebase stand-in delivers it into the app). Plain HTTP on 127.0.0.1.
// Start: java -cp <classes> stubs.push.PushServer --port 8090
// Console / HTTP: send mac=001A2B3C4D5E doorStationMode=0 | GET /send?mac=...&doorStationMode=0 | records | quit
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {

    /** One request the app made: event (100, 102, 150), HTTP method, raw query and JSON body. */
    public record Rec(int event, String method, String query, String body) {
        @Override public String toString() { return "event=" + event + " " + method + " " + body; }
    }

    private final int port0;
    private final List<Rec> records = new ArrayList<>();
    private Consumer<Map<String, String>> onSend = m -> System.out.println("push (no receiver): " + m);
    private HttpServer server;
    private int nextId = 1;

    public PushServer(int port) { this.port0 = port; }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port0), 50);
        server.createContext("/intercom/", this::intercom);
        server.createContext("/records", ex -> reply(ex, 200, String.join("\n", records().stream().map(Rec::toString).toList()) + "\n"));
        server.createContext("/send", ex -> reply(ex, 200, send(query(ex.getRequestURI().getRawQuery())) + "\n"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() { if (server != null) server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** Where send() hands the pushes (the Firebase stand-in's delivery into the app). */
    public void onSend(Consumer<Map<String, String>> receiver) { this.onSend = receiver; }

    /** Sends a push with this data (e.g. mac, doorStationMode, routine); adds an "id" when absent. Returns what was sent. */
    public Map<String, String> send(Map<String, String> data) {
        Map<String, String> m = new LinkedHashMap<>(data);
        synchronized (this) { m.putIfAbsent("id", String.valueOf(nextId++)); }
        onSend.accept(m);
        return m;
    }

    public synchronized List<Rec> records() { return new ArrayList<>(records); }

    public synchronized List<Rec> records(int event) { return records.stream().filter(r -> r.event == event).toList(); }

    private void intercom(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), raw = ex.getRequestURI().getRawQuery();
        String event = query(raw).get("event");
        if (event == null) { Matcher m = Pattern.compile("\"?event\"?\\s*[:=]\\s*\"?(\\d+)").matcher(body); if (m.find()) event = m.group(1); }
        if (event == null) { reply(ex, 400, "{\"result\":\"error\",\"message\":\"no event\"}"); return; }
        synchronized (this) { records.add(new Rec(Integer.parseInt(event), ex.getRequestMethod(), raw, body)); }
        reply(ex, 200, "{\"result\":\"ok\"}");
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        int port = 8090;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        PushServer p = new PushServer(port);
        p.start();
        System.out.println("push server: http://127.0.0.1:" + p.port() + "/intercom/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String l;
        while ((l = in.readLine()) != null && !l.trim().equals("quit")) {
            String[] a = l.trim().split("\\s+");
            if (a[0].equals("records")) p.records().forEach(System.out::println);
            else if (a[0].equals("send")) System.out.println(p.send(query(String.join("&", List.of(a).subList(1, a.length)))));
        }
        if (l == null) Thread.currentThread().join(); // no console: run until killed
        p.stop();
    }
}
