// Stand-in for the app's servers, which can't be had here: one HTTPS server on 127.0.0.1:443 answering
// by host name (the native backend, the Firebase Realtime Database, the web front end's portal,
// validation and bandwidth hosts), plus plain TCP listeners at the VPN servers' addresses. Started once
// per test JVM by surefire (this RunListener), or alone by main(). The hosts file (standin/hosts) maps
// the app's host names to 127.0.0.1; the certificate is made by keytool at build time.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class Servers extends RunListener {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** An answer other than a 200 JSON, text or PNG one. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        // Retrofit delivers enqueue callbacks on the main thread only on "Dalvik", as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:443 (map the names in stubs/src/test/resources/standin/hosts to it); Ctrl-C stops.");
        Thread.currentThread().join();
    }

    /** Starts the servers once per JVM, before any Robolectric sandbox (JDK TLS must initialise first). */
    public static synchronized void start() throws Exception {
        if (System.getProperties().containsKey("standin.started")) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = bind(tls.getServerSocketFactory(), "127.0.0.1:443");
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        });
        for (String address : Backend.listening()) listen(address);
        for (String address : Portal.listening()) listen(address);
        System.getProperties().put("standin.started", "true");
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            // One request through the hosts file and the trusted certificate: JDK TLS is ready, or this fails loudly.
            new URL("https://backend.example/news/all").openStream().close();
        }
    }

    /** A VPN server's address: holds each connection open until the client closes it, counting the bytes received. */
    private static void listen(String address) throws Exception {
        ServerSocket socket = bind(ServerSocketFactory.getDefault(), address);
        AtomicLong bytes = (AtomicLong) State.table("traffic").computeIfAbsent(address.split(":")[0], k -> State.record("bytes", new AtomicLong())).get("bytes");
        daemon(() -> {
            while (true) {
                Socket client = socket.accept();
                daemon(() -> {
                    try (Socket c = client) {
                        byte[] buffer = new byte[4096];
                        // Nothing is ever written back, so no VPN handshake that waits for a
                        // server reply can complete; the listener only counts bytes until the
                        // client closes.
                        for (int n; (n = c.getInputStream().read(buffer)) >= 0; ) bytes.addAndGet(n);
                    }
                });
            }
        });
    }

    /** Binds host:port, waiting up to 10 minutes while another JVM (another test run on this machine) holds it. */
    private static ServerSocket bind(ServerSocketFactory factory, String address) throws Exception {
        String[] hostPort = address.split(":");
        for (int second = 0; ; second++) {
            try {
                return factory.createServerSocket(Integer.parseInt(hostPort[1]), 50, InetAddress.getByName(hostPort[0]));
            } catch (BindException busy) {
                if (second == 600) throw busy;
                if (second == 0) System.out.println("[standin] " + address + " is in use, waiting for it");
                Thread.sleep(1000);
            }
        }
    }

    interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        }, "standin");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One HTTP/1.1 request and its answer on a TLS connection, then the connection closes. (The JDK's
     * HttpServer can't take the app's paths with "//", such as "//init".)
     */
    private static void serve(Socket socket) throws Exception {
        // Each connection carries exactly one request and is closed after its answer, unlike the
        // persistent connections HTTP/1.1 servers keep by default, so a client opens a new TLS
        // connection for every request.
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header; !(header = line(in)).isEmpty(); ) {
                headers.put(header.substring(0, header.indexOf(':')).toLowerCase(Locale.ROOT), header.substring(header.indexOf(':') + 1).trim());
            }
            byte[] bytes = headers.containsKey("content-length") ? in.readNBytes(Integer.parseInt(headers.get("content-length")))
                    : "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(in) : new byte[0];
            String body = new String(bytes, StandardCharsets.UTF_8), target = request[1];
            String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            // Runs of slashes collapse into one, so "//init" and "/init" reach the same handler
            // here, and the query string is cut off before routing.
            String path = target.replaceAll("\\?.*", "").replaceAll("/+", "/");
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            Map<String, String> params = headers.getOrDefault("content-type", "").startsWith("application/json") && !body.isBlank()
                    ? GSON.fromJson(body, Map.class) : form(body + "&" + query);
            Object answer;
            try {
                synchronized (Reply.class) {
                    answer = host.equals("backend.example") ? Backend.answer(path, params)
                            : host.equals("privateme-rtdb.firebase.example") && path.equals("/.json")
                            ? new Reply(200, "application/json; charset=utf-8", data("localization.json").getBytes(StandardCharsets.UTF_8))
                            : Portal.answer(host, path, params, headers.get("authorization"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            Reply reply = answer instanceof Reply ? (Reply) answer
                    : answer instanceof byte[] ? new Reply(200, "image/png", (byte[]) answer)
                    : answer instanceof String ? new Reply(200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8))
                    : answer == null ? json(404, Map.of("status", 404, "errors", List.of("Not found")))
                    : json(200, answer);
            OutputStream out = socket.getOutputStream();
            // Every status other than 200 gets the reason phrase "Error", not the standard one
            // such as "Not Found"; clients that read only the numeric code see no difference.
            out.write(("HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        }
    }

    private static String line(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    private static byte[] chunked(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) body.write(in.readNBytes(n));
        line(in);
        return body.toByteArray();
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** A form body or query: k=v&k=v, URL-decoded where it is encoded. */
    static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException kept) {
            }
            params.put(pair.substring(0, eq), value);
        }
        return params;
    }

    /** A data file beside these classes, as text. */
    static String data(String name) throws Exception {
        try (InputStream in = Servers.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(String name) throws Exception {
        try (InputStream in = Servers.class.getResourceAsStream(name)) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
    }

    /** A plain placeholder image: one solid colour per name (flags, news pictures, the portal's icon). */
    static byte[] png(String name) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
