// Stand-in: the backend server and its DNS TXT record, on loopback.
package com.calletro.ocvpnaio.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.Record;
import org.minidns.record.TXT;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, which commands the VPN nodes and is not rebuilt here. On loopback
 * only, it answers from what it is sent and what it holds: the users registered with it, the server
 * list and welcome config it is given (Data), connection configs for the servers asked, a download
 * body of the asked size, and the DNS TXT record of logDomain (base64 of "gateUrl,..."). Every request
 * is logged.
 */
public class BackendStandIn {
    public static final int HTTP_PORT = 18080;
    public static final int DNS_PORT = 18053;
    public static final String BASE = "http://127.0.0.1:" + HTTP_PORT;
    static final String LOG_DOMAIN = "gate.aio.internal";

    /** What the stand-in is given: its server list (each may carry "standInBps", the speed of its test download), welcome config and the like. */
    public static class Data {
        public JsonArray servers = new JsonArray();
        public JsonObject welcome = new JsonObject();
        public JsonObject initCfg = new JsonObject();
        public long connExpireSeconds;
        public long downloadBytes = 300000;
        public double minSpeedTestBps = 50000;
    }

    static class User {
        String name;
        String pass;
        String email;
    }

    final Data data;
    final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final List<String> benchResults = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final DatagramSocket dns;
    private int autoUsers;

