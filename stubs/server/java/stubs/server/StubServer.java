// Stand-in for the app's servers (store, cloud sign-in, payment, tracker and article), which can't
// be had. One loopback listener answers the requests that StoreRequest, CloudRequest,
// JalsavoPaymentRequest, PaymentRequest, TrackerRequest and ArticleRequest build, in the forms their
// agents parse, computed from each request, from the app's shipped catalogs and books
// (src/main/assets) and from this stand-in's own data folder (stubs/server/data).
// The request classes force https for every service but the article one, so one port speaks both:
// a connection that opens with a TLS handshake is served over TLS with a self-signed loopback
// certificate (made once with the JDK's keytool), any other as plain http. start() makes this JVM
// trust that certificate, so the app's HttpsURLConnection reaches the stand-in in the same process.
// Paths: /store/v<n>/..., /cloud/v<n>/..., /payment/v<n>/..., /<any>/payments/index.php,
// /tracker/v<n>/..., /article/v<n>/<command>, and /assets/img/profile/<uid> (cloud profile images);
// /youtube/v<n>/..., /facebook/v<n>/... and /feeds/<file> (FeedRoutes).
// With the system property stubs.server.state (a folder), the cloud's accounts and the payment
// grants outlive the process: read from <folder>/state.ser at start, written after each request.
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    static final ObjectMapper JSON = new ObjectMapper();
    private static final char[] STORE_PASSWORD = "stubserver".toCharArray();
    private static SSLContext sSslContext;
    private static final Map<Integer, StubServer> sRunning = new java.util.HashMap<>();

    final Catalogs catalogs;
    final CloudRoutes cloud;
    final StoreRoutes store;
    final PaymentRoutes payment;
    final TrackerRoutes tracker;
    final ArticleRoutes article;
    final FeedRoutes feeds;
    private final ServerSocket mServerSocket;
    private final File mStateFile;
    private final Map<String, Map<String, Object>> mLastParams = new ConcurrentHashMap<>();
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-server");
        thread.setDaemon(true);
        return thread;
    });

    private StubServer(int port, File dataDir, File assetsDir) throws IOException {
        catalogs = new Catalogs(dataDir, assetsDir);
        cloud = new CloudRoutes(this);
        store = new StoreRoutes(this);
        payment = new PaymentRoutes(this);
        tracker = new TrackerRoutes(this);
        article = new ArticleRoutes(this);
        String state = System.getProperty("stubs.server.state");
        mStateFile = (state != null) ? new File(state, "state.ser") : null;
        if (mStateFile != null && mStateFile.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mStateFile))) {
                Object[] saved = (Object[]) in.readObject();
                cloud.restore((Object[]) saved[0]);
                payment.restore((Object[]) saved[1]);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        feeds = new FeedRoutes(this);
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a stand-in on 127.0.0.1:port; the assets folder is stubs.server.assets or src/main/assets. */
    public static StubServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, new File(System.getProperty("stubs.server.assets", "src/main/assets")));
    }

    /** A second start on a port this JVM already serves gives the running stand-in (port 0 picks a free one). */
    public static synchronized StubServer start(int port, File dataDir, File assetsDir) throws IOException {
        sslContext();
        StubServer running = sRunning.get(port);
        if (running != null) {
            return running;
        }
        StubServer server = new StubServer(port, dataDir, assetsDir);
        if (port != 0) {
            sRunning.put(port, server);
        }
        return server;
    }

    /** The parameters of the last request to a path (such as /cloud/v1/login) as read here; null when none came. */
    public Map<String, Object> lastParams(String path) {
        return mLastParams.get(path);
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() {
        synchronized (StubServer.class) {
            sRunning.values().remove(this);
        }
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        mPool.shutdownNow();
    }

    /** Arguments (or system properties): port (stubs.server.port), data folder (stubs.server.data). */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.server.port", String.valueOf(DEFAULT_PORT)));
        File dataDir = new File(args.length > 1 ? args[1] : System.getProperty("stubs.server.data", "stubs/server/data"));
        StubServer server = (args.length > 2) ? start(port, dataDir, new File(args[2])) : start(port, dataDir);
        System.out.println("stub server on 127.0.0.1:" + server.getPort() + " (trust store " + keyStoreFile() + ")");
        Thread.currentThread().join();
    }

    //
    // TLS: a self-signed certificate for 127.0.0.1 and localhost, trusted by this JVM
    //

    static File keyStoreFile() {
        String path = System.getProperty("stubs.server.keystore");
        return (path != null) ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "stub-server-tls.p12");
    }

    private static synchronized SSLContext sslContext() throws IOException {
        if (sSslContext != null) {
            return sSslContext;
        }
        try {
            File file = keyStoreFile();
            if (!file.isFile()) {
                File keytool = new File(System.getProperty("java.home"), "bin/keytool");
                File made = new File(file.getPath() + "." + ProcessHandle.current().pid());
                Process process = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                        "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", new String(STORE_PASSWORD))
                        .redirectErrorStream(true).start();
                process.getInputStream().readAllBytes();
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                if (!file.isFile() && !made.renameTo(file)) {
                    throw new IOException("can't keep " + file);
                }
                made.delete();
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            X509TrustManager stubTrust = trustManager(keyStore);
            X509TrustManager systemTrust = trustManager(null);
            // Clients of this JVM keep the system's trust anchors and add the stand-in's certificate.
            X509TrustManager both = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    try {
                        stubTrust.checkServerTrusted(chain, authType);
                    } catch (java.security.cert.CertificateException e) {
                        systemTrust.checkServerTrusted(chain, authType);
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrust.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[] { both }, null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            sSslContext = context;
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static X509TrustManager trustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    //
    // HTTP/1.1, one request per connection
    //

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                mPool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        Socket socket = plain;
        try {
            // Each connection carries exactly one request and is closed after the answer, unlike
            // an ordinary HTTP/1.1 server, which keeps connections open by default and can read
            // several requests from one socket.
            socket.setSoTimeout(30000);
            PushbackInputStream peek = new PushbackInputStream(plain.getInputStream(), 1);
            int first = peek.read();
            if (first < 0) {
                return;
            }
            InputStream in;
            if (first == 0x16) { // TLS handshake record
                SSLSocket ssl = (SSLSocket) sSslContext.getSocketFactory()
                        .createSocket(plain, new ByteArrayInputStream(new byte[] { (byte) first }), true);
                ssl.setUseClientMode(false);
                socket = ssl;
                in = ssl.getInputStream();
            } else {
                peek.unread(first);
                in = peek;
            }
            Response response;
            Request request = null;
            try {
                request = Request.read(in);
                mLastParams.put(request.path, request.params);
                response = dispatch(request);
                saveState();
            } catch (HttpError e) {
                response = Response.error(e.status, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                response = Response.error(500, String.valueOf(e));
            }
            response.write(socket.getOutputStream(), request != null && request.method.equals("HEAD"));
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void saveState() throws IOException {
        if (mStateFile == null) {
            return;
        }
        synchronized (payment) {
            synchronized (cloud) {
                mStateFile.getParentFile().mkdirs();
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mStateFile))) {
                    out.writeObject(new Object[] { cloud.state(), payment.state() });
                }
            }
        }
    }

    Response dispatch(Request request) throws Exception {
        List<String> p = request.segments;
        if (p.size() >= 4 && p.get(0).equals("assets") && p.get(1).equals("img") && p.get(2).equals("profile")) {
            return cloud.profileImage(p.get(3));
        }
        if (p.size() == 3 && p.get(1).equals("payments") && p.get(2).equals("index.php")) {
            return payment.paymentPage(request);
        }
        if (p.size() == 2 && p.get(0).equals("feeds")) {
            return feeds.file(request, p.get(1));
        }
        if (p.size() < 3 || !p.get(1).matches("v[0-9.]+")) {
            throw new HttpError(404, "no such path: " + request.path);
        }
        List<String> rest = p.subList(2, p.size());
        switch (p.get(0)) {
            case "store":
                return store.handle(request, rest);
            case "cloud":
                return cloud.handle(request, rest);
            case "payment":
                return payment.handle(request, rest);
            case "tracker":
                return tracker.handle(request, rest);
            case "article":
                return article.handle(request, rest);
            case "youtube":
                return feeds.youtube(request, rest);
            case "facebook":
                return feeds.facebook(request, rest);
            default:
                throw new HttpError(404, "no such service: " + p.get(0));
        }
    }

    /** An answer with a status other than 200, thrown from a route. */
    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Request {
        String method;
        String path;
        List<String> segments;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** Query parameters, then the JSON or form body's top-level entries. */
        final Map<String, Object> params = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException, HttpError {
            Request r = new Request();
            String line = readLine(in);
            // Only the method and target are taken from the request line; the HTTP version is not
            // read or checked, whereas a standard server rejects a malformed or unsupported
            // version.
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                throw new HttpError(400, "bad request line");
            }
            r.method = parts[0];
            String target = parts[1];
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    r.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
            if ("chunked".equalsIgnoreCase(r.headers.get("Transfer-Encoding"))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // After the zero-size last chunk, any trailer lines are left unread rather than
                // parsed as HTTP/1.1 allows; the connection is closed after one request anyway.
                for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                        size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    out.write(in.readNBytes(size));
                    readLine(in);
                }
                r.body = out.toByteArray();
            } else if (r.headers.containsKey("Content-Length")) {
                r.body = in.readNBytes(Integer.parseInt(r.headers.get("Content-Length")));
            }
            int q = target.indexOf('?');
            r.path = decode(q >= 0 ? target.substring(0, q) : target);
            r.segments = new ArrayList<>();
            for (String s : r.path.split("/")) {
                if (!s.isEmpty()) {
                    r.segments.add(s);
                }
            }
            if (q >= 0) {
                parseForm(target.substring(q + 1), r.params);
            }
            String type = r.headers.getOrDefault("Content-Type", "");
            if (r.body.length > 0) {
                if (type.startsWith("application/json") || (type.isEmpty() && r.body[0] == '{')) {
                    putJson(r.body, r.params);
                } else if (type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
                } else if (type.startsWith("multipart/form-data")) {
                    byte[] json = r.part("json");
                    if (json != null) {
                        putJson(json, r.params);
                    }
                }
            }
            return r;
        }

        private static void putJson(byte[] json, Map<String, Object> params) throws HttpError {
            try {
                Object value = JSON.readValue(json, Object.class);
                if (value instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        params.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
            } catch (IOException e) {
                throw new HttpError(400, "body is no JSON");
            }
        }

        private static void parseForm(String text, Map<String, Object> params) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                params.put(decode(eq >= 0 ? pair.substring(0, eq) : pair), eq >= 0 ? decode(pair.substring(eq + 1)) : "");
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    if (line.size() == 0) {
                        throw new IOException("connection closed");
                    }
                    break;
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        /** The content of the multipart part with the given name, or null. */
        byte[] part(String name) {
            String type = headers.getOrDefault("Content-Type", "");
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return null;
            }
            byte[] delimiter = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    return null;
                }
                String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                if (partHeaders.contains("name=\"" + name + "\"")) {
                    return Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                }
                start = next;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        String header(String name) {
            return headers.get(name);
        }

        String string(String name) {
            Object value = params.get(name);
            return (value == null || value instanceof Map || value instanceof List) ? null : String.valueOf(value);
        }

        long number(String name, long fallback) {
            Object value = params.get(name);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return (value != null) ? Long.parseLong(String.valueOf(value).trim()) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        @SuppressWarnings("unchecked")
        List<Object> list(String name) {
            Object value = params.get(name);
            return (value instanceof List) ? (List<Object>) value : new ArrayList<>();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map(String name) {
            Object value = params.get(name);
            return (value instanceof Map) ? (Map<String, Object>) value : null;
        }
    }

    static final class Response {
        final int status;
        /** Header names keep their case: the agents look up "Content-Length" and the like exactly. */
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        static Response json(Object value) {
            return json(200, value);
        }

        static Response json(int status, Object value) {
            try {
                return new Response(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Response error(int status, String message) {
            if (status == 304) {
                return new Response(304, "application/json", new byte[0]);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", status);
            body.put("error", message);
            return json(status, body);
        }

        /** A file answer from the requested offset on: Content-Length counts what this answer sends. */
        static Response file(byte[] data, long offset, String contentType) {
            int from = (int) Math.max(0, Math.min(offset, data.length));
            return new Response(200, contentType, Arrays.copyOfRange(data, from, data.length));
        }

        void write(OutputStream out, boolean headOnly) throws IOException {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            for (Map.Entry<String, String> e : headers.entrySet()) {
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\n");
            // Every answer says Connection: close and gives a Content-Length, even for 304, and
            // HEAD answers still carry the full body's length. This matches the
            // one-request-per-connection reading in serve.
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (!headOnly) {
                out.write(body);
            }
            out.flush();
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 304: return "Not Modified";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 402: return "Payment Required";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 409: return "Conflict";
                // Statuses not listed here are sent with the reason phrase "Status" instead of
                // their standard phrase; HTTP clients read the numeric code, not this text.
                default: return "Status";
            }
        }
    }
}
