package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to (the book platform API, the library lists, the mobile
 * library, the newspapers, the update file, pictures and book files), which can't be had here.
 * It answers on 127.0.0.1 for any host: a proxied request's line carries the absolute URL, and it
 * routes on the path alone. The book API is routed on the last path segment, since the app's API
 * base (Globle.HOST) varies. Start: java server.StubServer [port] (default 8765).
 */
public class StubServer {

    /** An error the app shows: code -1 with "text". */
    static class Fail extends RuntimeException {
        Fail(String text) {
            super(text);
        }
    }

    /** An unknown or expired session: code 0, which makes the app log in again. */
    static class Gone extends RuntimeException {
        Gone() {
            super("登录已过期，请重新登录");
        }
    }

    interface Api {
        Object call(Req r) throws Exception;
    }

    /** A request: method, path, query, the Host it was sent to and its body read as JSON. */
    static class Req {
        String method, path, seg, host, remote, range;
        final Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = "";
        JSONObject body = new JSONObject();
        boolean bad;

        /** A body or query value by key, case and surrounding blanks ignored; "" when absent. */
        String s(String key) {
            for (Map.Entry<String, Object> e : body.entrySet())
                if (e.getKey().trim().equalsIgnoreCase(key) && e.getValue() != null) return e.getValue().toString().trim();
            for (Map.Entry<String, String> e : query.entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
            return "";
        }

        int i(String key, int def) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean b(String key) {
            return s(key).equalsIgnoreCase("true") || s(key).equals("1");
        }

        /** The first array in the body, whatever its key; empty when there is none. */
        JSONArray array() {
            for (Object v : body.values()) if (v instanceof JSONArray) return (JSONArray) v;
            return new JSONArray();
        }

        String base() {
            return "http://" + host;
        }
    }

    static class Reply {
        int status = 200;
        String type;
        byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** pdfbox logs each standard font it maps to a system font; kept here so the level holds. */
    private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    final Store store;
    final BookApi bookApi;
    final SideApi sideApi;
    private final Map<String, Api> apis = new HashMap<>();
    private HttpServer http;

    StubServer(Path data) throws Exception {
        store = new Store(data);
        bookApi = new BookApi(store);
        sideApi = new SideApi(store);
        bookApi.register(apis);
        sideApi.register(apis);
    }

    /** Starts a server on 127.0.0.1:port with the catalogue at stubs/server/catalogue.json (or -Dserver.data). */
    public static StubServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
        StubServer s = new StubServer(Paths.get(System.getProperty("server.data", "stubs/server/catalogue.json")));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.http.setExecutor(Executors.newFixedThreadPool(8));
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/ (use it as the app's http proxy)");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(request(ex));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean head = ex.getRequestMethod().equals("HEAD");
        // -Dserver.fileChunkMs=N (a test's setting): book files go out 64 bytes at a time, N ms apart,
        // on a connection that is then closed, so that a client that stops reading (a paused
        // download) is not left waiting while its JDK drains the rest of a kept-alive connection
        long pace = ex.getRequestURI().getPath().toLowerCase().contains("/tprdataserver/") ? Long.getLong("server.fileChunkMs", 0) : 0;
        if (pace > 0) ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(reply.status, head || reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; !head && i < reply.bytes.length; i += pace > 0 ? 64 : reply.bytes.length) {
                out.write(reply.bytes, i, pace > 0 ? Math.min(64, reply.bytes.length - i) : reply.bytes.length);
                out.flush();
                if (pace > 0) pause(pace);
            }
        }
    }

    private static void pause(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
    }

    private Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.method = ex.getRequestMethod();
        r.path = uri.getRawPath() == null ? "/" : URLDecoder.decode(uri.getRawPath(), "UTF-8");
        r.seg = r.path.substring(r.path.lastIndexOf('/') + 1);
        String host = uri.getHost() != null ? uri.getAuthority() : ex.getRequestHeaders().getFirst("Host");
        r.host = host != null ? host : "127.0.0.1:" + port();
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        r.range = ex.getRequestHeaders().getFirst("Range");
        if (uri.getRawQuery() != null) {
            r.rawQuery = uri.getRawQuery();
            for (String kv : r.rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) r.query.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String body = buf.toString("UTF-8").trim();
        if (body.startsWith("{")) {
            try {
                r.body = JSON.parseObject(body);
            } catch (Exception e) {
                r.bad = true;
            }
        }
        return r;
    }