    public BackendStandIn(Data data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 50);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        dns = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DNS_PORT));
        Thread t = new Thread(this::serveDns, "dns-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        http.stop(0);
        dns.close();
    }

    void record(String line) {
        log.add(line);
        if (AppHost.printing) {
            System.out.println("[backend] " + line);
        }
    }

    private void serveDns() {
        byte[] buf = new byte[1500];
        while (!dns.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                dns.receive(p);
                DnsMessage q = new DnsMessage(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                String name = q.getQuestion().name.toString();
                record("DNS " + q.getQuestion().type + " " + name);
                DnsMessage.Builder res = q.asBuilder().setQrFlag(true).setRecursionAvailable(true);
                // Only a TXT query for exactly this name is answered. Any other query type for the
                // same name also gets NXDOMAIN, where a standard DNS server would answer an
                // existing name with no data. Other names are never resolved onward, even though
                // the recursion-available flag is set.
                if (name.equalsIgnoreCase(LOG_DOMAIN) && q.getQuestion().type == Record.TYPE.TXT) {
                    byte[] text = Base64.getEncoder().encode((BASE + "/gate/welcome.json,backup").getBytes(StandardCharsets.UTF_8));
                    byte[] blob = new byte[text.length + 1];
                    blob[0] = (byte) text.length;
                    System.arraycopy(text, 0, blob, 1, text.length);
                    res.addAnswer(new Record<>(name, Record.TYPE.TXT, Record.CLASS.IN, 60, new TXT(blob), false));
                } else {
                    res.setResponseCode(DnsMessage.RESPONSE_CODE.NX_DOMAIN);
                }
                byte[] out = res.build().toArray();
                dns.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException err) {
                if (!dns.isClosed()) {
                    record("DNS error " + err);
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String src : new String[]{query, body}) {
            if (src != null && !src.isEmpty()) {
                for (String kv : src.split("&")) {
                    String[] a = kv.split("=", 2);
                    p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
                }
            }
        }
        record(ex.getRequestMethod() + " " + path + (p.isEmpty() ? "" : " " + p));
        if (path.startsWith("/download")) {
            download(ex, Long.parseLong(p.get("bytes")), Double.parseDouble(p.getOrDefault("bps", "0")));
            return;
        }
        String res;
        try {
            res = answer(path, p);
        } catch (RuntimeException err) {
            record("error " + err);
            res = null;
        }
        byte[] out = (res == null ? "not found" : res).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(res == null ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private void download(HttpExchange ex, long bytes, double bps) throws IOException {
        ex.sendResponseHeaders(200, bytes);
        byte[] chunk = new byte[8192];
        long start = System.nanoTime();
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < bytes; ) {
                int n = (int) Math.min(chunk.length, bytes - sent);
                out.write(chunk, 0, n);
                sent += n;
                long due = bps > 0 ? (long) (sent * 1000 / bps) - (System.nanoTime() - start) / 1000000 : 0;
                if (due > 0) {
                    Thread.sleep(due);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static JsonObject result(int errCode, String errMsg) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", errCode);
        if (errMsg != null) {
            o.addProperty("errMsg", errMsg);
        }
        return o;
    }

    /** The user of userName and password, or the refusal: 212 unknown user, 213 wrong password. */
    private Object auth(Map<String, String> p) {
        User u = users.get(p.getOrDefault("userName", ""));
        if (u == null) {
            return result(212, "unknown user");
        }
        return u.pass.equals(p.get("password")) ? u : result(213, "wrong password");
    }

    private String answer(String path, Map<String, String> p) {
        if (path.endsWith("/status")) {
            return "ok";
        }
        if (path.endsWith("/gate/welcome.json")) {
            return data.welcome.toString();
        }
        if (path.endsWith("/configAiong")) {
            JsonObject list = new JsonObject();
            list.add("servers", data.servers);
            JsonObject o = new JsonObject();
            o.addProperty("res", Base64.getEncoder().encodeToString(list.toString().getBytes(StandardCharsets.UTF_8)));
            return o.toString();
        }
        if (path.endsWith("/user/register")) {
            return register(p).toString();
        }
        if (path.endsWith("/sendpwdreset")) {
            for (User u : users.values()) {
                if (p.get("mailAddr") != null && p.get("mailAddr").equalsIgnoreCase(u.email)) {
                    record("reset mail sent to " + u.email);
                    return result(0, null).toString();
                }
            }
            return result(214, "unknown mail").toString();
        }
        if (path.endsWith("/getAiongInitCfg")) {
            return data.initCfg.toString();
        }
        if (path.endsWith("/benchResult")) {
            benchResults.add(p.get("benchResult"));
            return result(0, null).toString();
        }
        if (path.endsWith("/web/rateback/index.html") || path.contains("/maintenance")) {
            return "<html><body>" + path + "</body></html>";
        }
        Object who = auth(p);
        if (!(who instanceof User)) {
            if (path.endsWith("/connaiongcfg") || path.endsWith("/smartconnaiongcfg")) {
                JsonObject o = (JsonObject) who;
                o.addProperty("code", o.get("errCode").getAsInt());
                o.addProperty("desc", "Login needed: " + o.get("errMsg").getAsString());
            }
            return who.toString();
        }
        User u = (User) who;
        if (path.endsWith("/user/changepwd")) {
            u.pass = p.get("newPassword");
            return result(0, null).toString();
        }
        if (path.endsWith("/setMailAndPassword")) {
            String mail = p.get("email");
            for (User o : users.values()) {
                if (o != u && mail != null && mail.equalsIgnoreCase(o.email)) {
                    return result(216, "mail in use").toString();
                }
            }
            u.email = mail;
            if (p.get("newPassword") != null && !p.get("newPassword").isEmpty()) {
                u.pass = p.get("newPassword");
            }
            return result(0, null).toString();
        }
        if (path.endsWith("/connaiongcfg")) {
            JsonArray tuples = JsonParser.parseString(p.get("connParam")).getAsJsonObject().getAsJsonArray("serverTuples");
            JsonObject server = tuples.size() == 0 ? null : findServer(tuples.get(0).getAsJsonObject().get("address").getAsString());
            if (server == null) {
                JsonObject o = new JsonObject();
                o.addProperty("code", 404);
                o.addProperty("desc", "No such server");
                return o.toString();
            }
            return connCfg(server).toString();
        }
        if (path.endsWith("/smartconnaiongcfg")) {
            JsonObject param = JsonParser.parseString(p.get("smartConnParam")).getAsJsonObject();
            Map<String, Long> pings = new LinkedHashMap<>();
            for (JsonElement b : param.getAsJsonArray("serverBenches")) {
                pings.put(b.getAsJsonObject().get("groupId").getAsString(), b.getAsJsonObject().get("speedPing").getAsLong());
            }
            List<JsonObject> candidates = new ArrayList<>();
            for (JsonElement e : data.servers) {
                JsonObject s = e.getAsJsonObject();
                Long ping = pings.get(s.get("groupId").getAsString());
                if (s.get("on").getAsBoolean() && (pings.isEmpty() || (ping != null && ping < 999))) {
                    candidates.add(s);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            o.addProperty("minSpeedTestBps", data.minSpeedTestBps);
            JsonArray cfgs = new JsonArray();
            for (JsonObject s : candidates) {
                cfgs.add(connCfg(s));
            }
            o.add("connCfgs", cfgs);
            return o.toString();
        }
        return null;
    }

    private JsonObject findServer(String address) {
        for (JsonElement e : data.servers) {
            if (e.getAsJsonObject().get("address").getAsString().equals(address)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject connCfg(JsonObject server) {
        long now = System.currentTimeMillis();
        JsonObject c = new JsonObject();
        c.addProperty("code", 0);
        c.add("server", server);
        c.addProperty("connTs", now);
        c.addProperty("expireTs", data.connExpireSeconds > 0 ? now + data.connExpireSeconds * 1000 : 0);
        JsonObject t = new JsonObject();
        t.addProperty("address", server.get("address").getAsString());
        t.addProperty("serverIndex", 1);
        t.addProperty("port", 443);
        t.addProperty("quicPort", 8443);
        JsonArray tuples = new JsonArray();
        tuples.add(t);
        c.add("serverTuples", tuples);
        c.addProperty("downloadTestHostname", "127.0.0.1");
        double bps = server.has("standInBps") ? server.get("standInBps").getAsDouble() : 0;
        c.addProperty("downloadTestFileUrl", BASE + "/download?bytes=" + data.downloadBytes + "&bps=" + bps);
        return c;
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.getOrDefault("userName", "");
        if (!"true".equals(p.get("register"))) {
            Object who = auth(p);
            if (!(who instanceof User)) {
                return (JsonObject) who;
            }
            JsonObject o = result(0, null);
            o.addProperty("userName", name);
            o.addProperty("email", ((User) who).email);
            return o;
        }
        User u = new User();
        JsonObject o = result(0, null);
        if ("true".equals(p.get("autoGen"))) {
            synchronized (this) {
                u.name = "auto" + (++autoUsers);
            }
            u.pass = Base64.getEncoder().encodeToString(("pw" + Long.toHexString(System.nanoTime())).getBytes(StandardCharsets.UTF_8));
            o.addProperty("userPass", u.pass);
            o.addProperty("autoGenedFlag", "1");
        } else {
            if (name.isEmpty() || users.containsKey(name)) {
                return result(211, "user exists");
            }
            u.name = name;
            u.pass = p.get("password");
            u.email = p.get("email");
            o.addProperty("email", u.email);
        }
        users.put(u.name, u);
        o.addProperty("userName", u.name);
        return o;
    }
}
