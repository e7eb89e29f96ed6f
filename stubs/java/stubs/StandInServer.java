/*
 * Stand-in for the remote servers the app's code names. It is NOT any of the real servers: it runs
 * on this machine so that runs and tests can do the app's network jobs here.
 *
 * - HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 answer the fixed host names (app.example,
 *   backend.example, media.example, cdn.example, scenic.example, app-home.example,
 *   app-mirror.example, *.aliyuncs.com), which the JVM hosts file stubs/hosts points here. Its TLS
 *   key comes from stubs/keys.sh (system property stubs.keystore, default target/stand-in.p12).
 * - HTTP on 127.0.0.1:<free port> (base()) answers the URLs the web page hands in.
 *
 * All three answer the same routes: the WeChat sign-in back end (wx-login.php), the cover proxy
 * (cover-proxy.php, with hex=1 the mean colour of the image), the video proxy
 * (/api/video_proxy.php?f=<file>), multipart uploads (any other POST), and otherwise files by the
 * last path segment from files() (system property stubs.files, default target/stand-in-files), with
 * Range support. A missing scenic background (/background/<n>.jpg) or .apk is made on the fly, and so
 * is a missing <letters><n>.wav (a tone of n seconds, e.g. a4.wav).
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    /** One request as received; parts holds the multipart parts (field values and files) by name. */
    public record Req(String method, String host, String path, String query, Headers headers,
                      byte[] body, Map<String, byte[]> parts) {}

    private static final char[] PASS = "changeit".toCharArray();
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static StandInServer running;

    private final SecureRandom rnd = new SecureRandom();
    /** PHPSESSID -> sign-in states issued to that session and not yet used. */
    private final Map<String, Set<String>> states = new ConcurrentHashMap<>();
    private final List<Req> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final Path files;
    private final HttpServer local;

    /** Starts the stand-in once per JVM and returns it; later calls return the running one. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start: " + e, e);
            }
        }
        return running;
    }

    private StandInServer() throws Exception {
        files = Files.createDirectories(Paths.get(System.getProperty("stubs.files", "target/stand-in-files")))
                .toAbsolutePath().normalize();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubs.keystore", "target/stand-in.p12")))) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS);
        // The first TLS provider: Conscrypt once Robolectric has installed it, else SunJSSE. Making an
        // engine now sets up SunJSSE's static tables before Conscrypt could come first (they fail then).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            HttpsServer tls = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(tls);
            servers.add(HttpServer.create(new InetSocketAddress(lo, 80), 0));
            servers.add(local = HttpServer.create(new InetSocketAddress(lo, 0), 0));
        } catch (IOException e) {
            servers.forEach(s -> s.stop(0));
            pool.shutdownNow();
            throw e;
        }
        for (HttpServer s : servers) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    /** http://localhost:<port>, the root for caller-given URLs. */
    public String base() {
        return "http://localhost:" + local.getAddress().getPort();
    }

    /** The folder the files are served from. */
    public Path files() {
        return files;
    }

    /** Every request received so far, oldest first. */
    public List<Req> received() {
        return List.copyOf(received);
    }

    /** The latest request whose path contains pathPart, or null. */
    public Req last(String pathPart) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path().contains(pathPart)) return received.get(i);
        }
        return null;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            servers.forEach(s -> s.stop(0));
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    /** Writes a mono PCM16 16 kHz WAV of a 440 Hz tone into files(). */
    public Path wav(String name, double seconds) throws IOException {
        int rate = 16000, n = (int) Math.round(seconds * rate);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(ISO_8859_1)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return Files.write(files.resolve(name), b.array());
    }

    /** Writes a 96x160 image of one colour into files(); the format follows the extension (png, jpg, gif). */
    public Path image(String name, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(96, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        Path p = files.resolve(name);
        if (!ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), p.toFile())) throw new IOException("no writer: " + name);
        return p;
    }

    /** Writes a zip of the given entries into files(). */
    public Path zip(String name, Map<String, byte[]> entries) throws IOException {
        Path p = files.resolve(name);
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
            }
        }
        return p;
    }

    private void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath(), method = ex.getRequestMethod();
            Map<String, String> q = form(uri.getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = ctype != null && ctype.startsWith("multipart/form-data")
                    ? multipart(body, ctype) : Map.of();
            received.add(new Req(method, ex.getRequestHeaders().getFirst("Host"), path, uri.getRawQuery(),
                    ex.getRequestHeaders(), body, parts));
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.endsWith("/wx-login.php")) {
                wxLogin(ex, "POST".equals(method) ? form(new String(body, UTF_8)) : q);
            } else if (path.endsWith("/cover-proxy.php")) {
                cover(ex, q.get("u"), "1".equals(q.get("hex")));
            } else if (path.contains("/api/video_proxy.php")) {
                file(ex, q.getOrDefault("f", ""), false);
            } else if ("POST".equals(method)) {
                upload(ex, parts);
            } else {
                file(ex, name, path.startsWith("/background/") && name.matches("\\d+\\.jpg"));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private void wxLogin(HttpExchange ex, Map<String, String> f) throws IOException {
        String sess = cookie(ex, "PHPSESSID");
        String action = f.getOrDefault("action", "");
        if ("state".equals(action)) {
            if (sess == null || !states.containsKey(sess)) {
                sess = token();
                states.put(sess, ConcurrentHashMap.newKeySet());
            }
            String state = token();
            states.get(sess).add(state);
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sess + "; path=/");
            json(ex, 200, "{\"state\":\"" + state + "\"}");
            return;
        }
        String err;
        if (!"callback".equals(action) || !"POST".equals(ex.getRequestMethod())) {
            err = "bad-action";
        } else {
            Set<String> issued = sess == null ? null : states.get(sess);
            err = issued == null ? "no-session"
                    : f.getOrDefault("code", "").isEmpty() ? "no-code"
                    : !issued.remove(f.getOrDefault("state", "")) ? "bad-state" : null;
        }
        json(ex, 200, err != null ? "{\"success\":false,\"error\":\"" + err + "\"}"
                : "{\"success\":true,\"need_bind\":false,\"native_session\":\"" + token()
                        + "\",\"ticket\":\"" + token() + "\"}");
    }

    private void cover(HttpExchange ex, String u, boolean hex) throws IOException {
        if (u == null || !u.matches("(?i)https?://.+")) {
            json(ex, 400, "{\"error\":\"bad-u\"}");
            return;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(8000);
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            json(ex, 502, "{\"error\":\"upstream-" + code + "\"}");
            return;
        }
        byte[] img;
        try (InputStream in = c.getInputStream()) {
            img = in.readAllBytes();
        }
        if (!hex) {
            send(ex, 200, c.getContentType() != null ? c.getContentType() : "application/octet-stream", img);
            return;
        }
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(img));
        if (bi == null || bi.getWidth() * bi.getHeight() == 0) {
            json(ex, 422, "{\"error\":\"not-an-image\"}");
            return;
        }
        int[] px = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
        long r = 0, g = 0, b = 0, n = px.length;
        for (int p : px) {
            r += (p >> 16) & 255;
            g += (p >> 8) & 255;
            b += p & 255;
        }
        json(ex, 200, String.format("{\"hex\":\"#%02x%02x%02x\"}", (r + n / 2) / n, (g + n / 2) / n, (b + n / 2) / n));
    }

    /** Serves files()/name; a missing .apk, scenic background or <letters><n>.wav is made first, else 404. */
    private void file(HttpExchange ex, String name, boolean background) throws IOException {
        Path p = files.resolve(name).normalize();
        if (name.isEmpty() || name.startsWith(".") || !files.equals(p.getParent())) {
            json(ex, 404, "{\"error\":\"not-found\"}");
            return;
        }
        if (!Files.isRegularFile(p) && name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            byte[] apk = new byte[65536];
            new Random(name.hashCode()).nextBytes(apk);
            Files.write(p, apk);
        } else if (!Files.isRegularFile(p) && background) {
            int n = Integer.parseInt(name.substring(0, name.indexOf('.')));
            image(name, Color.HSBtoRGB((n % 143) / 143f, 0.45f, 0.75f));
        } else if (!Files.isRegularFile(p) && name.matches("[a-z]*\\d+\\.wav")) {
            wav(name, Integer.parseInt(name.replaceAll("\\D", "")));
        }
        if (!Files.isRegularFile(p)) {
            json(ex, 404, "{\"error\":\"not-found\"}");
            return;
        }
        byte[] data = Files.readAllBytes(p);
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(r[1]));
            } else {
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            }
            if (from > to) {
                h.set("Content-Range", "bytes */" + data.length);
                send(ex, 416, type(name), new byte[0]);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        send(ex, code, type(name), Arrays.copyOfRange(data, from, to + 1));
    }

    private void upload(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        byte[] file = parts.get("file");
        if (file == null) {
            json(ex, 400, "{\"error\":\"no-file\"}");
            return;
        }
        int take = ids.incrementAndGet(), compare = ids.incrementAndGet();
        Files.write(files.resolve("take-" + take + ".wav"), file);
        String kind = new String(parts.getOrDefault("kind", new byte[0]), UTF_8);
        json(ex, 200, "{\"compare_fail\":0,\"compare_id\":" + compare + ",\"take_id\":" + take
                + ",\"kind\":\"" + kind.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static Map<String, byte[]> multipart(byte[] body, String ctype) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        int i = indexOf(body, delim, 0);
        while (i >= 0) {
            int start = i + delim.length, next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            Matcher m = PART_NAME.matcher(new String(body, start, headEnd - start, UTF_8));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
            i = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : line.split(";")) {
                String t = c.trim();
                if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
            }
        }
        return null;
    }

    private String token() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        switch (n.substring(n.lastIndexOf('.') + 1)) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "apk": return "application/vnd.android.package-archive";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    private static void json(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "application/json; charset=utf-8", s.getBytes(UTF_8));
    }

    /** A HEAD answer carries the Content-Length but no body. */
    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }
}