    private Reply route(Req r) throws Exception {
        String p = r.path, lower = p.toLowerCase();
        if ((p + "?" + r.rawQuery).contains("CX_QCode")) return sideApi.kiosk(r);
        if (lower.contains("/mobilelibrary/")) return json(sideApi.movlib(r));
        if (lower.contains("/mobilenewspaper/")) return json(sideApi.news(r));
        if (lower.startsWith("/read/news_list.html")) return sideApi.newsPage(r);
        if (lower.startsWith("/read/files/logo/") || lower.startsWith("/img/")) return picture(r);
        if (lower.contains("/apphelp/")) return sideApi.helpPage(r);
        if (lower.endsWith("/android_client.txt")) return sideApi.updateFile(r);
        if (lower.endsWith(".apk")) return sideApi.apk();
        if (lower.contains("/tprdataserver/") && !r.seg.equalsIgnoreCase("getcatalog.ashx")) return bookFile(r);
        Api api = apis.get(r.seg.toLowerCase());
        if (api == null) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        Object out;
        if (r.bad) {
            out = BookApi.fail("请求数据格式错误");
        } else {
            try {
                synchronized (store) {
                    out = api.call(r);
                }
            } catch (Gone g) {
                out = new JSONObject(true).fluentPut("code", 0).fluentPut("text", g.getMessage());
            } catch (Fail f) {
                out = BookApi.fail(f.getMessage());
            }
        }
        if (out instanceof Reply) return (Reply) out;
        if (out instanceof String) return new Reply(200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
        return json(out);
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8",
                JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    /** Covers (/img/cover/ID.png), banners (/img/banner/RUID.png) and newspaper logos (/read/files/logo/ID.png). */
    private Reply picture(Req r) throws IOException {
        String id = r.seg.replaceFirst("\\.png$", "");
        String color = null;
        int w = 120, h = 160;
        if (r.path.startsWith("/img/cover/") && store.books.containsKey(id)) {
            color = store.books.get(id).getString("color");
        } else if (r.path.startsWith("/img/banner/")) {
            for (Object o : store.data.getJSONArray("banners"))
                if (((JSONObject) o).getString("ruid").equals(id)) color = ((JSONObject) o).getString("color");
            w = 640;
            h = 240;
        } else {
            for (Object o : store.data.getJSONArray("newspapers"))
                if (((JSONObject) o).getString("Id").equals(id)) color = ((JSONObject) o).getString("color");
        }
        if (color == null) return new Reply(404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "image/png", BookFiles.png(color, w, h));
    }

    /**
     * A book file: .../tprDataServer/KEY/BOOKID[.partN|.pdf], KEY naming the user it was granted to
     * ("anon" for anyone). A page book's part N is a PDF of its pages; a flowing book is its text.
     * What is served follows the user's loan now: a running whole-book loan gets the whole book,
     * anyone else the trial part only; parts past what may be had answer 416, which the app takes
     * as "download finished". A query "...=BOOKID" (a scanned code's URL) names the book too.
     */
    private Reply bookFile(Req r) throws IOException {
        String spec = r.rawQuery.contains("=") ? r.rawQuery.substring(r.rawQuery.lastIndexOf('=') + 1) : r.seg;
        String[] parts = r.path.split("/");
        String key = "";
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equalsIgnoreCase("tprDataServer")) key = parts[i + 1];
        int dot = spec.indexOf('.');
        String bookid = dot < 0 ? spec : spec.substring(0, dot), suffix = dot < 0 ? "" : spec.substring(dot + 1);
        Store.User u = store.userByFileKey(key);
        byte[] bytes;
        String type;
        Store.Layout lay;
        boolean whole;
        JSONObject b = store.books.get(bookid);
        synchronized (store) {
            if (b == null || (!key.equals("anon") && u == null)) return new Reply(404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
            lay = store.layout(b);
            whole = u != null && store.loanOf(u, bookid, false) != null;
            type = store.streaming(b) ? "text" : "pdf";
        }
        Reply out;
        if (type.equals("text")) {
            if (!suffix.isEmpty()) return new Reply(416, "text/plain", new byte[0]);
            bytes = BookFiles.text(lay.lines, whole ? lay.lines.size() : lay.trialLines, b.getString("color"));
            out = new Reply(200, "text/plain; charset=utf-8", bytes);
        } else {
            int pages = whole ? lay.pages.size() : lay.trialPages, per = store.pagesPerPart(b);
            if (suffix.equalsIgnoreCase("pdf")) {
                bytes = BookFiles.pdf(lay.pages, 0, pages);
            } else {
                int n = suffix.isEmpty() ? 0 : Integer.parseInt("0" + suffix.replaceAll("\\D", ""));
                if (n * per >= pages) return new Reply(416, "text/plain", new byte[0]);
                bytes = BookFiles.pdf(lay.pages, n * per, Math.min(pages, (n + 1) * per));
            }
            out = new Reply(200, "application/pdf", bytes);
        }
        out.headers.put("BookId", bookid);
        out.headers.put("BookName", URLEncoder.encode(b.getString("bookname"), "UTF-8"));
        out.headers.put("PageCount", String.valueOf(store.totalPage(b)));
        return range(r, out);
    }

    /** Honours "Range: bytes=N-[M]" (206), and answers 416 when N is at or past the end. */
    private static Reply range(Req r, Reply full) {
        full.headers.put("Accept-Ranges", "bytes");
        if (r.range == null || !r.range.startsWith("bytes=")) return full;
        String[] se = r.range.substring(6).split("-", -1);
        int len = full.bytes.length, from = Integer.parseInt(se[0].trim());
        int to = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(len - 1, Integer.parseInt(se[1].trim())) : len - 1;
        if (from >= len) {
            Reply no = new Reply(416, "text/plain", new byte[0]);
            no.headers.put("Content-Range", "bytes */" + len);
            return no;
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(full.bytes, from, part, 0, part.length);
        Reply out = new Reply(206, full.type, part);
        out.headers.putAll(full.headers);
        out.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
        return out;
    }
}
