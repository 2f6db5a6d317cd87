/*
 * Stand-in for the forum server that this machine cannot reach. It is not part of the app.
 *
 * One in-memory forum (seeded from stubs/data/forum.json) answers every host name the app uses:
 * www.belsalin.net, www.tsdm.me, www.forum.example and api.meta-host.example over HTTP on port 80,
 * api.support.example over HTTPS on port 443. The JVM finds them through stubs/data/hosts
 * (-Djdk.net.hosts.file) and trusts the certificate through stubs/data/truststore.p12
 * (-Djavax.net.ssl.trustStore). Tests call ForumServer.ensureStarted(); main() runs it alone.
 *
 * The HTTP/1.1 handling is a small socket server of its own, not com.sun.net.httpserver: that one
 * rewrites header names ("Set-cookie", "X-discuz-session-id"), and the app reads them case-sensitively.
 *
 * System properties: stubserver.data (data directory, default stubs/data under the working
 * directory), stubserver.httpPort / stubserver.httpsPort (80 / 443), stubserver.quiet (no request log).
 * The latest captcha text is also left in the system property stubserver.captcha.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class ForumServer {
    static final String STARTED = "stubserver.started";
    static final char[] KEY_PASSWORD = "changeit".toCharArray();
    static final boolean QUIET = Boolean.getBoolean("stubserver.quiet");
    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver-worker");
        t.setDaemon(true);
        return t;
    });

    private ForumServer() {}

    /** Starts the stand-in once per JVM; later calls, from any class loader, do nothing. */
    public static void ensureStarted() {
        synchronized ("stubserver.lock") { // an interned literal: the same lock in every class loader
            if (System.getProperty(STARTED) != null) return;
            try {
                start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in forum server did not start", e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    /** Runs the stand-in alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        ensureStarted();
        new CountDownLatch(1).await();
    }

    static Path dataDir() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return Paths.get(p);
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent())
            if (Files.exists(d.resolve("stubs/data/forum.json"))) return d.resolve("stubs/data");
        return dir.resolve("stubs/data");
    }

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path data = dataDir();
        Api api = new Api(new Forum(data.resolve("forum.json")));
        InetAddress lo = InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1"));
        ServerSocket http = new ServerSocket(Integer.getInteger("stubserver.httpPort", 80), 100, lo);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("stubserver.p12"))) {
            ks.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEY_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket https = ctx.getServerSocketFactory()
                .createServerSocket(Integer.getInteger("stubserver.httpsPort", 443), 100, lo);
        accept(http, api, false);
        accept(https, api, true);
        log("stand-in forum server on http://" + lo.getHostAddress() + ":" + http.getLocalPort() + " and https://" + lo.getHostAddress() + ":"
                + https.getLocalPort() + ", data " + data);
    }

    static void log(String s) {
        System.out.println("[stubserver] " + s);
        System.out.flush();
    }

    static void accept(ServerSocket ss, Api api, boolean tls) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    POOL.execute(() -> connection(s, api, tls));
                } catch (IOException e) {
                    log("accept: " + e);
                }
            }
        }, "stubserver-accept-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** One request per connection; the answer says "Connection: close". */
    static void connection(Socket s, Api api, boolean tls) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            Req r = readRequest(in, out, tls);
            if (r == null) return;
            Res res;
            try {
                res = api.serve(r);
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.text(500, "text/plain; charset=utf-8", "stand-in error: " + e);
            }
            if (!QUIET) log(r.method + " " + (tls ? "https://" : "http://") + r.host + r.target + " -> " + res.code);
            write(out, r.method, res);
        } catch (IOException e) {
            if (!QUIET) log("connection: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }

    static Req readRequest(InputStream in, OutputStream out, boolean tls) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        Req r = new Req();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        r.target = parts[1];
        r.tls = tls;
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
            int c = l.indexOf(':');
            if (c > 0) h.merge(l.substring(0, c).trim(), l.substring(c + 1).trim(), (a, b) -> a + "; " + b);
        }
        r.host = h.getOrDefault("Host", "www.belsalin.net").replaceAll(":\\d+$", "");
        r.ua = h.getOrDefault("User-Agent", "");
        for (String kv : h.getOrDefault("Cookie", "").split(";")) {
            int e = kv.indexOf('=');
            if (e > 0) r.cookies.put(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
        }
        String target = r.target.replaceFirst("^https?://[^/]*", "");
        int q = target.indexOf('?');
        r.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
        if (q >= 0) parseForm(target.substring(q + 1), r.p);
        byte[] body = new byte[0];
        if ("100-continue".equalsIgnoreCase(h.get("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        if (h.containsKey("Content-Length")) {
            body = in.readNBytes(Integer.parseInt(h.get("Content-Length").trim()));
        } else if ("chunked".equalsIgnoreCase(h.get("Transfer-Encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                b.write(in.readNBytes(n));
            readLine(in);
            body = b.toByteArray();
        }
        if (!h.getOrDefault("Content-Type", "").startsWith("multipart/"))
            parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void write(OutputStream out, String method, Res res) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.code).append(' ')
                .append(res.code == 200 ? "OK" : res.code == 302 ? "Found" : res.code == 404 ? "Not Found" : "Status")
                .append("\r\n");
        if (res.type != null) sb.append("Content-Type: ").append(res.type).append("\r\n");
        sb.append("Cache-Control: no-store\r\n");
        for (String[] hv : res.headers) sb.append(hv[0]).append(": ").append(hv[1]).append("\r\n");
        sb.append("Content-Length: ").append(res.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(method)) out.write(res.body);
        out.flush();
    }

    /** A plain solid-colour PNG; the colour follows from the key, so one URL always looks the same. */
    static byte[] png(int w, int h, String key) {
        int hash = key.hashCode() * 0x9E3779B1;
        int rgb = 0x404040 | (hash & 0xBFBFBF);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    /** One parsed request: query and form fields merged in p (the body wins), cookies by name. */
    static final class Req {
        String method, target, host, path, ua = "";
        boolean tls;
        final Map<String, String> p = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        Forum.Session session;
        Forum.User user;

        String q(String k) {
            return p.getOrDefault(k, "");
        }

        int i(String k, int def) {
            try {
                // ASCII digits only, as the forum's own scripts read numbers
                String v = q(k).trim();
                return v.matches("-?[0-9]+") ? Integer.parseInt(v) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean app() {
            return "1".equals(q("tsdmapp"));
        }
    }

    /** One answer. Every answer carries Cache-Control: no-store and is sent uncompressed. */
    static final class Res {
        int code = 200;
        String type;
        byte[] body = new byte[0];
        final List<String[]> headers = new ArrayList<>();

        static Res text(int code, String type, String body) {
            Res r = new Res();
            r.code = code;
            r.type = type;
            r.body = body.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        Res header(String k, String v) {
            headers.add(new String[] {k, v});
            return this;
        }
    }
}
