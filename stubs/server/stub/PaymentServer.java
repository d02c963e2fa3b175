// A stand-in for the payment server and its portal that can't be had, written from the app's code
// (Terminal, PaylineConnection's wire form). Plain JDK HTTP: http on port 80 for the payment
// hosts and icon hosts, https on port 443 for portal.service-c.example; the names reach it
// through -Djdk.net.hosts.file=stubs/hosts, and it listens where "localhost" points there. Data: stubs/data/server.json and stubs/data/icons/.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {
    private static HttpServer http;
    private static HttpsServer https;
    private static boolean elsewhere; // another copy of this class (another class loader) is listening
    private static volatile Payline payline;
    private static final List<Map<String, String>> locations = new ArrayList<Map<String, String>>();
    private static final String CONTROL = "http://localhost/stub/";
    private static volatile int loseAnswerTo; // a msg code whose next answer is lost; 0: none

    private PaymentServer() {}

    /**
     * Starts both listeners once; later calls do nothing. A copy of this class loaded by another
     * class loader (a Robolectric sandbox) finds the listener running and works through its
     * /stub/ control paths.
     */
    public static synchronized void start() {
        if (http != null || elsewhere) return;
        try {
            payline = new Payline(load());
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 50);
            } catch (BindException e) {
                // If whatever holds port 80 does not answer /stub/locations with 200, this call
                // throws, and start() fails instead of setting elsewhere.
                control("GET", "locations");
                elsewhere = true;
                return;
            }
            SSLContext ssl = sslContext();
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", PaymentServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread th = new Thread(r, "payment-server-stub");
                    th.setDaemon(true);
                    return th;
                }));
                s.start();
            }
        } catch (Exception e) {
            if (http != null) http.stop(0);
            http = null;
            https = null;
            throw new IllegalStateException("payment server stand-in did not start: " + e, e);
        }
    }

    /** Forgets terminals, sessions, operations, collections and saved locations; re-reads the data file. */
    public static synchronized void reset() {
        if (elsewhere) {
            control("POST", "reset");
            return;
        }
        try {
            payline = new Payline(load());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + dataFile() + ": " + e, e);
        }
        synchronized (locations) {
            locations.clear();
        }
        loseAnswerTo = 0;
    }

    /** A broken line: the next message with this msg code is handled, but its answer is lost (HTTP 500). */
    public static synchronized void loseNextAnswer(int msg) {
        if (elsewhere) {
            control("POST", "lose/" + msg);
            return;
        }
        loseAnswerTo = msg;
    }

    /** The locations posted to the portal's save_location, oldest first (fields as posted, plus "time"). */
    public static synchronized List<Map<String, String>> savedLocations() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (elsewhere) {
            try {
                JSONArray a = new JSONArray(new String(control("GET", "locations"), StandardCharsets.UTF_8));
                for (int i = 0; i < a.length(); i++) list.add(fields(a.getJSONObject(i)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            synchronized (locations) {
                list.addAll(locations);
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static byte[] control(String method, String what) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + what).openConnection();
            c.setRequestMethod(method);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("payment server stand-in: no answer at " + CONTROL + what + ": " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Payment server stand-in: http://127.0.0.1:80, https://127.0.0.1:443, data " + dataFile());
        Thread.currentThread().join();
    }

    private static File dataDir() { return new File(System.getProperty("payland.stub.data", "stubs/data")); }

    private static File dataFile() { return new File(dataDir(), "server.json"); }

    private static JSONObject load() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
    }

    /**
     * SunJSSE with its first engine made while Conscrypt (which Robolectric puts first among the
     * providers before each test) is out of the list: JSSE's class set-up fails on Conscrypt's EC
     * parameters. The key exchange is kept to the NIST curves, which JSSE can do with Conscrypt's
     * key agreement; x25519 it can't.
     */
    private static SSLContext sslContext() throws Exception {
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        }
        Provider[] all = Security.getProviders();
        int at = Arrays.asList(all).indexOf(Security.getProvider("Conscrypt"));
        if (at >= 0) Security.removeProvider("Conscrypt");
        try {
            SSLContext ctx = sunContext();
            ctx.createSSLEngine();
            return ctx;
        } finally {
            if (at >= 0) Security.insertProviderAt(all[at], at + 1);
        }
    }

    private static SSLContext sunContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("payland.stub.keystore", "target/stub/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(method) && path.startsWith("/stub/lose/")) {
                loseNextAnswer(Integer.parseInt(path.substring("/stub/lose/".length())));
                send(ex, 200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && "/stub/reset".equals(path)) {
                reset();
                send(ex, 200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && "/stub/locations".equals(path)) {
                JSONArray a = new JSONArray();
                for (Map<String, String> m : savedLocations()) a.put(new JSONObject(m));
                send(ex, 200, "application/json; charset=UTF-8", a.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && "/".equals(path)) {
                JSONObject ans = payline.handle(host, body, ex.getRequestHeaders().getFirst("Sign"));
                // The message has already been handled, so its effects on balances and operations
                // stay; only the answer becomes a 500. The match is on the raw text "msg":N with
                // no space, and the word boundary keeps msg 1 from matching 10 or 1000.
                if (loseAnswerTo != 0 && new String(body, StandardCharsets.UTF_8).matches("(?s).*\"msg\":" + loseAnswerTo + "\\b.*")) {
                    loseAnswerTo = 0;
                    send(ex, 500, null, new byte[0]);
                    return;
                }
                send(ex, 200, "application/json; charset=UTF-8", ans.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && "/android/save_location".equals(path)) {
                saveLocation(ex, body);
            } else if ("GET".equals(method) && path.startsWith("/news/actual_for_user/")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                Payline.Term t = payline.terminalOfSession(path.substring("/news/actual_for_user/".length()), q.get("term"));
                if (t == null) {
                    send(ex, 403, null, new byte[0]);
                } else {
                    String html = Reports.news(t.sys.data.optJSONArray("news"), Payline.now());
                    send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                }
            } else if ("GET".equals(method) && "/".equals(path)) {
                send(ex, 200, "text/html; charset=UTF-8", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method)) {
                byte[] icon = icon(host, path);
                if (icon == null) send(ex, 404, null, new byte[0]);
                else send(ex, 200, path.endsWith(".zip") ? "application/zip" : "image/png", icon);
            } else {
                send(ex, 404, null, new byte[0]);
            }
        } catch (Exception e) {
            System.err.println("payment server stand-in: " + e);
            try {
                send(ex, 500, null, new byte[0]);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void saveLocation(HttpExchange ex, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        Map<String, String> f = text.startsWith("{") ? fields(new JSONObject(text)) : form(text);
        if (payline.terminalOfSession(f.get("session"), f.get("term")) == null) {
            send(ex, 403, null, new byte[0]);
            return;
        }
        f.put("time", String.valueOf(Payline.now()));
        synchronized (locations) {
            locations.add(f);
        }
        send(ex, 200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** An icon file at a system's icon address, or that system's icons96.zip (where it has one). */
    private static byte[] icon(String host, String path) throws Exception {
        for (Payline.Sys sys : payline.systems()) {
            JSONObject where = sys.data.optJSONObject("icons");
            if (where == null || !host.equals(where.optString("host")) || !path.startsWith(where.optString("path"))) {
                continue;
            }
            String name = path.substring(where.optString("path").length());
            if ("icons96.zip".equals(name)) {
                return where.optBoolean("zip") ? zip(sys) : null;
            }
            File f = new File(dataDir(), "icons/" + name);
            return name.matches("[A-Za-z0-9._-]+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        return null;
    }

    private static byte[] zip(Payline.Sys sys) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> names = new ArrayList<String>();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            JSONArray ps = sys.data.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) {
                String name = ps.getJSONObject(i).optString("icon-name", "");
                File f = new File(dataDir(), "icons/" + name);
                if (name.isEmpty() || names.contains(name) || !f.isFile()) continue;
                names.add(name);
                z.putNextEntry(new ZipEntry(name));
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static Map<String, String> fields(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            String k = it.next();
            m.put(k, o.optString(k));
        }
        return m;
    }

    private static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the JDK server there is no body, so an empty body is never written.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
