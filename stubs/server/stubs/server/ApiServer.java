// A replacement of the app's API server for local runs and tests: a plain JDK HTTP server on 127.0.0.1
// that keeps everything in memory. Every path the app's URLConst builds lives under baseUrl() + "/Api/".
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ApiServer {

    /** A handler answers one route; it returns the JSON sent with HTTP 200. */
    interface Handler {
        JsonElement handle(Req r) throws ApiException;
    }

    /** A failed call: sent as {"ErrorCode","ErrorMessage","ErrorCodeDescription"} with a status other than 200. */
    static final class ApiException extends Exception {
        final int status;
        final int code;
        final String description;

        ApiException(int status, int code, String message, String description) {
            super(message);
            this.status = status;
            this.code = code;
            this.description = description;
        }
    }

    /** One request: method, lower-cased route under /Api/, decoded query, raw body. */
    static final class Req {
        String method;
        String route;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
        byte[] body;

        String q(String key) {
            return query.get(key);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON whatever the Content-Type says; an empty body reads as JSON null. */
        JsonElement json() throws ApiException {
            String s = text().trim();
            if (s.isEmpty()) {
                return JsonNull.INSTANCE;
            }
            try {
                return new JsonParser().parse(s);
            } catch (RuntimeException e) {
                throw new ApiException(400, 1, "Invalid request.", "InvalidJson");
            }
        }

        JsonObject obj() throws ApiException {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    /** An uploaded or generated file, served back at /files/{name}. */
    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private Store store;
    final Map<String, Handler> routes = new HashMap<String, Handler>();
    final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    final Map<String, String> pages = new HashMap<String, String>();
    /** The Twitter stand-in, at baseUrl() too (the app's system property twitter.base). */
    public final TwitterStandIn twitter = new TwitterStandIn();
    /** For tests of the app's retries: "METHOD route" (as routes are keyed) -> how many next calls answer 500. */
    public final Map<String, Integer> failures = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
    private final java.util.concurrent.atomic.AtomicInteger fileIds = new java.util.concurrent.atomic.AtomicInteger();

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }
        });
        store = new Store(this);
        Routes.register(this, store);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    sendError(ex, new ApiException(500, 99, "Unexpected Error. Please try again later.", "ServerError"));
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
    }

    /** Starts a server on a free loopback port. */
    public static ApiServer start() {
        return start(0);
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the API server", e);
        }
    }

    /** e.g. "http://127.0.0.1:PORT"; the app's URLConst takes it from the system property api.base. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Forgets everything the server holds (each test starts so). Ids go on from where they were, so an answer still
     * under way to an earlier test's app never names a new record.
     */
    public void reset() {
        synchronized (routes) {
            routes.clear();
            files.clear();
            pages.clear();
            failures.clear();
            twitter.tweets.clear();
            int lastId = store.nextId();
            store = new Store(this);
            store.continueIds(lastId);
            Routes.register(this, store);
        }
    }

    /** The in-memory state, for tests that check what the server holds. */
    public Store store() {
        return store;
    }

    /** Serves an HTML page at the given path (e.g. "/web/article"), for link previews. Returns its URL. */
    public String addPage(String path, String html) {
        synchronized (store) {
            pages.put(path, html);
        }
        return baseUrl + path;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = start(port);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.US);
        parseQuery(ex.getRequestURI().getRawQuery(), r.query);
        for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                r.headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
        }
        r.body = readAll(ex.getRequestBody());

        if (path.startsWith("/files/")) {
            StoredFile f;
            synchronized (store) {
                f = files.get(decode(path.substring("/files/".length())));
            }
            if (f == null) {
                sendError(ex, new ApiException(404, 3, "File not found.", "NotFound"));
            } else {
                send(ex, 200, f.contentType, f.data);
            }
            return;
        }
        if (path.equals("/share")) {
            String html;
            synchronized (store) {
                html = store.sharePage(r.q("postid"));
            }
            sendHtml(ex, html);
            return;
        }
        String page;
        synchronized (store) {
            page = pages.get(path);
        }
        if (page != null) {
            sendHtml(ex, page);
            return;
        }
        if ((path.startsWith("/oauth/") || path.startsWith("/1.1/"))
                && twitter.serve(ex, path, ex.getRequestURI().getRawQuery(), r.body)) {
            return;
        }
        String lower = path.toLowerCase(Locale.US);
        if (!lower.startsWith("/api")) {
            sendError(ex, new ApiException(404, 3, "Not found.", "NotFound"));
            return;
        }
        String route = lower.substring(4);
        while (route.startsWith("/")) {
            route = route.substring(1);
        }
        while (route.endsWith("/")) {
            route = route.substring(0, route.length() - 1);
        }
        r.route = route;
        Integer fails = failures.get(r.method + " " + route);
        if (fails != null && fails > 0) {
            failures.put(r.method + " " + route, fails - 1);
            sendError(ex, new ApiException(500, 99, "Unexpected Error. Please try again later.", "ServerError"));
            return;
        }
        Handler h;
        synchronized (routes) {
            h = routes.get(r.method + " " + route);
            if (h == null) {
                h = routes.get("* " + route);
            }
        }
        if (h == null) {
            sendError(ex, new ApiException(404, 3, "Not found.", "NotFound"));
            return;
        }
        try {
            JsonElement result;
            if (route.equals("post/urldetails")) {
                // fetches a loopback page, possibly from this server: runs without the state lock
                result = h.handle(r);
            } else {
                synchronized (store) {
                    result = h.handle(r);
                }
            }
            send(ex, 200, "application/json; charset=utf-8",
                    Store.GSON.toJson(result == null ? new JsonObject() : result).getBytes(StandardCharsets.UTF_8));
        } catch (ApiException e) {
            sendError(ex, e);
        }
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        if (html == null) {
            sendError(ex, new ApiException(404, 3, "Not found.", "NotFound"));
        } else {
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void sendError(HttpExchange ex, ApiException e) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", e.code);
        o.addProperty("ErrorMessage", e.getMessage());
        o.addProperty("ErrorCodeDescription", e.description);
        send(ex, e.status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : data.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- uploads ----

    /**
     * Stores the uploaded file of a request and returns its URL. The app sends one multipart file part named after
     * the file itself, so the first part that carries a file name is taken (else the first part); a body that is not
     * multipart is taken whole.
     */
    String storeUpload(Req r, String prefix) throws ApiException {
        String type = r.headers.get("content-type");
        String name = "upload.bin";
        String partType = null;
        byte[] data = r.body;
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            int b = type.toLowerCase(Locale.US).indexOf("boundary=");
            if (b < 0) {
                throw new ApiException(400, 1, "No file was uploaded.", "NoFile");
            }
            String boundary = type.substring(b + 9).trim();
            if (boundary.startsWith("\"")) {
                boundary = boundary.substring(1, boundary.indexOf('"', 1));
            }
            int semi = boundary.indexOf(';');
            if (semi >= 0) {
                boundary = boundary.substring(0, semi);
            }
            Object[] part = firstPart(r.body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            if (part == null) {
                throw new ApiException(400, 1, "No file was uploaded.", "NoFile");
            }
            String headers = (String) part[0];
            data = (byte[]) part[1];
            for (String line : headers.split("\r\n")) {
                String l = line.toLowerCase(Locale.US);
                if (l.startsWith("content-disposition")) {
                    int fn = l.indexOf("filename=\"");
                    if (fn >= 0) {
                        name = line.substring(fn + 10, line.indexOf('"', fn + 10));
                    }
                } else if (l.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
        } else if (r.q("name") != null) {
            name = r.q("name");
        }
        if (data.length == 0) {
            throw new ApiException(400, 1, "No file was uploaded.", "NoFile");
        }
        return putFile(prefix + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_"), guessType(name, partType), data);
    }

    String putFile(String name, String contentType, byte[] data) {
        String key = fileIds.incrementAndGet() + "-" + name;
        files.put(key, new StoredFile(contentType, data));
        return baseUrl + "/files/" + key;
    }

    private static String guessType(String name, String given) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (given != null && !given.isEmpty()) return given;
        return "application/octet-stream";
    }

    /** Returns {headers, content} of the first part with a file name (else the first part), or null. */
    private static Object[] firstPart(byte[] body, byte[] delim) {
        Object[] first = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headStart = start + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int end = next - 2;
            if (end < headEnd + 4) {
                end = headEnd + 4;
            }
            String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            byte[] content = new byte[end - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            Object[] part = new Object[]{headers, content};
            if (headers.toLowerCase(Locale.US).contains("filename=")) {
                return part;
            }
            if (first == null) {
                first = part;
            }
            pos = next;
        }
        return first;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
