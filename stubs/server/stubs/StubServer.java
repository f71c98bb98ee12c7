package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the app's web hosts (www.skinhost.example, www.cdn-host.example, app-site.example,
 * media.example) and its skins API, which can't be reached here. Files come from
 * dataDir/&lt;host&gt;/&lt;path&gt;; a skin or 2D preview b&lt;id&gt;.png that is not there is
 * served from the sample b&lt;id % n&gt;.png of its folder. The API lives under
 * https://app-site.example/api/ and keeps per skin id its likes, downloads and views, seeded from
 * dataDir/skins.tsv (id, likes, downloads, views, author, comment, date, hash; tab separated):
 * GET top (the ids ranked by likes, downloads, views), GET skins/&lt;id&gt; (its info; counts a
 * view), POST skins/&lt;id&gt;/like and POST skins/&lt;id&gt;/download (count one).
 */
public class StubServer {

    private static final String API_HOST = "app-site.example";
    private static final Pattern SKIN = Pattern.compile("(.*/b)(\\d+)\\.png");
    private static final Pattern API = Pattern.compile("/api/skins/(\\d+)(/like|/download)?");

    private final File mDataDir;
    private final HttpsServer mServer;
    /** Per id: likes, downloads, views. */
    private final Map<Integer, int[]> mCounts = new HashMap<>();
    /** Per id: author, comment, date, hash. */
    private final Map<Integer, String[]> mInfo = new HashMap<>();
    private final Map<String, Integer> mFailures = new HashMap<>();

    public static StubServer start(File dataDir, int port, SSLContext sslContext) throws IOException {
        return new StubServer(dataDir, port, sslContext);
    }

    public StubServer(File dataDir, int port, SSLContext sslContext) throws IOException {
        mDataDir = dataDir;
        File seed = new File(dataDir, "skins.tsv");
        if (seed.exists()) {
            for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (f.length < 8 || !f[0].matches("\\d+")) continue;
                int id = Integer.parseInt(f[0]);
                mCounts.put(id, new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])});
                mInfo.put(id, new String[]{f[4], f[5], f[6], f[7]});
            }
        }
        mServer = HttpsServer.create(new InetSocketAddress(port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The server's TLS context from a PKCS12 key store. createSSLEngine() is called once right
     * after init: with Robolectric's Conscrypt first among the providers, the JDK server hangs
     * without it.
     */
    public static SSLContext sslContext(File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        context.createSSLEngine();
        return context;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The likes, downloads and views the server holds for a skin. */
    public synchronized int[] counts(int id) {
        return state(id).clone();
    }

    /** The next times requests whose path starts with pathPrefix answer 500. */
    public synchronized void failNext(String pathPrefix, int times) {
        mFailures.put(pathPrefix, times);
    }

    private synchronized boolean takeFailure(String path) {
        for (Map.Entry<String, Integer> e : mFailures.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getValue() > 0) {
                e.setValue(e.getValue() - 1);
                return true;
            }
        }
        return false;
    }

    private int[] state(int id) {
        int[] counts = mCounts.get(id);
        if (counts == null) {
            counts = new int[3];
            mCounts.put(id, counts);
        }
        return counts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (takeFailure(path)) {
                send(exchange, 500, "text/plain", "failure".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals(API_HOST) && path.startsWith("/api/")) {
                String json = api(exchange.getRequestMethod(), path);
                if (json == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                File file = file(host, path);
                if (file == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String api(String method, String path) {
        if (path.equals("/api/top") && method.equals("GET")) {
            List<Integer> ids = new ArrayList<>(mCounts.keySet());
            ids.sort((a, b) -> {
                int[] x = mCounts.get(a), y = mCounts.get(b);
                for (int i = 0; i < 3; i++) {
                    if (x[i] != y[i]) return Integer.compare(y[i], x[i]);
                }
                return Integer.compare(a, b);
            });
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < ids.size() && i < 100; i++) {
                json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(ids.get(i)).append("\"}");
            }
            return json.append("]").toString();
        }
        Matcher m = API.matcher(path);
        if (!m.matches()) return null;
        int id = Integer.parseInt(m.group(1));
        String action = m.group(2);
        if (action == null && method.equals("GET")) {
            state(id)[2]++;
        } else if (action != null && method.equals("POST")) {
            state(id)[action.equals("/like") ? 0 : 1]++;
        } else {
            return null;
        }
        int[] c = state(id);
        String[] info = mInfo.getOrDefault(id, new String[]{"unknown", "", "", ""});
        return "{\"id\":\"" + id + "\",\"likes\":\"" + c[0] + "\",\"downloads\":\"" + c[1] + "\",\"views\":\"" + c[2]
                + "\",\"author\":" + quote(info[0]) + ",\"comment\":" + quote(info[1])
                + ",\"date\":" + quote(info[2]) + ",\"hash\":" + quote(info[3]) + "}";
    }

    private File file(String host, String path) {
        if (path.contains("..")) return null;
        File file = new File(mDataDir, host + path);
        Matcher m = SKIN.matcher(path);
        if (!file.isFile() && m.matches()) {
            String[] samples = new File(mDataDir, host + path).getParentFile().list((dir, name) -> name.matches("b\\d+\\.png"));
            if (samples != null && samples.length > 0) {
                file = new File(mDataDir, host + m.group(1) + (Long.parseLong(m.group(2)) % samples.length) + ".png");
            }
        }
        return file.isFile() ? file : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the server until it is killed: StubServer &lt;dataDir&gt; &lt;keyStore.p12&gt;
     * &lt;password&gt; [port, 443 by default].
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(new File(args[0]), port, sslContext(new File(args[1]), args[2]));
        System.out.println("StubServer on port " + port + " serving " + args[0]);
    }
}
